/*
 * Study screen that steps through a study session's cards. It shows each card's question side and
 * then, through the base class's rotation, its answer side. The StudySession holds the position
 * and the per-card flags answerWasShown, hintWasShown and answerNowShowing. It is handed across
 * configuration changes as the retained non-configuration instance, so a recreated activity
 * redraws the same side with the same hint state. Past the last card the session is saved and a
 * results screen opens; its result either restarts from the first card or finishes this screen.
 */
package com.valralor.pass;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valralor.pass.helpers.PassDbHelper;
import com.valralor.pass.models.StudySession;
import com.valralor.passengine.emtpasslite.R;

import java.io.UnsupportedEncodingException;

import net.normenex.android.widgets.ImageViewer;

public class StudyAdministerActivity extends BaseAdministerActivity {
	private static final String	TAG = StudyAdministerActivity.class.getSimpleName();
	
    /**
     * Handed to the next instance on a configuration change through
     * onRetainNonConfigurationInstance.
     */
    protected StudySession session;
    
    TextView questionText;
    View questionImageLayout;
    ImageView questionImage;
    RadioGroup answersRadioGroup;
    View hintLayout;
    Button hintButton;
    TextView hintText;
    
    TextView answerText;
    View answerImageLayout;
    ImageView answerImage;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No retained instance means a fresh start: the session is built from sessionId and placed
        // on its first card.
        if (getLastNonConfigurationInstance() == null){
        	if (sessionId != 0) session = new StudySession(sessionId);
        	session.getFirstCard();
        }
        else {
            session = (StudySession) getLastNonConfigurationInstance();
        }

