/*
 * Sends a DELETE for one exam session addressed by its udid, and removes that session's local copy
 * when updateSession runs.
 */
package com.valralor.pass.lcready;

import com.valralor.pass.models.ExamSession;

public class LCDestroyExamSessionRequest extends LCJSONObjectRequest {

    ExamSession examSession;

    public LCDestroyExamSessionRequest(ExamSession s) {
        String session_url = String.format("/api/exam_sessions/%s",s.udid);
        buildObjectRequest(session_url,"DELETE",null);
        examSession = s;
    }

    @Override
    public String progressText() {
        return "Deleting sessions";
    }

    @Override
    public void updateSession() {
        super.updateSession();

        // Runs after the superclass step; the constructor itself never touches the database.
        examSession.deleteFromDb();
    }
}
