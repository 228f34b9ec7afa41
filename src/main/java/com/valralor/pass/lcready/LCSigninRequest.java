/*
 * Builds and handles the POST to the sign-in endpoint, sending an email with either a plain-text
 * password or a stored auth token, plus the product ID and API key. After a successful response,
 * updateSession marks both the application and the shared UserSession as signed in, applies the
 * response to the session's authentication, then starts LCReady. finish then reports the outcome
 * to each registered listener. userErrorMessage turns a VolleyError into the text shown to the
 * user.
 */
package com.valralor.pass.lcready;

import android.util.Log;

import com.android.volley.VolleyError;
import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.models.Properties;
import com.valralor.pass.models.UserSession;

import java.util.HashMap;

public class LCSigninRequest extends LCJSONObjectRequest
{
    public static final String TAG = "LCSigninRequest";

    /**
     * Makes no buildObjectRequest call, so no path or body is set.
     */
    protected LCSigninRequest() {}

    /**
     * Signs in with an email and plain-text password.
     * @param email Email for the account
     * @param password Plain-text password for the account
     */
    public LCSigninRequest(String email, String password) {
        Properties props = new Properties(EMTPASSLiteApplication.getApplication());
        HashMap<String, Object> dict = new HashMap<>();
        dict.put("email", email);
        dict.put("password", password);
        dict.put(jsonKey_productId, props.getProductIDString());
        dict.put(jsonKey_apiKey, LCReadyRequestQueue.apiKey());
        buildObjectRequest("/api/sign_in.json", "POST", dict);
    }

    /**
     * Sign in with an already retrieved auth token.
     * @param email Email for the account
     * @param auth_token Previously retrieved authorization token for the account
     * @param isAuth Used as a differentiator from the constructor with plain text passwords
     */
    public LCSigninRequest(String email, String auth_token, boolean isAuth) {
        // When isAuth is false the constructor returns before buildObjectRequest, leaving the
        // request without a path or body; only an error is logged.
        if( ! isAuth ){
            Log.e(TAG, "LCSigninRequest with auth MUST have isAuth==true.  Use constructor without isAuth for requestWithUser.");
            return;
        }

        Properties props = new Properties(EMTPASSLiteApplication.getApplication());

        HashMap<String, Object> dict = new HashMap<>();
        dict.put("email", email);
        dict.put(jsonKey_authToken, auth_token);
        dict.put(jsonKey_productId, props.getProductIDString());
        dict.put(jsonKey_apiKey, LCReadyRequestQueue.apiKey());
        buildObjectRequest("/api/sign_in.json", "POST", dict);
    }

    @Override
    public void updateSession() {
        // Base handling runs first; the signed-in flags are then set on both the application and
        // the session before the response is applied and LCReady is started.
        super.updateSession();

        UserSession session = UserSession.getInstance();
        EMTPASSLiteApplication.getApplication().setSignedIn(true);
        session.signedIn = true;
        session.updateAuthentication(mResponse);
        EMTPASSLiteApplication.getApplication().startLCReady();
    }

    @Override
    public void onError(VolleyError err) {
        super.onError(err);
        Log.w(TAG, "onError: " + userErrorMessage(err));
    }

    @Override
    public void finish() {
        super.finish();

        // Null listeners are skipped; each other listener gets either the error text or a success
        // call, chosen by whether mError was set.
        for (LCReadyRequest.ResponseListener listener : listeners) {
            if (listener != null) {
                if (mError != null)
                    listener.onErrorResponse(userErrorMessage(mError));
                else
                    listener.onSuccessResponse();
            }
        }
    }

    @Override
    public String progressText() {
        return "Signing in to LCReady...";
    }

    /**
     * Starts from the error's message, or "Network Error: <status>" when the message is null. A
     * 401 status or either of two authentication-challenge IOException texts then becomes "Invalid
     * email or password".
     */
    public static String userErrorMessage(VolleyError error)
    {
        String errorStr = error.getMessage();

        if( errorStr == null ){
            if( null != error.networkResponse ){
                errorStr = "Network Error: " + error.networkResponse.statusCode;
            } else {
                errorStr = "Network Error with null networkResponse: " + error;
            }
        }


        // The status is tested before the message text, so a 401 gives the credentials message
        // even when the message says something else.
        if ( error.networkResponse != null && error.networkResponse.statusCode == 401 ) {
            errorStr = "Invalid email or password";
        } else if ( errorStr.equalsIgnoreCase("java.io.IOException: No authentication challenges found")){
            errorStr = "Invalid email or password";
        } else if ( errorStr.equalsIgnoreCase("java.io.IOException: Received authentication challenge is null")){
            errorStr = "Invalid email or password";
        } else if ( errorStr.contains("Exception: ")){
            // Keep only the text after the last "<prefix>: " separator.
            String[] segements = errorStr.split("\\: ");
            // For example "java.io.IOException: Connection refused" splits into two segments and
            // becomes "Connection refused"; text with no ": " separator is left whole.
            if( segements.length > 1 ){
                errorStr = segements[segements.length-1];
            }
        }

        return errorStr;
    }
}
