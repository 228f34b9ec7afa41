package com.valralor.pass;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.valralor.pass.helpers.BaseHistoryArrayAdapter;
import com.valralor.pass.helpers.PassDbHelper;
import com.valralor.pass.models.BaseSession;
import com.valralor.passengine.emtpasslite.R;

import java.util.List;

/**
 * Lists saved sessions. Subclasses fill savedSessionsList and adapter, and give the email subject
 * and body; the menu emails all of them, Up closes the screen, and a tap opens that session's
 * results.
 */
public abstract class BaseHistoryViewActivity extends ListActivity {

	protected List<BaseSession> savedSessionsList;
	protected BaseHistoryArrayAdapter adapter;

	protected abstract String getEmailSubject();

	protected abstract String getEmailResults();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_view);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.history_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.share:
				emailResults();
				break;
			default:
				handled = false;
		}

		return handled;
	}

	/**
	 * Opens the results screen of the session's own mode, which finds the session by its start
	 * time.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		BaseSession session = adapter.getItem(position);

		Class<?> resultsClass;
		if (BaseSession.SESSION_TYPE_EXAM.equals(session.type)) {
			resultsClass = ExamResultsFromHistoryActivity.class;
		} else if (BaseSession.SESSION_TYPE_REVIEW.equals(session.type)) {
			resultsClass = ReviewResultsActivity.class;
		} else {
			resultsClass = StudyResultsActivity.class;
		}

		Intent intent = new Intent(this, resultsClass);
		intent.putExtra(BaseResultsActivity.EXTRA_SESSION_START_TIME, PassDbHelper.dateToDbString(session.startedAt));
		startActivity(intent);
	}

	private void emailResults() {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject());
		i.putExtra(Intent.EXTRA_TEXT, getEmailResults());
		startActivity(Intent.createChooser(i, "Email Results"));
	}
}
