/*
 * Lists past exam sessions. On start it refreshes the list, and it supplies the email subject and
 * body built from the saved sessions for the base class's email action.
 */
package com.valralor.pass;

import android.os.Bundle;

import com.valralor.pass.helpers.EmailHelper;
import com.valralor.pass.helpers.ExamHistoryArrayAdapter;
import com.valralor.pass.models.ExamSession;
import com.valralor.pass.models.UserSession;
import com.valralor.passengine.emtpasslite.R;

public class ExamHistoryViewActivity extends BaseHistoryViewActivity {
	private static final String TAG = ExamHistoryViewActivity.class.getSimpleName();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.exam_history_title);
		savedSessionsList = ExamSession.getHistory();
		adapter = new ExamHistoryArrayAdapter(this, R.layout.history_listview_row, savedSessionsList);
		setListAdapter(adapter);
	}
    
    @Override
    public void onStart() {
        super.onStart();
        UserSession session = UserSession.getInstance();
        // Asks UserSession to check for dirty local sessions before reloading the exam history, so
        // the list shows the current state.
        session.checkForDirtyLocalSessions();
        ((ExamHistoryArrayAdapter) adapter).updateList(ExamSession.getHistory());
    }

    protected String getEmailSubject() {
		return EmailHelper.getTestSubject(this);
	}
	
	protected String getEmailResults() {
		return EmailHelper.getTestResults(savedSessionsList, this);
	}
}
