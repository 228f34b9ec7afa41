/*
 * Base for the results screen of a finished session. onCreate looks up the session from a
 * start-time string in the intent, titles the activity with the session's name and turns on Up.
 * onCreateView inflates the results layout, empties the detail table for subclasses to fill, and
 * wires the view-questions button. Reviewing questions finishes the activity with
 * RESULT_VIEW_CARDS or RESULT_VIEW_CARDS_INCORRECT, chosen from the session's correct and total
 * counts. Email and social sharing send plain text, built by subclass methods, through a chooser.
 */
package com.valralor.pass.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valralor.pass.ChooseAboutActivity;
import com.valralor.pass.FollowUsActivity;
import com.valralor.pass.SettingsViewActivity;
import com.valralor.pass.models.BaseSession;
import com.valralor.passengine.emtpasslite.R;

public abstract class BaseResultsFragment extends Fragment {

    /**
     * Intent extra key; its string value is passed to BaseSession.readSessionForStartTime.
     */
    public static final String EXTRA_SESSION_START_TIME = "extra_session_start_time";

    private static final String TAG = BaseResultsFragment.class.getSimpleName();

    TextView resultsMessage;
    TextView understandText;
    TextView resultsScore;

    ViewGroup tableLayout;
    View resultsAudio;

    Button viewQuestionsButton;

    /**
     * Set from the system service in onCreate, and only when a session was found. The onCreateView
     * parameter of the same name shadows it.
     */
    LayoutInflater inflater;

    String sessionStartTime;

    BaseSession session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            sessionStartTime = extras.getString(EXTRA_SESSION_START_TIME);
            // session stays null when there are no extras or the lookup finds nothing; that case
            // is logged below.
            session = BaseSession.readSessionForStartTime(sessionStartTime);
        }
        if (session == null) {
            Log.e(TAG, "session not found");

        } else {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            activity.setTitle("Results: " + session.sessionName());

            ActionBar actionBar = activity.getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without setHasOptionsMenu(true), onCreateOptionsMenu below would not be called.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.predictive_results_view, container, false);

        tableLayout = (ViewGroup) view.findViewById(R.id.insert_details_rows_here);
        // Clears any rows the layout defines, so subclasses add rows to an empty table.
        tableLayout.removeAllViews();

        resultsScore = (TextView) view.findViewById(R.id.results_score);
        resultsMessage = (TextView) view.findViewById(R.id.results_message);
        understandText = (TextView) view.findViewById(R.id.understand_label);
        resultsAudio = view.findViewById(R.id.results_audio);

        viewQuestionsButton = (Button) view.findViewById(R.id.button_view_questions);
        viewQuestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickViewQuestions(v);
            }
        });
        return view;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.results_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = true;
        final Activity activity = this.getActivity();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes without setting a result here, so the caller gets the last result
                // set, or RESULT_CANCELED if none was set.
                beforeFinishActivity();
                activity.finish();
                break;
            case R.id.settings:
                startActivity(new Intent(activity, SettingsViewActivity.class));
                break;
            case R.id.follow:
                startActivity(new Intent(activity, FollowUsActivity.class));
                break;
            case R.id.about:
                startActivity(new Intent(activity, ChooseAboutActivity.class));
                break;
            default:
                handledItem = false;
        }
        return handledItem;
    }

    protected void beforeFinishActivity() {
    }

    protected void viewAllQuestions() {
        Activity activity = this.getActivity();
        // Result 11 goes back with a null data intent. It is set before finish so that it is
        // delivered.
        activity.setResult(BaseAdministerFragment.RESULT_VIEW_CARDS, null);
        beforeFinishActivity();
        activity.finish();
    }

    protected void viewIncorrectQuestions() {
        Activity activity = this.getActivity();
        activity.setResult(BaseAdministerFragment.RESULT_VIEW_CARDS_INCORRECT, null);
        beforeFinishActivity();
        activity.finish();
    }

    // Ask which cards to view.  If no cards are incorrect go right to viewing all cards.
    // If all cards are incorrect immediately show the incorrect cards instead of asking the question.
    public void clickViewQuestions(View v) {

        Activity activity = this.getActivity();

        // Some traces: 7 correct of 10 shows the dialog; 0 of 10 goes straight to incorrect; 10 of
        // 10, or 0 of 0, goes straight to all.
        if (!haveAnyIncorrect()) {
            viewAllQuestions();
        } else if (!haveAnyCorrect()) {
            viewIncorrectQuestions();
        } else {
            AlertDialog chooseQuestionsDialog = new AlertDialog.Builder(activity).create();
            chooseQuestionsDialog.setTitle("Review Exam");
            // Positive views all, neutral views incorrect, and negative only dismisses.
            chooseQuestionsDialog.setButton(AlertDialog.BUTTON_POSITIVE, "All Answers", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    viewAllQuestions();
                }
            });
            chooseQuestionsDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Incorrect Answers", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    viewIncorrectQuestions();
                }
            });
            chooseQuestionsDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            chooseQuestionsDialog.show();
        }
    }

    public void clickShareResults(View v) {
    }

    public void clickEmailResults(View v) {
        shareHistory(v);
    }

    public void clickSocialResults(View v) {
        shareSocial(v);
    }

    private void shareHistory(View v) {
        // Plain-text ACTION_SEND with a subject and body from the subclass. createChooser always
        // shows the app picker.
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getEmailSubject());
        i.putExtra(android.content.Intent.EXTRA_TEXT, getEmailResults());
        startActivity(Intent.createChooser(i, "Email Results"));

    }

    private void shareSocial(View v) {

        // Unlike the email path, this share carries no subject.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");

        String socialShareString = getSocialFeedResults();

        i.putExtra(Intent.EXTRA_TEXT, socialShareString);
        startActivity(Intent.createChooser(i, "Share Results"));

    }

    protected abstract String getEmailResults();

    protected abstract String getEmailSubject();

    protected abstract String getSocialFeedResults();


    /**
     * Requires a non-null session, which onCreate leaves null when the lookup fails.
     */
    protected boolean haveAnyIncorrect() {

        // For example, 7 correct of 10 is true; 10 of 10 and 0 of 0 are false.
        return session.correctCount < session.totalCount;

    }

    protected boolean haveAnyCorrect() {

        // True once a single answer is correct; for example, 0 of 10 gives false, so
        // clickViewQuestions skips the dialog.
        return session.correctCount > 0;

    }

}
