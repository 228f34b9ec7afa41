/*
 * Downloads an XML feed over HTTP and keeps a local copy in app-private storage. Subclasses must
 * set saxParser, urlString, downloadFileName and storedFileName before use. downloadNewFeed opens
 * a connection only when a network is up and the server answers 200. It writes the body to the
 * download file and checks that it parses to at least one node. Only then is the body copied over
 * the stored file, so a bad download never replaces a good stored feed. parseExistingFeed reads
 * the stored file.
 */
package com.valralor.pass.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.valralor.parser.BaseSaxParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public abstract class BaseFeedHelper {

	private static final String TAG = "Base Feed Helper";
	protected BaseSaxParser saxParser;
	protected Context mCtx;
	protected String storedFileName;
	protected String downloadFileName;
	protected String urlString;

	public BaseFeedHelper(Context context) {
		mCtx = context;
	}

	public boolean isExistingFeed() {

		// getFileStreamPath resolves the name inside the app's private files directory, the same
		// place openFileOutput writes to.
		File file = mCtx.getFileStreamPath(storedFileName);

		return file.exists();
	}

	public ArrayList<HashMap<String, String>> parseExistingFeed() {

		ArrayList<HashMap<String, String>> xmlNodes = null;

		// setup stream and parser
		try {
			// If the stored file does not exist, the exception is logged and null is returned, so
			// callers must handle null as well as a list.
			xmlNodes = saxParser.parse(mCtx.openFileInput(storedFileName));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return xmlNodes;
	}

	public boolean downloadNewFeed() {
		boolean wasDownloaded = false;
		// A null connection covers a malformed URL, no network, a failed open and a non-200 reply.
		// In each of these cases the method returns false without touching either file.
		URLConnection urlc = getConnection();

		if (urlc != null) {
			try {
				InputStream is = urlc.getInputStream();

				// Read bytes to the Buffer until there is nothing more to read(-1).
				BufferedInputStream bis = new BufferedInputStream(is, 128);
				ByteArrayBuffer baf = new ByteArrayBuffer(128);

				int current = 0;
				// Bytes are read one at a time from the buffered stream and collected in a growing
				// buffer until read returns -1 at end of stream.
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				// save feed to a temp file
				FileOutputStream fos = mCtx.openFileOutput(downloadFileName, Context.MODE_PRIVATE);
				fos.write(baf.toByteArray());
				fos.flush();
				
				fos.close();
				is.close();

				// The stored feed is replaced only when the new file parses to one or more nodes,
				// and wasDownloaded is true only if that copy also succeeds.
				if (isNewFeedParseable()) {

					if (saveNewFeed()) {
						wasDownloaded = true;
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return wasDownloaded;

	}

	public boolean isNewFeedParseable() {

		ArrayList<HashMap<String, String>> xmlNodes;

		try {
			xmlNodes = saxParser.parse(mCtx.openFileInput(downloadFileName));
			// A parse that returns null or an empty list counts as unparseable.
			if (xmlNodes != null && xmlNodes.size() > 0) {

				return true;

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	protected boolean saveNewFeed() {
		boolean wasSaved = false;

		try {
			InputStream is = mCtx.openFileInput(downloadFileName);
			// Read bytes to the Buffer until there is nothing more to read(-1).
			BufferedInputStream bis = new BufferedInputStream(is, 128);
			ByteArrayBuffer baf = new ByteArrayBuffer(128);

			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			// copy the temp file to the stored feed file
			FileOutputStream fos = mCtx.openFileOutput(storedFileName, Context.MODE_PRIVATE);
			fos.write(baf.toByteArray());
			fos.flush();
			
			fos.close();
			is.close();
			wasSaved = true;

		} catch (IOException e) {

			Log.d(TAG, storedFileName + " copy to internal memory UNSUCCESSFUL");
			e.printStackTrace();
		}
		return wasSaved;

	}

	private URLConnection getConnection() {
		URLConnection urlc = null;
		URL feedUrl = null;
		try {
			feedUrl = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
		// The connection is opened only when connectivity reports an active network, so no request
		// is tried while offline.
		if (isConnectivity()) {
			try {
				urlc = feedUrl.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			if (!checkHttpResponseCode(urlc)) {
				urlc = null;
			}

		} else {
			urlc = null;
		}

		return urlc;
	}

	private boolean isConnectivity() {
		ConnectivityManager connMgr = (ConnectivityManager) mCtx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A network must exist and report both connected and available for the feed to be fetched.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()
				&& networkInfo.isAvailable()) {
			return true;
		} else {

			return false;
		}
	}

	private boolean checkHttpResponseCode(URLConnection c) {
		boolean isOk = false;
		HttpURLConnection h = (HttpURLConnection) c;
		try {

			// getResponseCode sends the request if it has not been sent yet. Any code other than
			// 200, or an IOException, counts as failure.
			if (h.getResponseCode() == HttpURLConnection.HTTP_OK) {
				isOk = true;
			} else {
				isOk = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isOk;
	}

}
