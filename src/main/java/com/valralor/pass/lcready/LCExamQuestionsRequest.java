/*
 * Fetches the question array for one exam from /api/exams/<dbId>/questions. updateSession hands it
 * to UserSession.updateExamWithQuestions together with that exam, and finish asks the exam menu to
 * reload.
 */
package com.valralor.pass.lcready;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.ExamMenuActivity;
import com.valralor.pass.models.Exam;
import com.valralor.pass.models.UserSession;

import java.util.Locale;

public class LCExamQuestionsRequest extends LCJSONArrayRequest {

    public Exam exam;

    public LCExamQuestionsRequest(Exam e){
        // request the questions of this exam
        String exam_url = String.format(Locale.getDefault(),"/api/exams/%d/questions",e.dbId);
        buildArrayRequest(exam_url);
        exam = e;
    }

    @Override
    public void updateSession() {
        super.updateSession();

        UserSession.getInstance().updateExamWithQuestions(exam,mResponse);
    }

    @Override
    public String progressText() {
        return "Synchronizing Exams";
    }

    @Override
    public void finish() {
        super.finish();

        ExamMenuActivity activity = EMTPASSLiteApplication.getApplication().getExamMenuActivity();
        // finish has no mError check, so the menu reloads after a failed fetch too; it is skipped
        // only when the application returns no exam menu activity.
        if(activity!=null){
            activity.load();
        }
    }
}
