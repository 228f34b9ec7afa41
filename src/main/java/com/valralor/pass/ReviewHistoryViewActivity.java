/*
 * Lists saved review sessions and supplies the review-specific e-mail subject and body that the
 * base history screen uses.
 */
package com.valralor.pass;

import android.os.Bundle;

import com.valralor.pass.helpers.EmailHelper;
import com.valralor.pass.helpers.ReviewHistoryArrayAdapter;
import com.valralor.pass.models.ReviewSession;
import com.valralor.passengine.emtpasslite.R;

/**
 * @class ReviewHistoryViewActivity
 * Shows a listview of previous review session results.
 * 
 */
public class ReviewHistoryViewActivity extends BaseHistoryViewActivity {

    private static final String TAG = ReviewHistoryViewActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		setTitle(R.string.review_history_title);
	
		// Loaded once here; the list adapter and getEmailResults read this same list.
		savedSessionsList = ReviewSession.getHistory();
	
		adapter = new ReviewHistoryArrayAdapter(this, R.layout.history_listview_row, savedSessionsList);
		setListAdapter(adapter);
    }

    @Override
    protected String getEmailSubject() {
        return EmailHelper.getReviewSubject(this);
    }

	@Override
	protected String getEmailResults() {
	    // Every saved session in the list goes into the e-mail body.
	    return EmailHelper.getReviewResults(savedSessionsList, this);
	}    

}
