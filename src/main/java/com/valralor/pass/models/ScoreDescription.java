/*
 * Models one score band of an exam, a minimum score with optional audio, built from a database row
 * or a JSON object. Its audio JSON is parsed for an "audio_url" the same way as in Question and
 * wrapped in a content locator. loadForExam fills the exam's list from the packaged database with
 * the highest threshold first. writeToDb upserts a single row by id, and deleteAllForExam removes
 * every stored row for an exam.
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class ScoreDescription  {

	public static final String TAG = "ScoreDescription";

	private static Gson sGson = new Gson();
	private static Type sDictType = new TypeToken<Map<String, Object>>(){}.getType();

	public Long dbId;
	public String scoreDescriptionAudio;
	public int minScore;
	public Long examId;

	private ContentLocator mContentLocator;		
	

	/**
	 * Null, empty or malformed input gives null, and a parse error is logged rather than thrown.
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
	 * The cursor must be positioned on a score_descriptions row; each column is looked up by name.
	 */
	public ScoreDescription(Cursor cr) {
	
		dbId = cr.getLong(cr.getColumnIndex("id"));
		scoreDescriptionAudio = cr.getString(cr.getColumnIndex("score_description_audio"));
		minScore = cr.getInt(cr.getColumnIndex("min_score"));
		examId = cr.getLong(cr.getColumnIndex("exam_id"));

		String audioUrl = audioURLFromJSON(scoreDescriptionAudio);
		if (audioUrl != null) {
			mContentLocator = new ContentLocator(audioUrl, false);
		}
	}
	
	
	/**
	 * Missing keys leave dbId and examId null and minScore zero.
	 */
	public ScoreDescription(JSONObject jsonDesc) {
		
		dbId = JSONHelper.getLongOrNull(jsonDesc, "id");
		scoreDescriptionAudio = JSONHelper.getStringOrNull(jsonDesc, "score_description_audio");
		minScore = JSONHelper.getIntOrZero(jsonDesc, "min_score");
		examId = JSONHelper.getLongOrNull(jsonDesc, "exam_id");
		
		String audioUrl = audioURLFromJSON(scoreDescriptionAudio);
		if (audioUrl != null) {
			mContentLocator = new ContentLocator(audioUrl, false);
		}
	}
	
	
	/**
	 * The list is replaced before the query, so an exam with no rows ends with an empty list. Rows
	 * come sorted by min_score descending, for example 90, 70, 0, so a score can be matched
	 * against the first band it reaches.
	 */
	public static void loadForExam(Exam exam) {

		exam.scoreDescriptions = new ArrayList<ScoreDescription>(10);
		
		Cursor cursor = null;

		PackagedDbHelper pkgdDb = EMTPASSLiteApplication.packagedDbHelper;
		SQLiteDatabase db = pkgdDb.mDb;
		try {
			
			 cursor = db.query("score_descriptions", 
                     			null, 
                     			"exam_id = ?",
                     			new String[] {String.valueOf(exam.dbId)},
                     			null,
                     			null,
                     			"min_score DESC",
                     			null);

			// moveToFirst returns false on an empty result, which skips the loop.
			if ((cursor != null) && cursor.moveToFirst()) {
				do {

					ScoreDescription newDesc = new ScoreDescription(cursor);
					exam.scoreDescriptions.add(newDesc);
				}
				while (cursor.moveToNext());
			} 
		}
		finally {

			// The finally block closes the cursor even when building a description throws.
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	
	public void writeToDb() {

		PackagedDbHelper pkgdDb = EMTPASSLiteApplication.packagedDbHelper;
		SQLiteDatabase db = pkgdDb.mDb;

		ContentValues values = new ContentValues(4);
		values.put("score_description_audio", scoreDescriptionAudio);
		values.put("min_score", minScore);
		values.put("exam_id", examId);

		// Inserts with the id only when no row with this dbId exists; dbId must not be null.
		int count = db.update("score_descriptions", values, "id = ?", new String[] {dbId.toString()});
		if (count == 0) {

			values.put("id", dbId);
			db.insert("score_descriptions", null, values);
		}

	}
	
	
	public ContentLocator getAudioContentLocator() {

		return mContentLocator;
	}

	
	/**
	 * Removes only the stored rows, and exam.scoreDescriptions in memory is left unchanged.
	 */
	public static void deleteAllForExam(Exam exam) {
		
		PackagedDbHelper pkgdDb = EMTPASSLiteApplication.packagedDbHelper;
		SQLiteDatabase db = pkgdDb.mDb;
		db.delete("score_descriptions", "exam_id = ?", new String[] {String.valueOf(exam.dbId)});
	}
}
