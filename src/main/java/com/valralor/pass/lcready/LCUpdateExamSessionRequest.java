/*
 * Uploads one exam session with a PUT to a path keyed by product ID and the session's udid. The
 * session's parameters go under the stateful-exam-session key, next to the API key. After success
 * the session's dirty flag is cleared in memory and in the sessions table of the state database,
 * with the row matched on udid.
 */
package com.valralor.pass.lcready;

import android.content.ContentValues;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.helpers.PassDbHelper;
import com.valralor.pass.helpers.StateDbHelper;
import com.valralor.pass.models.ExamSession;
import com.valralor.pass.models.Properties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LCUpdateExamSessionRequest extends LCJSONObjectRequest
{
    public static final String        TAG = LCUpdateExamSessionRequest.class.getSimpleName();
    public              ExamSession examSession;

    public LCUpdateExamSessionRequest(ExamSession session) {
        Properties props = new Properties(EMTPASSLiteApplication.getContext());
        String path = String.format(Locale.getDefault(),
                "/api/products/%s/exam_sessions/%s",
                props.getProductIDString(),
                session.udid
        );

        Map<String, Object> params = session.paramDict();
        // Drops the id entry so it is not sent in the body; the path already names the session by
        // udid.
        params.remove(jsonKey_examSession_id);
        HashMap<String, Object> formDict = new HashMap<>();
        formDict.put(jsonKey_statefulExamSession, params);
        formDict.put(jsonKey_apiKey, LCReadyRequestQueue.apiKey());
        buildObjectRequest(path, "PUT", formDict);

        // Kept so updateSession can find the matching row by udid after the response.
        examSession = session;
    }

    @Override
    public void updateSession() {
        super.updateSession();
        // Clears only the stored dirty flag: a later save may already hold newer answers.
        examSession.dirty = false;
        ContentValues values = new ContentValues(1);
        values.put(StateDbHelper.DBCOLUMN_DIRTY, PassDbHelper.booleanToDbString(false));
        // Only the dirty column is written, so other stored columns keep their values.
        EMTPASSLiteApplication.stateDbHelper.mDb.update(StateDbHelper.DBTABLE_SESSIONS, values, "udid = ?", new String[]{examSession.udid});
    }

    @Override
    public String progressText() {
        return "Uploading sessions";
    }
}
