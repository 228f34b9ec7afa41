/*
 * Models one study, review or exam session that is stored as a row of the "sessions" table in the
 * state database, with per-question progress kept as a JSON array in stateJson. The Cursor and
 * JSONObject constructors fill the fields and call loadFromStateJson, which rebuilds the deck of
 * Question cards from the packaged database. saveToStateJson turns the deck back into that string.
 * writeToDb stores stateJson as it stands, so deck changes reach the row only after
 * saveToStateJson has run. The navigation methods move curIndex over the deck, and writeToDb
 * records the card at that index as currentItemId.
 */
package com.valralor.pass.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.helpers.JSONHelper;
import com.valralor.pass.helpers.PackagedDbHelper;
import com.valralor.pass.helpers.PassDbHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseSession {
	
	private static final String TAG = BaseSession.class.getSimpleName();
	public static final String SESSION_TYPE_EXAM = "stateful_exam_session";
	/**
	 * Short keys of each question object in stateJson: question id, correct answer id, chosen
	 * answer id and the list of answer ids.
	 */
	private static final String STATEJSON_KEY_QUESTIONID = "q";
	private static final String STATEJSON_KEY_CORRECT_ANSWER_ID = "c";
	private static final String STATEJSON_KEY_CHOSEN_ANSWER_ID = "a";
	private static final String STATEJSON_KEY_ANSWER_LIST = "al";
	protected static final long NO_CARD_FOUND = -1;
	/**
	 * Codes returned by predictedStatus; -1 is returned separately when the exam can't be found.
	 */
	public static final int PREDICTIVE_RESULT_FAIL = 0;
	public static final int PREDICTIVE_RESULT_BORDERLINE = 1;
	public static final int PREDICTIVE_RESULT_PASS = 2;

	public static final String SESSION_TYPE_REVIEW = "session_type_review";
	public static final String SESSION_TYPE_STUDY = "session_type_study";
	
	/**
	 * Set to the number of stateJson entries by extractTotalAndIndexFromJson, or to the deck size
	 * by loadFromStateJson.
	 */
	public int totalCount = 0;
	public Long dbId;
	public Long topicId;
	public Long examId;
	public Date startedAt;
	public Date endedAt;
	public int masteredCount;
	public int correctCount;
	public String stateJson;
	public String udid;
	public Date lastActiveAt;
	public Boolean finished;
	public String type;
	public Long currentItemId;
	public int incorrectCount;
	public boolean destroyed;
	/**
	 * Set by cardCompleted; clearSessionHistory clears it on exam rows it marks destroyed.
	 */
	public boolean dirty;
	
	// Not persisted directly to database
	public List<Card> deck; // List of Card objects
	/**
	 * Index into deck; it can equal deck.size() after getCard or getFirstCard find no match, which
	 * is why atEnd and currentCard check bounds.
	 */
	public int curIndex;
	public boolean found;
	
	public int answered_cards() {
		return correctCount + incorrectCount;
	}
	
	public int unanswered_cards() {
		// totalCount comes from the state JSON, so this is only meaningful once that has been
		// read.
		return totalCount - answered_cards();
	}
	
	/**
	 * Returns sessions of one type, newest start first, as ExamSession for the exam type and
	 * ReviewSession otherwise. extractTotalAndIndexFromJson runs after the constructor's
	 * loadFromStateJson, so totalCount counts every raw JSON entry, including questions left out
	 * of the deck. For unfinished sessions it also recounts curIndex from those entries.
	 */
	public static List<BaseSession> sessionsInDB(String theType, Boolean includeDestroyed) {
		List<BaseSession> sessions = new ArrayList<BaseSession>(10);
		Cursor cursor = null;
		BaseSession newSession;
		
		SQLiteDatabase db = EMTPASSLiteApplication.stateDbHelper.mDb;
		try {
			cursor = db.query(
					"sessions",
					null, 
					"type = ?" + 
						(includeDestroyed ? "" : " AND destroyed = 'f'"), 
					new String[] {String.valueOf(theType)}, 
					null, 
					null, 
					"started_at DESC", 
					null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					if (theType.equals(SESSION_TYPE_EXAM)) {
						newSession = new ExamSession(cursor);
					} else {
						newSession = new ReviewSession(cursor);
					}
					newSession.extractTotalAndIndexFromJson();
					sessions.add(newSession);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return sessions; 
	}
	
	/**
	 * Linear search by udid: returns the first match, or -1 if none.
	 */
	public static int indexOfSessionInArray(List<BaseSession> sessions, String udid) {
		BaseSession session;
		int i;
		for (i = 0; i < sessions.size(); i++) {
			session = sessions.get(i);
			if (session.udid.equals(udid)) {
				return i;
			}  
		}
		return -1;
	}
	
	/**
	 * Destroyed sessions are left out.
	 */
	public static List<BaseSession> getHistoryForSessionType(String type) {
		return BaseSession.sessionsInDB(type, false);
	}
	
	/**
	 * Matches the exact stored start-time string, which writeToDb also uses to find a session's
	 * row; builds a plain BaseSession from the first match, or returns null.
	 */
	public static BaseSession readSessionForStartTime(String sessionStartTime) {
		SQLiteDatabase db = EMTPASSLiteApplication.stateDbHelper.mDb;
		Cursor cursor = null;
		try {
			cursor = db.query(
					"sessions", 
					null, 
					"started_at = ?", 
					new String[] {sessionStartTime}, 
					null, 
					null, 
					null, 
					null);
			if (cursor != null && cursor.moveToFirst()) {
				return new BaseSession(cursor);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}
	
	public static void clearSessionHistory() {
		SQLiteDatabase db = EMTPASSLiteApplication.stateDbHelper.mDb;
		
		// Exam sessions stay, marked destroyed, until a sync removes them from the server and here
		ContentValues values = new ContentValues(2);
		values.put("destroyed", PassDbHelper.booleanToDbString(true));
		values.put("dirty", PassDbHelper.booleanToDbString(false));
		db.update("sessions", values, "type = ?", new String[] {SESSION_TYPE_EXAM});
		// Every non-exam row is removed for good.
		db.delete(
				"sessions", 
				"type != ?",
				new String[] {SESSION_TYPE_EXAM});
	}
	
	/**
	 * A new session gets a fresh udid and a start time of now, which later becomes its row key in
	 * writeToDb; dbId stays null until it is read back.
	 */
	protected BaseSession(String type) {
		this.udid = EMTPASSLiteApplication.udidString();
		this.type = type;
		this.startedAt = new Date();
		this.currentItemId = 0L;
		this.destroyed = false;
	}
	
	/**
	 * Reads every column of the current cursor row, then rebuilds the deck through
	 * loadFromStateJson, which queries the packaged database.
	 */
	public BaseSession(Cursor row) {
		dbId = row.getLong(row.getColumnIndex("id"));
		topicId = row.getLong(row.getColumnIndex("topic_id"));
		examId = row.getLong(row.getColumnIndex("exam_id"));
		startedAt = PassDbHelper.dateFromDbString(row.getString(row.getColumnIndex("started_at")));
		endedAt = PassDbHelper.dateFromDbString(row.getString(row.getColumnIndex("ended_at")));
		masteredCount = row.getInt(row.getColumnIndex("mastered_count"));
		correctCount = row.getInt(row.getColumnIndex("correct_count"));
		stateJson = row.getString(row.getColumnIndex("state_json"));
		udid = row.getString(row.getColumnIndex("udid"));
		lastActiveAt = PassDbHelper.dateFromDbString(row.getString(row.getColumnIndex("last_active_at")));
		finished = PassDbHelper.booleanFromDbString(row.getString(row.getColumnIndex("finished")));
		type = row.getString(row.getColumnIndex("type"));
		currentItemId = row.getLong(row.getColumnIndex("current_item_id"));
		incorrectCount = row.getInt(row.getColumnIndex("incorrect_count"));
		destroyed = PassDbHelper.booleanFromDbString(row.getString(row.getColumnIndex("destroyed")));
		dirty = PassDbHelper.booleanFromDbString(row.getString(row.getColumnIndex("dirty")));
		this.loadFromStateJson();
	}
	
	/**
	 * The type comes from the argument, not from dict. Missing counts become 0, missing booleans
	 * false and missing ids or dates null.
	 */
	public BaseSession(JSONObject dict, String type) {
		this.type = type;
		dbId = JSONHelper.getLongOrNull(dict, "id");
		topicId = JSONHelper.getLongOrNull(dict, "topic_id");
		examId = JSONHelper.getLongOrNull(dict, "exam_id");
		startedAt = JSONHelper.getDateOrNull(dict, "started_at");
		endedAt = JSONHelper.getDateOrNull(dict, "ended_at");
		masteredCount = JSONHelper.getIntOrZero(dict, "mastered_count");
		correctCount = JSONHelper.getIntOrZero(dict, "correct_count");
		stateJson = JSONHelper.getStringOrNull(dict, "state_json");
		udid = JSONHelper.getStringOrNull(dict, "udid");
		lastActiveAt = JSONHelper.getDateOrNull(dict, "last_active_at");
		finished = JSONHelper.getBooleanOrFalse(dict, "finished");
		currentItemId = JSONHelper.getLongOrNull(dict, "current_item_id");
		incorrectCount = JSONHelper.getIntOrZero(dict, "incorrect_count");
		destroyed = JSONHelper.getBooleanOrFalse(dict, "destroyed");
		dirty = JSONHelper.getBooleanOrFalse(dict, "dirty");
		this.loadFromStateJson();
	}
	
	private static Type sListType = new TypeToken<List<Map<String, Object>>>(){}.getType();
	private static Gson sGson = new Gson();
	/**
	 * Sessions with more answered cards sort first; ties sort by lastActiveAt, earliest first.
	 * Example: this session has 5 answers and the other has 8, so the result is 1 and this one
	 * sorts after. If lastActiveAt is null the result is -1.
	 */
	public int compareTo(BaseSession otherSession) {
		return otherSession.completed() > completed() ? 1 : (
					otherSession.completed() >= completed() && lastActiveAt != null ? lastActiveAt.compareTo(otherSession.lastActiveAt) : -1
				);
	}
	
	/**
	 * An exam name takes the form "section - name" when the section is non-empty; otherwise the
	 * topic name is used, or "" when neither id applies.
	 */
	public String sessionName() {
		if (examId != null) {
			Exam exam = Exam.examById(examId);
			if (exam != null) {
				return exam.section != null && exam.section.length() > 0
						? exam.section + " - " + exam.name
						: exam.name;
			}
		}
		// Review and study sessions are named by their topic; negative topic ids are Challenge Me.
		if (topicId != null && topicId != 0) {
			return topicId < 0 ? "Challenge Me" : EMTPASSLiteApplication.getPkgdDatabase().readTopicName(topicId);
		}
		return "";
	}
	
	/**
	 * totalCount becomes the number of entries. For an unfinished session, curIndex counts the
	 * leading entries that carry a chosen answer: for entries [answered, answered, unanswered,
	 * answered], curIndex is 2. Finished sessions keep their curIndex. A parse error is logged and
	 * the fields are left as they were.
	 */
	public void extractTotalAndIndexFromJson() {
		if (this.stateJson != null) {
			List<Map<String, Object>> questions = null;
			try {
				questions = sGson.fromJson(this.stateJson, sListType);
				if (questions != null) {
					this.totalCount = questions.size();
					if (!this.isComplete()) {
						this.curIndex = 0;
						for (int i = 0; i < this.totalCount; i++) {
							if (!questions.get(i).containsKey(STATEJSON_KEY_CHOSEN_ANSWER_ID)) {
								break;
							}
							this.curIndex += 1;
						}
					}
				}
			} catch (JsonParseException ex) {
				Log.e(TAG, "JsonParseException in extractTotalAndIndexFromJson: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Builds the deck in two passes: the first collects question ids so questions and answers can
	 * be fetched in two batch queries, and the second restores each question in stored order. When
	 * stateJson is null the deck is left untouched.
	 */
	public void loadFromStateJson() {
		if (SESSION_TYPE_STUDY.equals(this.type)) {
			// A study state lists StudyCard ids, not questions: only its totals are read back.
			this.extractTotalAndIndexFromJson();
			return;
		}
		if (this.stateJson != null) {
			List<Map<String, Object>> questions = null;
			try {
				questions = sGson.fromJson(this.stateJson, sListType);
			    if (questions != null) {
			    	// extract question ids
			    	List<Long> qs = new ArrayList<Long>(questions.size());
			    	for (int i = 0; i < questions.size(); i++) {
			    		Map<String, Object> qDict = questions.get(i);
			    		Long theDbId = JSONHelper.getID(qDict, STATEJSON_KEY_QUESTIONID);
			    		if (theDbId != null) {
			    			qs.add(theDbId);
			    		}
			    	}
			    	// foreign key lookup for questions
			    	PackagedDbHelper pdbh = EMTPASSLiteApplication.packagedDbHelper;
			    	// Both maps are keyed by database id; every later lookup goes through them.
			    	Map<Long, Card> qsDict = pdbh.readQuestionsForIdsIntoDict(qs, false);
			    	Map<Long, Answer> asDict = pdbh.readAnswersForQuestionIds(qs);
			    	// populate deck
			    	this.deck = new ArrayList<Card>(qs.size());
			    	for (int i = 0; i < questions.size(); i++) {
			    		Map<String, Object> qDict = questions.get(i);
			    		Long theDbId = JSONHelper.getID(qDict, STATEJSON_KEY_QUESTIONID);
			    		if (theDbId != null) {
			    			boolean includeQuestion = true;
			    			Question q = (Question) qsDict.get(theDbId);
			    			if (q != null) {
			    				// restore the stored answers; a question is left out of the deck
			    				// if its answer list is missing or names an unknown answer
			    				Long theChosenAnswerId = JSONHelper.getID(qDict, STATEJSON_KEY_CHOSEN_ANSWER_ID);
			    				if (theChosenAnswerId != null && asDict.containsKey(theChosenAnswerId)) {
			    					q.setChosenAnswerId(theChosenAnswerId);
			    				}
			    				Long theCorrectAnswerId = JSONHelper.getID(qDict, STATEJSON_KEY_CORRECT_ANSWER_ID);
			    				if (theCorrectAnswerId != null && asDict.containsKey(theCorrectAnswerId)) {
			    					q.setCorrectAnswerId(theCorrectAnswerId);
			    				}
			    				// Each listed answer found in asDict is added to the question. A
			    				// single unknown id still excludes the whole question, after the
			    				// known answers have been added.
			    				List<Object> aids = (List<Object>) qDict.get(STATEJSON_KEY_ANSWER_LIST);
			    				if (aids != null) {
			    					for (int a = 0; a < aids.size(); a++) {
			    						Long theAnswerId = JSONHelper.getID(aids, a);
			    						Answer theAnswer = asDict.get(theAnswerId);
			    						if (theAnswer != null) {
			    							q.answers.add(theAnswer);
			    							if (theAnswer.correct) {
			    								// An answer flagged correct overrides the "c" value
			    								// restored above.
			    								q.correctAnswerId = theAnswer.dbId;
			    							}
			    						} else {
			    							includeQuestion = false;
			    						}
			    					}
			    				} else {
			    					includeQuestion = false;
			    				}
				    			if (includeQuestion) {
				    				this.deck.add(q);
				    			}
			    			}
			    		}
			    	}
			    } else {
			    	// A JSON null document gives an empty deck.
			    	this.deck = new ArrayList<Card>(0);
			    }
			    // Afterwards curIndex is the first card with no chosen answer. If every card is
			    // answered it stays 0: with answers on cards 0 and 1 but not 2, curIndex is 2.
			    this.totalCount = this.deck.size();
			    this.curIndex = 0;
		    	int ui_index = 0;
			    for (Card card : this.deck) {
			    	Question q = (Question) card;
			    	if (q.chosenAnswerId == null) {
			    		this.curIndex = ui_index;
			    		break;
			    	}
			    	ui_index++;
			    }
		    } catch (JsonParseException ex) {
			    Log.e(TAG, "JsonParseException in loadFromStateJson: " + ex.getMessage());
		    }
		}
	}
	/**
	 * Writes one object per deck card, for example {"q":12,"c":40,"a":41,"al":[40,41,42]}.
	 * org.json's put drops a key whose value is null, so an unanswered card has no "a" key. A card
	 * with no answers has no "al" key and is left out of the deck on the next load. On a
	 * JSONException the part built so far is still stored.
	 */
	public void saveToStateJson() {
		JSONArray json = new JSONArray();
		try {
			for (Card card : this.deck) {
				Question q = (Question) card;
				JSONObject qdict = new JSONObject();
				qdict.put(STATEJSON_KEY_QUESTIONID, q.dbId);
				qdict.put(STATEJSON_KEY_CHOSEN_ANSWER_ID, q.chosenAnswerId);
				qdict.put(STATEJSON_KEY_CORRECT_ANSWER_ID, q.correctAnswerId);
				boolean answersValid = (q.answers != null && q.answers.size() > 0);
				if (answersValid) {
					JSONArray alist = new JSONArray();
					for (Answer answer : q.answers) {
						alist.put(answer.dbId);
					}
					qdict.put(STATEJSON_KEY_ANSWER_LIST, alist);
				} else {
					qdict.put(STATEJSON_KEY_ANSWER_LIST, null);
				}
				json.put(qdict);
			}
		} catch (JSONException ex) {
			Log.e(TAG, "JSONException in saveToStateJson: " + ex.getMessage());
		}
		this.stateJson = json.toString();
	}
	
	/**
	 * Walks scoreDescriptions in list order and takes the first whose minScore is at most
	 * correctCount, so list order decides the result; returns null if none matches or the exam is
	 * missing.
	 */
	public ContentLocator scoreDescriptionAudioContentLocator() {
		Exam exam = Exam.examById(this.examId);
		ContentLocator descAudioContentLocator = null;
		if (exam != null && exam.scoreDescriptions != null) {
			// the first description whose minimum score is reached
			for (ScoreDescription desc : exam.scoreDescriptions) {
				if (this.correctCount >= desc.minScore) {
					descAudioContentLocator = desc.getAudioContentLocator();
					break;
				}
			}
		}
		return descAudioContentLocator;
	}
	
	public boolean hasScoreDescription() {
		Exam exam = Exam.examById(this.examId);
		return (exam != null && exam.scoreDescriptions != null && !exam.scoreDescriptions.isEmpty());
	}
	
	/**
	 * Uses the minScore of the second-to-last description. For minScores [90, 75, 0], reversed to
	 * [0, 75, 90], the result is 75. With fewer than two descriptions it is 70, and it is 0 if the
	 * exam is missing.
	 */
	public int passingScore() {
		Exam exam = Exam.examById(this.examId);
		if (exam == null) {
			return 0;
		}
		ArrayList<ScoreDescription> reversed = new ArrayList<ScoreDescription>(exam.scoreDescriptions);
		Collections.reverse(reversed);
		int score;
		if (reversed.size() >= 2) {
			score = reversed.get(1).minScore;
		} else {
			score = 70;
		}
		return score;
	}
	
	/**
	 * With three or more descriptions, reversed index 2 is the pass threshold and index 1 the
	 * borderline one. For minScores [90, 75, 0]: 90 or more passes, 75–89 is borderline, and lower
	 * fails. With two descriptions, passing the first listed minScore is a pass; with fewer, the
	 * passingScore of 70 applies.
	 */
	public int predictedStatus(int numCorrect) {
		Exam exam = Exam.examById(this.examId);
		if (exam == null) {
			return -1;
		}
		ArrayList<ScoreDescription> reversed = new ArrayList<ScoreDescription>(exam.scoreDescriptions);
		Collections.reverse(reversed);
		int predictedStatus = PREDICTIVE_RESULT_FAIL;
		if (reversed.size() >= 3) {
			if (numCorrect >= reversed.get(2).minScore) { // index 2 is passing
				predictedStatus = PREDICTIVE_RESULT_PASS;
			} else if (numCorrect >= reversed.get(1).minScore) { // index 1 is maybe
				predictedStatus = PREDICTIVE_RESULT_BORDERLINE;
			}
		} else {
			if (reversed.size() == 2) {
				if (numCorrect >= reversed.get(1).minScore) {
					predictedStatus = PREDICTIVE_RESULT_PASS;
				}
			} else {
				if (numCorrect >= this.passingScore()) {
					predictedStatus = PREDICTIVE_RESULT_PASS;
				}
			}
		}
		return predictedStatus;
	}
	
	/* Records the unlock earned by this session's score and returns
	 * the names of the exams it unlocked.
	 */
	public List<String> examsUnlockedByScore() {
		// Returns null when the exam is missing, and an empty list when the score is too low or
		// addUnlock reports nothing new.
		Exam thisExam = Exam.examById(this.examId);
		if (thisExam == null) {
			return null;
		}
		List<String> examSectionsUnlocked = new ArrayList<String>(5);
		if (thisExam.unlocks != null && thisExam.unlocks.length() > 0 && this.correctCount >= thisExam.unlocksWithMinScore) {
			boolean unlocked = EMTPASSLiteApplication.stateDbHelper.addUnlock(thisExam.unlocks);
			if (unlocked) {
				UserSession us = UserSession.getInstance();
				us.needSync = true;
				// Names are collected from the current local exam list before loadLocalExams
				// reloads it.
				for (Exam exam : us.localExams) {
					if (exam.unlockedBy != null && exam.unlockedBy.equals(thisExam.unlocks)) {
						examSectionsUnlocked.add(exam.section + " " + exam.name);
					}
				}
				us.loadLocalExams();
			}
		}
		return examSectionsUnlocked;
	}
	
	/**
	 * curIndex isn't moved, so after shuffling it points at a different card.
	 */
	public void shuffleDeck() {
		Collections.shuffle(this.deck);
	}
	
	public int completed() {
		return this.correctCount + this.incorrectCount;
	}
	
	/**
	 * A null finished value counts as not finished.
	 */
	public boolean isComplete() {
		return this.finished != null ? this.finished : false;
	}
	
	/**
	 * Only writes the row; it doesn't call saveToStateJson first.
	 */
	public void save() {
		this.writeToDb();
	}
	
	/**
	 * Needs a non-null deck. The row is found by its start-time string: when endedAt is null it is
	 * set to now and the row is inserted if no update matched. Otherwise a failed start-time
	 * update falls back to matching by id, then to an insert. An SQLiteException in that second
	 * path is only logged, and the transaction is still committed.
	 */
	public void writeToDb() {
		if (curIndex >= 0 && curIndex < deck.size()) {
			Card card = deck.get(curIndex);
			currentItemId = card.dbId;
		} else {
			currentItemId = 0L;
		}
		
		SQLiteDatabase db = EMTPASSLiteApplication.stateDbHelper.mDb;
		
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues(9);
			values.put("topic_id", topicId);
			values.put("exam_id", examId);
			values.put("mastered_count", masteredCount);
			values.put("correct_count", correctCount);
			values.put("state_json", stateJson);
			values.put("udid", udid);
			values.put("last_active_at", PassDbHelper.dateToDbString(lastActiveAt));
			values.put("finished", PassDbHelper.booleanToDbString(finished));
			values.put("type", type);
			values.put("current_item_id", currentItemId);
			values.put("incorrect_count", incorrectCount);
			values.put("destroyed", PassDbHelper.booleanToDbString(destroyed));
			values.put("dirty", PassDbHelper.booleanToDbString(dirty));
			
			if (endedAt == null) {
				this.endedAt = new Date();
				values.put("ended_at", PassDbHelper.dateToDbString(this.endedAt));
				
				values.put("started_at", PassDbHelper.dateToDbString(this.startedAt));
				int numberChanged = db.update(
						"sessions", 
						values, 
						"started_at = ?", 
						new String[]{PassDbHelper.dateToDbString(this.startedAt)});
				if (numberChanged == 0) {
					/* we didn't update any rows, this must be a new record, do an insert operation */
					values.put("id", dbId);
					db.insert("sessions", null, values);
				}
			} else {
				values.put("ended_at", PassDbHelper.dateToDbString(this.endedAt));
				
				values.put("started_at", PassDbHelper.dateToDbString(this.startedAt));
				try {
					int numberChanged = db.update(
							"sessions", 
							values, 
							"started_at = ?", 
							new String[]{PassDbHelper.dateToDbString(this.startedAt)});
					if (numberChanged > 1) {
						Log.e(TAG, "writeToDb update did not change one row, it changed: " + numberChanged);
					} else if (numberChanged == 0) {
						/* no row matched the start time, try the id and insert if that fails too */
						int rows = db.update(
								"sessions",
								values,
								"id = ?",
								new String[]{String.valueOf(dbId)});
						if (rows == 0) {
							values.put("id", dbId);
							db.insert("sessions", null, values);
						}
					}
				} catch (SQLiteException ex) {
					Log.e(TAG, "writeToDb got SQLiteException: " + ex);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	public void deleteFromDb() {
		EMTPASSLiteApplication.stateDbHelper.deleteFromDb(this);
		// dbId is cleared after the helper has used this object to delete the row.
		this.dbId = null;
	}
	
	/**
	 * Stores the current card as mastered, counts it and saves the session.
	 */
	public void masterCurrentCard() {
		Card card = currentCard();
		card.mastered = true;
		masteredCount += 1;
		// The packaged-database table is chosen by the card's class. Needs curIndex to point into
		// the deck.
		EMTPASSLiteApplication.getPkgdDatabase().setMastered(card instanceof StudyCard ? "study_cards" : PackagedDbHelper.DBTABLE_QUESTIONS, card.dbId);
		save();
	}
	
	/**
	 * curIndex must lie within the deck, or List.get throws.
	 */
	public Question currentQuestion() {
		return (Question) this.deck.get(this.curIndex);
	}
	
	public int cardNumber() {
		// position in array, +1 for 1-based index (not 0-based)
		if (this.currentCard() == null) {
			// With no current card, moves to the first unmastered card.
			this.getFirstCard();
		}
		Card _currentCard = this.currentCard();
		return _currentCard == null ? 0 : this.deck.indexOf(_currentCard) + 1;
	}
	
	/**
	 * Finishes the session when every deck card reports isAnswered; an empty deck counts as
	 * finished. Saves the row but not stateJson.
	 */
	public void cardCompleted() {
		this.lastActiveAt = new Date();
		this.dirty = true;
		int numCompleted = 0;
		for (Card card : this.deck) {
			numCompleted += (card.isAnswered() ? 1 : 0);
		}
		if (numCompleted == this.deck.size()) {
			this.finished = true;
			this.endedAt = new Date();
		}
		this.save();
	}
	
	public boolean atEnd() {
		// check this before calling currentCard()
		return this.curIndex >= this.deck.size();
	}
	
	public Card currentCard() {
		return (this.curIndex >= 0 && this.curIndex < this.deck.size()) ? this.deck.get(this.curIndex) : null;
	}
	
	/**
	 * Matches by dbId; when no card matches, curIndex becomes deck.size() and atEnd is true.
	 */
	public void getCard(Card card) {
		this.curIndex = this.indexOfCard(card);
	}
	
	private int indexOfCard(Card targetCard) {
		int index;
		for (index = 0; index < this.deck.size(); index++) {
			Card card = this.deck.get(index);
			if (card.dbId.equals(targetCard.dbId)) {
				break;
			}
		}
		return index;
	}
	
	public boolean getPreviousCard() {
		return this.getPreviousCard(false);
	}
	
	/**
	 * In reviewing mode, correctly answered cards are skipped as well.
	 */
	public boolean getPreviousCard(boolean isReviewingMode) {
		Card card;
		// If no earlier card qualifies, curIndex stays on the current card.
		int startIndex = this.curIndex;
		while (this.curIndex > 0) {
			curIndex -= 1;
			card = this.deck.get(curIndex);
			if (!card.mastered) {
				if (!isReviewingMode || !card.isAnsweredCorrectly()) {
					return true;
				}
			}
		}
		this.curIndex = startIndex;
		return false;
	}
	
	public boolean getNextCard() {
		return this.getNextCard(false);
	}
	
	/**
	 * On false, curIndex is left on the last card rather than restored. Example: with 3 cards,
	 * curIndex 0 and cards 1 and 2 mastered, curIndex ends at 2.
	 */
	public boolean getNextCard(boolean isReviewingMode) {
		// Moves forward at least one card, then skips mastered cards (and, when reviewing,
		// correctly answered ones), so the current card is left even if it isn't done.
		Card card;
		while (this.curIndex < (this.deck.size() - 1))	{
			this.curIndex += 1;
			card = this.deck.get(this.curIndex);
			if (!card.mastered) {
				if (!isReviewingMode || !card.isAnsweredCorrectly()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns deck.size() when no card qualifies.
	 */
	private int indexOfFirstCard(boolean isReviewingMode) {
		int i;
		for (i = 0; i < this.deck.size(); i++) {
			Card card = this.deck.get(i);
			if (!card.mastered) {
				if (!isReviewingMode || !card.isAnsweredCorrectly()) {
					break;
				}
			}
		}
		return i;
	}
	
	public boolean getFirstCard() {
		return this.getFirstCard(false);
	}
	
	/**
	 * Returns false when nothing qualifies, leaving curIndex at deck.size().
	 */
	public boolean getFirstCard(boolean isReviewingMode) {
		 this.curIndex = this.indexOfFirstCard(isReviewingMode);
		 return (this.curIndex >= 0 && this.curIndex < this.deck.size());
	}
	
	/**
	 * Compares against the first unmastered card, ignoring reviewing mode; it is also true when
	 * both are at the end.
	 */
	public boolean atFirstCard() {
		return this.curIndex == this.indexOfFirstCard(false);
	}
}
