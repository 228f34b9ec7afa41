/*
 * A confirmation dialog that reads the shared "message" argument. Its positive button finishes
 * whichever activity hosts it; the negative button has no listener, so it only closes the dialog
 * and the session goes on.
 */
package com.valralor.pass.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valralor.passengine.emtpasslite.R;

/**
 * Asks whether to end the session: End finishes the hosting activity, Cancel stays. Without a
 * message end_base_dialog is shown.
 */
public class SessionEndDialogFragment extends DialogFragment {

	public static SessionEndDialogFragment newInstance(String message) {
		return AlertDialogFragment.withMessage(new SessionEndDialogFragment(), message);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString("message");
		// A null message, from newInstance(null), falls back to the end_base_dialog string.
		if (message == null) {
			message = getString(R.string.end_base_dialog);
		}

		return new AlertDialog.Builder(getActivity())
			.setMessage(message)
			.setPositiveButton(getString(R.string.end_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					getActivity().finish();
				}
			})
			.setNegativeButton(getString(R.string.cancel_button), null)
			.create();
	}
}
