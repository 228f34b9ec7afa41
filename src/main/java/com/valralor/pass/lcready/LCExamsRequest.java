/*
 * Fetches the product's exam list and passes it to UserSession.markExamsToUpdate in updateSession.
 * When the request ends without an error, finish reloads the exam menu activity.
 */
package com.valralor.pass.lcready;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.ExamMenuActivity;
import com.valralor.pass.models.Properties;
import com.valralor.pass.models.UserSession;

import java.util.Locale;

public class LCExamsRequest extends LCJSONArrayRequest {

    public LCExamsRequest() {
        Properties props = new Properties(EMTPASSLiteApplication.getContext());
        String exam_url = String.format(Locale.getDefault(),"/api/products/%s/exams",props.getProductIDString());
        buildArrayRequest(exam_url);
    }

    @Override
    public void updateSession() {
        super.updateSession();

        UserSession session = UserSession.getInstance();
        session.markExamsToUpdate(mResponse);
    }

    @Override
    public void finish() {
        super.finish();

        // The menu reloads only when mError is null, so a failed fetch leaves the menu as it was;
        // the activity check skips the reload when none is returned.
        if(mError==null) {
            ExamMenuActivity activity = EMTPASSLiteApplication.getApplication().getExamMenuActivity();
            if(activity!=null) {
                activity.load();
            }
        }
    }

    @Override
    public String progressText() {
        return "Synchronizing";
    }
}
