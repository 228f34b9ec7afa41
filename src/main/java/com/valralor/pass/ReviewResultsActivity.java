/*
 * Fills the review results screen for the session set up by BaseResultsActivity: a score, five
 * count rows and, when every card was mastered, no View Questions button. The History menu item
 * opens the review history. The e-mail and share texts are built by EmailHelper from a one-item
 * list holding this session, the same list-based helpers the history screen uses for all saved
 * sessions.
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

/**
 * @class ReviewResultsActivity
 */
public class ReviewResultsActivity extends BaseResultsActivity {

    private static final String TAG = ReviewResultsActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// session, inflater and tableLayout are inherited; with no session, the screen is left
		// without score or rows.
		if (session != null) {
		    // The score shown is the count of correct answers, not a percentage.
		    resultsScore.setText(String.valueOf(session.correctCount));
		    resultsScore.setVisibility(View.VISIBLE);
		    
		    // Hide the View All Questions button if all questions were mastered.
		    if (session.masteredCount == session.totalCount) {
			// For example, totalCount 20 and masteredCount 20 hide the button because no cards
			// remain to review.
			Button viewQuestionsButton = (Button) findViewById(R.id.button_view_questions);
			viewQuestionsButton.setVisibility(View.GONE);
		    }
		    
		    // Each row is inflated from the same layout and appended in order: total, correct,
		    // incorrect, unanswered, mastered.
		    View row1 = inflater.inflate(R.layout.results_details_row, null);
		    ((TextView) row1.findViewById(R.id.count)).setText(String.valueOf(session.totalCount));
		    ((TextView) row1.findViewById(R.id.label)).setText(R.string.total_questions_label);
		    tableLayout.addView(row1);
		    
		    View row2 = inflater.inflate(R.layout.results_details_row, null);
		    ((TextView) row2.findViewById(R.id.count)).setText(String.valueOf(session.correctCount));
		    ((TextView) row2.findViewById(R.id.label)).setText(R.string.correct_answers_label);
		    tableLayout.addView(row2);
		    
		    View row3 = inflater.inflate(R.layout.results_details_row, null);
		    ((TextView) row3.findViewById(R.id.count)).setText(String.valueOf(session.incorrectCount));
		    ((TextView) row3.findViewById(R.id.label)).setText(R.string.incorrect_answers_label);
		    tableLayout.addView(row3);
		    
		    View row4 = inflater.inflate(R.layout.results_details_row, null);
		    ((TextView) row4.findViewById(R.id.count)).setText(String.valueOf(session.unanswered_cards()));
		    ((TextView) row4.findViewById(R.id.label)).setText(R.string.unanswered_label);
		    tableLayout.addView(row4);
		    
		    View row5 = inflater.inflate(R.layout.results_details_row, null);
		    ((TextView) row5.findViewById(R.id.count)).setText(String.valueOf(session.masteredCount));
		    ((TextView) row5.findViewById(R.id.label)).setText(R.string.mastered_label);
		    tableLayout.addView(row5);
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = true;
	
	switch (item.getItemId()) {
	    case R.id.history:
		startActivity(new Intent(this, ReviewHistoryViewActivity.class));
		break;
	    default:
		// Other items return whatever the base handler reports.
		handled = super.onOptionsItemSelected(item);
		break;
	}
	
	return handled;
    }

    @Override
    protected String getEmailSubject() {
        return EmailHelper.getReviewSubject(this);
    }

    @Override
    protected String getEmailResults() {
	// EmailHelper takes a list of sessions, so this session is wrapped as a one-item list.
	List<BaseSession> sessionList = new ArrayList<BaseSession>();
	sessionList.add(this.session);
	
	return EmailHelper.getReviewResults(sessionList, this);
    }

    @Override
    protected String getSocialFeedResults() {
	// The share text uses the same one-session list as the e-mail body, formatted by a different
	// EmailHelper method.
	List<BaseSession> sessionList = new ArrayList<BaseSession>();
	sessionList.add(this.session);

	return EmailHelper.getReviewShareResultsText(sessionList, this);
    }
}
