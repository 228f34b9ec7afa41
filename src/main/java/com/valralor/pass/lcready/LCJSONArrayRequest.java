/*
 * Base for requests that expect a JSON array. A subclass constructor calls buildArrayRequest with
 * a relative path, which wraps a Volley JsonArrayRequest that reads the session cookie from
 * responses and adds it to outgoing headers. A successful response is stored in mResponse for the
 * subclass's updateSession.
 */
package com.valralor.pass.lcready;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public abstract class LCJSONArrayRequest extends LCReadyRequest {
	public static final String TAG = "LCJSONArrayRequest";
	
	private JsonArrayRequest mArrayRequest = null;
	
	protected JSONArray mResponse = null;

	/*
	 * constructors
	 */
	protected LCJSONArrayRequest() {
		
	}

	/**
	 * Must run before addToQueue, since mArrayRequest stays null until then. relURL keeps the
	 * relative path, and the request itself uses the absolute URL.
	 */
	protected void buildArrayRequest(String theURL) {
		relURL = theURL;
		String absURL = absoluteURLString(theURL);
		mArrayRequest = new JsonArrayRequest(absURL,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						onSuccess(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onError(error);
					}
				})
		{
			@Override
			protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
				// The cookie is checked before the body is parsed, so it is recorded even when
				// parsing then fails.
				checkSessionCookie(response.headers);
				return super.parseNetworkResponse(response);
			}
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> requestHeaders = super.getHeaders();
				// Volley's default headers are an immutable empty map, so any empty result is
				// swapped for a HashMap that addSessionCookie can add to.
				if(requestHeaders == null || Collections.emptyMap().equals(requestHeaders)) {
					requestHeaders = new HashMap<>();
				}
				
				addSessionCookie(requestHeaders);
				
				return requestHeaders;
			}
		};
	}

	
	
	
	/*
	 * callbacks
	 */
	public void onSuccess(JSONArray response) {
		// The array is stored before doBackgroundUpdateSession, so whatever that step triggers
		// sees this response.
		mResponse = response;
	    doBackgroundUpdateSession();
	}
		
	
	
	public void addToQueue() {
		// Queues the Volley request built by buildArrayRequest.
		super.addToQueue(mArrayRequest);
	}

	
}
