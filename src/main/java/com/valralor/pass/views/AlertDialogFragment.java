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
		return withMessage(new AlertDialogFragment(), message);
	}

	/** Gives the dialog its message argument; the dialogs of this package share it. */
	static <T extends DialogFragment> T withMessage(T f, String message) {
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
