/*
 * Reuses the parent's click forwarding but hosts an ExamResultsFromHistoryFragment, overriding
 * both creation and lookup so the forwarded clicks reach that fragment.
 */
package com.valralor.pass;

import android.app.Fragment;

import com.valralor.pass.views.ExamResultsFromHistoryFragment;

public class ExamResultsFromHistoryActivity extends ExamResultsActivity {

	@Override
	protected Fragment createFragment() {
		return new ExamResultsFromHistoryFragment();
	}

	@Override
	protected ExamResultsFromHistoryFragment getFragment() {
		return (ExamResultsFromHistoryFragment) super.getFragment(ExamResultsFromHistoryFragment.class);
	}

}
