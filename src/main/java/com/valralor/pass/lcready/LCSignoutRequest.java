/*
 * Sends a DELETE to the sign-out endpoint with no body and, after a successful response, marks the
 * application as signed out; the UserSession fields are not touched here.
 */
package com.valralor.pass.lcready;

import com.valralor.pass.EMTPASSLiteApplication;

public class LCSignoutRequest extends LCJSONObjectRequest
{
    public static final String jsonKey_success = "success";
    public static final String jsonKey_message = "message";

    public LCSignoutRequest()
    {
        buildObjectRequest("/api/sign_out.json", "DELETE", null);
    }

    @Override
    public void updateSession() {
        super.updateSession();
        EMTPASSLiteApplication.getApplication().setSignedIn(false);
    }
}
