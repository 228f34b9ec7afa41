/*
 * Runs one review session card by card: it shows a question with its answer choices as radio
 * buttons, stores the chosen answer when the user asks to see the answer, then reveals the correct
 * answer, the user's answer and any rationale. A ReviewSession holds the position and the answers,
 * and every screen update reads session.currentQuestion(). showQuestion and showAnswer are the two
 * rendering steps, and the navigation handlers move the session before calling showQuestion. At
 * the end of the deck the session is saved and ReviewResultsActivity is started for a result,
 * whose reply either restarts the review, optionally with incorrect cards only, or closes this
 * screen.
 */
package com.valralor.pass;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valralor.pass.helpers.PassDbHelper;
import com.valralor.pass.models.Answer;
import com.valralor.pass.models.ReviewSession;
import com.valralor.passengine.emtpasslite.R;

import java.io.UnsupportedEncodingException;

import net.normenex.android.widgets.ImageViewer;

public class ReviewAdministerActivity extends BaseAdministerActivity {
    private static final String TAG = ReviewAdministerActivity.class.getSimpleName();

    /**
     * Assigned only in onCreate and handed back through onRetainNonConfigurationInstance, so a
     * rotation keeps the same object with its position and answers.
     */
    ReviewSession session;
    /**
     * Passed to every card-navigation call; it changes only in onActivityResult, from the results
     * screen's reply.
     */
    boolean showIncorrectOnly = false;
    
    TextView questionText;
    View questionImageLayout;
    ImageView questionImage;
    RadioGroup answersRadioGroup;
    TextView rationaleTextLabel;
    TextView rationaleText;
    TextView rationaleAudioLabel;
    TextView rationaleAudio;
    TextView correctAnswerTitle;
    RadioButton correctAnswer;
    TextView selectedAnswerTitle;
    TextView selectedAnswerText;
    ImageView selectedAnswerImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	if (getLastNonConfigurationInstance() == null) {
	    // sessionId is inherited from BaseAdministerActivity; zero means no session was requested.
	    if (sessionId != 0) {
		session = new ReviewSession(sessionId);
	    }
	    // Only a fresh session is rewound to its first card; a retained one keeps the card the
	    // user was on.
	    session.getFirstCard();
	} else {
	    session = (ReviewSession) getLastNonConfigurationInstance();
	}
	    
