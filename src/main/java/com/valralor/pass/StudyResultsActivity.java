/*
 * Shows the result of a study session that the base results activity has loaded into session. It
 * shows a message with the session name and adds rows for total, completed and mastered counts. It
 * also supplies subject, body and share text for the base class's e-mail and sharing by passing
 * the one session to EmailHelper as a list. Nothing is added when session is null.
 */
package com.valralor.pass;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valralor.pass.helpers.EmailHelper;
import com.valralor.pass.models.BaseSession;
import com.valralor.passengine.emtpasslite.R;

import java.util.ArrayList;
import java.util.List;

public class StudyResultsActivity extends BaseResultsActivity {

	private static final String TAG = StudyResultsActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(session != null) {
			resultsMessage.setText(String.format(getString(R.string.study_results_message), session.sessionName()));
			resultsMessage.setVisibility(View.VISIBLE);

			// When every question is mastered (for example 20 of 20), no questions are left to
			// view, so the button is removed from the layout instead of just being disabled.
			if (session.masteredCount == session.totalCount) {
				// If they have learned all questions, then they cannot view the remaining (0) questions!
				Button b = (Button) findViewById(R.id.button_view_questions);
				b.setVisibility(View.GONE);
			}

			View view;

			// Each detail row is a fresh inflation of the same row layout with its own count and
			// label. Rows appear in the table in the order they are added: total, completed,
			// mastered.
			view = inflater.inflate(R.layout.results_details_row, null);
			((TextView)view.findViewById(R.id.count)).setText(String.valueOf(session.totalCount));
			((TextView)view.findViewById(R.id.label)).setText(R.string.total_cards_label);
			tableLayout.addView(view);

			view = inflater.inflate(R.layout.results_details_row, null);
			((TextView)view.findViewById(R.id.count)).setText(String.valueOf(session.completed()));
			((TextView)view.findViewById(R.id.label)).setText(R.string.completed_label);
			tableLayout.addView(view);

			view = inflater.inflate(R.layout.results_details_row, null);
			((TextView)view.findViewById(R.id.count)).setText(String.valueOf(session.masteredCount));
			((TextView)view.findViewById(R.id.label)).setText(R.string.mastered_label);
			tableLayout.addView(view);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean retVal;

		switch(item.getItemId()) {
			case R.id.history:
				startActivity(new Intent(this, StudyHistoryViewActivity.class));
				retVal = true;
				break;
			default:
				// Other menu items fall through to the base class, and its answer is returned.
				retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}


	@Override
	protected String getEmailSubject() {

		return EmailHelper.getStudySubject(this);

	}

	@Override
	protected String getEmailResults() {

		// EmailHelper takes a list of sessions, so the current session is wrapped in a one-element
		// list. getSocialFeedResults does the same.
		List<BaseSession> sessionList = new ArrayList<BaseSession>();
		sessionList.add(this.session);

		return EmailHelper.getStudyResults(sessionList, this);

	}

	@Override
	protected String getSocialFeedResults() {

		List<BaseSession> sessionList = new ArrayList<BaseSession>();
		sessionList.add(this.session);

		return EmailHelper.getStudyShareResultsText(sessionList, this);

	}
}
