/*
 * Hosts an ExamResultsFragment as its single fragment and forwards the share, email and social
 * click handlers to it.
 */
package com.valralor.pass;

import android.app.Fragment;
import android.view.View;

import com.valralor.pass.views.ExamResultsFragment;

public class ExamResultsActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return new ExamResultsFragment();
	}

	/**
	 * Looks up the hosted fragment by class; a subclass overrides this together with
	 * createFragment.
	 */
	protected ExamResultsFragment getFragment() {
		return (ExamResultsFragment) super.getFragment(ExamResultsFragment.class);
	}

	public void clickShareResults(View v) {
		getFragment().clickShareResults(v);
	}

	public void clickEmailResults(View v) {
		getFragment().clickEmailResults(v);
	}

	public void clickSocialResults(View v) {
		getFragment().clickSocialResults(v);
	}

}
