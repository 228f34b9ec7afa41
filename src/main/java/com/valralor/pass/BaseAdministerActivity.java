/*
 * Base for exam screens that show one card at a time, with a question face and an answer face
 * inside a container that flips in 3D. onCreate reads the exam and session ids from the intent,
 * binds the shared layout's views and shrinks button text on narrow screens. Subclasses supply
 * showQuestion, showAnswer and the image zoom handlers, and must assign questionSection and
 * answerSection before a flip. applyRotation turns the container a quarter turn; DisplayNextView
 * and SwapViews then switch the visible section while it is edge-on and finish the turn. Up, the
 * done item and Back all open one end dialog, which finishes at once when bypassEndSectionDialog
 * is set and otherwise asks using endSectionDialogString.
 */
package com.valralor.pass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valralor.pass.helpers.Rotate3dAnimation;
import com.valralor.passengine.emtpasslite.R;

public abstract class BaseAdministerActivity extends Activity {

	private static final String TAG = BaseAdministerActivity.class.getSimpleName();
	
	/**
	 * Cap for button text on narrow displays; it is compared with getTextSize, which reports
	 * pixels, and applied through setTextSize, which takes scaled pixels.
	 */
	private static final float MAX_TEXT_SIZE = 14.0f;
	
	public static final String EXTRA_EXAM_ID = "extra_exam_id";
	public static final String EXTRA_SESSION_ID = "extra_session_id";
	public static final int RESULT_VIEW_CARDS = 11;
	public static final int RESULT_VIEW_CARDS_INCORRECT = 12;
	
	protected static final int SHOW_MASTERED_MESSAGE_TIMER = 2000;
	
	/**
	 * Id passed to showDialog; onCreateDialog builds the end dialog for it.
	 */
	private static final int DIALOG_END = 1;
	
	protected abstract void showQuestion();
	
	protected abstract void showAnswer(boolean scrollToAnswer);
	
	public abstract void clickQuestionImageZoom(View v);
	
	public abstract void clickAnswerImageZoom(View v);
	
	/**
	 * When true, a request to end finishes the activity without asking.
	 */
	protected boolean bypassEndSectionDialog = false;
	
	/**
	 * Message of the end dialog, supplied by subclasses before the dialog is first created.
	 */
	protected String endSectionDialogString;
	
	TextView cardXofYTitle;
	
	TextView cardXTitle;
	
	TextView allCardsMasteredText;
	
	ViewGroup rotationContainer;
	
	ScrollView scrollView;
	
	/**
	 * Not bound in onCreate; subclasses must assign this and questionSection before applyRotation,
	 * since SwapViews toggles their visibility.
	 */
	View answerSection;
	
	View questionSection;
	
	ViewGroup navigationButtons;
	
	ImageButton nextButton;
	
	ImageButton prevButton;
	
	Button submitAnswerButton;
	
	Button showQuestionButton;
	
	Button showAnswerButton;
	
	Button masteredCardButton;
	
	/**
	 * Boxed Long stays null when the intent has no extras; when extras exist but lack the key,
	 * getLong gives 0.
	 */
	Long examId;
	
	Long sessionId;
	
	/**
	 * Passed to applyRotation to pick the flip direction and which face ends up visible.
	 */
	static final int ROTATE_TO_ANSWER = 1;
	
	static final int ROTATE_TO_QUESTION = 2;	