	if (session == null) {
	    Log.e(TAG, "this should never happen");
	} else {
	    
	    ((FrameLayout) findViewById(R.id.screen_background)).setBackgroundResource(R.drawable.blue_background);
	    setTitle("Review: " + session.sessionName());
	    
	    // Configure layout
	    endSectionDialogString = getString(R.string.end_review_dialog);
	
	    ((ViewStub) findViewById(R.id.question_answer_stub)).setLayoutResource(R.layout.question_card);
	    ((ViewStub) findViewById(R.id.question_answer_stub)).inflate();
	
	    questionSection = findViewById(R.id.question_section);
	    questionText = (TextView) findViewById(R.id.question_text);
	    questionImageLayout = findViewById(R.id.question_image_layout);
	    questionImage = (ImageView) findViewById(R.id.question_image);
	    answersRadioGroup = (RadioGroup) findViewById(R.id.answers_radio_group);
	    
	    answerSection = findViewById(R.id.answer_section);
	    rationaleTextLabel = (TextView) findViewById(R.id.rationale_text_label);
	    rationaleText = (TextView) findViewById(R.id.rationale_text);
	    rationaleAudioLabel = (TextView) findViewById(R.id.rationale_audio_label);
	    correctAnswerTitle = (TextView) findViewById(R.id.question_correct_answer_title);
	    correctAnswer = (RadioButton) findViewById(R.id.correct_answer_button);
	    selectedAnswerTitle = (TextView) findViewById(R.id.question_your_answer_title);
	    selectedAnswerText = (TextView) findViewById(R.id.selected_answer_text);
	    selectedAnswerImage = (ImageView) findViewById(R.id.selected_answer_image);

	    // A deck with no cards (totalCount 0) gets the all-mastered message instead of a question
	    // card.
	    if (session.totalCount < 1) {
		showAllQuestionsMasteredMessage();
	    } else {
		showQuestion();
	    }	
	}
	
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
	// Saved so that it can be used in onCreate when activity is restarted during configuration change
	return session;
    }
    
    /**
     * Replaces the card screen with a message naming the session; used for an empty deck at start
     * and when a repeat review has no cards to show.
     */
    private void showAllQuestionsMasteredMessage() {
	scrollView.setVisibility(View.GONE);
	navigationButtons.setVisibility(View.GONE);
	allCardsMasteredText.setVisibility(View.VISIBLE);
	allCardsMasteredText.setText(String.format(getString(R.string.all_questions_mastered_text), session.sessionName()));
	bypassEndSectionDialog = true;
    }
    
    @Override
    protected void showQuestion() {
    	// Each new card starts at the top with Show Answer and Mastered hidden; Show Answer
    	// appears only after an answer is tapped.
    	scrollView.fullScroll(ScrollView.FOCUS_UP);
    	showAnswerButton.setVisibility(View.GONE);
    	masteredCardButton.setVisibility(View.GONE);
    	nextButton.setVisibility(View.VISIBLE);
    	
    	// INVISIBLE rather than GONE keeps the Previous button's space in the layout on the first
    	// card.
    	if (session.atFirstCard()) {
    	    prevButton.setVisibility(View.INVISIBLE);
    	} else {
    	    prevButton.setVisibility(View.VISIBLE);
    	}
    	
    	// Card numbers come from the session, and totalCount is the size of the whole deck.
    	cardXTitle.setText(String.format(getString(R.string.question_x_title), session.cardNumber()));
    	cardXofYTitle.setText(String.format(
    	    getString(R.string.question_x_of_y_title), 
    	    session.cardNumber(),
    	    session.totalCount));
    	
    	// Re-decode the content as UTF-8, falling back to the raw content
    	String qContent;
	try {
	    // getBytes() uses the platform default charset, so where that default is UTF-8 the round
	    // trip gives back equal text.
	    qContent = new String(session.currentQuestion().content.getBytes(), "UTF8");
	} catch (UnsupportedEncodingException e) {
	    qContent = session.currentQuestion().content;
	}
	questionText.setText(htmlifyText(qContent));
    
    	if (session.currentQuestion().hasQuestionImage()) {
    	    questionImage.setImageBitmap(session.currentQuestion().getQuestionImage(this));
    	    questionImageLayout.setVisibility(View.VISIBLE);
    	} else {
    	    questionImageLayout.setVisibility(View.GONE);
    	}

    	answersRadioGroup = (RadioGroup) findViewById(R.id.answers_radio_group);
    	// showQuestion runs on every navigation, so the old card's buttons must be cleared or the
    	// new answers would be appended after them.
    	answersRadioGroup.removeAllViews();
    	
    	for (Answer answer : session.currentQuestion().answers) {
    	    RadioButton button = new RadioButton(this);
    	    button.setText(answer.content.trim());
    	    // The tag holds the answer's database id; clickShowAnswer casts it back to Long to
    	    // store the choice.
    	    button.setTag(answer.dbId);
    	    
    	    // Re-checks the stored choice when returning to a card that was already answered.
    	    if (answer.dbId.equals(session.currentQuestion().chosenAnswerId)) {
    		button.setChecked(true);
    	    }
    
    	    button.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.your_answer_empty), null);
    	    button.setTextColor(Color.parseColor(getString(R.color.lc_dk_grey)));
    	    
    	    // Extra-large screens get 20sp answer text and all others 14sp.
    	    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
    		button.setTextSize(20);
    	    } else {
    		button.setTextSize(14);
    	    }
    	    
    	    answersRadioGroup.addView(button);
    	    
    	    button.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    		    // Show Answer is revealed only once a choice exists, so clickShowAnswer normally
    		    // finds a checked button.
    		    showAnswerButton.setVisibility(View.VISIBLE);
    		}
    	    });
    	}
    	
    	String rationale;
    	try {
    	    rationale = new String(session.currentQuestion().rationale.getBytes(), "UTF8");
    	} catch (UnsupportedEncodingException e) {
    	    rationale = session.currentQuestion().rationale;
    	}
    	// An empty rationale hides both its label and its text.
    	if (rationale.length() > 0) {
    	    rationaleText.setText(htmlifyText(rationale));
    	    rationaleTextLabel.setVisibility(View.VISIBLE);
    	    rationaleText.setVisibility(View.VISIBLE);
    	} else {
    	    rationaleTextLabel.setVisibility(View.GONE);
    	    rationaleText.setVisibility(View.GONE);
    	}
    	
    	// An answered card, e.g. reached with Previous, opens with the answer shown but without
    	// scrolling.
    	if (session.currentQuestion().isAnswered()) {
    	    showAnswer(false);
    	} else {
    	    answerSection.setVisibility(View.GONE);
    	}
    }
    
    public void clickShowAnswer(View view) {
    	// Finds the checked button and saves its answer id, then persists the session before the
    	// answer is shown.
    	for (int i = 0; i < answersRadioGroup.getChildCount(); i++) {
    		if (((RadioButton)answersRadioGroup.getChildAt(i)).isChecked()) {
    			session.currentQuestion().saveSelectedAnswer((Long) answersRadioGroup.getChildAt(i).getTag());
    			session.save();
    		}
    	}
    	
    	showAnswer(true);
    }
    
    @Override
    protected void showAnswer(boolean scrollToAnswer) {
    	answerSection.setVisibility(View.VISIBLE);
    	showAnswerButton.setVisibility(View.GONE);
    	masteredCardButton.setVisibility(View.VISIBLE);
    	nextButton.setVisibility(View.VISIBLE);
    	
    	if (session.atFirstCard()) {
    	    prevButton.setVisibility(View.INVISIBLE);
    	} else {
    	    prevButton.setVisibility(View.VISIBLE);
    	}
    	
    	if (scrollToAnswer) {
    	    // Raising the answer section to the screen height gives the scroll view room to move
    	    // the question fully out of view.
    	    answerSection.setMinimumHeight(this.getWindowManager().getDefaultDisplay().getHeight());

    	    Handler mHandler = new Handler();
    	    // The 100 ms delay lets the newly visible section be laid out before scrolling to the
    	    // question section's bottom edge.
    	    mHandler.postDelayed(new Runnable() {
    		@Override
    		public void run() {
    		    scrollView.smoothScrollTo(0, questionSection.getBottom());
    		}
    	    }, 100l);
    	}
    	
    	for (int i = 0; i < answersRadioGroup.getChildCount(); i++) {
    	    // Locks the choices so the shown result can't be changed by tapping another answer.
    	    answersRadioGroup.getChildAt(i).setClickable(false);
    	}
    	
    	correctAnswerTitle.setText(String.format(getString(R.string.question_correct_answer_title), session.cardNumber()));
    	correctAnswer.setText(session.currentQuestion().correctAnswer().content.trim());
    	selectedAnswerTitle.setText(String.format(getString(R.string.question_your_answer_title), session.cardNumber()));
    	selectedAnswerText.setText(session.currentQuestion().selectedAnswer().content.trim());
    	// The icon beside the user's answer marks whether it was correct.
    	if (session.currentQuestion().isAnsweredCorrectly()) {
    	    selectedAnswerImage.setImageDrawable(getResources().getDrawable(R.drawable.your_answer_correct));
    	} else {
    	    selectedAnswerImage.setImageDrawable(getResources().getDrawable(R.drawable.your_answer_incorrect));
    	}
    }
    
    public void clickNextQuestion(View view) {
	// getNextCard returns false past the last eligible card; either way the session is saved
	// before moving on.
	if (session.getNextCard(showIncorrectOnly)) {
	    session.save();
	    showQuestion();
	} else {
	    // Start results screen, with the session stored even when no card was answered
	    session.save();
	    Intent intent = new Intent(this, ReviewResultsActivity.class);
	    // The results screen gets the session's start time, formatted by
	    // PassDbHelper.dateToDbString, as its only extra.
	    intent.putExtra(BaseResultsActivity.EXTRA_SESSION_START_TIME, PassDbHelper.dateToDbString(session.startedAt));
	    startActivityForResult(intent, SUMMARY_REQUEST_CODE);
	}
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other reply, including leaving the results screen with Back, finishes this review.
		if (requestCode == SUMMARY_REQUEST_CODE && (resultCode == RESULT_VIEW_CARDS || resultCode == RESULT_VIEW_CARDS_INCORRECT)) {
		    // review again
		    // if resultCode == 12 then only get the incorrect cards
		    
		    showIncorrectOnly = (resultCode == RESULT_VIEW_CARDS_INCORRECT);
		    
		    // For example, RESULT_VIEW_CARDS_INCORRECT with no incorrect cards left makes
		    // getFirstCard return false, so the mastered message is shown.
		    if (session.getFirstCard(showIncorrectOnly)) {
			showQuestion();
		    } else {
			showAllQuestionsMasteredMessage();
		    }
		} else {
		    finish();
		}
    }

    public void clickMasteredCard(View view) {
	// Stores and counts the question as mastered, shows the mastered message, then moves on.
	session.masterCurrentCard();
	// Hiding the button right away blocks a second tap during the delay.
	masteredCardButton.setVisibility(View.GONE);
	Toast.makeText(this, R.string.mastered_question_toast, Toast.LENGTH_SHORT).show();
	new Handler().postDelayed(new Runnable() {
	    @Override
	    public void run() {
		// The view argument is unused by clickNextQuestion, so null is passed.
		clickNextQuestion(null);
	    }
	}, SHOW_MASTERED_MESSAGE_TIMER);
    }

    public void clickPrevQuestion(View view) {
		// Nothing happens at the first card; unlike moving forward, going back does not save the
		// session.
		if (session.getPreviousCard(showIncorrectOnly)) {
		    showQuestion();
		}
    }
  
    @Override
    public void clickQuestionImageZoom(View view) {
	// The viewer gets the current question's image file name and content type.
	Intent intent = new Intent().setClass(this, ImageViewer.class)
		.putExtra(ImageViewer.EXTRA_DATA_FILE_NAME, session.currentQuestion().questionImageDataFileName)
		.putExtra(ImageViewer.EXTRA_FILE_CONTENT_TYPE, session.currentQuestion().questionImageDataContentType);
	
	startActivity(intent);
    }
    
    @Override
    public void clickAnswerImageZoom(View view) {
	// no-op no answer image in review mode
    }

}
