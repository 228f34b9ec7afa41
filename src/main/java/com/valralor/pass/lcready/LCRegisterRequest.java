/*
 * Registers a new account: the constructor sends a POST to the register endpoint with the user's
 * details nested under "user", plus the API key and product ID. On success the background session
 * update marks the user signed in, stores authentication from the response and starts the LC ready
 * sync. On either outcome finish notifies each listener after the base finish has run, and
 * userErrorMessage turns a Volley error into text for the user.
 */
package com.valralor.pass.lcready;

import android.util.Log;

import com.android.volley.VolleyError;
import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.models.Properties;
import com.valralor.pass.models.UserSession;

import java.util.HashMap;

public class LCRegisterRequest extends LCJSONObjectRequest
{
    public LCRegisterRequest(String email, String password, String firstName, String lastName, String zip) {
        super();

        Properties properties = new Properties(EMTPASSLiteApplication.getContext());

        String relativeURL = "/api/register.json";
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        // Email and password are each sent twice, once as the confirmation field, so the
        // confirmations always match.
        attributes.put(jsonKey_user_email, email);
        attributes.put(jsonKey_user_emailConfirmation, email);
        attributes.put(jsonKey_user_password, password);
        attributes.put(jsonKey_user_passwordConfirmation, password);
        attributes.put(jsonKey_user_firstName, firstName);
        attributes.put(jsonKey_user_lastName, lastName);
        attributes.put(jsonKey_user_zip, zip);

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(jsonKey_user, attributes);
        parameters.put(jsonKey_apiKey, LCReadyRequestQueue.apiKey());
        parameters.put(jsonKey_productId, properties.getProductIDString());

        this.buildObjectRequest(relativeURL, "POST", parameters);
    }

    /**
     * Builds no request; a subclass using it has to call buildObjectRequest before addToQueue.
     */
    protected LCRegisterRequest() {
        super();
    }

    @Override
    public void updateSession() {
        // Keeps the base main-thread check; the rest runs on the background task.
        super.updateSession();

        UserSession userSession = UserSession.getInstance();
        EMTPASSLiteApplication.getApplication().setSignedIn(true);
        userSession.signedIn = true;
        userSession.updateAuthentication(mResponse);
        EMTPASSLiteApplication.getApplication().startLCReady();
    }

    @Override
    public void onError(VolleyError error) {
        // super.onError already calls finish, so listeners hear of the error before this warning
        // is logged.
        super.onError(error);
        Log.w(TAG, "onError: " + userErrorMessage(error));
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after the base finish, so the queue slot is free and the sync has seen the request
        // before listeners are told; null entries are skipped.
        for (ResponseListener responseListener : listeners) {
            if (responseListener != null) {
                if (mError != null) {
                    String message = userErrorMessage(mError);
                    responseListener.onErrorResponse(message);
                } else {
                    responseListener.onSuccessResponse();
                }
            }
        }
    }

    /**
     * A 401 status or the IOException text "No authentication challenges found" both read as bad
     * credentials; otherwise Volley's message is kept, and an error with no message and no 401
     * response gets the network-connection advice.
     */
    public static String userErrorMessage(VolleyError error) {
        String message = error.getMessage();
        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
            message = "Invalid email or password";
        } else if ("java.io.IOException: No authentication challenges found".equalsIgnoreCase(message)) {
            message = "Invalid email or password";
        }
        if (message == null) {
            message = "An error occurred contacting the server, please check your network connection.";
        }
        return message;
    }

}
