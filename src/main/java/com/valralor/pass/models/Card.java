/*
 * Holds the data common to quiz cards: id, topic, name, mastered flag and an optional question
 * image. BaseSession relies on the answer checks, which subclasses override.
 */
package com.valralor.pass.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.valralor.pass.helpers.ImageHelper;

public class Card {

	private static final String TAG = Card.class.getSimpleName();
	
	public Long dbId;
	public Long topicId;
	public String name;
	public boolean mastered;
	public String questionImageDataFileName;
	public String questionImageDataContentType;
	
	public Card(Long dbId, Long topicId, String name) {
		super();
		this.dbId = dbId;
		this.topicId = topicId;
		this.name = name;
	}
	
	protected Card() {
		super();
	}
	
	// overridden by subclasses
	public boolean isAnswered() {
		return false;
	}
	
	public boolean isAnsweredCorrectly() {
		return false;
	}
	
	public boolean hasQuestionImage() {
		return this.questionImageDataFileName != null;
	}
	
	/**
	 * The image is loaded through ImageHelper from the stored file name and content type.
	 */
	public Bitmap getQuestionImage(Context ctx) {
		return ImageHelper.getImage(ctx, questionImageDataFileName, questionImageDataContentType);
	}
}
