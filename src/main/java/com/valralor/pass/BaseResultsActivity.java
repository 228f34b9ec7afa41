/*
 * Shows the results of one finished session, which is looked up from a start-time string passed in
 * the launching intent. onCreate loads the session and wires up the results layout. The menu and
 * buttons then either finish the activity with a result code chosen from the correct and total
 * counts, or send the results as plain text. Subclasses provide the email subject, the email body
 * and the social-feed text.
 */
package com.valralor.pass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valralor.pass.models.BaseSession;
import com.valralor.passengine.emtpasslite.R;

/**
 * These views use the predictive_results_view layout.
 */
public abstract class BaseResultsActivity extends Activity {
    private static final String TAG = BaseResultsActivity.class.getSimpleName();
    /**
     * Intent extra key whose value is the session start time; onCreate passes it to
     * BaseSession.readSessionForStartTime to find the session.
     */
    public static final String EXTRA_SESSION_START_TIME = "extra_session_start_time";

    TextView resultsScore;
    ViewGroup tableLayout;
    LayoutInflater inflater;
    TextView resultsMessage;
    String sessionStartTime;
    /**
     * Stays null when the intent has no extras or the lookup finds nothing.
     */
    BaseSession session;
    View resultsAudio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sessionStartTime = extras.getString(EXTRA_SESSION_START_TIME);
            session = BaseSession.readSessionForStartTime(sessionStartTime);
        }
        // When no session is found, only an error is logged: no content view is set, and every
        // view field stays null.
        if (session == null) {
            Log.e(TAG, "session not found");
        } else {
            setTitle("Results: " + session.sessionName());
            setContentView(R.layout.predictive_results_view);
            tableLayout = (ViewGroup) findViewById(R.id.insert_details_rows_here);
            // Empties the container first so that any detail rows inflated later are the only rows
            // it holds.
            tableLayout.removeAllViews();
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            resultsScore = (TextView) findViewById(R.id.results_score);
            resultsMessage = (TextView) findViewById(R.id.results_message);
            resultsAudio = findViewById(R.id.results_audio);
            // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes
            // the activity.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.results_menu, menu);
        // Follow is always on the action bar and history only if there is room; about and settings
        // go to the overflow menu.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.follow), MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.history), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.about), MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.settings), MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true and is set to false only for unhandled ids, such as history, so the
        // framework can keep dispatching those.
        boolean retValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break ;
            case R.id.settings:
                startActivity(new Intent(this, SettingsViewActivity.class));
                break ;
            case R.id.follow:
                startActivity(new Intent(this, FollowUsActivity.class));
                break ;
            case R.id.about:
                startActivity(new Intent(this, ChooseAboutActivity.class));
                break ;
            default:
                retValue = false;
        }

        return retValue;
    }

    /**
     * Picks the review mode from the counts. With 10 of 10 correct there are no incorrect answers,
     * so all cards are shown. With 0 of 10 correct only the incorrect ones are shown. With 6 of 10
     * correct the user chooses in a dialog. A session with 0 total and 0 correct takes the first
     * branch.
     */
    public void clickViewQuestions(View v) {
        if (!haveAnyIncorrect()) {
            // The result code is handed back to the activity that started this one for a result,
            // and finish() returns control to it.
            setResult(BaseAdministerActivity.RESULT_VIEW_CARDS, null);
            finish();
        } else if (!haveAnyCorrect()) {
            setResult(BaseAdministerActivity.RESULT_VIEW_CARDS_INCORRECT, null);
            finish();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Review Exam");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "All Answers", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setResult(BaseAdministerActivity.RESULT_VIEW_CARDS, null);
                    finish();
                }
            });

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Incorrect Answers", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setResult(BaseAdministerActivity.RESULT_VIEW_CARDS_INCORRECT, null);
                    finish();
                }
            });
            // Cancel only closes the dialog, so the results screen stays open.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        }

    }

    public void clickShareResults(View v) {
        //do nothing
    }

    /**
     * Sends the subclass's subject and body through a chooser of ACTION_SEND handlers.
     */
    public void clickEmailResults(View v) {
        shareHistory(v);
    }

    public void clickSocialResults(View v) {
        shareSocial(v);
    }

    private void shareHistory(View v) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject());
        share.putExtra(Intent.EXTRA_TEXT, getEmailResults());
        startActivity(Intent.createChooser(share, "Email Results"));
    }

    private void shareSocial(View v) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The social share sets only the body text, with no subject.
        String socialShareString = getSocialFeedResults();
        share.putExtra(Intent.EXTRA_TEXT, socialShareString);
        startActivity(Intent.createChooser(share, "Share Results"));
    }

    protected boolean haveAnyIncorrect() {
        // For example, correctCount 7 and totalCount 10 gives true.
        return (session.correctCount < session.totalCount);
    }

    protected boolean haveAnyCorrect() {
        return (session.correctCount > 0);
    }

    protected abstract String getEmailSubject();

    protected abstract String getEmailResults();

    protected abstract String getSocialFeedResults();

}
