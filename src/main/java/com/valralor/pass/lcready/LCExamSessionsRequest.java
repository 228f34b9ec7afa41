/*
 * Downloads the product's exam sessions from /api/products/<product id>/exam_sessions and passes
 * the array to UserSession.updateLocalExamSessions in updateSession. The product ID is read from
 * Properties in the constructor, so the URL is fixed when the request is built.
 */
package com.valralor.pass.lcready;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.models.Properties;
import com.valralor.pass.models.UserSession;

import java.util.Locale;

public class LCExamSessionsRequest extends LCJSONArrayRequest {
    public LCExamSessionsRequest() {
        Properties props = new Properties(EMTPASSLiteApplication.getContext());
        String exam_session_url = String.format(Locale.getDefault(),"/api/products/%s/exam_sessions",props.getProductIDString());
        buildArrayRequest(exam_session_url);
    }

    @Override
    public void updateSession() {
        super.updateSession();

        UserSession session = UserSession.getInstance();
        session.updateLocalExamSessions(mResponse);
    }

    @Override
    public String progressText() {
        return "Synchronizing History";
    }
}
