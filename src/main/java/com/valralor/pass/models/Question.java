/*
 * Models one multiple-choice question card, with its answers, built from a packaged-database row,
 * from explicit values or from a JSON object. Each constructor fills the fields and then records
 * the id of the first answer flagged correct. It also parses the rationale audio JSON for an
 * "audio_url" and wraps any URL found in a content locator. The static lookups return question ids
 * for an exam or topic and load one question with its answers, shuffled unless its order is
 * forced. A caller-set chosen answer id drives the answered and correctness checks, and writeToDb
 * upserts the row and then each answer.
 */
package com.valralor.pass.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question extends Card {

	private static final String TAG = Question.class.getSimpleName();
	private static Gson sGson = new Gson();
	private static Type sDictType = new TypeToken<Map<String, Object>>(){}.getType();

	public Long examId;
	public String content;
	public String rationale;
	public boolean forceAnswerOrder;
	public int displayOrder;
	public String rationaleAudio = null;
	public List<Answer> answers;
	public Long correctAnswerId = null;
	public Long chosenAnswerId = null;
	
	Integer mCol_Question_id;
	Integer mCol_Question_topic_id;
	Integer mCol_Question_name;
	Integer mCol_Question_exam_id;
	Integer mCol_Question_content;
	Integer mCol_Question_rationale;
	Integer mCol_Question_force_answer_order;
	Integer mCol_Question_rationale_audio;
	Integer mCol_Question_display_order;
	
	public ContentLocator mContentLocator;		
	
	
	/**
	 * Ids of zero or below give an empty list without touching the database.
	 */
	public static List<Long> forExamId(Long examId) {
		
		List<Long> identifiers = (examId > 0) ? EMTPASSLiteApplication.getPkgdDatabase().readQuestionIdsForExamId(examId) : new ArrayList<Long>();
		return identifiers;
	}
	
	
	/**
	 * Unlike forExamId, only zero is skipped here; a negative topic id is still passed to the
	 * database query.
	 */
	public static List<Long> forTopicId(Long topicId) {
		
		List<Long> identifiers = (topicId != 0) ? EMTPASSLiteApplication.getPkgdDatabase().readQuestionIdsForTopicId(topicId) : new ArrayList<Long>();
		return identifiers;
	}

	
	/**
	 * Returns null for an id of zero or below, or when no row is read; otherwise the answers are
	 * replaced by the list from Answer.forQuestionId.
	 */
	public static Question forQuestionId(Long cardId) {
		
		Question card = null;
		if (cardId > 0) {
			
			card = EMTPASSLiteApplication.getPkgdDatabase().readQuestion(cardId);
			if (card != null) {
				
				card.answers = Answer.forQuestionId(cardId);

				// Selection and correctness checks match answers by dbId, not by position, so
				// reordering the list leaves their results unchanged.
				if (!card.forceAnswerOrder && card.answers != null && card.answers.size() > 0) {
					Collections.shuffle(card.answers);
				}
			}
		}
		return card;
	}
	
	
	/**
	 * Returns null when the input is null, parses to nothing or is malformed JSON, which is logged
	 * rather than thrown; for example {"audio_url":"a.mp3"} gives "a.mp3".
	 */
	public static String audioURLFromJSON(String jsonStr) {
		
		String audioUrl = null;
		
		try {

			if (jsonStr != null) {
				Map<String, Object> jsonMap = sGson.fromJson(jsonStr, sDictType);
				// Gson yields null for empty input
				if (jsonMap != null) {
					audioUrl = (String)jsonMap.get("audio_url"); 
				}
			}

		}
		catch (JsonParseException e) {

			Log.e(TAG, "JsonParseException in audioURLFromJSON: " + e.getMessage());
		}
		
		return audioUrl;
	}
	
	
	/**
	 * The cursor must already be positioned on a questions row; column indexes are looked up by
	 * name from its columns.
	 */
	public Question(Cursor cr, boolean loadAnswers) {
		
		if (mCol_Question_id == null) {			
			mCol_Question_id = cr.getColumnIndex("id");
			mCol_Question_topic_id = cr.getColumnIndex("topic_id");
			mCol_Question_name = cr.getColumnIndex("name");
			mCol_Question_exam_id = cr.getColumnIndex("exam_id");
			mCol_Question_content = cr.getColumnIndex("content");
			mCol_Question_rationale = cr.getColumnIndex("rationale");
			mCol_Question_force_answer_order = cr.getColumnIndex("force_answer_order");
			mCol_Question_rationale_audio = cr.getColumnIndex("rationale_audio");
			mCol_Question_display_order = cr.getColumnIndex("display_order");
		}
		
		dbId = cr.getLong(mCol_Question_id);
		topicId = cr.getLong(mCol_Question_topic_id);
		name = cr.getString(mCol_Question_name);
		examId = cr.getLong(mCol_Question_exam_id);
		content = cr.getString(mCol_Question_content);
		rationale = cr.getString(mCol_Question_rationale);
		// The flag is stored as a string, so this conversion and booleanToDbString in writeToDb
		// have to stay paired.
		forceAnswerOrder = PassDbHelper.booleanFromDbString(cr.getString(mCol_Question_force_answer_order));
		rationaleAudio = cr.getString(mCol_Question_rationale_audio);
		displayOrder = cr.getInt(mCol_Question_display_order);

		PackagedDbHelper pkgdDb = EMTPASSLiteApplication.packagedDbHelper;
		pkgdDb.readQuestionImage(this);
		if (loadAnswers) {
			answers = pkgdDb.readAnswersForQuestionId(dbId);
		}
		else {
			// With this empty list correctAnswer() finds nothing, so correctAnswerId stays null
			// until answers are added and it is set.
			answers = new ArrayList<Answer>(4);
		}

		// When several answers are flagged correct, the first in list order wins.
		Answer correctAns = correctAnswer();
		if (correctAns != null) {
			correctAnswerId = correctAns.dbId;
		}
		
		String audioUrl = audioURLFromRationale();
		if (audioUrl != null) {
			mContentLocator = new ContentLocator(audioUrl, false);
		}
	}
	
	
	/**
	 * The answers list is kept as given, and it must not be null because correctAnswer() iterates
	 * it straight away.
	 */
	public Question(Long card_id, Long exam_id, Long topic_id, String name, String content, String rationale, int displayOrder,
					boolean forceAnswerOrder, String rationaleAudio, List<Answer> answers) {
		
		super(card_id, topic_id, name);
		
		examId = exam_id;
		this.content = content;
		this.rationale = rationale;
		this.forceAnswerOrder = forceAnswerOrder;
		this.displayOrder = displayOrder;
		this.rationaleAudio = rationaleAudio;
		this.answers = answers;
		
		// Determine if there is an answer marked as correct
		Answer correctAns = correctAnswer();
		if (correctAns != null) {
			correctAnswerId = correctAns.dbId;
		}

		String audioUrl = audioURLFromRationale();
		if (audioUrl != null) {
			mContentLocator = new ContentLocator(audioUrl, false);
		}
		
		// The image is read with the question passed in, after all its fields have been assigned.
		EMTPASSLiteApplication.getPkgdDatabase().readQuestionImage(this);
	}
	
	
	/**
	 * Missing fields fall back to null, false or zero through JSONHelper; unlike the other
	 * constructors, no image is read.
	 */
	public Question(JSONObject jsonCard) {
		
		dbId = JSONHelper.getLongOrNull(jsonCard, "id");
		topicId = JSONHelper.getLongOrNull(jsonCard, "topic_id");
		name = JSONHelper.getStringOrNull(jsonCard, "name");
		examId = JSONHelper.getLongOrNull(jsonCard, "exam_id");
		content = JSONHelper.getStringOrNull(jsonCard, "content");
		rationale = JSONHelper.getStringOrNull(jsonCard, "rationale");
		forceAnswerOrder = JSONHelper.getBooleanOrFalse(jsonCard, "force_answer_order");
		rationaleAudio = JSONHelper.getStringOrNull(jsonCard, "rationale_audio");
		displayOrder = JSONHelper.getIntOrZero(jsonCard, "display_order");

		answers = new ArrayList<Answer>(4);
		try {

			JSONArray jsonAnswers = jsonCard.getJSONArray("answers");

			// If an element fails to parse, the error is logged and the answers added before it
			// are kept.
			for (int index = 0; index < jsonAnswers.length(); index++) {

				JSONObject jsonAnswer = jsonAnswers.getJSONObject(index);
				Answer answer = new Answer(jsonAnswer);
				answers.add(answer);
			}
		}
		catch (JSONException e) {

			Log.e(TAG, "JSONException reading answers in Question constructor: " + e.getMessage());
		}
		
		// Determine if there is an answer marked as correct
		Answer correctAns = correctAnswer();
		if (correctAns != null) {
			correctAnswerId = correctAns.dbId;
		}

		String audioUrl = audioURLFromRationale();
		if (audioUrl != null) {
			mContentLocator = new ContentLocator(audioUrl, false);
		}
	}
	
	
	/**
	 * Shuffles even when forceAnswerOrder is set; forQuestionId is the path that respects the
	 * flag.
	 */
	public void randomizeAnswers() {
		Collections.shuffle(answers);
	}
	
	
	/**
	 * Updates the row matching dbId, which must not be null, and inserts it only when no row
	 * matched. For example, a new question with id 7 gets an update count of 0, so it is inserted
	 * with id 7. Each answer is then written in turn.
	 */
	public void writeToDb() {

		PackagedDbHelper pkgdDb = EMTPASSLiteApplication.packagedDbHelper;
		SQLiteDatabase db = pkgdDb.mDb;

		ContentValues questionValues = new ContentValues(9);
		questionValues.put("name", name);
		questionValues.put("content", content);
		questionValues.put("rationale", rationale);
		questionValues.put("display_order", displayOrder);
		questionValues.put("topic_id", topicId);
		questionValues.put("exam_id", examId);
		questionValues.put("force_answer_order", PassDbHelper.booleanToDbString(forceAnswerOrder));
		questionValues.put("rationale_audio", rationaleAudio);

		int count = db.update("questions", questionValues, "id = ?", new String[] {dbId.toString()});
		if (count == 0) {

			// The id goes into the values only for the insert, so the update never rewrites the
			// key column.
			questionValues.put("id", dbId);
			db.insert("questions", null, questionValues);
		}

		for (Answer answer: answers) {
			
			answer.writeToDb();
		}
	}
	
	
	protected String audioURLFromRationale() {
		
		return audioURLFromJSON(this.rationaleAudio);
	}
	
	
	public ContentLocator getAudioContentLocator() {

		return mContentLocator;
	}
	
	
	/**
	 * Checks the raw JSON string, not the parsed URL, so a non-empty value without "audio_url"
	 * returns true while getAudioContentLocator returns null.
	 */
	public boolean hasAudio() {

		return (rationaleAudio != null && !rationaleAudio.isEmpty());
	}
	
	
	public void setChosenAnswerId(Long aId) {
		saveSelectedAnswer(aId);
	}
	
	
	public void saveSelectedAnswer(Long selectedAnswerId) {

		chosenAnswerId = selectedAnswerId;
	}
	
	
	public void setCorrectAnswerId(Long cId) {
		correctAnswerId = cId;
	}
	
	
	/**
	 * Returns null when nothing is chosen or the chosen id matches none of the answers.
	 */
	public Answer selectedAnswer() {
		
		Answer answer = null;
		
		for (Answer a: answers) {
			if (a.dbId.equals(chosenAnswerId)) {
				
				answer = a;
				break;
			}
		}
		
		return answer;
	}
	
	
	public Answer correctAnswer() {
		
		Answer answer = null;
		
		for (Answer a: answers) {
			if (a.correct) {
				
				answer = a;
				break;
			}
		}
		
		return answer;
	}
	
	
	/**
	 * Only checks that an id was chosen, not that it belongs to one of this question's answers.
	 */
	@Override
	public boolean isAnswered() {
		
		return (chosenAnswerId != null);
	}
	
	
	/**
	 * Gives the correct flag of the answer whose id was chosen, and false when none matches. For
	 * example, choosing answer 12, which is flagged correct, returns true; choosing nothing
	 * returns false.
	 */
	@Override
	public boolean isAnsweredCorrectly() {
		
		boolean ansCorrectly = false;
		
		for (Answer a: answers) {
			if (a.dbId.equals(chosenAnswerId)) {
				
				ansCorrectly = a.correct;
				break;
			}
		}
		
		return ansCorrectly;
	}
}
