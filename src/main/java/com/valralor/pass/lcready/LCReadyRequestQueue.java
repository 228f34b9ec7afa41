/*
 * Limits server requests to two in flight at once: later requests wait in a first-in, first-out
 * pending list and are handed to a single Volley RequestQueue as active ones finish. One lazily
 * created instance holds both lists; LCReadyRequest.addToQueue feeds add and LCReadyRequest.finish
 * calls finished. The Volley queue is built once, in the constructor, from the context set by
 * setQueueContext, so that call must come before the first getInstance. Static counters report
 * active and pending work, optionally leaving out GetRemoteContentFile downloads, and
 * stopRemoteContentDownloads cancels those downloads.
 */
package com.valralor.pass.lcready;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class LCReadyRequestQueue
{
    private static final String TAG = "LCReadyRequestQueue";

    /**
     * Upper bound on requests handed to Volley at once; add and finished both test against it.
     */
    private static final int CONCURRENT_REQUESTS = 2;

    private static LCReadyRequestQueue sInstance = null;
    private static Context sContext;

    /**
     * Requests waiting for a free slot, in arrival order; the head is started first.
     */
    private List<PendingRequest> mPendingRequests = null;
    /**
     * Requests handed to Volley that have not yet reached finished.
     */
    private List<LCReadyRequest> mActiveRequests = null;
    private RequestQueue mQueue = null;

    /**
     * The HTTP stack is chosen from the server host at this moment; a later change of host does
     * not rebuild the queue.
     */
    protected LCReadyRequestQueue() {
        mQueue = createRequestQueue(sContext);
        mActiveRequests = new ArrayList<LCReadyRequest>(10);
        mPendingRequests = new ArrayList<PendingRequest>(10);
    }

    private static String keyPartOne() {
        return "API_KEY_PART_1";
    }

    private static String keyPartTwo() {
        return "API_KEY_PART_2";
    }

    private static String keyPartThree() {
        return "API_KEY_PART_3";
    }

    /**
     * Joins the three parts in a fixed order; LCRegisterRequest sends the result as its api_key
     * parameter.
     */
    public static String apiKey() {
        String ret = keyPartOne() + keyPartTwo() + keyPartThree();
        return ret;
    }

    public static void setQueueContext(Context context) {
        sContext = context;
    }

    /**
     * Not synchronized, and creation depends on sContext being set already.
     */
    public static LCReadyRequestQueue getInstance() {
        if (sInstance == null) {
            sInstance = new LCReadyRequestQueue();
        }
        return sInstance;
    }

    /**
     * With the flag set, active GetRemoteContentFile requests are not counted, e.g. two active
     * requests of which one is a download give 1.
     */
    public static int activeRequestCount(boolean excludeGetRemoteContentFile) {
        LCReadyRequestQueue requestQueue = LCReadyRequestQueue.getInstance();
        int ret = 0;
        if (excludeGetRemoteContentFile) {
            for (LCReadyRequest readyRequest : requestQueue.mActiveRequests) {
                if (!(readyRequest instanceof GetRemoteContentFile)) {
                    ret++;
                }
            }
        } else {
            ret = requestQueue.mActiveRequests.size();
        }
        return ret;
    }

    public static int pendingRequestCount(boolean excludeGetRemoteContentFile) {
        LCReadyRequestQueue requestQueue = LCReadyRequestQueue.getInstance();
        int ret = 0;
        if (excludeGetRemoteContentFile) {
            for (PendingRequest pendingRequest : requestQueue.mPendingRequests) {
                if (!(pendingRequest.mReadyRequest instanceof GetRemoteContentFile)) {
                    ret++;
                }
            }
        } else {
            ret = requestQueue.mPendingRequests.size();
        }
        return ret;
    }

    public void add(LCReadyRequest readyRequest, Request<?> theRequest) {
        if (mQueue == null) {
            Log.e(TAG, "mQueue should not be null: was setContext() called?");
        }

        // run at most CONCURRENT_REQUESTS at once, hold the rest back until one finishes
        if (mActiveRequests.size() < CONCURRENT_REQUESTS) {
            mActiveRequests.add(readyRequest);
            mQueue.add(theRequest);
        } else {
            // The Volley request is stored with its owner so it can be started later unchanged.
            mPendingRequests.add(new PendingRequest(readyRequest, theRequest));
        }
    }

    /**
     * Trace: with A and B active and C pending, finished(A) leaves B active, takes C off the head
     * of the pending list, and add puts it in the freed slot. A request that was never active
     * still lets one pending request start if a slot is free.
     */
    public void finished(LCReadyRequest readyRequest) {
        mActiveRequests.remove(readyRequest);
        if (mActiveRequests.size() < CONCURRENT_REQUESTS && mPendingRequests.size() > 0) {
            PendingRequest pendingRequest = mPendingRequests.remove(0);
            add(pendingRequest.mReadyRequest, pendingRequest.mRequest);
        }
    }

    // Create a trust manager that does not validate certificate chains
    private static TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return null;
        }
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
        }
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
        }}
    };

    private static SSLSocketFactory getSSLSocketFactory()
    {
        SSLSocketFactory ret = null;
        try {
            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            ret = sc.getSocketFactory();
        } catch (Exception e) {
            Log.e(TAG, "Exception in getSSLSocketFactory: " + e);
        }
        return ret;
    }

    protected static RequestQueue createRequestQueue(Context context) {
        RequestQueue queue;
        // disable SSL certificate verification for the staging host; other hosts keep their checks
        if (LCReadyRequest.isStagingHost()) {
            HttpsURLConnection.setDefaultHostnameVerifier(new NullHostNameVerifier());
            queue = Volley.newRequestQueue(context, new HurlStack(null, getSSLSocketFactory()));
        } else {
            queue = Volley.newRequestQueue(context);
        }
        return queue;
    }

    protected static class NullHostNameVerifier implements HostnameVerifier {
        private final HostnameVerifier mDefaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (!hostname.equals(LCReadyRequest.serverHostName())) {
                return mDefaultVerifier.verify(hostname, session);
            }
            Log.i("RestUtilImpl", "Approving certificate for " + hostname);
            return true;
        }

    }

    /**
     * Volley cancellation matches by tag, while the list cleanup below matches by class; finishing
     * an active download through finished can start a pending request in its place.
     */
    public void stopRemoteContentDownloads() {
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                String tag = (String)request.getTag();
                return tag != null && tag.equals(GetRemoteContentFile.TAG_REMOTE_CONTENT_FILE);
            }
        }
        );
        // Volley calls a cancelled request back no more, so it leaves the active and pending lists here
        for (PendingRequest pendingRequest : new ArrayList<PendingRequest>(mPendingRequests)) {
            if (pendingRequest.mReadyRequest instanceof GetRemoteContentFile) {
                mPendingRequests.remove(pendingRequest);
            }
        }
        for (LCReadyRequest readyRequest : new ArrayList<LCReadyRequest>(mActiveRequests)) {
            if (readyRequest instanceof GetRemoteContentFile) {
                finished(readyRequest);
            }
        }
    }

    /**
     * Pairs a request object with the Volley request it owns while it waits for a slot.
     */
    private class PendingRequest
    {
        public LCReadyRequest mReadyRequest;
        public Request<?> mRequest;

        public PendingRequest(LCReadyRequest readyRequest, Request<?> theRequest) {
            mReadyRequest = readyRequest;
            mRequest = theRequest;
        }

    }


}
