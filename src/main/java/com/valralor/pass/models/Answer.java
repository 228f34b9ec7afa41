/*
 * Holds one answer choice of a question and moves it between a JSON object, a cursor row and the
 * answers table of the packaged database. The static lookups read answers through the packaged
 * database by question or answer ID. writeToDb updates the row with the same id, and inserts a row
 * with that id when no row matched.
 */
package com.valralor.pass.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.helpers.JSONHelper;
import com.valralor.pass.helpers.PassDbHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Answer {
    private static final String TAG = Answer.class.getSimpleName();

    public Long dbId;
    public String name;
    public String content;
    public int displayOrder;
    public boolean correct;
    public Long questionId;


    public static List<Answer> forQuestionId(Long id) {
        // Only positive IDs are looked up; zero or a negative ID returns null instead of a list.
        return (id > 0) ? EMTPASSLiteApplication.getPkgdDatabase().readAnswersForQuestionId(id) : null;
    }

    public static Answer forAnswerId(int id) {
        return (id > 0) ? EMTPASSLiteApplication.getPkgdDatabase().readAnswer(id) : null;
    }

    public Answer(Long id, Long questionID, String nm, String cont, int disp, boolean cor) {
        this.dbId = id;
        this.name = nm;
        this.content = cont;
        this.displayOrder = disp;
        this.correct = cor;
        this.questionId = questionID;
    }

    public Answer(JSONObject json) {
        // Missing keys become null for IDs and strings, 0 for display order, and false for
        // correct.
        this.dbId = JSONHelper.getLongOrNull(json, "id");
        this.name = JSONHelper.getStringOrNull(json, "name");
        this.content = JSONHelper.getStringOrNull(json, "content");
        this.displayOrder = JSONHelper.getIntOrZero(json, "display_order");
        this.correct = JSONHelper.getBooleanOrFalse(json, "correct");
        this.questionId = JSONHelper.getLongOrNull(json, "question_id");
    }

    public Answer(Cursor row) {
        this.dbId = row.getLong(row.getColumnIndex("id"));
        this.name = row.getString(row.getColumnIndex("name"));
        this.content = row.getString(row.getColumnIndex("content"));
        this.displayOrder = row.getInt(row.getColumnIndex("display_order"));
        // The correct flag is stored as a string and converted back with booleanFromDbString.
        this.correct = PassDbHelper.booleanFromDbString(row.getString(row.getColumnIndex("correct")));
        this.questionId = row.getLong(row.getColumnIndex("question_id"));
    }

    public void writeToDb() {
        SQLiteDatabase db = EMTPASSLiteApplication.packagedDbHelper.mDb;
        ContentValues cntVals = new ContentValues(8);
        cntVals.put("name", this.name);
        cntVals.put("content", this.content);
        cntVals.put("display_order", this.displayOrder);
        cntVals.put("correct", PassDbHelper.booleanToDbString(Boolean.valueOf(this.correct)));
        cntVals.put("question_id", this.questionId);

        // One timestamp serves as updated_at and, on insert, as created_at, so a new row gets
        // equal values.
        String now = PassDbHelper.dateToDbString(new Date());
        cntVals.put("updated_at", now);

        // dbId must be non-null, since its toString supplies the where argument.
        int rowsChanged = db.update("answers", cntVals, "id = ?",
                new String[]{this.dbId.toString()});

        // No existing row was updated, so insert a new one
        if( rowsChanged == 0 ){
            // created_at and id are added only on insert, so an update never changes them.
            cntVals.put("created_at", now);
            cntVals.put("id", this.dbId );
            db.insert("answers", null, cntVals );
        }

    }
}