        if (session == null) {
			Log.e(TAG, "this should never happen");
        } else {
       	    ((FrameLayout) findViewById(R.id.screen_background)).setBackgroundResource(R.drawable.orange_background);
       	    
        	setTitle("Study: " + session.sessionName());
        	endSectionDialogString = getString(R.string.end_study_dialog);
        
            rotationContainer.setBackgroundResource(R.drawable.card);
            
            ((ViewStub) findViewById(R.id.question_answer_stub)).setLayoutResource(R.layout.study_card);
         	((ViewStub) findViewById(R.id.question_answer_stub)).inflate();
        
            questionSection       = findViewById(R.id.question_section);
            questionText          = (TextView) findViewById(R.id.question_text);
            questionImageLayout   = findViewById(R.id.question_image_layout);
            questionImage         = (ImageView) findViewById(R.id.question_image);
            answersRadioGroup     = (RadioGroup) findViewById(R.id.answers_radio_group);
            hintLayout            = findViewById(R.id.hint_layout);
            hintButton            = (Button) findViewById(R.id.button_show_hint);
            hintText              = (TextView) findViewById(R.id.hint_text);
            answerSection         = findViewById(R.id.answer_section);
            answerText            = (TextView) findViewById(R.id.answer_text);
            answerImageLayout     = findViewById(R.id.answer_image_layout);
            answerImage           = (ImageView) findViewById(R.id.answer_image);

            // Starts hidden; the branches below decide which side shows.
            answerSection.setVisibility(View.GONE);
            
    		// A session with no cards (totalCount 0) shows the all-mastered message instead of a
    		// card.
    		if (session.totalCount < 1) {
    			showAllStudyCardsMasteredMessage();
    		} else {
                if (session.answerWasShown){
                    masteredCardButton.setVisibility(View.VISIBLE);
                }
                // After a rotation with the answer visible, the answer side is redrawn directly
                // and without scrolling.
                if (session.answerNowShowing){
                    questionSection.setVisibility(View.GONE);
                    answerSection.setVisibility(View.VISIBLE);
                    showAnswer (false);
                }
                else {
                	showQuestion();
                }
    		}
        }
    }
    
    @Override
    protected void onPause() {
        // Only a hint to the runtime, requested while card image views exist.
        if ((questionImage != null) || (answerImage != null)) System.gc();
        super.onPause();       
    }
    
    @Override
    protected void onDestroy() {
        // release the card bitmaps to free memory
        if (questionImage != null) {
        	questionImage.setImageBitmap(null);
        }
        if (answerImage != null) {
        	answerImage.setImageBitmap(null);
        }
    	super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Records which side is visible so the next instance can reopen that side.
        session.answerNowShowing = answerSection.isShown();
        return session;
    }
   
    private void showAllStudyCardsMasteredMessage () {
        rotationContainer.setVisibility(View.GONE);
        navigationButtons.setVisibility(View.GONE);
        allCardsMasteredText.setVisibility (View.VISIBLE);
        allCardsMasteredText.setText (
                String.format (getString (R.string.all_study_cards_mastered_text), session.sessionName ())
            );
        bypassEndSectionDialog = true;
    }    

    @Override
    protected void showQuestion(){
        scrollView.fullScroll (View.FOCUS_UP);

        showAnswerButton.setVisibility(View.VISIBLE);
        showQuestionButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        // INVISIBLE instead of GONE keeps the previous button's space in the layout on the first
        // card.
        if (session.atFirstCard()) {
	        prevButton.setVisibility(View.INVISIBLE);
        } else {
	        prevButton.setVisibility(View.VISIBLE);
        }
        
        cardXTitle.setText(String.format(getString(R.string.question_x_title), session.cardNumber()));
        // The card number and the total fill the format; for example, card 3 of a 20-card session
        // passes 3 and 20.
        cardXofYTitle.setText(String.format(getString(R.string.question_x_of_y_title), session.cardNumber(), session.totalCount));
        
        String qContent;
    	try {
    		// Encodes with the platform default charset and decodes the bytes as UTF-8; if that
    		// charset is unsupported, the raw text is used.
    		qContent = new String(session.currentStudyCard.question.getBytes(), "UTF8");
    	} catch (UnsupportedEncodingException e) { 
    		qContent = session.currentStudyCard.question;
    	}
    	questionText.setText(htmlifyText(qContent));
        
        if (session.currentStudyCard.hasQuestionImage()) {
            questionImage.setImageBitmap(
                session.currentStudyCard.getQuestionImage(this)
                    );
            questionImageLayout.setVisibility(View.VISIBLE);
        }
        else {
            questionImageLayout.setVisibility(View.GONE);
        }
        
        // The hint text is set first; the branches below only choose what is visible.
        if (hintText != null) hintText.setText(getString(R.string.hint_prefix) + session.currentStudyCard.hint);
        // A hint already opened on this card stays open. An empty or blank hint hides both button
        // and text; otherwise only the button shows.
        if (session.hintWasShown){
            clickShowHint (null);
        }
        else if (session.currentStudyCard.hint == null || session.currentStudyCard.hint.trim().length() < 1) {
            hintButton.setVisibility (View.GONE);
            hintText.setVisibility (View.GONE);
        } else {
            hintButton.setVisibility (View.VISIBLE);
            hintText.setVisibility (View.GONE);
        }
    }
    
    public void clickShowHint (View v){
        hintButton.setVisibility(View.GONE);
        hintText.setVisibility (View.VISIBLE);
        // Recorded so showQuestion reopens the hint whenever the question side is redrawn.
        session.hintWasShown = true;
    }
    
    public void clickShowAnswer (View v){
        applyRotation (ROTATE_TO_ANSWER);
	}
	
    @Override
    protected void showAnswer (boolean scrollToAnswer){
        // Marking and saving before drawing keeps the mastered button visible when onCreate
        // rebuilds this card.
        session.answerWasShown = true;
        session.save ();
        scrollView.fullScroll (View.FOCUS_UP);
        
        showAnswerButton.setVisibility (View.GONE);
        showQuestionButton.setVisibility (View.VISIBLE);
        masteredCardButton.setVisibility (View.VISIBLE);
        nextButton.setVisibility (View.VISIBLE);
        if (session.atFirstCard()) {
	        prevButton.setVisibility(View.INVISIBLE);
        } else {
	        prevButton.setVisibility (View.VISIBLE);
        }
        
        cardXTitle.setText (String.format (getString(R.string.question_x_title), session.cardNumber()));
        cardXofYTitle.setText (String.format (getString (R.string.question_x_of_y_title), session.cardNumber(), session.totalCount));
        
        String answerContent;
    	try {
    		answerContent = new String(session.currentStudyCard.answer.getBytes(), "UTF8");
    	} catch (UnsupportedEncodingException e) { 
    		answerContent = session.currentStudyCard.answer;
    	}
    	answerText.setText(htmlifyText(answerContent));
  
    	if (session.currentStudyCard.hasAnswerImage ()){
            answerImage.setImageBitmap (
                session.currentStudyCard.getAnswerImage (this)
                    );
            answerImageLayout.setVisibility (View.VISIBLE);
        }
        else {
            answerImageLayout.setVisibility (View.GONE);
    	}
    }

    public void clickShowQuestion (View v){
        applyRotation (ROTATE_TO_QUESTION);
    }
    
    public void clickNextQuestion (View v){
        // getNextCard returns false past the last card. The session is then saved, and the results
        // screen receives the start time as a database date string.
        if (session.getNextCard ()){
            questionSection.setVisibility (View.VISIBLE);
            answerSection.setVisibility (View.GONE);
            masteredCardButton.setVisibility (View.GONE);
            // Per-card flags are cleared and saved before the new card is drawn.
            session.answerWasShown = false;
            session.hintWasShown = false;
            session.save ();
            showQuestion ();
        }
        else {
        	session.save ();
        	Intent intent = new Intent (this, StudyResultsActivity.class);
        	intent.putExtra (BaseResultsActivity.EXTRA_SESSION_START_TIME, PassDbHelper.dateToDbString (session.startedAt));
            startActivityForResult(intent, SUMMARY_REQUEST_CODE);
        }
    }     
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        // Only a view-cards result from the results screen restarts from the first card, or shows
        // the all-mastered message when getFirstCard returns false. Any other result or request
        // ends this screen.
        if (requestCode == SUMMARY_REQUEST_CODE &&
        	(resultCode == RESULT_VIEW_CARDS || 
        	 resultCode == RESULT_VIEW_CARDS_INCORRECT)) {
            if (session.getFirstCard ()){
                showQuestionSide ();
            }
            else {
                showAllStudyCardsMasteredMessage ();
            }
        }
        else {
            finish ();
        }
    } 
    
    public void clickMasteredCard (View v){
        // Stores and counts the card as mastered, shows the mastered message, then moves on.
        session.masterCurrentCard ();
        // Hiding the button at once stops a second tap during the delay. The
        // SHOW_MASTERED_MESSAGE_TIMER delay lets the toast appear before clickNextQuestion
        // advances.
        masteredCardButton.setVisibility (View.GONE);
        Toast.makeText (this, R.string.mastered_card_toast, Toast.LENGTH_SHORT).show ();
        new Handler ().postDelayed (new Runnable () {
            @Override
            public void run () {
                clickNextQuestion (null);
            }
        }, SHOW_MASTERED_MESSAGE_TIMER);
    }
    
    public void clickPrevQuestion (View v){
        // When getPreviousCard returns false, nothing changes.
        if (session.getPreviousCard ()){
            showQuestionSide ();
        }
    }

    private void showQuestionSide (){
        questionSection.setVisibility(View.VISIBLE);
        answerSection.setVisibility(View.GONE);
        masteredCardButton.setVisibility(View.GONE);
        // A card shown again opens on its question side with the per-card flags cleared; unlike
        // stepping forward, this does not save the session.
        session.answerWasShown = false;
        session.hintWasShown = false;
        showQuestion ();
    }

    @Override
    public void clickQuestionImageZoom(View v) {
        // The viewer receives the image's data file name and content type, not the bitmap.
        startActivity (
            new Intent ().setClass (
                this, 
                ImageViewer.class
                ).putExtra (
                    ImageViewer.EXTRA_DATA_FILE_NAME,
                    session.currentStudyCard.questionImageDataFileName
                    ).putExtra (
                        ImageViewer.EXTRA_FILE_CONTENT_TYPE,
                        session.currentStudyCard.questionImageDataContentType                       
                        )
            );   
    }
    
    @Override
    public void clickAnswerImageZoom(View v) {
        startActivity (
            new Intent ().setClass (
                this, 
                ImageViewer.class
                ).putExtra (
                    ImageViewer.EXTRA_DATA_FILE_NAME,
                    session.currentStudyCard.answerImageDataFileName
                    ).putExtra (
                        ImageViewer.EXTRA_FILE_CONTENT_TYPE,
                        session.currentStudyCard.answerImageDataContentType                      
                        )
            );
    }
}
