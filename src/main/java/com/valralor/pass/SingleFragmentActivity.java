package com.valralor.pass;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.valralor.passengine.emtpasslite.R;

/**
 * Hosts one fragment, made by createFragment, in fragmentContainer.
 */
public abstract class SingleFragmentActivity extends Activity {

	protected abstract Fragment createFragment();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		// After a recreation the fragment manager already holds the fragment, so it is added once.
		FragmentManager fm = getFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
		if (fragment == null) {
			fragment = createFragment();
			fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
		}
	}

	/**
	 * Returns the fragment in fragmentContainer when it is of fragmentClass, else null.
	 */
	protected Fragment getFragment(Class<?> fragmentClass) {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (fragmentClass.isInstance(fragment)) {
			return fragment;
		}
		return null;
	}
}
