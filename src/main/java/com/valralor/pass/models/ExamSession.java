/*
 * Exam-typed session stored in the state database's sessions table, adding exam-specific finders
 * and counting on top of BaseSession. A new session takes its questions from the packaged
 * database, shuffles them into the deck and saves the state JSON. An existing one is reloaded by
 * id or as the latest resumable session for an exam. paramDict turns the session into a parameter
 * map and repairs missing or out-of-order timestamps on the way. Each completed card recounts
 * correct and incorrect answers over the whole deck, saves state, defers to BaseSession, and then
 * asks the UserSession to check for dirty local sessions.
 */
package com.valralor.pass.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.helpers.PackagedDbHelper;
import com.valralor.pass.helpers.PassDbHelper;
import com.valralor.pass.helpers.StateDbHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ExamSession extends BaseSession {
	private static final String TAG = ExamSession.class.getSimpleName();

	public static List<BaseSession> getHistory() {
		return BaseSession.getHistoryForSessionType(SESSION_TYPE_EXAM);
	}
	
	public static List<BaseSession> sessionsInDB(Boolean includeDestroyed) {
		return BaseSession.sessionsInDB(SESSION_TYPE_EXAM, includeDestroyed);
	}
	
	/**
	 * Only the most recently active session is fetched. If that one is complete or destroyed (a
	 * reset history), null is returned even when an older session for the exam is unfinished.
	 */
	public static ExamSession findUnfinishedSessionForExam(Exam exam) {
		ExamSession unfinishedSession = null;
		StateDbHelper stateDbHelper = EMTPASSLiteApplication.stateDbHelper;
    	SQLiteDatabase db = stateDbHelper.mDb;

        Cursor c = null;
        try {
        	c = db.query(
        		"sessions",
        		null, // all columns
        		"exam_id = ? AND type='stateful_exam_session'",
        		new String[] {
        			exam.dbId.toString()
        			},
        		null, // group by
        		null, // having
        		"last_active_at DESC", // order by
        		"1"  // limit
            );
            if (c != null) {
                if (c.moveToFirst()) {
                    // With the limit of "1" this loop runs at most once.
                    do {
                        ExamSession session = new ExamSession(c);
                        // Runs on the fetched session before the completeness and destroyed checks
                        // below.
                        session.extractTotalAndIndexFromJson();
                        unfinishedSession = session;
                    } while (c.moveToNext());
                }
            }
        } finally {      
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
       
    	// A session found but complete or destroyed is discarded, so callers get null and start
    	// fresh.
    	if (unfinishedSession == null || unfinishedSession.isComplete() || unfinishedSession.destroyed) {
    		unfinishedSession = null;
    	}
        return unfinishedSession;
	}

	public static ExamSession newForExam(Long examId) {
		ExamSession session = new ExamSession();
		session.examId = examId;
		session.loadAndRandomizeExamQuestions();
		return session;
	}

	public static ExamSession fromDb(Long sessionId) {
		ExamSession rv = null;
		StateDbHelper stateDbHelper = EMTPASSLiteApplication.stateDbHelper;
    	SQLiteDatabase db = stateDbHelper.mDb;

        Cursor c = null;
        try {
        	c = db.query(
        		"sessions",
        		null, // all columns
        		"id = ?",
        		new String[] {
        			sessionId.toString()
        			},
        		null, // group by
        		null, // having
        		null, // order by
        		null  // limit
            );
            // Returns null when no row has this id; unlike the finder above, the total and index
            // are not extracted from the JSON here.
            if (c != null && c.moveToFirst()) {
                rv = new ExamSession(c);
            }
        } finally {      
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return rv;
	}

	public ExamSession(Cursor c) {
		super(c);
	}

	public ExamSession(JSONObject jsonDict) {
		super(jsonDict, SESSION_TYPE_EXAM);
	}

	protected ExamSession() {
		super(SESSION_TYPE_EXAM);
	}

	public void loadAndRandomizeExamQuestions() {
		PackagedDbHelper pkgdDbHelper = EMTPASSLiteApplication.packagedDbHelper;
		// Question ids are read for this exam, then the matching questions are loaded and shuffled
		// into the deck.
		List<Long> questionIds = pkgdDbHelper.readQuestionIdsForExamId(examId);
		deck = pkgdDbHelper.readQuestionsForIdsIntoList(questionIds, true);

		shuffleDeck();
		saveToStateJson();
    	
    	// Set from the final deck size, so the total counts only the questions actually loaded.
    	totalCount = deck.size();
	}
	
	public HashMap<String, Object> paramDict() {
		HashMap<String, Object> rv = new HashMap<String, Object> (10);	
		rv.put("udid", udid);
		rv.put("product_id", UserSession.productId());
		rv.put("topic_id", topicId);
		rv.put("exam_id", examId);
		// Missing start time is replaced with now, and the field itself is updated, so later calls
		// see the same value.
		if (startedAt == null) {
			Log.e(TAG, "startedAt must not be null");
			startedAt = new Date();
		}
		rv.put("started_at", PassDbHelper.dateToDbString(startedAt));
		
		// An end time that is missing or earlier than the start is pulled up to the start, for
		// example start 10:05 and end 10:00 both become 10:05.
		if (endedAt == null || startedAt.after(endedAt)) {
			Log.e(TAG, "startedAt must not be after endedAt");
			endedAt = startedAt;
		}
		rv.put("ended_at", PassDbHelper.dateToDbString(endedAt));
		// Falls back to the repaired end time, so all three dates are non-null before they are
		// formatted.
		if (lastActiveAt == null) {
			Log.e(TAG, "lastActiveAt must not be null");
			lastActiveAt = endedAt;
		}
		rv.put("last_active_at", PassDbHelper.dateToDbString(lastActiveAt));
		rv.put("current_item_id",
			currentItemId == 0 && deck.size() > 0 ? deck.get(0).dbId : currentItemId);
		rv.put("incorrect_count", incorrectCount);
		rv.put("correct_count", correctCount);
		rv.put("mastered_count", masteredCount);
		rv.put("state_json", stateJson);
		rv.put("finished", finished);
		
		return rv;
	}

	@Override
	public void cardCompleted() {
    	
		// Locals shadow the fields and are copied to them below, so the counts are rebuilt from
		// the deck each time rather than incremented.
		int correctCount = 0;
		int incorrectCount = 0;
		
		for (Card card : deck) {
    		// Unanswered cards count toward neither total; for 10 cards with 6 answered and 4
    		// right, correct is 4 and incorrect is 2.
    		if (card.isAnswered()) {
    			if (card.isAnsweredCorrectly()) {
    				++correctCount;
    			} else {
    				++incorrectCount;
    			}
    		}
    	}
    	this.correctCount = correctCount;
    	this.incorrectCount = incorrectCount;
    	
    	// State is saved with the new counts before BaseSession's handling runs.
    	saveToStateJson();
    	
    	super.cardCompleted();
    	
    	UserSession userSession = UserSession.getInstance();
    	// Runs last, after the counts, the state JSON and the base handling are all updated.
    	userSession.checkForDirtyLocalSessions();
    }
}
