package com.valralor.pass.models;

import java.util.List;

public class StudySession extends BaseSession {

	private static final String TAG = StudySession.class.getSimpleName();
	
	public StudyCard currentStudyCard;
	public boolean answerWasShown = false;
	public boolean answerNowShowing = false;
	public boolean hintWasShown = false;
	
	public static List<BaseSession> getHistory() {
		
		return BaseSession.getHistoryForSessionType("session_type_study");
	}
	
	/**
	 * Must use the same type string that getHistory filters on.
	 */
	public StudySession(Long sessionId) {
		
		super("session_type_study");
	}
}
