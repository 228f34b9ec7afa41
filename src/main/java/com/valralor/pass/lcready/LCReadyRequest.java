/*
 * Base for the app's server requests: it resolves the server base URL and absolute request URLs,
 * checks connectivity, keeps one session cookie in a static field shared by all requests, and
 * drives how a request ends. A request goes into LCReadyRequestQueue through addToQueue. On
 * success a subclass's updateSession runs on an AsyncTask worker thread and finish follows on the
 * main thread, while an error calls finish at once. finish frees the request's slot in the queue
 * and then reports to the application's LCReadySync, if there is one.
 */
package com.valralor.pass.lcready;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.models.Properties;
import com.valralor.pass.models.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public abstract class LCReadyRequest
{
    public interface ResponseListener
    {
        public void onSuccessResponse();
        public void onErrorResponse(String userErrorMessage);
    }

    /**
     * Subclasses walk this list in finish; nothing here takes entries out except
     * removeResponseListener.
     */
    public ArrayList<ResponseListener> listeners = new ArrayList<ResponseListener>();

    private static final String TAG = "LCReadyRequest";

    public static final String jsonKey_user = "user";
    public static final String jsonKey_user_email = "email";
    public static final String jsonKey_user_password = "password";
    public static final String jsonKey_user_emailConfirmation = "email_confirmation";
    public static final String jsonKey_user_passwordConfirmation = "password_confirmation";
    public static final String jsonKey_user_firstName = "first_name";
    public static final String jsonKey_user_lastName = "last_name";
    public static final String jsonKey_user_zip = "zip";
    public static final String jsonKey_authToken = "auth_token";
    public static final String jsonKey_apiKey = "api_key";
    public static final String jsonKey_productId = "product_id";
    public static final String jsonKey_unlock = "unlock";
    public static final String jsonKey_unlock_name = "name";
    public static final String jsonKey_examSession = "exam_session";
    public static final String jsonKey_examSession_id = "id";
    public static final String jsonKey_statefulExamSession = "stateful_exam_session";

    /**
     * Set by buildObjectRequest to the URL as passed in, before it is made absolute.
     */
    String relURL;
    String urlStr;

    public static String serverBaseURL() {
        String serverHost = UserSession.getInstance().serverName;
        String ret;
        if (serverHost != null && (serverHost.equals("@local"))) {
            ret = "http://192.168.1.7:3000";
        } else if (serverHost != null && (serverHost.equals("@dev") || serverHost.equals("@staging"))) {
            ret = "https://staging.server.example";
        } else {
            Properties props = new Properties(EMTPASSLiteApplication.getContext());
            ret = props.getLCServerRequestHost();
        }
        return ret;
    }

    public static String serverHostName() {
        String baseUrl = serverBaseURL();
        return baseUrl.replaceAll("https?://","");
    }

    public static boolean isLocalHost() {
        return serverBaseURL().equals("http://localhost:3000");
    }

    public static boolean isStagingHost() {
        return serverBaseURL().equals("https://staging.server.example");
    }

    public static boolean isProductionServer() {
        return serverBaseURL().equals("https://www.server.example");
    }

    public static boolean hasWifiAccess() {
        ConnectivityManager connManager = (ConnectivityManager) EMTPASSLiteApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    /**
     * A network that is still connecting counts as access; no active network gives false.
     */
    public static boolean hasInternetAccess() {
        boolean ret = false;
        final ConnectivityManager conMgr = (ConnectivityManager) EMTPASSLiteApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            ret = true;
        }
        return ret;
    }

    public static String absoluteURLString(String theURL) {
        String urlStr = theURL;
        // Only a string that starts with "http" is taken as absolute; anything else, including one
        // with "http" further in, is joined to the base URL.
        int httpIndex = urlStr.indexOf("http");
        // in most cases the string we've been passed will be a relative URL appended to our base host name.
        if (httpIndex != 0) {
            String serverURL = LCReadyRequest.serverBaseURL();
            char rightChar = serverURL.charAt(serverURL.length() - 1);
            String sepStr = (rightChar == '/' || theURL.length() == 0 || theURL.charAt(0) == '/') ? "" : "/";
            urlStr = serverURL + sepStr + theURL;
        }
        return urlStr;
    }

    // basic session management
    private static String sSessionCookie = null;
    private static final String SESSION_COOKIE = "_lcready_session";
    private static final String SET_COOKIE_KEY = "Set-Cookie";
    private static final String COOKIE_KEY = "Cookie";

    /**
     * Reads only a Set-Cookie header that starts with the session cookie name, taking the text
     * between the first '=' and the first ';': "_lcready_session=abc; path=/" stores "abc". Any
     * other Set-Cookie header leaves the stored value as it was.
     */
    public final void checkSessionCookie(Map<String, String> headers) {
        if (headers.containsKey(SET_COOKIE_KEY)
                && headers.get(SET_COOKIE_KEY).startsWith(SESSION_COOKIE)) {
            String cookie = headers.get(SET_COOKIE_KEY);
            if (cookie.length() > 0) {
                String[] splitCookie = cookie.split(";");
                String[] splitSessionId = splitCookie[0].split("=");
                cookie = splitSessionId[1];
                sSessionCookie = cookie;
            }
        }
    }

    /**
     * Does nothing until a session value has been stored; after that it puts the session cookie
     * first and keeps any Cookie header already present, e.g. stored "abc" and an existing "x=1"
     * give "_lcready_session=abc; x=1".
     */
    public final void addSessionCookie(Map<String, String> headers) {
        String sessionId = sSessionCookie;
        if (sessionId == null) {
            sessionId = "";
        }
        if (sessionId.length() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(SESSION_COOKIE);
            builder.append("=");
            builder.append(sessionId);
            if (headers.containsKey(COOKIE_KEY)) {
                builder.append("; ");
                builder.append(headers.get(COOKIE_KEY));
            }
            headers.put(COOKIE_KEY, builder.toString());
        }
    }

    // session and update management
    public VolleyError mError;

    protected void addToQueue(Request<?> theRequest) {
        LCReadyRequestQueue.getInstance().add(this, theRequest);
        // The time is stamped even when the queue holds the request back as pending.
        UserSession.getInstance().dateOfLastRequestStart = new Date();
    }

    /**
     * Errors skip updateSession and end the request straight away.
     */
    public void onError(VolleyError error) {
        mError = error;
        Log.d(TAG, "onError: " + error.getMessage());
        finish();
    }

    /**
     * The base version only checks the thread; subclasses override it, call super, and apply
     * mResponse to the session.
     */
    public void updateSession()
    {
        // warn for background request subclasses: if this is running on the main thread something is eeewwwwrong
        // this is just in place to catch subclasses accidentally implementing this method
        // this should only every be called from a background thread in ReadyRequestUpdateTask
        if (EMTPASSLiteApplication.runningOnMainThread()) {
            Log.e(TAG, "updateSession: " + this.getClass().getSimpleName() + ", IS RUNNING ON MAIN THREAD (WHICH IT SHOULD NOT)!");
        }
    }

    public void doBackgroundUpdateSession() {
        ReadyRequestUpdateTask updateTask = new ReadyRequestUpdateTask();
        updateTask.execute();
    }

    public void finish()
    {
        if (!EMTPASSLiteApplication.runningOnMainThread()) {
            Log.e(TAG, "finish: " + this.getClass().getSimpleName() + ", IS NOT RUNNING ON MAIN THREAD (WHICH IT SHOULD)!");
        }

        // we're finished
        LCReadyRequestQueue.getInstance().finished(this);
        LCReadySync sync = EMTPASSLiteApplication.getApplication().lcReadySync;
        if (sync != null) {
            sync.requestEnd(this);
        }
    }


    // progress updates
    public String progressText()
    {
        // Gives the fully qualified class name unless a subclass overrides it.
        return getClass().getName();
    }


    public void addResponseListener(ResponseListener responseListener) {
        listeners.add(responseListener);
    }

    public void removeResponseListener(ResponseListener responseListener) {
        listeners.remove(responseListener);
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread, so
     * updateSession stays off the main thread and finish runs on it.
     */
    private class ReadyRequestUpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            updateSession();

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            finish();
        }

    }

}
