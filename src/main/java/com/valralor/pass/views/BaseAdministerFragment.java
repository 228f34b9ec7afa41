/*
 * Base for fragments that step through exam cards. onCreate reads the exam and session ids from
 * the activity's intent and turns on Up. onCreateView inflates the shared layout, binds its views
 * into package fields for subclasses, and shrinks button text and margins on narrow or rotated
 * displays. Every exit path (Back key, Up, or a done item) calls showEndDialog. That method either
 * finishes at once when bypassEndSectionDialog is set, or first asks with endSectionDialogString;
 * both ways call beforeFinishActivity before finish.
 */
package com.valralor.pass.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valralor.pass.ChooseAboutActivity;
import com.valralor.pass.FollowUsActivity;
import com.valralor.pass.SettingsViewActivity;
import com.valralor.passengine.emtpasslite.R;

public abstract class BaseAdministerFragment extends Fragment {

    /**
     * Intent extra keys, both read as longs in onCreate.
     */
    public static final String EXTRA_SESSION_ID = "extra_session_id";
    public static final String EXTRA_EXAM_ID = "extra_exam_id";

    private static final String TAG = BaseAdministerFragment.class.getSimpleName();

    /*
     *  Used to identify the results for the get summary button.  RESULT_VIEW_CARDS is used
     *  if view from the full list of questions, RESULT_VIEW_CARDS_INCORRECT is the filtered list.
     */
    static final int SUMMARY_REQUEST_CODE = 10;
    static final int RESULT_VIEW_CARDS = 11;
    static final int RESULT_VIEW_CARDS_INCORRECT = 12;

    /**
     * Text size cap, in the units Button.setTextSize(float) takes, applied on narrow displays.
     */
    private static final float MAX_TEXT_SIZE = 14.0f;

    View questionSection;
    View answerSection;

    ScrollView scrollView;

    TextView cardXofYTitle;
    TextView cardXTitle;
    TextView allCardsMasteredText;

    ViewGroup navigationButtons;
    ViewGroup rotationContainer;

    ImageButton prevButton;
    ImageButton nextButton;
    Button masteredCardButton;
    Button showAnswerButton;
    Button showQuestionButton;
    Button submitAnswerButton;

    /**
     * Both stay null when the intent has no extras. If extras exist but a key is missing, getLong
     * gives 0.
     */
    Long examId;
    Long sessionId;

    /*
     * Give subclasses ability to bypass the dialog to end exam
     */
    protected boolean bypassEndSectionDialog = false;
    /**
     * Message of the end dialog; it stays null unless a subclass assigns it.
     */
    protected String endSectionDialogString;

    static final int ROTATE_TO_ANSWER = 1;
    static final int ROTATE_TO_QUESTION = 2;

    protected static final int SHOW_MASTERED_MESSAGE_TIMER = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes. onCreate runs once,
        // while onCreateView runs again for each new view.
        setRetainInstance(true);
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            examId = extras.getLong(EXTRA_EXAM_ID);
            sessionId = extras.getLong(EXTRA_SESSION_ID);
        }

        ActionBar actionBar = activity.getActionBar();
        // The Up arrow arrives as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.administer_view, container, false);

        rotationContainer = (FrameLayout) view.findViewById(R.id.card_rotation_container);

        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);

        cardXTitle = (TextView) view.findViewById(R.id.card_x_title);
        cardXofYTitle = (TextView) view.findViewById(R.id.card_x_of_y_title);
        allCardsMasteredText = (TextView) view.findViewById(R.id.all_cards_mastered_text);

        navigationButtons = (ViewGroup) view.findViewById(R.id.navigation_buttons);

        nextButton = (ImageButton) view.findViewById(R.id.button_next_question);
        prevButton = (ImageButton) view.findViewById(R.id.button_prev_question);
        submitAnswerButton = (Button) view.findViewById(R.id.button_submit_answer);
        showQuestionButton = (Button) view.findViewById(R.id.button_show_question);
        showAnswerButton = (Button) view.findViewById(R.id.button_show_answer);
        masteredCardButton = (Button) view.findViewById(R.id.button_mastered);

        //  Manage the text size of button text depending on screen size and orientation
        Activity activity = getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();

        // Only masteredCardButton's size is checked; the other two buttons follow it. For example,
        // width 480 with size 18 sets all three to 14, while width 600 leaves them alone.
        if (display.getWidth() < 550) {
            if (masteredCardButton.getTextSize() > MAX_TEXT_SIZE) {
                showQuestionButton.setTextSize(MAX_TEXT_SIZE);
                showAnswerButton.setTextSize(MAX_TEXT_SIZE);
                masteredCardButton.setTextSize(MAX_TEXT_SIZE);
            }
        }

        // Reduce the button margins when the display is rotated from its natural orientation
        if (display.getOrientation() != Surface.ROTATION_0) {
            // Applies for rotations 90, 180 and 270. The casts require navigation_buttons to be a
            // RelativeLayout inside a RelativeLayout parent; otherwise a ClassCastException is
            // thrown.
            RelativeLayout rel_btn = (RelativeLayout) navigationButtons;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rel_btn.getLayoutParams();
            params.setMargins(20, 0, 20, 4);
            rel_btn.setLayoutParams(params);
        }

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back, Up and Done all go through the same end-of-section path. Returning true
                // consumes the key; only its press asks, not its release too.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        showEndDialog();
                    }
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.administer_menu, menu);
        // The inflated menu loses its done item here. onOptionsItemSelected still sends R.id.done
        // to the end dialog for any menu that keeps it.
        menu.removeItem(R.id.done);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = true;
        final Activity activity = this.getActivity();
        switch (item.getItemId()) {
            case R.id.done:
            case android.R.id.home:
                showEndDialog();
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
                // Returning false for unknown ids lets the framework offer the item to other
                // handlers.
                handledItem = false;
        }
        return handledItem;

    }

    private void showEndDialog() {
        final Activity activity = this.getActivity();
        // With the bypass set, the hook and finish run in the same order as the dialog's positive
        // button.
        if (bypassEndSectionDialog) {
            beforeFinishActivity();
            activity.finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(endSectionDialogString)
                .setPositiveButton(getString(R.string.end_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        beforeFinishActivity();
                        activity.finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        builder.show();
    }

    /**
     * Hook run just before finish on every exit path of showEndDialog; it does nothing by default.
     */
    protected void beforeFinishActivity() {
    }

    protected Spanned htmlifyText(final String text) {
        // text must be non-null. For example, "A\r\n\r\nB <strong>x</strong>" becomes "A<br /><br
        // />B <b>x</b>". A lone \r\n is not converted, and HTML parsing treats it as whitespace.
        String html = text.replaceAll("\r\n\r\n", "<br /><br />")
                .replaceAll("<strong>", "<b>")
                .replaceAll("</strong>", "</b>")
                .replaceAll("<em>", "<i>")
                .replaceAll("</em>", "</i>");
        return Html.fromHtml(html);
    }

    protected abstract void showQuestion();

    protected abstract void showAnswer(boolean scrollToAnswer);

    public abstract void clickQuestionImageZoom(View view);

    public abstract void clickAnswerImageZoom(View view);
}
