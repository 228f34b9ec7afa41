/*
 * Shows the results of one exam session on top of the base results layout. onCreateView adds rows
 * for the total, correct and incorrect counts. onStart sets up the score-description audio, fills
 * the predicted-result text and score balloon through updatePredictiveScore, shows a dialog for
 * any exams the score unlocked, and asks UserSession to check for dirty local sessions. Email and
 * share text come from EmailHelper, built from a list holding only this session. The audio player
 * pauses on stop unless the activity is changing its configuration.
 */
package com.valralor.pass.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valralor.pass.ExamHistoryViewActivity;
import com.valralor.pass.helpers.EmailHelper;
import com.valralor.pass.helpers.LazyMediaPlayer;
import com.valralor.pass.models.BaseSession;
import com.valralor.pass.models.UserSession;
import com.valralor.passengine.emtpasslite.R;

import java.util.ArrayList;
import java.util.List;

public class ExamResultsFragment extends BaseResultsFragment {
	
	View containerView;
	
	TextView predictiveResultTextView;
	TextView predictiveDirectionsTextView;
	
	View scoreOverlayView;
	
	AudioPlayerFragment mAudioPlayerFragment;
	LazyMediaPlayer mMediaPlayer;	
	AlertDialog unlockedDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		containerView = super.onCreateView(inflater, container, savedInstanceState);
		// With no session, only the base layout is returned, and onStart also returns early.
		if (session !=null) {			
			if (resultsScore != null) {
				resultsScore.setText(String.valueOf(session.correctCount));
				resultsScore.setVisibility(View.VISIBLE);				
			}
			
			scoreOverlayView = containerView.findViewById(R.id.score_overlay);
			predictiveResultTextView = (TextView) containerView.findViewById(R.id.predictive_results_text);
			predictiveDirectionsTextView = (TextView) containerView.findViewById(R.id.predictive_directions_text);
			
			// Three rows are inflated from one layout, filled with a count and a label, and
			// appended in the order total, correct, incorrect.
			View resultsDetailsRowTotal = inflater.inflate(R.layout.results_details_row, null); 					
			TextView count = (TextView) resultsDetailsRowTotal.findViewById(R.id.count);
			count.setText(String.valueOf(session.totalCount));
			TextView label = (TextView) resultsDetailsRowTotal.findViewById(R.id.label);
			label.setText(R.string.total_questions_label);
			tableLayout.addView(resultsDetailsRowTotal);
			
			View resultsDetailsRowCorrect = inflater.inflate(R.layout.results_details_row, null); 					
			count = (TextView) resultsDetailsRowCorrect.findViewById(R.id.count);
			count.setText(String.valueOf(session.correctCount));
			label = (TextView) resultsDetailsRowCorrect.findViewById(R.id.label);
			label.setText(R.string.correct_answers_label);
			tableLayout.addView(resultsDetailsRowCorrect);
			
			View resultsDetailsRowIncorrect = inflater.inflate(R.layout.results_details_row, null); 					
			count = (TextView) resultsDetailsRowIncorrect.findViewById(R.id.count);
			count.setText(String.valueOf(session.incorrectCount));
			label = (TextView) resultsDetailsRowIncorrect.findViewById(R.id.label);
			label.setText(R.string.incorrect_answers_label);
			tableLayout.addView(resultsDetailsRowIncorrect);
		}
		return containerView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without a session onCreateView showed no results, and there is nothing to add here.
		if (session == null) {
			return;
		}
		
		FragmentManager fragMan = getFragmentManager();
		FragmentTransaction fragTransaction = fragMan.beginTransaction();
		
		if (session.hasScoreDescription()) {
			understandText.setVisibility(View.VISIBLE);

			// When the layout already holds a player view, the existing fragment is found by its
			// tag; otherwise a new one is added under understanding_layout.
			View audioPlayer = containerView.findViewById(R.id.audioPlayer);
			if (audioPlayer == null) {
				mAudioPlayerFragment = new AudioPlayerFragment();
				fragTransaction.add(R.id.understanding_layout, mAudioPlayerFragment, "resultsAudioFragment");
				fragTransaction.commit();
			}
			else {
				mAudioPlayerFragment = ((AudioPlayerFragment) fragMan.findFragmentByTag("resultsAudioFragment"));
			}
			// The player receives the locator for the score description's audio.
			mMediaPlayer = mAudioPlayerFragment.setAudio(mMediaPlayer, session.scoreDescriptionAudioContentLocator());
		}
		else {
			understandText.setVisibility(View.GONE);
		}
		
		updatePredictiveScore();
		
