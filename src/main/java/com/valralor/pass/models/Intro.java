/*
 * One intro entry with a display order, subject and an intro_audio JSON string, readable from a
 * database row or a JSON object and writable back by id. Both constructors take the audio_url from
 * that JSON with a shared Gson instance and, when it is present, wrap it in a ContentLocator built
 * as an absolute URL. Equality compares only the stored columns. writeToDb updates the row by id,
 * or inserts it with the id when no row matched.
 */
package com.valralor.pass.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.helpers.JSONHelper;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Intro {
	public static final String TAG = "Intro";

    // db
    public Long dbId;
    public int displayOrder;
    public String subject;
    public String introAudio;

    public boolean found;
    public int index;

    private static Gson sGson = new Gson();
    /**
     * Generic type token so Gson parses the JSON into a map of keys to values.
     */
    private static Type sDictType = new TypeToken<Map<String, Object>>() { }.getType();

    /**
     * Null when intro_audio is null, unparsable or has no audio_url key.
     */
    private ContentLocator mContentLocator;

    public static List<Intro> introsInDB() {
        return EMTPASSLiteApplication.getPkgdDatabase().readIntros();
    }

    public static String audioURLFromJSON(String aJSONString) {
        String urlStr = null;
        if (aJSONString != null) {
            try {
                Map<String, String> dictionary = sGson.fromJson(aJSONString, sDictType);
                urlStr = dictionary.get("audio_url");
            } catch (JsonParseException e) {
                Log.e(TAG, "JsonParseException in audioURLFromJSON: " + e.getMessage());
            }
        }
        return urlStr;
    }
    
    public Intro(Cursor c) {
    	// getColumnIndexOrThrow raises IllegalArgumentException if a column is missing, instead of
    	// returning -1.
    	dbId = c.getLong(c.getColumnIndexOrThrow("id"));
        displayOrder = c.getInt(c.getColumnIndexOrThrow("display_order"));
        subject = c.getString(c.getColumnIndexOrThrow("subject"));
        introAudio = c.getString(c.getColumnIndexOrThrow("intro_audio"));
        String urlStr = audioURLFromJSON(introAudio);
        if (urlStr != null) {
            mContentLocator = new ContentLocator(urlStr, false);
        }
    }

    public Intro(JSONObject dict) {
    	dbId = JSONHelper.getLongOrNull(dict, "id");
        displayOrder = JSONHelper.getIntOrZero(dict, "display_order");
        subject = JSONHelper.getStringOrNull(dict, "subject");
        introAudio = JSONHelper.getStringOrNull(dict, "intro_audio");
        String urlStr = audioURLFromJSON(introAudio);
        if (urlStr != null) {
            mContentLocator = new ContentLocator(urlStr, false);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, since null is not an instance of Intro.
        if (!(obj instanceof Intro)) {
            return false;
        }
        Intro other = (Intro) obj;
        // Only the four stored columns are compared; found, index and the content locator are
        // ignored.
        return dbId.equals(other.dbId)
         && displayOrder == other.displayOrder
            && TextUtils.equals(subject, other.subject)
            && TextUtils.equals(introAudio, other.introAudio);
    }

    public ContentLocator getAudioContentLocator() {
        return mContentLocator;
    }

    public void writeToDb(SQLiteDatabase db) {
		ContentValues values = new ContentValues(4);
		
		values.put("display_order", displayOrder);
		values.put("subject", subject);
		values.put("intro_audio", introAudio);

    	// Runs on the caller's database without its own transaction; an update matching no row
    	// falls through to an insert that also sets the id.
    	int rv = db.update("intros", values, "id = ?",
    			new String[] { dbId.toString() });

    	if (rv == 0) {
    		values.put("id", dbId);

    		db.insert("intros", null, values);
    	}
    }
}