    static final int SUMMARY_REQUEST_CODE = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            examId = extras.getLong(BaseAdministerActivity.EXTRA_EXAM_ID);
            sessionId = extras.getLong(BaseAdministerActivity.EXTRA_SESSION_ID);
        }

        setContentView(R.layout.administer_view);

        rotationContainer = (FrameLayout) findViewById(R.id.card_rotation_container);
        
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        
        cardXTitle = (TextView) findViewById(R.id.card_x_title);
        
        cardXofYTitle = (TextView) findViewById(R.id.card_x_of_y_title);
        
        allCardsMasteredText = (TextView) findViewById(R.id.all_cards_mastered_text);
        
        navigationButtons = (ViewGroup) findViewById(R.id.navigation_buttons);
        
        nextButton = (ImageButton) findViewById(R.id.button_next_question);
        prevButton = (ImageButton) findViewById(R.id.button_prev_question);
        submitAnswerButton = (Button) findViewById(R.id.button_submit_answer);
        showQuestionButton = (Button) findViewById(R.id.button_show_question);
        showAnswerButton = (Button) findViewById(R.id.button_show_answer);
        masteredCardButton = (Button) findViewById(R.id.button_mastered);

        Display display = getWindowManager().getDefaultDisplay();
        // Display width is in pixels; below 550 all three labels are capped, but only when the
        // mastered button's current size exceeds the cap, its size standing in for all three.
        if (display.getWidth() < 550) {
        	if (masteredCardButton.getTextSize() > MAX_TEXT_SIZE) {
        		showQuestionButton.setTextSize(MAX_TEXT_SIZE);
                showAnswerButton.setTextSize(MAX_TEXT_SIZE);
                masteredCardButton.setTextSize(MAX_TEXT_SIZE);
        	}
        }
        
        // Any orientation other than the natural one is treated as landscape, so ROTATION_90,
        // ROTATION_180 and ROTATION_270 all get 20 px side margins and a 4 px bottom margin; the
        // cast requires the buttons' parent to be a RelativeLayout.
        if (display.getOrientation() != Surface.ROTATION_0) {
            // adjust margins for landscape orientation
            ViewGroup.LayoutParams layoutParams = navigationButtons.getLayoutParams();
            RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
            rlLayoutParams.setMargins(20, 0, 20, 4);
            navigationButtons.setLayoutParams(rlLayoutParams);
        	
        }
	
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.administer_menu, menu);
	    
	    // With done removed from the menu, only up and Back reach the end dialog from the menu and
	    // keys.
	    menu.removeItem(R.id.done);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
	            
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    case R.id.done:
	        // showDialog calls onCreateDialog only the first time per id and reuses that dialog
	        // afterwards, so endSectionDialogString is read at that moment.
	        showDialog(BaseAdministerActivity.DIALOG_END);
	        result = true;
	        break;
	    case R.id.settings:
	        startActivity(new Intent(this, SettingsViewActivity.class));
	        result = true;
	        break;
	    case R.id.follow:
	        startActivity(new Intent(this, FollowUsActivity.class));
	        result = true;
	        break;
	    case R.id.about:
	        startActivity(new Intent(this, ChooseAboutActivity.class));
	        result = true;
	        break;
	    }
	    
	    return result;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;

        // Back is consumed so it asks for confirmation rather than closing the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(BaseAdministerActivity.DIALOG_END);
        	result = true;
        }
        else {
        	result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
    
	@Override
	@SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch(id) {
	        case DIALOG_END:
	        	
	        	// With the bypass set the activity finishes and null is returned, so no dialog
	        	// appears.
	        	if (bypassEndSectionDialog) {
	        		finish();
	        		break;
	        	}

	        	// Use the Builder class for convenient dialog construction
	        	builder = new AlertDialog.Builder(this);
	        	builder.setMessage(endSectionDialogString)
	        		.setPositiveButton(getString(R.string.end_button), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				finish();
	        			}
                    })
	        		.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
	        			// Cancel only closes the dialog and keeps the session running.
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				// Do nothing.
                        }
                    });
	
	        	// Create the AlertDialog object and return it
	        	dialog = builder.create();
	
	        	break;
        	default:
                dialog = null;
                break;
        }
        return dialog;
    }
	
	/**
	 * Starts the first half of a two-part flip. For the answer it turns 0 to 90 degrees, for the
	 * question 360 to 270, over 500 ms with acceleration, and stops edge-on. The centre is
	 * computed from the container's current size, so it must already be laid out.
	 */
	protected void applyRotation(int showWhichView) {
	    // Find the center of the container
	    final float centerX = rotationContainer.getWidth() / 2.0f;
	    final float centerY = rotationContainer.getHeight() / 2.0f;
	 
	    float fromDegree;
	    float toDegree;
	    if (showWhichView == BaseAdministerActivity.ROTATE_TO_ANSWER) {
		    fromDegree = 0.0f;
		    toDegree = 90.0f;
	    }
	    else {
	    	fromDegree = 360.0f;
	    	toDegree = 270.0f;
	    }
	    
	    // The animation listener is used to trigger the next animation
	    final Rotate3dAnimation rotation =
	        new Rotate3dAnimation(fromDegree, toDegree, centerX, centerY, 310.0f, true);
	    rotation.setDuration(500);
	    // Fill-after holds the container at its edge-on angle after this half ends, keeping it
	    // invisible until SwapViews starts the second half.
	    rotation.setFillAfter(true);
	    rotation.setInterpolator(new AccelerateInterpolator());
	    rotation.setAnimationListener(new DisplayNextView(showWhichView));
	 
	    rotationContainer.startAnimation(rotation);
	}
	 
	/**
	 * This class listens for the end of the first half of the animation.
	 * It then posts a new action that effectively swaps the views when the container
	 * is rotated 90 degrees and thus invisible.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
	    private final int showWhichView;
	 
	    private DisplayNextView(int showWhichView) {
	        this.showWhichView = showWhichView;
	    }
	 
	    public void onAnimationStart(Animation animation) {
	    }
	 
	    public void onAnimationEnd(Animation animation) {
	 
	        // Posting runs the swap after this callback returns, on the UI thread, instead of
	        // starting the next animation from inside the end callback.
	        rotationContainer.post(new SwapViews(showWhichView));
	 
	        // The subclass fills in the new face's content while the container is edge-on and
	        // nothing is visible.
	        if (showWhichView == BaseAdministerActivity.ROTATE_TO_ANSWER) {
	        	showAnswer(false);
	        }
	        else {
	        	showQuestion();
	        }
	    }
	 
	    public void onAnimationRepeat(Animation animation) {
	    }
	}
	 
	/**
	 * This class is responsible for swapping the views and start the second
	 * half of the animation.
	 */
	private final class SwapViews implements Runnable {
	    private final int showWhichView;
	 
	    public SwapViews(int showWhichView) {
	        this.showWhichView = showWhichView;
	    }
	 
	    public void run() {
	        // The centre is recomputed so the second half pivots on the container's current size.
	        final float centerX = rotationContainer.getWidth() / 2.0f;
	        final float centerY = rotationContainer.getHeight() / 2.0f;
	        Rotate3dAnimation rotation;
	 
	        if (showWhichView == BaseAdministerActivity.ROTATE_TO_ANSWER) {
	            questionSection.setVisibility(View.GONE);
	            answerSection.setVisibility(View.VISIBLE);
	 
	            // Continues in the same direction: the answer flip goes 0 to 90, then 270 to 360,
	            // which faces front again; the question flip mirrors it with 360 to 270, then 90
	            // to 0.
	            rotation =
	                new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false);
	        }
	        else {
	            answerSection.setVisibility(View.GONE);
	            questionSection.setVisibility(View.VISIBLE);
	 
	            rotation =
	                new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
	        }
	 
	        rotation.setDuration(500);
	        rotation.setFillAfter(true);
	        // Decelerating here, after the accelerating first half, makes the two halves read as
	        // one smooth turn.
	        rotation.setInterpolator(new DecelerateInterpolator());
	 
	        rotationContainer.startAnimation(rotation);
	    }
	}
	
	protected Spanned htmlifyText(String inputString) {
		// Turns CRLF blank lines into two breaks and maps strong and em to b and i before
		// Html.fromHtml; for example "A\r\n\r\nB" becomes "A<br /><br />B", while a single CRLF
		// renders as a space.
		String outputString = inputString.replaceAll("\r\n\r\n", "<br /><br />");
		
		outputString = outputString.replaceAll("<strong>", "<b>");
		outputString = outputString.replaceAll("</strong>", "</b>");
		
		outputString = outputString.replaceAll("<em>", "<i>");
		outputString = outputString.replaceAll("</em>", "</i>");
		
		return Html.fromHtml(outputString);
	}
	
}
