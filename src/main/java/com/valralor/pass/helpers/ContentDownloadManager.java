/*
 * Keeps track of remote content files, audio for unlocked exams, and where they live on disk under
 * files/remote_content. It is used through one shared instance that creates that directory when it
 * is built. setupOfflineContent builds the list of content locators that are not yet local.
 * startDownloads queues their requests on LCReadyRequestQueue, and stopDownloads cancels them.
 * Other methods map relative paths to remote URLs and local paths, and measure or delete the
 * downloaded files.
 */
package com.valralor.pass.helpers;

import android.content.Context;
import android.util.Log;

import com.valralor.pass.EMTPASSLiteApplication;
import com.valralor.pass.lcready.GetRemoteContentFile;
import com.valralor.pass.lcready.LCReadyRequestQueue;
import com.valralor.pass.models.ContentLocator;
import com.valralor.pass.models.Exam;
import com.valralor.pass.models.UserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContentDownloadManager {
	
	private static final String remoteContentDirName = "remote_content";

	protected static final String TAG = ContentDownloadManager.class.getSimpleName();
	
	/**
	 * Created on first call to sharedContentDownloadManager and reused after that.
	 */
	private static ContentDownloadManager sSingleton = null;

	public String remoteURLPrefix;

	public String localRootDir;

	private List<ContentLocator> locators;

	private boolean downloading;

	public static ContentDownloadManager sharedContentDownloadManager() {
		if (null == sSingleton) {
		    sSingleton = new ContentDownloadManager();
		}
		return sSingleton;
	}

	/**
	 * Creates each missing directory in dirPath from "remote_content" down, making each one
	 * readable and executable by all users. dirPath must contain "/remote_content". Otherwise
	 * indexOf gives -1 and substring throws. For "/f/remote_content/a/b", basePath starts as "/f",
	 * then "remote_content", "a" and "b" are created in turn, and basePath grows by one name each
	 * step.
	 */
	public static void createReadableDirs(String dirPath) {
		int offset = dirPath.indexOf("/" + remoteContentDirName);
		String basePath = dirPath.substring(0, offset);

		do {
			int firstSlashPos = dirPath.indexOf("/", offset + 1);
			if (-1 == firstSlashPos) {
				firstSlashPos = dirPath.length();
			}
			String newDirName = dirPath.substring(offset + 1, firstSlashPos);

			// Empty names come from doubled or trailing slashes and are skipped, so no extra
			// directory is made.
			if (newDirName.length() > 0) {
				File newDir = new File(basePath, newDirName);
				if (!newDir.exists()) {
					if (newDir.mkdir()) {
				    	newDir.setReadable(true, false); // Make it readable and executable for everyone, not only the owner.
				    	newDir.setExecutable(true, false);
					} else {
						Log.e(TAG, "error creating new directory '" + newDir + "' for dirPath: " + dirPath);
					}
				}
				basePath = basePath + "/" + newDirName;
			}
			offset = firstSlashPos;
		} while (offset < dirPath.length());
	}

	public void setRemoteURLPrefix(String urlPrefix) {
		remoteURLPrefix = urlPrefix;
	}

	protected ContentDownloadManager() {
        Context ctx = EMTPASSLiteApplication.getContext();
        File filesDir = ctx.getFilesDir();
		File localRoot = new File(filesDir, remoteContentDirName);
		localRootDir = localRoot.getAbsolutePath();

		if (!localRoot.exists()) {
			if (!localRoot.mkdir()) {
				Log.e(TAG, "Error creating " + remoteContentDirName + " directory in ContentDownloadManager constructor");
			}
			if (!localRoot.setReadable(true, false)) {
				Log.e(TAG, "Error making " + remoteContentDirName + " directory readable in ContentDownloadManager constructor");
			}
			if (!localRoot.setExecutable(true, false)) {
				Log.e(TAG, "Error making " + remoteContentDirName + " directory executable in ContentDownloadManager constructor");
			}
		}

		// 1000 is only the starting capacity; the list grows past it.
		locators = new ArrayList<ContentLocator>(1000);

	}
	
	public String remoteURLFromRelPath(String relPath) {
		String remoteURL = null;

		ContentDownloadManager cdm = ContentDownloadManager.sharedContentDownloadManager();

		// Reads the shared instance's prefix, so setRemoteURLPrefix must be called first. A null
		// prefix yields the string "null" followed by relPath.
		remoteURL = cdm.remoteURLPrefix + relPath;

		return remoteURL;
	}
		
	public String localPathFromRelPath(String relPath) {
		String localPath = null;

		ContentDownloadManager cdm = ContentDownloadManager.sharedContentDownloadManager();

		File newFile = new File(cdm.localRootDir, relPath);
		localPath = newFile.getAbsolutePath();

		return localPath;
	}
		
	public String bundlePathFromRelPath(String relPath) {
		String bundlePath = "";

		return bundlePath;
	}

	public void setupOfflineContent() {
		PackagedDbHelper helper = EMTPASSLiteApplication.packagedDbHelper;

		// Clearing first means calling this again rebuilds the list instead of adding duplicates.
		this.clear();

		UserSession userSession = UserSession.getInstance();
		// Only unlocked local exams add their ids, so locked exams' audio is never listed.
		List<Long> examIds = new ArrayList<Long>(userSession.localExams.size());
		for (Exam exam : userSession.localExams) {
			if (exam.isUnlocked()) {
				examIds.add(exam.dbId);
			}
		}

		List<String> newURLStrings = helper.readAudioUrlsForExamIds(examIds);

		for (String urlString : newURLStrings) {
			ContentLocator newLocator = new ContentLocator(urlString, false);
			// Content already on disk gets no locator, so startDownloads queues only missing
			// files.
			if (!newLocator.isLocal()) {
				locators.add(newLocator);
			}
		}
	}

	/**
	 * Linear scan that returns the first locator with a matching URL, or null if none match.
	 */
	ContentLocator locatorByURL(String remoteURLString) {
		ContentLocator locator = null;
		for (ContentLocator tempLocator : locators) {
			if (remoteURLString.equals(tempLocator.urlString())) {
				locator = tempLocator;
				break;
			}
		}
		return locator;
	}

	public void clear() {
		locators.clear();
	}

	public void startDownloads() {
		// The flag stops the downloads being queued twice while they run. Once the queue holds no
		// content file it is cleared, so locators added by a later sync are queued.
		if (LCReadyRequestQueue.activeRequestCount(false) + LCReadyRequestQueue.pendingRequestCount(false)
				== LCReadyRequestQueue.activeRequestCount(true) + LCReadyRequestQueue.pendingRequestCount(true)) {
			downloading = false;
		}
		if (!downloading) {
			downloading = true;
			// A locator may have turned local since setup, so it is checked again here. A locator
			// with no request is skipped.
			for (ContentLocator locator : locators) {
				if (!locator.isLocal()) {
					GetRemoteContentFile currentRequest = locator.request();
					if (null != currentRequest) {
						currentRequest.addToQueue();
					}
				}
			}
		}
	}

	public void stopDownloads() {
		LCReadyRequestQueue.getInstance().stopRemoteContentDownloads();
		// Clearing the flag lets the next startDownloads queue everything again.
		downloading = false;
	}

	private long sizeOfFiles(File path) {
		long retVal = 0l;

		// Counts file lengths only, adding up all files under a directory.
		if (path.isDirectory()) {
			for (File pathChild : path.listFiles()) {
				retVal += sizeOfFiles(pathChild);
			}
		} else {
			retVal = path.length();
		}

		return retVal;
	}

	public long sizeOfDownloadedContent() {
		long retVal = 0l;

        Context ctx = EMTPASSLiteApplication.getContext();
        File filesDir = ctx.getFilesDir();
		File localRoot = new File(filesDir, remoteContentDirName);

		// Sums every entry under remote_content, but not the directory itself.
		for (File dbDir : localRoot.listFiles()) {
			retVal += sizeOfFiles(dbDir);
		}

		return retVal;
	}

	private void deleteFileOrDir(File path) {
		// Children are deleted first, so each directory is empty when its own delete runs. A
		// failure is logged, and the other entries are still deleted.
		if (path.isDirectory()) {
			for (File pathChild : path.listFiles()) {
				deleteFileOrDir(pathChild);
			}
		}

		if (!path.delete()) {
			Log.e(TAG, "Failed to delete file: " + path);
		}
	}

	public void deleteOfflineContent() {
        Context ctx = EMTPASSLiteApplication.getContext();
        File filesDir = ctx.getFilesDir();
		File localRoot = new File(filesDir, remoteContentDirName);

		// Removes everything inside remote_content and keeps the root directory, so later
		// downloads can still use localRootDir.
		for (File dbDir : localRoot.listFiles()) {
			deleteFileOrDir(dbDir);
		}

	}

}
