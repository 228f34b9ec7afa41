package com.valralor.pass.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudySession extends BaseSession {

	private static final String TAG = StudySession.class.getSimpleName();
	
	public StudyCard currentStudyCard;
	public boolean answerWasShown = false;
	public boolean answerNowShowing = false;
	public boolean hintWasShown = false;
	
	public static List<BaseSession> getHistory() {
		
		return BaseSession.getHistoryForSessionType(SESSION_TYPE_STUDY);
	}
	
	/**
	 * Must use the same type string that getHistory filters on.
	 */
	public StudySession(Long sessionId) {
		
		super(SESSION_TYPE_STUDY);
		// The session id is the topic id. Challenge Me ids (-10, -30, -50) take that many cards at
		// random from all cards, or all when there are fewer. Mastered cards are left out.
		topicId = sessionId;
		deck = new ArrayList<Card>();
		for (Long cardId : StudyCard.forTopicId(sessionId)) {
			StudyCard card = StudyCard.forStudyCardId(cardId);
			if (card != null && !card.mastered && (sessionId > 0 || deck.size() < -sessionId)) {
				deck.add(card);
			}
		}
		totalCount = deck.size();
		saveToStateJson();
	}
	
	/**
	 * Counts the cards whose answer was shown as completed (correctCount, which completed() reads)
	 * and stores the state with it, and now as the end, which the duration reads.
	 */
	@Override
	public void save() {
		if (answerWasShown) {
			currentStudyCard.completed = true;
		}
		correctCount = 0;
		for (Card card : deck) {
			correctCount += ((StudyCard) card).completed ? 1 : 0;
		}
		saveToStateJson();
		// the first write stamps the end; each later one moves it to now
		if (endedAt != null) {
			endedAt = new Date();
		}
		super.save();
	}
	
	/**
	 * Stores the card ids only; BaseSession reads a study state back just for its totals.
	 */
	@Override
	public void saveToStateJson() {
		JSONArray json = new JSONArray();
		for (Card card : deck) {
			json.put(new JSONObject(Collections.singletonMap("q", card.dbId)));
		}
		stateJson = json.toString();
	}
	
	@Override
	public boolean getFirstCard(boolean isReviewingMode) {
		return setCurrentStudyCard(super.getFirstCard(isReviewingMode));
	}
	
	@Override
	public boolean getNextCard(boolean isReviewingMode) {
		return setCurrentStudyCard(super.getNextCard(isReviewingMode));
	}
	
	@Override
	public boolean getPreviousCard(boolean isReviewingMode) {
		return setCurrentStudyCard(super.getPreviousCard(isReviewingMode));
	}
	
	private boolean setCurrentStudyCard(boolean found) {
		currentStudyCard = (StudyCard) currentCard();
		return found;
	}
}
