/*
 * A Volley request whose parse step passes the body bytes through unchanged, with a cache entry
 * taken from the response headers, and whose delivery step hands the bytes to the listener given
 * at construction.
 */
package com.valralor.pass.lcready;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A GET whose reply is the body's raw bytes.
 */
public class BinaryRequest extends Request<byte[]> {

	private final Response.Listener<byte[]> mListener;

	public BinaryRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response) {
		mListener.onResponse(response);
	}
}
