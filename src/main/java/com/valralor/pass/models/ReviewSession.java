package com.valralor.pass.models;

import android.database.Cursor;

import com.valralor.pass.EMTPASSLiteApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReviewSession extends BaseSession {

	private static final String TAG = ReviewSession.class.getSimpleName();
	
	/**
	 * Filters history by the same type string the constructor passes, so the two must stay
	 * identical.
	 */
	public static List<BaseSession> getHistory() {
		
		return BaseSession.getHistoryForSessionType(SESSION_TYPE_REVIEW);
	}
	
	
	/**
	 * The session id is the topic id. The deck is the topic's questions not yet mastered, in display
	 * order when the topic forces its order, else shuffled.
	 */
	public ReviewSession(Long sessionId) {
		
		super(SESSION_TYPE_REVIEW);
		topicId = sessionId;
		deck = new ArrayList<Card>();
		for (Long questionId : Question.forTopicId(sessionId)) {
			Question question = Question.forQuestionId(questionId);
			if (question != null && !question.mastered) {
				deck.add(question);
			}
		}
		if (!EMTPASSLiteApplication.getPkgdDatabase().readTopicForceOrder(sessionId)) {
			shuffleDeck();
		}
		totalCount = deck.size();
		saveToStateJson();
	}
	
	/**
	 * Counts the answers and stores the state with them, and now as the end, so results and history
	 * show the totals and the duration.
	 */
	@Override
	public void save() {
		correctCount = 0;
		incorrectCount = 0;
		for (Card card : deck) {
			if (card.isAnswered()) {
				if (card.isAnsweredCorrectly()) {
					++correctCount;
				} else {
					++incorrectCount;
				}
			}
		}
		saveToStateJson();
		// the first write stamps the end; each later one moves it to now
		if (endedAt != null) {
			endedAt = new Date();
		}
		super.save();
	}
	
	
	public ReviewSession(Cursor cr) {
		
		super(cr);
	}
}
