package com.valralor.pass.models;

import android.database.Cursor;

import java.util.List;

public class ReviewSession extends BaseSession {

	private static final String TAG = ReviewSession.class.getSimpleName();
	
	/**
	 * Filters history by the same type string the constructor passes, so the two must stay
	 * identical.
	 */
	public static List<BaseSession> getHistory() {
		
		return BaseSession.getHistoryForSessionType("session_type_review");
	}
	
	
	public ReviewSession(Long sessionId) {
		
		super("session_type_review");
	}
	
	
	public ReviewSession(Cursor cr) {
		
		super(cr);
	}
}
