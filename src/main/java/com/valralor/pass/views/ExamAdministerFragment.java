/*
 * Runs a stored or new exam session one card at a time inside the layout built by the base
 * administer fragment. onCreate resumes a session by id or starts one for the exam, onCreateView
 * inflates the question card and binds its widgets, and onStart reads the intent flags, attaches
 * the audio player fragment and shows the current card. showQuestion draws the question and its
 * answer buttons; clickSubmitAnswer saves the checked choice and either moves on or calls
 * showAnswer to reveal the rationale, audio, correct and chosen answers. clickNextQuestion and
 * clickPrevQuestion move through the session, and past the last card the results screen opens,
 * whose result code can restart review through onActivityResult.
 */
package com.valralor.pass.views;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valralor.pass.ExamResultsActivity;
import com.valralor.pass.helpers.LazyMediaPlayer;
import com.valralor.pass.helpers.PassDbHelper;
import com.valralor.pass.lcready.LCReadyRequest;
import com.valralor.pass.models.Answer;
import com.valralor.pass.models.Card;
import com.valralor.pass.models.ContentLocator;
import com.valralor.pass.models.Exam;
import com.valralor.pass.models.ExamSession;
import com.valralor.pass.models.Properties;
import com.valralor.pass.models.Question;
import com.valralor.passengine.emtpasslite.R;

import java.io.UnsupportedEncodingException;

import net.normenex.android.widgets.ImageViewer;

public class ExamAdministerFragment extends BaseAdministerFragment {

	/**
	 * Intent extra key; when true, navigation visits only cards not answered correctly, both for
	 * the first card in onCreate and for stepping after onStart.
	 */
	public static final String EXTRA_INCORRECT_ONLY = "incorrect_only";
	/**
	 * Intent extra key; when true, stepping past the last card finishes this activity instead of
	 * opening a new results screen.
	 */
	public static final String EXTRA_CALLED_FROM_RESULTS = "called_from_results";
	
	/**
	 * Loaded or created in onCreate; every drawing and navigation method reads its current card
	 * through it.
	 */
	ExamSession session;
	
	View containerView;
	
	TextView questionText;
	View questionImageLayout;
	ImageView questionImage;
	RadioGroup answersRadioGroup;
	TextView rationaleTextLabel;
	TextView rationaleText;
	TextView rationaleAudioLabel;
	TextView correctAnswerTitle;
	RadioButton correctAnswer;
	TextView selectedAnswerTitle;
	TextView selectedAnswerText;
	ImageView selectedAnswerImage;
	boolean showIncorrectOnly;
	boolean calledFromResults;

