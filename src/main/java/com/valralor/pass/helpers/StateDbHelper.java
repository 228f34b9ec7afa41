/*
 * Keeps local app state in a SQLite database reached through PassDbHelper's mDb: a sessions table
 * filled from server JSON and an unlocks table holding unlock names. setExamSessions turns each
 * server exam-session object into one sessions row inside a single transaction, and deleteFromDb
 * removes a row by the session's dbId. readUnlocks, addUnlocks and addUnlock list names and append
 * new ones. The private table helpers rebuild a table under a new definition while keeping the
 * columns that the old and new definitions share.
 */
package com.valralor.pass.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.valralor.pass.models.BaseSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateDbHelper extends PassDbHelper {

	private static final String TAG = StateDbHelper.class.getSimpleName();

// Database meta data --------------------------------------------------------------------------- //
	public static final String DBTABLE_SESSIONS = "sessions";
	public static final String DBTABLE_UNLOCKS  = "unlocks";

	/**
	 * Columns of the sessions table, each written by setExamSessions from a JSON key with the same
	 * text, except DBCOLUMN_NAME, which is the unlocks table's name column.
	 */
	public static final String DBCOLUMN_ID                 = "id";
	public static final String DBCOLUMN_TOPIC_ID           = "topic_id";
	public static final String DBCOLUMN_EXAM_ID            = "exam_id";
	public static final String DBCOLUMN_STARTED_AT         = "started_at";
	public static final String DBCOLUMN_ENDED_AT           = "ended_at";
	public static final String DBCOLUMN_MASTERED_COUNT     = "mastered_count";
	public static final String DBCOLUMN_CORRECT_COUNT      = "correct_count";
	public static final String DBCOLUMN_TOPIC_PERFORMANCE  = "topic_performance";
	public static final String DBCOLUMN_STATE_JSON         = "state_json";
	public static final String DBCOLUMN_UDID               = "udid";
	public static final String DBCOLUMN_LAST_ACTIVE_AT     = "last_active_at";
	public static final String DBCOLUMN_FINISHED           = "finished";
	public static final String DBCOLUMN_TYPE               = "type";
	public static final String DBCOLUMN_CURRENT_ITEM_ID    = "current_item_id";
	public static final String DBCOLUMN_INCORRECT_COUNT    = "incorrect_count";
	public static final String DBCOLUMN_DESTROYED          = "destroyed";
	public static final String DBCOLUMN_NAME               = "name";
	public static final String DBCOLUMN_DIRTY              = "dirty";

	/**
	 * Constant names and stored names differ here: COL_CARD_ID holds question_id and the *_CARDS
	 * constants hold names ending in _questions, so SQL must use the constant values.
	 */
	public static final String COL_ROWID                   = "_id";
	public static final String COL_CARD_ID                 = "question_id";
	public static final String COL_ANSWER_ID               = "answer_id";
	public static final String COL_SESSION_NAME            = "session_name";
	public static final String COL_IS_CORRECT              = "is_correct";
	public static final String COL_IS_COMPLETED            = "is_completed";
	public static final String COL_IS_MASTERED             = "is_mastered";
	public static final String COL_START_TIME              = "start_time";
	public static final String COL_END_TIME                = "end_time";
	public static final String COL_UNANSWERED_CARDS        = "unanswered_questions";
	public static final String COL_INCORRECT_CARDS         = "incorrect_questions";
	public static final String COL_CORRECT_CARDS           = "correct_questions";
	public static final String COL_MASTERED_CARDS          = "mastered_questions";
	public static final String COL_COMPLETED_CARDS         = "completed_questions";
	public static final String COL_TOTAL_CARDS             = "total_questions";

	private static String PACKAGED_DB_NAME = "pass_userdata.mp3";
	private static final String DB_NAME = "state_db";
	private static final int DB_VERSION = 1;

	private static final float BUNDLED_DB_VERSION = 0.3f;
	
// Lifecycle ------------------------------------------------------------------------------------ //
	public StateDbHelper(Context context) {
		// Hands the working database name and version, plus the packaged file name and bundled
		// version, to PassDbHelper, which decides what is done with the packaged file.
		super(context, DB_NAME, DB_VERSION, PACKAGED_DB_NAME, BUNDLED_DB_VERSION);
		mAppContext = context;

	}

	public Context mAppContext;

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only logs: no CREATE TABLE runs here, so the sessions and unlocks tables used below have
		// to be present in the database PassDbHelper opens.
		Log.w(TAG, "creating db");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Also only logs, so no schema change happens for any version step.
		Log.w(TAG,"upgrading db");
	}

	/**
	 * Rebuilds tableName from tableCreationString and keeps the data in the columns both schemas
	 * share. The old table is renamed first so the CREATE can reuse the name. For example, old
	 * (id, name, foo) and new (id, name, bar) copy id and name; bar gets its default and foo is
	 * lost. A table that does not exist is simply created.
	 */
	private void upgradeTable(SQLiteDatabase db, String tableName, String tableCreationString) {
		Log.d(TAG, "upgrade table: " + tableName);
		if (tableExists(db, tableName)) {
			String tempTableName = "temp_" + tableName;
			db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tempTableName);
			db.execSQL(tableCreationString);
			Log.d(TAG, "create table: " + tableCreationString);
			List<String> columns = getColumns(db, tempTableName);
			// retainAll keeps the old table's column order, and the same joined list feeds both
			// the INSERT and the SELECT, so values line up by column name.
			columns.retainAll(getColumns(db, tableName));
			String cols = TextUtils.join(",", columns);
			db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from %s", tableName, cols, cols, tempTableName));
			db.execSQL("DROP TABLE IF EXISTS " + tempTableName);
		} else {
			db.execSQL(tableCreationString);
			Log.d(TAG, "create table: " + tableCreationString);
		}
	}
	
	/**
	 * Looks up the name in sqlite_master with a bound parameter and returns false only when no
	 * table row matches; the cursor is closed before returning.
	 */
	private boolean tableExists(SQLiteDatabase db, String tableName) {
		Cursor c = db.rawQuery("SELECT * FROM sqlite_master where type='table' and name=?;", new String[] { tableName });
		boolean result = true;
		if (c.getCount() <= 0) {
			Log.d(TAG, tableName + ": NOT exists");
			result = false;
		}
		c.close();
		return result;
	}

	private List<String> getColumns(SQLiteDatabase db, String tableName) {
		List<String> list = new ArrayList<String>();
		String query = "PRAGMA table_info(" + tableName + ");";
		Cursor c = db.rawQuery(query, null);

		while (c.moveToNext()) {
			list.add(c.getString(1));
		}
		
		c.close();
		
		return list;
	}

