package com.valralor.pass.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows a message with an OK button that only closes the dialog.
 */
public class AlertDialogFragment extends DialogFragment {

	public static AlertDialogFragment newInstance(String message) {
		AlertDialogFragment f = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setMessage(getArguments().getString("message"))
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