	AudioPlayerFragment mAudioPlayerFragment;
	LazyMediaPlayer mMediaPlayer;
	/**
	 * Bundle key for the audio locator written in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	private static final String KEY_CONTENTLOCATOR = "contentLocator";
	ContentLocator mContentLocator;
	
	private static final String TAG = ExamAdministerFragment.class.getSimpleName();
	int count = 1; //counter to show x of y questions when incorrect_only
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// sessionId comes from the base class, and a positive value means resume a stored session.
		if (sessionId > 0) {
			session = ExamSession.fromDb(sessionId);
			if (session == null) {
				Log.e(TAG, "onCreate did not find session with sessionId: " + sessionId);
				// Zeroing the id sends control to the branch below, which starts a new session for
				// examId when one is set.
				sessionId = 0L;
			}
		}
		if (sessionId > 0) {
			Card thisCard = session.currentCard();
			if (thisCard != null) {
				session.getCard(thisCard);
			}
			// The flag is read from the intent here because onStart has not yet set
			// showIncorrectOnly, so the first card is already the first one the incorrect-only
			// review covers.
			if (getActivity().getIntent().getBooleanExtra(EXTRA_INCORRECT_ONLY, false)) {
				session.getFirstCard(true);
			}
		}
		else {
			// With neither a session nor an exam id the method returns, leaving session null.
			if (examId == 0) {
				Log.e(TAG, "no session, and examId is zero, so not loading an exam!");
				return;
			}
			
			session = ExamSession.newForExam(examId);
			session.getFirstCard();
			
		}
		
		if (session == null) {
			Log.e(TAG, "this should never happen");
		}
		else {
			Activity activity = getActivity();
			activity.setTitle("Test: " + session.sessionName());
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class builds the scroll view, buttons and titles used later; this method adds
		// the question card into that layout.
		containerView = super.onCreateView(inflater, container, savedInstanceState);
		if (savedInstanceState != null) {				
			// Only the locator is restored here; onStart hands it to the player once the player
			// fragment has been found or added.
			mContentLocator = (ContentLocator) savedInstanceState.getSerializable(KEY_CONTENTLOCATOR);
			if (mAudioPlayerFragment != null) {
				mMediaPlayer = mAudioPlayerFragment.setAudio(mMediaPlayer, mContentLocator);					
			}
		}
		
		FrameLayout backgroundLayout = (FrameLayout) containerView.findViewById(R.id.screen_background);
		backgroundLayout.setBackgroundResource(R.drawable.green_background);

		endSectionDialogString = getString(R.string.end_exam_dialog);

		// The stub is replaced by the question_card layout, and the lookups below find their
		// widgets only because this inflation has already happened.
		ViewStub stub = (ViewStub) containerView.findViewById(R.id.question_answer_stub);
		stub.setLayoutResource(R.layout.question_card);
		stub.inflate();

		questionSection = containerView.findViewById(R.id.question_section);
		questionText = (TextView) containerView.findViewById(R.id.question_text);
		questionImageLayout = containerView.findViewById(R.id.question_image_layout);
		questionImage = (ImageView) containerView.findViewById(R.id.question_image);
		answersRadioGroup = (RadioGroup) containerView.findViewById(R.id.answers_radio_group);

		answerSection = containerView.findViewById(R.id.answer_section);
		rationaleTextLabel = (TextView) containerView.findViewById(R.id.rationale_text_label);		
		rationaleText = (TextView) containerView.findViewById(R.id.rationale_text);		
		rationaleAudioLabel = (TextView) containerView.findViewById(R.id.rationale_audio_label);		
		correctAnswerTitle = (TextView) containerView.findViewById(R.id.question_correct_answer_title);
		correctAnswer = (RadioButton) containerView.findViewById(R.id.correct_answer_button);
		selectedAnswerTitle = (TextView) containerView.findViewById(R.id.question_your_answer_title);
		selectedAnswerText = (TextView) containerView.findViewById(R.id.selected_answer_text);
		selectedAnswerImage  = (ImageView) containerView.findViewById(R.id.selected_answer_image);
		
		return containerView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the player's current locator so that a recreated fragment can give the same audio
		// back to the player in onStart.
		outState.putSerializable(KEY_CONTENTLOCATOR, mAudioPlayerFragment.getContentLocator());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Activity activity = getActivity();
		Bundle bundle =  activity.getIntent().getExtras();
		// Without extras both flags keep their current values, which start out false.
		if (bundle != null) {
			showIncorrectOnly = bundle.getBoolean(EXTRA_INCORRECT_ONLY, false);
			calledFromResults = bundle.getBoolean(EXTRA_CALLED_FROM_RESULTS, false);
		}
		
		FragmentManager fragMan = getFragmentManager();
		FragmentTransaction fragTransaction = fragMan.beginTransaction();
		View audioPlayer = containerView.findViewById(R.id.audioPlayer);
		// When the layout already holds a player view, the existing fragment is found by its tag
		// instead of adding a second one.
		if (audioPlayer == null) {
			mAudioPlayerFragment = new AudioPlayerFragment();
			// The player sits inside answer_section, so it appears and disappears with that
			// section.
			fragTransaction.add(R.id.answer_section, mAudioPlayerFragment, "resultsAudioFragment");
			fragTransaction.commit();
		}
		else {
			mAudioPlayerFragment = ((AudioPlayerFragment) fragMan.findFragmentByTag("resultsAudioFragment"));
		}
		
		if(mContentLocator != null) {
			mAudioPlayerFragment.setAudio(mMediaPlayer, mContentLocator);
		}
		// showQuestion runs on every start, so coming back to this screen redraws the current
		// card.
		showQuestion();
	}
	
	
	@Override
	public void onStop() {
		beforeFinishActivity();
		super.onStop();
	}
	
	@Override
	protected void beforeFinishActivity() {
		Activity activity = getActivity();
		boolean changingConfigurations = activity.isChangingConfigurations(); 
		if (changingConfigurations) {
			if(mAudioPlayerFragment != null) mAudioPlayerFragment.changingConfiguration();
		}
		else {
			if(mAudioPlayerFragment != null) mAudioPlayerFragment.pause();
		}
	}
	
	
	// override BaseAdminister here, don't call superclass
	@Override
	protected void showQuestion() {
	
		// Replaces the base class drawing for the session's current card; submit and next start
		// hidden until an answer is tapped or the card turns out to be answered already.
		Activity activity = getActivity();
		scrollView.fullScroll(View.FOCUS_UP);
	
		submitAnswerButton.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
		
		cardXTitle.setText(String.format(getString(R.string.question_x_title), session.cardNumber()));
		// In incorrect-only review the number is the local count out of the cards not answered
		// correctly (incorrect or unanswered), the cards that round shows. For example, the second
		// of 5 shows 2 of 5, since count moves by one with each next or previous step.
		if (showIncorrectOnly) {
			cardXofYTitle.setText(String.format(getString(R.string.question_x_of_y_title), count, session.totalCount - session.correctCount));		
		}
		else {
			cardXofYTitle.setText(String.format(getString(R.string.question_x_of_y_title), session.cardNumber(), session.totalCount));			
		}
		
		String qText;
		try {
			// The content's bytes in the default charset are decoded again as UTF-8; if UTF-8 is
			// not supported, the raw string is used.
			qText = new String(session.currentQuestion().content.getBytes(), "UTF8");
		} catch (UnsupportedEncodingException e) {
			qText = session.currentQuestion().content;
		}
		questionText.setText(htmlifyText(qText));
		if (session.currentQuestion().hasQuestionImage()) {
			questionImage.setImageBitmap(session.currentQuestion().getQuestionImage(activity));
			questionImageLayout.setVisibility(View.VISIBLE);
		}
		else {
			questionImageLayout.setVisibility(View.GONE);
		}
		
		// Removes the previous card's buttons before this card's answers are added.
		answersRadioGroup.removeAllViews();
		//show answerText
		for (Answer answerObject : session.currentQuestion().answers) {
			RadioButton thisAnswerOption = new RadioButton(activity);
			Properties props = new Properties(activity);
			String correctMarker = ""; 
			// The "-> " marker appears before correct answers only when LCReadyRequest reports a
			// non-production server and the Properties setting enables the indicator.
			if ( ! LCReadyRequest.isProductionServer() && props.showCorrectAnswerIndicator() &&  answerObject.correct) {
				correctMarker = "-> ";
			}
			thisAnswerOption.setText(correctMarker + answerObject.content.trim());
			// The tag holds the answer's database id, which clickSubmitAnswer casts back to Long
			// to save the choice.
			thisAnswerOption.setTag(answerObject.dbId);
			// Checks the answer already chosen, so a card visited again shows the earlier choice.
			if (answerObject.dbId.equals(session.currentQuestion().chosenAnswerId)) {
				thisAnswerOption.setChecked(true);
			}
			
			thisAnswerOption.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.your_answer_empty), null);
			
			thisAnswerOption.setTextColor(Color.parseColor(
					getString(R.color.lc_dk_grey))
				);	
			
			// Screens in the xlarge size class get 20 as the text size; all others get 14.
			final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			boolean isXLargeTablet = (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
			if (isXLargeTablet) { 
				// xlarge (tablet only) font
				thisAnswerOption.setTextSize(20);
			}
			else {
				thisAnswerOption.setTextSize(14);
			}
			answersRadioGroup.addView(thisAnswerOption);
			thisAnswerOption.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any tap on an option reveals the submit button.
					submitAnswerButton.setVisibility(View.VISIBLE);
				};
			});
		}
		
		// already answered, so show rationale
		if (session.currentQuestion().isAnswered()) {	
			// An answered card goes straight to its rationale, and the previous button is hidden
			// only on the first card; unanswered cards leave the previous button as it was.
			if (session.atFirstCard()) {
				prevButton.setVisibility(View.INVISIBLE);
			}
			else {
				prevButton.setVisibility(View.VISIBLE);				
			}
			showAnswer(false);
		}
		else {
			// An unanswered card keeps the rationale and answers hidden.
			answerSection.setVisibility(View.GONE);
		}
		
	}

	public void clickSubmitAnswer(View view) {
		// The id of each checked option is saved; if none is checked nothing is saved, but the
		// card is still marked completed below.
		for (int i=0; i < answersRadioGroup.getChildCount(); i++ ) {
			RadioButton answerOption = (RadioButton) answersRadioGroup.getChildAt(i);
			if (answerOption.isChecked()) {
				Long tag = (Long)answersRadioGroup.getChildAt(i).getTag();
				session.currentQuestion().saveSelectedAnswer(tag);
			}
		}
		
		session.cardCompleted();
		
		Exam currentExam = null;
		if (session.examId != null) {
			currentExam = Exam.examById(session.examId);
		}
		// Exams flagged rationaleUponReview skip the rationale and move on at once; if the exam id
		// is null or no exam is found, the rationale is shown.
		if (currentExam != null && currentExam.rationaleUponReview == true) {
			clickNextQuestion(nextButton);
		}
		else {
			showAnswer(false);
		}
	}

	@Override
	protected void showAnswer(boolean scrollToAnswer) {
		
		// Reveals the rationale, audio, correct answer and chosen answer for the current card,
		// then locks the options.
		Question currentQuestion = session.currentQuestion();
		String rationale;
		
		try {
			rationale = new String(currentQuestion.rationale.getBytes(), "UTF8");
		} catch (UnsupportedEncodingException e) {
			rationale = currentQuestion.rationale;
		}
		// An empty rationale hides both its label and its text.
		if (rationale.length() > 0) {
			rationaleText.setText(htmlifyText(rationale));
			rationaleTextLabel.setVisibility(View.VISIBLE);
			rationaleText.setVisibility(View.VISIBLE);
		}
		else {
			rationaleTextLabel.setVisibility(View.GONE);
			rationaleText.setVisibility(View.GONE);
		}

		// A locator without audio hides the player but still passes it the locator; a null locator
		// hides the player and passes null.
		ContentLocator locator = currentQuestion.getAudioContentLocator();
		if ( locator != null) {
			if (currentQuestion.hasAudio()) {
				rationaleAudioLabel.setVisibility(View.VISIBLE);				
				mAudioPlayerFragment.show();				
			}
			else {
				rationaleAudioLabel.setVisibility(View.GONE);				
				mAudioPlayerFragment.hide();			
			}

			mMediaPlayer = mAudioPlayerFragment.setAudio(mMediaPlayer, locator);					
		}
		else {
			rationaleAudioLabel.setVisibility(View.GONE);				
			mAudioPlayerFragment.hide();				
			mMediaPlayer = mAudioPlayerFragment.setAudio(mMediaPlayer, null);			
		}

		
		answerSection.setVisibility(View.VISIBLE);
		submitAnswerButton.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		
		// Making the answer section at least one display tall lets the scroll bring its top to the
		// top of the screen; the scroll is posted 100 ms later, after the height change has been
		// applied.
		if (scrollToAnswer) {
			Activity activity = getActivity();	
			WindowManager wm = activity.getWindowManager();
			Display d = wm.getDefaultDisplay();
			int displayHeight;
			displayHeight = d.getHeight();
	
			answerSection.setMinimumHeight(displayHeight);
	
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
			     @Override
			     public void run() {
						scrollView.smoothScrollTo(0, questionSection.getBottom());
			     }
			 }, 100L);
		}		
		
		// Options become unclickable so the answer can't be changed once it has been revealed.
		for (int i=0; i < answersRadioGroup.getChildCount(); i++) {
			RadioButton answerOption = (RadioButton) answersRadioGroup.getChildAt(i);
			answerOption.setClickable(false);
		}
		
		correctAnswerTitle.setText(String.format(getString(R.string.question_correct_answer_title), session.cardNumber()));
		correctAnswer.setText(session.currentQuestion().correctAnswer().content.trim()); 
		selectedAnswerTitle.setText(String.format(getString(R.string.question_your_answer_title), session.cardNumber()));
		selectedAnswerText.setText(session.currentQuestion().selectedAnswer().content.trim());
		
		// The icon beside the chosen answer shows whether that answer was correct.
		if (currentQuestion != null && currentQuestion.isAnsweredCorrectly() ) {
			selectedAnswerImage.setImageDrawable(getResources().getDrawable(R.drawable.your_answer_correct));
		}
		else {
			selectedAnswerImage.setImageDrawable(getResources().getDrawable(R.drawable.your_answer_incorrect));
		}

	}

	public void clickNextQuestion(View view) {
		// getNextCard returns false when no further card remains; the player is reset before count
		// advances and the next card is drawn.
		if (session.getNextCard(showIncorrectOnly)) {
			if(mAudioPlayerFragment != null) mAudioPlayerFragment.reset();
			count++;
			showQuestion();
		}
		else {
			// When opened from a results screen, finishing returns to it; otherwise a results
			// screen is started for a result, keyed by the session start time in database string
			// form.
			if (calledFromResults) {
				Activity activity = getActivity();
				activity.finish();
			}
			else {			
				Activity activity = getActivity();
				Intent intent = new Intent(activity, ExamResultsActivity.class);
				intent.putExtra(BaseResultsFragment.EXTRA_SESSION_START_TIME, PassDbHelper.dateToDbString(session.startedAt) );			
				startActivityForResult(intent, SUMMARY_REQUEST_CODE);
			}
		}
	}
	
	// request 10 is the results screen; result 11 reviews all questions, 12 only the incorrect ones
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request or result, such as coming back from the results screen without
		// choosing a review, finishes this activity.
		if (requestCode == SUMMARY_REQUEST_CODE &&
				(resultCode == RESULT_VIEW_CARDS || resultCode == RESULT_VIEW_CARDS_INCORRECT)) {		
			showIncorrectOnly = (resultCode == RESULT_VIEW_CARDS_INCORRECT);
			// Review restarts at position 1; if no card matches, for example none is incorrect,
			// nothing is redrawn.
			count = 1;
			if (session.getFirstCard(showIncorrectOnly)) {
				showQuestion();
			}
		}
		else { // just exit
			Activity activity = getActivity();
			activity.finish();
		}
	}
	
	public void clickPrevQuestion(View view) {
		// Moving back lowers count, so the "x of y" title stays in step in incorrect-only review.
		if( session.getPreviousCard(showIncorrectOnly) ) {
			if(mAudioPlayerFragment != null) mAudioPlayerFragment.reset();
			count--;
			showQuestion();
		}
	}
	
	@Override
	public void clickQuestionImageZoom(View view) {
		Activity activity = getActivity();
		// ImageViewer receives the question image's data file name and content type.
		startActivity(new Intent().setClass(activity, ImageViewer.class)
				.putExtra(ImageViewer.EXTRA_DATA_FILE_NAME, session.currentQuestion().questionImageDataFileName) 
				.putExtra(ImageViewer.EXTRA_FILE_CONTENT_TYPE, session.currentQuestion().questionImageDataContentType)  
		);			
	}

	/**
	 * Answer images are not shown on this screen, so zooming them does nothing.
	 */
	@Override
	public void clickAnswerImageZoom(View view) {
	}

	
}
