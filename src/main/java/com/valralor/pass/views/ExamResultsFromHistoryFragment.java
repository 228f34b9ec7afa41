/*
 * Results screen reached from exam history, where both review actions reopen the stored session in
 * ExamAdministerActivity by its database id, with incorrect-only set to false or true. Both also
 * mark the call as coming from results, so stepping past the last card finishes the review instead
 * of opening another results screen.
 */
package com.valralor.pass.views;

import android.app.Activity;
import android.content.Intent;

import com.valralor.pass.ExamAdministerActivity;

public class ExamResultsFromHistoryFragment extends ExamResultsFragment {

	@Override
	protected void viewAllQuestions() {
		Activity activity = getActivity();
		Intent intent = new Intent(activity, ExamAdministerActivity.class);
		intent.putExtra(ExamAdministerFragment.EXTRA_SESSION_ID, session.dbId);
		intent.putExtra(ExamAdministerFragment.EXTRA_INCORRECT_ONLY, false);
		intent.putExtra(ExamAdministerFragment.EXTRA_CALLED_FROM_RESULTS, true);			
		startActivity(intent);
	}

	@Override
	protected void viewIncorrectQuestions() {
		Activity activity = getActivity();
		Intent intent = new Intent(activity, ExamAdministerActivity.class);
		intent.putExtra(ExamAdministerFragment.EXTRA_SESSION_ID, session.dbId);
		intent.putExtra(ExamAdministerFragment.EXTRA_INCORRECT_ONLY, true);
		intent.putExtra(ExamAdministerFragment.EXTRA_CALLED_FROM_RESULTS, true);			
		startActivity(intent);
	}
	
}
