/*
 * Maps a piece of downloadable content between its remote URL, a relative path and a local file
 * path, filling in whichever form is missing through the shared ContentDownloadManager. A locator
 * is built from either a relative path or a full URL. An absolute URL is reduced to the last three
 * segments of its path to form the relative key. The remote and local forms are then derived
 * lazily from that key and cached in fields. url() picks a file URL when the content already
 * exists on disk and the remote URL otherwise, and request() prepares a download into the local
 * path.
 */
package com.valralor.pass.models;

import android.text.TextUtils;
import android.util.Log;

import com.valralor.pass.helpers.ContentDownloadManager;
import com.valralor.pass.lcready.GetRemoteContentFile;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContentLocator implements Serializable {
	public static final long serialVersionUID = 1L;
	private static final String TAG = ContentLocator.class.getSimpleName();
	/**
	 * Key shared by both lookups; stays null when an absolute URL fails to parse.
	 */
	protected String relPath;
    protected String urlString;
    /**
     * Cached local path; an empty string is treated like null and recomputed by localPath().
     */
    protected String localPath;
    
    public ContentLocator(String urlOrPath, boolean relative) {
    	if (relative) {
    		relPath = urlOrPath;
    	} else {
    		urlString = urlOrPath;
		
    		try {
    			URL url = new URL(urlString);
		
    			// With limit 0 trailing empty strings are dropped, but a leading one from the
    			// initial slash is kept: "/a/b/c/d.mp3" gives "", "a", "b", "c", "d.mp3".
    			String [] pathSegments = url.getPath().split("/", 0);
    			List<String> pathSegmentList = Arrays.asList(pathSegments);
    			List<String> lastThreeSegmentsArray = new ArrayList<String>(3);

    			// Walks backwards over at most three segments, inserting at the front to keep
    			// their order; for the example above relPath becomes "b/c/d.mp3", while a short
    			// path "/x.mp3" yields "/x.mp3" because the leading empty segment is included.
    			for (int i = pathSegmentList.size() -1;
    					i >= 0 && i > pathSegmentList.size() -1 - 3; i--) {
    				lastThreeSegmentsArray.add(0, pathSegmentList.get(i));
    			}
			
    			relPath = TextUtils.join("/", lastThreeSegmentsArray);
     		} catch (MalformedURLException e) {
    			Log.e(TAG, "MalformedURLException in constructor for url: " + urlString + ", error: " + e.getMessage());
    		}
    	}
    }
    
    public String urlString() {
    	if (urlString == null) {
    		// Derived from relPath on first use and cached, so a locator built from a relative
    		// path gets its URL only when asked.
    		urlString = ContentDownloadManager.sharedContentDownloadManager().remoteURLFromRelPath(relPath);
    	}
    	return urlString;
    }
    
    public URL url() {
    	URL url = null;
    	// The file check runs on every call, so the same locator switches to a file URL once the
    	// download has landed.
    	if (isLocal()) {
	    	try {
				url = new File(localPath()).toURI().toURL();
			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException in url() for localPath(): " + localPath() + ", error: " + e.getMessage());
			}
    	} else {
    		try {
				url = new URL(urlString());
			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException in url() for url: " + urlString() + ", error: " + e.getMessage());
			}
    	}
    	return url;
    }
    
    public String localPath() {
    	if (localPath == null || localPath.equals("")) {
    		localPath = ContentDownloadManager.sharedContentDownloadManager().localPathFromRelPath(relPath);
    	}
    	return localPath;
    }
    
    public boolean isLocal() {
    	// Not cached, because the file may appear or disappear between calls.
    	return new File(localPath()).exists();
    }
    
    public GetRemoteContentFile request() {
    // Ensures the local parent directory exists and creates the download
    // request for this content, or returns null if the URL is malformed
    	String theLocalPath = localPath();
    	// Everything before the last slash is the parent directory, for example "/data/x/b/c.mp3"
    	// gives "/data/x/b".
    	int lastSlash = theLocalPath.lastIndexOf('/');
    	ContentDownloadManager.createReadableDirs(theLocalPath.substring(0, lastSlash));
    	
    	GetRemoteContentFile rv = null;
    	try {
    		rv = new GetRemoteContentFile(this);
    	} catch (MalformedURLException e) {
    		Log.e(TAG, "MalformedURLException for url: " + url());
    	}
    	return rv;
    }
}
