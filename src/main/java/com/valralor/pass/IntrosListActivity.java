/*
 * Hosts an IntrosListFragment with the action bar's up arrow enabled, and registers with the
 * application object while it exists. load and playFirst act on the fragment, which is looked up
 * again on each call. checkAndDisplayDialog shows a one-time prompt that names the subject of the
 * first intro in the list, and playFirst starts that intro's playback when it is not already
 * playing.
 */
package com.valralor.pass;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import com.valralor.pass.helpers.IntrosListArrayAdapter;
import com.valralor.pass.models.IntroData;
import com.valralor.pass.views.FirstLaunchListenDialogFragment;
import com.valralor.pass.views.IntrosListFragment;
import com.valralor.passengine.emtpasslite.R;

public class IntrosListActivity extends SingleFragmentActivity {

	/**
	 * Refreshed by a class lookup in each method that uses it, rather than being kept from
	 * createFragment.
	 */
	IntrosListFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EMTPASSLiteApplication.getApplication().setIntrosListActivity(this);

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onDestroy() {
		EMTPASSLiteApplication.getApplication().setIntrosListActivity(null);

		super.onDestroy();
	}

	@Override
	protected Fragment createFragment() {
		return new IntrosListFragment();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// The up arrow and the back item both close the activity.
			case android.R.id.home:
			case R.id.back:
				handled = true;
				finish();
				break;
			default:
				break;
		}
		return handled;
	}

	public void dismissActivity(View v) {
		finish();
	}

	public void load() {
		fragment = (IntrosListFragment) getFragment(IntrosListFragment.class);
		fragment.load();
	}

	public void checkAndDisplayDialog() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The dialog shows while "PromptedForAudio" is false and it is not open already; the dialog
		// stores it once answered.
		boolean answered = preferences.getBoolean("PromptedForAudio", false);
		// The "listen" tag check stops a second copy of the dialog from opening while one is
		// already showing.
		if (answered == false && getFragmentManager().findFragmentByTag("listen") == null) {
			// Stays null when the fragment, its adapter or the first item is missing; the dialog
			// is still shown, and it receives a null message.
			String message = null;

			fragment = (IntrosListFragment) getFragment(IntrosListFragment.class);
			if (fragment != null) {
				IntrosListArrayAdapter adapter = fragment.getAdapter();
				if (adapter != null) {
					IntroData item = adapter.getItem(0);
					if (item != null) {
						// Fills the prompt's format placeholder with the subject of the first
						// intro.
						message = String.format(this.getString(R.string.ask_to_listen_list_prompt), item.intro.subject);
					}
				}
			}

			FirstLaunchListenDialogFragment d = FirstLaunchListenDialogFragment.newInstance(message);
			d.show(getFragmentManager(), "listen");
		}
	}

	public void playFirst() {
		fragment = (IntrosListFragment) getFragment(IntrosListFragment.class);
		if (fragment != null) {
			IntrosListArrayAdapter adapter = fragment.getAdapter();
			if (adapter != null) {
				IntroData item = adapter.getItem(0);
				if (item != null) {
					// Toggles only when the player is idle, because playPause would otherwise
					// pause a playing intro.
					if (!item.mediaPlayer.isPlaying()) {
						item.player.playPause();
					}
				}
			}
		}
	}
}