		// Every start that finds unlocked exams shows one dialog listing their names, joined with
		// commas; it is kept in unlockedDialog so that onDestroyView can dismiss it.
		List<String> examsUnlocked = session.examsUnlockedByScore();
		if (examsUnlocked.size() > 0) {
			String examsUnlockedString = TextUtils.join(", ",examsUnlocked);  
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			unlockedDialog = alertDialog;
			alertDialog.setTitle("Exams Unlocked");
			alertDialog.setMessage("CONGRATULATIONS! You have unlocked the following exams: " + examsUnlockedString);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});
			alertDialog.show();
		}

		UserSession.getInstance().checkForDirtyLocalSessions();
	}
	
	@Override
	public void onStop() {
		beforeFinishActivity();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// the dialog's window goes with the activity's, as on a rotation
		if (unlockedDialog != null) unlockedDialog.dismiss();
		super.onDestroyView();
	}
	
	@Override
	protected void beforeFinishActivity() {
		// On a configuration change the player is told so; any other stop pauses it.
		Activity activity = getActivity();
		boolean changingConfigurations = activity.isChangingConfigurations(); 
		if (changingConfigurations) {
			if(mAudioPlayerFragment != null) mAudioPlayerFragment.changingConfiguration();
		}
		else {
			if(mAudioPlayerFragment != null) mAudioPlayerFragment.pause();
		}
	}	
	

	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        
	        // The history item opens the exam history screen, and all other items go to the base
	        // class.
	        case R.id.history: {
				Activity activity = getActivity();
				
				startActivity(new Intent(activity, ExamHistoryViewActivity.class));
			
				return true;
	        }
	        
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected String getEmailSubject() {
		return EmailHelper.getTestSubject(getActivity());	
	}

	@Override
	protected String getEmailResults() {
		// The EmailHelper methods take a list of sessions, so this screen wraps its single session
		// in one.
		List<BaseSession> sessions = new ArrayList<BaseSession>();
		sessions.add(session);

		return EmailHelper.getTestResults(sessions, getActivity());
	}
	
	@Override
	protected String getSocialFeedResults() {
		List<BaseSession> sessions = new ArrayList<BaseSession>();
		sessions.add(session);

		return EmailHelper.getTestShareResultsText(sessions, getActivity());
	}
	
	/**
	 * The overlay's scale falls from 1 at zero correct answers to 0.5 at the passing score and to
	 * 0 at a full score. For example, with 100 questions and a passing score of 70, 35 correct
	 * gives 1-(35/70)*0.5 = 0.75, and 85 correct gives 1-((15/30)+1)*0.5 = 0.25.
	 */
	private void updatePredictiveScore() {
		// fill the score balloon according to the score
		if (scoreOverlayView != null) {
			// A pivot at the top makes the scale shrink the overlay toward its top edge.
			scoreOverlayView.setPivotY(0);
			float difference = 1 - ((float)session.correctCount/session.totalCount) ; // in percentage diff.
			int passingScore = session.passingScore();
			float heightFraction;
			if (session.correctCount > passingScore) { // PASS
				heightFraction = 1-((((float)session.correctCount-passingScore)/((float)session.totalCount-passingScore)+1)*0.5f); 
			}
			else { // FAIL
				heightFraction = 1- (((float)session.correctCount/(float)passingScore)*0.5f); 
			}
			scoreOverlayView.setScaleY(heightFraction); // 0 to 1
		}
	

		// With a score description, the text follows predictedStatus, including borderline and
		// unknown, and the directions are shown. Without one, the result is pass when correctCount
		// is at least passingScore and the directions are hidden. A score equal to the passing
		// score therefore reads as pass while the balloon stays at 0.5.
		if (session.hasScoreDescription()) {
			if ( predictiveResultTextView != null) {
				predictiveResultTextView.setVisibility(View.VISIBLE);
	
				switch (session.predictedStatus(session.correctCount)) {
				case BaseSession.PREDICTIVE_RESULT_FAIL:
					predictiveResultTextView.setText(R.string.predictive_result_fail);
					break;
				case BaseSession.PREDICTIVE_RESULT_BORDERLINE:
					predictiveResultTextView.setText(R.string.predictive_result_borderline);
					break;
				case BaseSession.PREDICTIVE_RESULT_PASS:
					predictiveResultTextView.setText(R.string.predictive_result_pass);
					break;
				default:
					predictiveResultTextView.setText(R.string.predictive_result_unknown);
					break;
				}
			}

			if ( predictiveDirectionsTextView != null) {
				predictiveDirectionsTextView.setVisibility(View.VISIBLE);
			}
			
		}
		else {
			if ( predictiveResultTextView != null) {
				predictiveResultTextView.setVisibility(View.VISIBLE);
				if (session.correctCount >= session.passingScore()) {
					predictiveResultTextView.setText(R.string.predictive_result_pass);
				}
				else {
					predictiveResultTextView.setText(R.string.predictive_result_fail);
				}
			}					
			
			if ( predictiveDirectionsTextView != null) {
				predictiveDirectionsTextView.setVisibility(View.GONE);
			}
		}
	}	
	
}
