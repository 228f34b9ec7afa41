/*
 * Process-wide application object. In onCreate it records the main thread, the instance and the
 * application context in static fields, creates the packaged and state database helpers, and sets
 * the download manager's remote URL prefix. Static getters expose these to the rest of the app. It
 * also keeps references to an exam menu activity and an intros list activity, set from outside.
 */
package com.valralor.pass;

import android.app.Application;
import android.content.Context;

import com.valralor.pass.helpers.ContentDownloadManager;
import com.valralor.pass.helpers.PackagedDbHelper;
import com.valralor.pass.helpers.StateDbHelper;
import com.valralor.pass.lcready.LCReadyRequestQueue;
import com.valralor.pass.lcready.LCReadySync;
import com.valralor.pass.models.Properties;

import java.util.UUID;

public class EMTPASSLiteApplication extends Application {
	private static final String TAG = EMTPASSLiteApplication.class.getSimpleName();
	private static EMTPASSLiteApplication sApplication;
	private static Context sContext;
	public static StateDbHelper stateDbHelper;
	public static PackagedDbHelper packagedDbHelper;
	public LCReadySync lcReadySync;
    protected ExamMenuActivity mExamMenuActivity;
    protected IntrosListActivity mIntrosListActivity;
    /**
     * Set in onCreate; runningOnMainThread compares the calling thread against it.
     */
    private static Thread mMainThread;

	public static EMTPASSLiteApplication getApplication() {
		return sApplication;
	}
	
	public static boolean runningOnMainThread() {
		return mMainThread.equals(Thread.currentThread());
	}
	
	@Override
	public void onCreate() {
		// Recorded first, so the static state is in place before the databases load.
		mMainThread = Thread.currentThread();
		sApplication = this;
		sContext = getApplicationContext();
		loadPkgdDatabase();
		loadStateDatabase();
		ContentDownloadManager sharedContentDownloadManager = ContentDownloadManager.sharedContentDownloadManager();
		Properties props = new Properties(this);
		sharedContentDownloadManager.setRemoteURLPrefix(props.getRemoteURLPrefix());
		super.onCreate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
		stateDbHelper.close();
		stateDbHelper = null;
		packagedDbHelper.close();
		packagedDbHelper = null;
		super.onTerminate();
	}

	/**
	 * Returns a new random UUID on every call, so two calls never give the same value.
	 */
	public static String udidString() {
		UUID udid = UUID.randomUUID();
		return udid.toString();
	}

	public static Context getContext() {
		return sContext;
	}

	public static StateDbHelper getStateDatabase() {
		return stateDbHelper;
	}

	public static PackagedDbHelper getPkgdDatabase() {
		return packagedDbHelper;
	}

	/**
	 * Sets the queue context on every call, but creates the sync object only once.
	 */
	public void startLCReady() {
		LCReadyRequestQueue.setQueueContext(sContext);
		if(lcReadySync == null) {
			lcReadySync = new LCReadySync();
		}
	}

	public void loadStateDatabase() {
		// Created only once per process. A full-version build records a "purchase" unlock when the
		// helper is first created.
		if(stateDbHelper == null) {
			stateDbHelper = new StateDbHelper(this);
		    //the full version product is unlocked by default
		    Properties props = new Properties(this);
		    if(props.isFullVersion()) {
		    	stateDbHelper.addUnlock("purchase");
		    }
		}
	}

	public void loadPkgdDatabase() {
		if(packagedDbHelper == null) {
			packagedDbHelper = new PackagedDbHelper(this);
		}
	}
	
	public void setSignedIn(boolean signedIn) {
	}

    public ExamMenuActivity getExamMenuActivity() {
        return mExamMenuActivity;
    }

    public void setExamMenuActivity(ExamMenuActivity examMenuActivity) {
        mExamMenuActivity = examMenuActivity;
    }

    public IntrosListActivity getIntrosListActivity() {
        return mIntrosListActivity;
    }

    public void setIntrosListActivity(IntrosListActivity introsListActivity) {
        mIntrosListActivity = introsListActivity;
    }
}