// Actions -------------------------------------------------------------------------------------- //

	public void deleteFromDb(BaseSession session) {
		// A session without a dbId has no row to remove, so nothing happens; otherwise the row
		// with the matching id is deleted.
		if (session.dbId != null) {
			mDb.delete(DBTABLE_SESSIONS, "id = ?", new String[]{session.dbId.toString()});
		}
	}

	/**
	 * Each array element must wrap its data in a stateful_exam_session object. An element that
	 * throws JSONException is logged and skipped, and the others are still inserted and committed.
	 * Only an exception of another kind skips setTransactionSuccessful, and then endTransaction
	 * rolls back every insert made in this call.
	 */
	public void setExamSessions(JSONArray response) {
		mDb.beginTransaction();

		try {
			for (int i = 0; i < response.length(); i++) {
				try {
					JSONObject examSessionObj = response.getJSONObject(i).getJSONObject("stateful_exam_session");
					// Capacity 17 matches the seventeen columns put below.
					ContentValues examSessionVal = new ContentValues(17);

					examSessionVal.put(DBCOLUMN_ID,                 JSONHelper.getLongOrNull(examSessionObj, "id"));
					examSessionVal.put(DBCOLUMN_TOPIC_ID,           JSONHelper.getLongOrNull(examSessionObj, "topic_id"));
					examSessionVal.put(DBCOLUMN_EXAM_ID,            JSONHelper.getLongOrNull(examSessionObj, "exam_id"));
					examSessionVal.put(DBCOLUMN_STARTED_AT,         JSONHelper.getStringOrNull(examSessionObj, "started_at"));
					examSessionVal.put(DBCOLUMN_ENDED_AT,           JSONHelper.getStringOrNull(examSessionObj, "ended_at"));
					examSessionVal.put(DBCOLUMN_MASTERED_COUNT,     JSONHelper.getIntegerOrNull(examSessionObj, "mastered_count"));
					examSessionVal.put(DBCOLUMN_CORRECT_COUNT,      JSONHelper.getIntegerOrNull(examSessionObj, "correct_count"));
					examSessionVal.put(DBCOLUMN_TOPIC_PERFORMANCE,  JSONHelper.getStringOrNull(examSessionObj, "topic_performance"));
					examSessionVal.put(DBCOLUMN_STATE_JSON,         JSONHelper.getStringOrNull(examSessionObj, "state_json"));
					examSessionVal.put(DBCOLUMN_UDID,               JSONHelper.getStringOrNull(examSessionObj, "udid"));
					examSessionVal.put(DBCOLUMN_LAST_ACTIVE_AT,     JSONHelper.getStringOrNull(examSessionObj, "last_active_at"));
					// finished, destroyed and dirty are stored as the string that getDbBoolString
					// returns, not as Java booleans.
					examSessionVal.put(DBCOLUMN_FINISHED,           JSONHelper.getDbBoolString(examSessionObj, "finished"));
					examSessionVal.put(DBCOLUMN_TYPE,               JSONHelper.getStringOrNull(examSessionObj, "type"));
					examSessionVal.put(DBCOLUMN_CURRENT_ITEM_ID,    JSONHelper.getLongOrNull(examSessionObj, "current_item_id"));
					examSessionVal.put(DBCOLUMN_INCORRECT_COUNT,    JSONHelper.getIntegerOrNull(examSessionObj, "incorrect_count"));
					examSessionVal.put(DBCOLUMN_DESTROYED,          JSONHelper.getDbBoolString(examSessionObj, "destroyed"));
					examSessionVal.put(DBCOLUMN_DIRTY,              JSONHelper.getDbBoolString(examSessionObj, "dirty"));


					mDb.insert(DBTABLE_SESSIONS, null, examSessionVal);

				} catch (JSONException j) {
					Log.e(TAG, "JSONException in setExamSessions: " + j.getMessage());
				}
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	//
	// Unlocks
	//

	public List<String> readUnlocks() {
		Cursor cursor = null;

		List<String> result = new ArrayList<>();
		try {
			// Reads every name in unlocks in SQLite's returned order (no ORDER BY); an empty table
			// leaves moveToFirst false and the list empty.
			cursor = mDb.query(DBTABLE_UNLOCKS, new String[]{DBCOLUMN_NAME}, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					result.add(cursor.getString(0));

				} while (cursor.moveToNext());
			}
		} finally {
			// Runs even when the query or a read throws; the null check covers a query that failed
			// before cursor was assigned.
			if ((cursor != null) && (!cursor.isClosed())) {
				cursor.close();
			}
		}

		return result;
	}

	// Bulk Insert
	public void addUnlocks(List<String> unlockNames) {
		// One transaction for the whole list: all names are committed together, or none are if an
		// exception escapes. Duplicates are not filtered here.
		mDb.beginTransaction();

		try {
			for (String unlock : unlockNames) {
				ContentValues newUnlock = new ContentValues(9);  // Note: we do not know the exact number
				newUnlock.put(DBCOLUMN_NAME, unlock);
				mDb.insert(DBTABLE_UNLOCKS, null, newUnlock);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Reads the whole table, then inserts only when no equal string is present. Returns true after
	 * inserting and false when the name already existed.
	 */
	public boolean addUnlock(String unlockName) {
		boolean result = true;
		List<String> unlocks = readUnlocks();
		if (!unlocks.contains(unlockName)) {
			List<String> singleUnlock = new ArrayList<String>(1);
			singleUnlock.add(unlockName);
			addUnlocks(singleUnlock);
		} else {
			result = false;
		}

		return result;
	}
}
