/*
 * Wraps a Volley JSON object request: a subclass builds it from a URL, a method name and a nested
 * HashMap of parameters, then queues it through the shared LCReadyRequest machinery. The built
 * request reads the session cookie from each response and sends it back on each request. A success
 * stores the response, clears any error and runs updateSession on a background task that later
 * calls finish; a failure goes through onError. buildObjectRequest has to run before addToQueue.
 */
package com.valralor.pass.lcready;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LCJSONObjectRequest extends LCReadyRequest
{
    public static final String TAG = "LCJSONObjectRequest";

    /**
     * Holds the parsed body of the last successful response; subclasses read it in updateSession.
     */
    protected JSONObject mResponse = null;
    private JsonObjectRequest mObjectRequest = null;

    protected LCJSONObjectRequest() {
        super();
        mObjectRequest = null;
        mResponse = null;
    }

    /**
     * Matching is exact and case-sensitive, so "post" or any unknown name falls back to GET; a
     * null string throws a NullPointerException from equals.
     */
    protected static int requestMethodFromString(String theStr) {
        int returnVal = Request.Method.GET;
        if (theStr.equals("GET")) {
            returnVal = Request.Method.GET;
        } else if (theStr.equals("POST")) {
            returnVal = Request.Method.POST;
        } else if (theStr.equals("PUT")) {
            returnVal = Request.Method.PUT;
        } else if (theStr.equals("DELETE")) {
            returnVal = Request.Method.DELETE;
        }
        return returnVal;
    }

    /**
     * Converts recursively: a value that is itself a HashMap becomes a nested JSONObject, and
     * every other value is handed to put as it is. A key whose put throws is logged and left out,
     * and a null map gives null.
     */
    protected JSONObject jsonObjectFromDict(HashMap<String, Object> theDict) {
        if (theDict == null) return null;
        JSONObject retJSON = new JSONObject();

        for (String key : theDict.keySet()) {
            Object value = theDict.get(key);
            try {
                if (value instanceof HashMap) {
                    // build nested JSON hashes
                    retJSON.put(key, jsonObjectFromDict((HashMap<String, Object>)value));
                } else {
                    retJSON.put(key, value);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
        return retJSON;
    }

    protected void buildObjectRequest(String theURL, String theMethod, HashMap<String, Object> theParams) {
        // theURL can just be a relative path, which we'll append to the base server.
        relURL = theURL;
        String urlStr = absoluteURLString(theURL);
        int method = requestMethodFromString(theMethod);
        JSONObject jsonRequest = jsonObjectFromDict(theParams);

        // Volley delivers both listener callbacks on the main thread, so onSuccess and onError
        // start there.
        mObjectRequest = new JsonObjectRequest(method, urlStr, jsonRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error);
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // before passing the response down to be parsed, grab any "Set-Cookie" header
                checkSessionCookie(response.headers);
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = super.getHeaders();

                // Volley's default getHeaders gives an empty map that cannot be written to, so any
                // empty result is swapped for a fresh HashMap before the cookie is put in.
                if (headers == null
                        || headers.equals(Collections.<String, String>emptyMap())) {
                    headers = new HashMap<String, String>();
                }

                addSessionCookie(headers);

                return headers;
            }
        };
    }

    /**
     * Keeps the response and clears mError, so finish and LCReadySync see a success; the session
     * update then runs off the main thread before finish.
     */
    public void onSuccess(JSONObject theResponse) {
        mResponse = theResponse;
        mError = null;
        doBackgroundUpdateSession();
    }

    public void addToQueue() {
        // Hands over the request made by buildObjectRequest, so that method must have run first.
        super.addToQueue(mObjectRequest);
    }


}
