/*
 * A yes/no dialog built from the shared "message" argument. Both buttons first write the
 * PromptedForAudio flag to the default shared preferences, and Yes then calls playFirst on the
 * host, so the host must be an IntrosListActivity or the cast fails.
 */
package com.valralor.pass.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.valralor.pass.IntrosListActivity;
import com.valralor.passengine.emtpasslite.R;

/**
 * Asks whether to listen to the first intro; Yes plays it. Either answer is stored under
 * "PromptedForAudio", so the question is asked once. Without a message ask_to_listen_prompt is
 * shown.
 */
public class FirstLaunchListenDialogFragment extends DialogFragment {

	public static FirstLaunchListenDialogFragment newInstance(String message) {
		return AlertDialogFragment.withMessage(new FirstLaunchListenDialogFragment(), message);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments().getString("message");
		// newInstance(null) stores a null string, which getString returns as null, so the default
		// prompt is used.
		if (message == null) {
			message = getString(R.string.ask_to_listen_prompt);
		}

		return new AlertDialog.Builder(getActivity())
			.setMessage(message)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					storeAnswered();
					((IntrosListActivity) getActivity()).playFirst();
				}
			})
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					storeAnswered();
				}
			})
			.create();
	}

	private void storeAnswered() {
		// commit writes synchronously, so the flag is stored before playFirst starts.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
			.putBoolean("PromptedForAudio", true).commit();
	}
}
