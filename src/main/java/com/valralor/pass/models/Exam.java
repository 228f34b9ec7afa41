/*
 * Models one exam as stored in the packaged database or received as JSON. localExams loads every
 * row ordered by display_order, and each Cursor-built exam also hands itself to
 * ScoreDescription.loadForExam. The id lookups search the exam list cached on the UserSession
 * singleton rather than the database. Unlock state comes from the state database's list of unlock
 * keys. writeToDb upserts the row and then writes the attached questions and score descriptions
 * inside one transaction, so they commit or roll back together.
 */
package com.valralor.pass.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.helpers.JSONHelper;
import com.valralor.pass.helpers.PackagedDbHelper;
import com.valralor.pass.helpers.PassDbHelper;
import com.valralor.pass.helpers.StateDbHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Exam {
	public static final String TAG = "Exam";
	
    // database
	public Long dbId;
    public Date createdAt;
    public Date updatedAt;
	
    // model db
    public String name;
    public String section;
    /**
     * Unlock key this exam waits for; null or empty means the exam is always open.
     */
    public String unlockedBy;
    public String unlocks;
    public Integer unlocksWithMinScore;
    public Boolean rationaleUponReview;
    public int displayOrder;
	
    // view db
    public List<ScoreDescription> scoreDescriptions;
    public List<Question> questions;
    
    /**
     * Starts false in both constructors.
     */
    public boolean found;


    /**
     * Returns an empty list when the table has no rows; the cursor is closed in finally even if
     * building an Exam throws.
     */
    public static List<Exam> localExams() {
    	List<Exam> exams = new ArrayList<Exam>(10);
    	
    	PackagedDbHelper dbHelper = EMTPASSLiteApplication.packagedDbHelper;
    	
    	SQLiteDatabase db = dbHelper.mDb;

        Cursor c = null;
        try {
        	c = db.query(
        		"exams",
        		null, // all columns
        		null, // where
        		null, // where args
        		null, // group by
        		null, // having
        		"display_order", // order by
        		null  // limit
            );
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                    	Exam exam = new Exam(c);
    	    			exams.add(exam);
                    } while (c.moveToNext());
                }
            }
        } finally {      
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    	return exams;
    }
    
    public static Exam examById(Long id) {
    	UserSession appState = UserSession.getInstance();
    	Exam rv = null;
    	// Linear scan of the session's cached list; returns null when no exam has this id.
    	for (Exam e : appState.localExams) {
    		if (e.dbId.equals(id)) {
    			rv = e;
    			break;
    		}
    	}
    	return rv;
    }
    
    public static boolean isUnlocked(Long id) {
    	Exam exam = Exam.examById(id);
    	return exam.isUnlocked();
    }
	
    public Exam(JSONObject jsonDict) {
    	dbId = JSONHelper.getLongOrNull(jsonDict, "id");
    	createdAt = JSONHelper.getDateOrNull(jsonDict, "created_at");
    	updatedAt = JSONHelper.getDateOrNull(jsonDict, "updated_at");
    	name = JSONHelper.getStringOrNull(jsonDict, "name");
    	section = JSONHelper.getStringOrNull(jsonDict, "section");
    	unlockedBy = JSONHelper.getStringOrNull(jsonDict, "unlocked_by");
    	unlocks = JSONHelper.getStringOrNull(jsonDict, "unlocks");
    	unlocksWithMinScore = JSONHelper.getIntegerOrNull(jsonDict, "unlocks_with_min_score");
    	rationaleUponReview = JSONHelper.getBooleanOrFalse(jsonDict, "rationale_upon_review");
    	displayOrder = JSONHelper.getIntOrZero(jsonDict, "display_order");
    	// JSON-built exams carry no score descriptions or questions until a caller sets them.
    	scoreDescriptions = null;
    	questions = null;
    	found = false;
    }
    
    public Exam(Cursor c) {
    	dbId = c.getLong(c.getColumnIndex("id"));
    	createdAt = PassDbHelper.dateFromDbString(c.getString(c.getColumnIndex("created_at")));
    	updatedAt = PassDbHelper.dateFromDbString(c.getString(c.getColumnIndex("updated_at")));
    	name = c.getString(c.getColumnIndex("name"));
    	section = c.getString(c.getColumnIndex("section"));
    	unlockedBy = c.getString(c.getColumnIndex("unlocked_by"));
    	unlocks = c.getString(c.getColumnIndex("unlocks"));
    	unlocksWithMinScore = c.getInt(c.getColumnIndex("unlocks_with_min_score"));
    	rationaleUponReview = PassDbHelper.booleanFromDbString(c.getString(c.getColumnIndex("rationale_upon_review")));
    	displayOrder = c.getInt(c.getColumnIndex("display_order"));
    	// Runs after every column is read, so the loader sees a fully populated exam.
    	ScoreDescription.loadForExam(this);
    	questions = null;
    	found = false;
    }
    
    public boolean isUnlocked() {
		boolean rv = true;
    	if (unlockedBy != null && unlockedBy.length() > 0) {
    		StateDbHelper stateDbHelper = EMTPASSLiteApplication.stateDbHelper;
        	// The unlock list is read from the state database on every call; for example
        	// unlockedBy "exam2" is open only if the list contains "exam2".
        	List<String> unlocks = stateDbHelper.readUnlocks();
        	rv = unlocks.contains(unlockedBy);
    	}
    	return rv;
    }
    
    /**
     * All values are strings, for example is_unlocked becomes "true" or "false" and display_order
     * 3 becomes "3".
     */
    public Map<String, String> examMenuDict() {
    	Map<String, String> dict = new HashMap<String, String>(10);
    	
    	dict.put("id", dbId.toString());
    	dict.put("name", name);
    	// Goes through the static lookup by id, which resolves the exam from the session cache
    	// rather than from this instance.
    	dict.put("is_unlocked", Boolean.valueOf(Exam.isUnlocked(dbId)).toString());
    	dict.put("section", section);
    	dict.put("display_order", String.valueOf(displayOrder));
    	
    	return dict;
    }
    
    public void writeToDb() {
    	PackagedDbHelper dbHelper = EMTPASSLiteApplication.packagedDbHelper;
    	SQLiteDatabase db = dbHelper.mDb;
    	    			
		db.beginTransaction();
		try {
	    	ContentValues values = new ContentValues(10);
			
	    	values.put("name", name);
			values.put("display_order", displayOrder);
			values.put("section", section);
			values.put("unlocked_by", unlockedBy);
			values.put("rationale_upon_review", PassDbHelper.booleanToDbString(rationaleUponReview));
			values.put("unlocks", unlocks);
			values.put("unlocks_with_min_score", unlocksWithMinScore);
			
			String dateStr = PassDbHelper.dateToDbString(updatedAt);
			values.put("updated_at", dateStr);
			
			// This will do nothing if there is no id for this record or if
			// there is no such record in the database
			int rv = db.update("exams", values, "id = ?",
				new String[] { dbId.toString() });
			
			// No row was updated, so the row is inserted; created_at and id are added only here,
			// which leaves an existing row's creation date untouched on updates.
			if (rv == 0) {
				dateStr = PassDbHelper.dateToDbString(createdAt);
				values.put("created_at", dateStr);
				values.put("id", dbId);
				
				db.insert("exams", null, values);
			}
			// Child rows are written inside the same transaction, so an exception here skips
			// setTransactionSuccessful and endTransaction rolls back the exam row too.
			for (Question question : questions) {
				question.writeToDb();
			}
			for (ScoreDescription scoreDescription : scoreDescriptions) {
				scoreDescription.writeToDb();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
    }

    public void deleteFromDb() {
    	PackagedDbHelper dbHelper = EMTPASSLiteApplication.packagedDbHelper;
    	dbHelper.deleteFromDb(this);
       	// Cleared after the helper's delete, so the instance no longer refers to the removed row.
       	dbId = null;
    }

}
