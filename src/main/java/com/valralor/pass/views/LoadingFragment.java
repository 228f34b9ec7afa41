/*
 * Shows a non-cancellable, indeterminate progress dialog with the "message" argument, or with the
 * loading_label string when that argument is missing or empty.
 */
package com.valralor.pass.views;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.valralor.passengine.emtpasslite.R;

public class LoadingFragment extends DialogFragment {

	String message;
	ProgressDialog dialog;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new ProgressDialog(getActivity());
		Bundle args = getArguments();
		if (args != null) {
			message = getArguments().getString("message");			
		}
		if (message != null && !message.isEmpty()) {
			dialog.setMessage(message);
		}
		else {
			String defaultMessage = getString(R.string.loading_label);
			dialog.setMessage(defaultMessage);
		}
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Both setters act only after onCreateDialog has built the dialog and are dropped before that;
	 * setMessage does not change the stored message field.
	 */
	public void setTitle(String title) {
		if (dialog != null) {
			dialog.setTitle(title);
		}		
	}

	public void setMessage(String message) {
		if (dialog != null) {
			dialog.setMessage(message);
		}		
	}
	
}
