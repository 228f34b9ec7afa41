/*
 * Full-screen splash that moves on only after three things finish: an 800 ms minimum display time,
 * a background load of both databases, and a background read of stored login data. Each completion
 * sets its flag on the main thread and calls showMainMenuView, which navigates once every flag is
 * set. Stored email and token lead to the main menu, and startLCReady is called in that case;
 * otherwise the account screen opens.
 */
package com.valralor.pass;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.valralor.pass.models.UserSession;
import com.valralor.passengine.emtpasslite.R;

public class Splash extends Activity {
	private static final String TAG = Splash.class.getSimpleName();
    
	/**
	 * Minimum time in milliseconds that the splash stays up.
	 */
	private static final int MIN_TIME_SPLASH_SCREEN = 800;
    private Handler handler;
    private Runnable runnable;
    
    private boolean isMinTimeComplete = false;
    /**
     * Starts true and nothing here changes it, so it never holds up navigation.
     */
    private boolean isLicenseVerificationComplete = true;
    private boolean isAsyncTaskComplete = false;
    private boolean isLoginDataCheckComplete = false;
    /**
     * Written on the background thread of LoginAsyncTask and read after its onPostExecute, which
     * AsyncTask runs only after doInBackground has completed.
     */
    private boolean loginDataPresent = false;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        setContentView(R.layout.splash_view);

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                isMinTimeComplete = true;
                showMainMenuView();
            }
        };
        // The timer and both tasks start together; the order in which they finish does not matter.
        handler.postDelayed(runnable, MIN_TIME_SPLASH_SCREEN);

    	new InitializeDbAsyncTask().execute();
    	new LoginAsyncTask().execute();
    }

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Removes the pending timer so it cannot trigger navigation after destroy.
    	if (handler != null) handler.removeCallbacks(runnable);
    }

    // leaves the splash screen once every startup step has finished
    private void showMainMenuView() {
        // Each of the three completions calls this. Only the last one to finish passes the check,
        // so navigation happens once. All callers run on the main thread.
        // A splash already left (with Back) hands over to no screen.
        if (isMinTimeComplete && isAsyncTaskComplete && isLoginDataCheckComplete && isLicenseVerificationComplete && !isFinishing()) {
            Intent i;
            if (loginDataPresent) {
            	i = new Intent(this, MainMenuActivity.class);
            } else {
            	i = new Intent(this, AccountActivity.class);
            }
            startActivity(i);            
            finish();
        }
    }
    
    class InitializeDbAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
        	EMTPASSLiteApplication application = (EMTPASSLiteApplication) getApplication();
        	application.loadPkgdDatabase();
        	application.loadStateDatabase();
			return null;
        }
    
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            isAsyncTaskComplete = true;
            showMainMenuView();
        }
    }

    class LoginAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
        	EMTPASSLiteApplication application = (EMTPASSLiteApplication) getApplication();
        	final UserSession userSession = UserSession.getInstance();
			userSession.loadUserInfo(getApplicationContext());
        	// Both the email and the auth token must be non-null and non-empty to count as stored
        	// login data.
        	if (userSession.email != null 
        			&& !userSession.email.isEmpty()
        			&& userSession.authToken != null 
        			&& !userSession.authToken.isEmpty())
        	{
        		loginDataPresent = true;
    			application.startLCReady();
        	}
			return null;
        }
    
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            isLoginDataCheckComplete = true;
            showMainMenuView();
        }
    }

}
