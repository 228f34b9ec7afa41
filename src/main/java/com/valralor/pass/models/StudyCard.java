/*
 * Models a flashcard with question, answer and hint text plus a completed flag and answer image
 * details. Static lookups return a topic's card ids or load one card from the packaged database.
 * The constructor asks that database to fill in the card's question and answer images.
 */
package com.valralor.pass.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.helpers.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class StudyCard extends Card {

	private static final String TAG = StudyCard.class.getSimpleName();
	
	public String question;
	public String answer;
	public String hint;
	public boolean completed;
	public String answerImageDataFileName;
	public String answerImageDataContentType;

	
	/**
	 * A topic id of zero gives an empty list without a query, while negative ids are passed on.
	 */
	public static List<Long> forTopicId(Long topicId) {
	
		List<Long> identifiers = (topicId != 0) ?
										EMTPASSLiteApplication.getPkgdDatabase().readStudyCardIdsForTopicId(topicId) : new ArrayList<Long>();
		return identifiers;
	}

	
	public static StudyCard forStudyCardId(Long cardId) {
	
		// Ids of zero or below give null without a query.
		StudyCard card = (cardId > 0) ? EMTPASSLiteApplication.getPkgdDatabase().readStudyCard(cardId) : null;
		return card;
	}

	
	public StudyCard(Long card_id, Long topic_id, String name, String question, String answer, String hint) {
		
		super(card_id, topic_id, name);
		
		this.question = question;
		this.answer = answer;
		this.hint = hint;
		
		// Read question and answer images for this study card
		EMTPASSLiteApplication.getPkgdDatabase().readStudyCardQuestionImage(this);
		EMTPASSLiteApplication.getPkgdDatabase().readStudyCardAnswerImage(this);
	}
	
	
	/**
	 * Only the file name is tested, so the content type may still be null.
	 */
	public boolean hasAnswerImage() {
		
		return (answerImageDataFileName != null);
	}
	
	
	public Bitmap getAnswerImage(Context ctx) {

		return ImageHelper.getImage(ctx, answerImageDataFileName, answerImageDataContentType);
	}
	
}
