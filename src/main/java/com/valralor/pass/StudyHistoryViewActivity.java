/*
 * Lists saved study sessions and supplies study-specific email subject and body text. onCreate
 * fills the base class's savedSessionsList and adapter, and the email methods read that same list,
 * so they rely on onCreate having run.
 */
package com.valralor.pass;

import android.os.Bundle;

import com.valralor.pass.helpers.EmailHelper;
import com.valralor.pass.helpers.StudyHistoryArrayAdapter;
import com.valralor.pass.models.StudySession;
import com.valralor.passengine.emtpasslite.R;

public class StudyHistoryViewActivity extends BaseHistoryViewActivity {
	@SuppressWarnings("unused")
	private static final String TAG = StudyHistoryViewActivity.class.getSimpleName();

	@Override
	public void onCreate (Bundle savedInstanceState){
	    super.onCreate (savedInstanceState);

	    setTitle (R.string.study_history_title);
	    
	    savedSessionsList = StudySession.getHistory ();
	    adapter = new StudyHistoryArrayAdapter (
	        this,
	        R.layout.history_listview_row,
	        savedSessionsList
	     );
	    setListAdapter (adapter);
	}
	
	@Override
	protected String getEmailSubject() {
		return EmailHelper.getStudySubject(this);
	}
	
	@Override
	protected String getEmailResults() {
		return EmailHelper.getStudyResults(savedSessionsList, this);
	}
}
