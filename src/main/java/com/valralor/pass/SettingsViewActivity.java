/*
 * Settings screen for offline audio, history and mastered-card resets, the about screen and a
 * manual sync. Turning the offline switch opens a confirming dialog. Confirming either starts
 * downloads or deletes downloaded content; cancelling puts the switch back while its listener is
 * detached. While offline content is in use, a handler reposts a task every 10 seconds to refresh
 * the downloaded-size label. onStart and a confirmed enable start that refresh, and onStop and a
 * confirmed disable stop it. A second handler polls the request queue every 200 ms and turns the
 * count into messages that switch the sync button between its syncing and idle states.
 */
package com.valralor.pass;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.valralor.pass.helpers.ContentDownloadManager;
import com.valralor.pass.lcready.LCReadyRequestQueue;
import com.valralor.pass.models.BaseSession;
import com.valralor.pass.models.Properties;
import com.valralor.pass.models.UserSession;
import com.valralor.passengine.emtpasslite.R;

public class SettingsViewActivity extends Activity {
	private static final String TAG = SettingsViewActivity.class.getSimpleName();
	
    private View			offlineContentLayout;
    private TextView		offlineSizeLabel;
    private Switch			offlineContentSwitch;
    private Handler 		offlineContentHandler;
    /**
     * Kept after the first start so stopOfflineContentHandler removes the same Runnable instance
     * that was posted.
     */
    private UpdateOfflineContentSizeTask mUpdateOfflineContentSizeTask;
	private Button	syncButton;


	/**
	 * The first refresh comes 10000 ms after this call; from then on the task keeps itself going.
	 */
	private void startOfflineContentHandler(){
	    if (mUpdateOfflineContentSizeTask == null){
	        mUpdateOfflineContentSizeTask = new UpdateOfflineContentSizeTask ();
	    }
	    offlineContentHandler = new Handler ();
	    offlineContentHandler.postDelayed(mUpdateOfflineContentSizeTask, 10000);
	}

	private void stopOfflineContentHandler(){
	    // A null handler means no refresh is scheduled; nulling it after removal marks the refresh
	    // as stopped.
	    if (offlineContentHandler != null){
	        offlineContentHandler.removeCallbacks(mUpdateOfflineContentSizeTask);
	        offlineContentHandler = null;
	    }
	}
	
	/**
	 * Refreshes the size label, then reposts itself 10000 ms later only while offline content is
	 * still in use, so turning the setting off ends the chain.
	 */
	private class UpdateOfflineContentSizeTask implements Runnable {
	    @Override
	    public void run () {
	    	try {
	    		updateOfflineContentSize();
	    		if (UserSession.getInstance().useOfflineContent()) {
	    			offlineContentHandler.postDelayed(mUpdateOfflineContentSizeTask, 10000);
	    		}	    		
	    	}
	    	catch (IllegalStateException e) {
	    		Log.d(TAG, "ignoring IllegalStateException in UpdateOfflineContentSizeTask: " + e.getMessage());
	    	}
	    }
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings_view);
	    Properties props = new Properties(this);
		Integer bundledContentType = props.getBundled();
		// Hides the mastered-reset row unless the bundled content type is one of the four listed
		// values; a layout without that row is tolerated.
		if (bundledContentType.intValue() != Properties.ALL_BUNDLED 		  && 
			bundledContentType.intValue() != Properties.STUDY_ONLY     	  && 
			bundledContentType.intValue() != Properties.STUDY_AND_REVIEW 	  &&
			bundledContentType.intValue() != Properties.EXAM_AND_STUDY)          {
			View masteredLayout = findViewById (R.id.mastered_layout);
			if (masteredLayout != null) masteredLayout.setVisibility(View.GONE);
		}
	    
	    // get widget references
	    offlineContentLayout  = findViewById (R.id.offline_content_layout);
	    offlineSizeLabel      = (TextView) findViewById (R.id.offline_content_size_text);
	    offlineContentSwitch  = (Switch) findViewById (R.id.offline_content_button);
	    
	    syncButton			  = (Button) findViewById (R.id.sync_button);
	
	    // Attached before setChecked below. When the stored setting differs from the switch, the
	    // listener fires, but offlineContentCheckedChanged then finds switch and setting equal and
	    // shows no dialog.
	    setOfflineContentSwitchListener(true);
	    
	    ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);

	    Properties propsDownload = new Properties(EMTPASSLiteApplication.getContext());
	    if (propsDownload.hasDownloadableContent()) {
	    	offlineContentSwitch.setChecked(UserSession.getInstance().useOfflineContent());
	    	updateOfflineContentSize();
        } else {
            // Without downloadable content the whole offline row is hidden and the downloaded size
            // is never read.
            offlineContentLayout.setVisibility(View.GONE);
        }
	}
    
	/**
	 * Passing false detaches the listener so code can set the switch without reopening the
	 * confirming dialog.
	 */
	private void setOfflineContentSwitchListener (boolean doIt){
	    if (doIt){
	         offlineContentSwitch.setOnCheckedChangeListener (
	            new CompoundButton.OnCheckedChangeListener () {
	                @Override
	                public void onCheckedChanged (CompoundButton buttonView, boolean isChecked){
	                    offlineContentCheckedChanged(isChecked);
	                }
	            }
	    	);
	    }
	    else {
	    	offlineContentSwitch.setOnCheckedChangeListener (null);
	    }
	}	
	
	@Override
	public void onStart (){
	    super.onStart ();
	    
	    Properties props = new Properties(EMTPASSLiteApplication.getContext());
	    // Paired with onStop, so the size refresh runs only while the screen is visible and
	    // offline content is both offered and enabled.
	    if (props.hasDownloadableContent() && UserSession.getInstance().useOfflineContent()) {
	        startOfflineContentHandler();
        }
	}
	
	@Override
    protected void onDestroy() {
	    // Removes the sync poll so it cannot keep reposting itself every 200 ms after the activity
	    // is gone.
	    syncHandler.removeCallbacks(runnable);
	    super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // A sync still running from earlier starts polling so the button shows the syncing state;
        // for example, 1 active plus 2 pending requests gives 3. With no requests the button is
        // left as it is.
        if ((LCReadyRequestQueue.activeRequestCount(true) + LCReadyRequestQueue.pendingRequestCount(true)) > 0) { 
            syncHandler.post(runnable);        
        } 
	}
	
	@Override
	public void onStop (){
	    stopOfflineContentHandler();
	    super.onStop ();
	}	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate (R.menu.settings_menu, menu);
    	// Forces the about item into the action bar instead of the overflow menu.
    	MenuItemCompat.setShowAsAction(menu.findItem(R.id.about), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here return false so the framework can handle them.
        boolean result = true;
        switch (item.getItemId()) {
        case android.R.id.home:
        	// Up simply finishes this screen.
        	finish();
        	break;
        case R.id.about:
        	aboutButtonPressed(null);
        	break;
    	default:
        	result = false;
        	break;
	    }
        return result;
   	}

	public void resetHistoryButtonPressed (View v){
		// The dialog is not cancelable, so only the reset button (which clears all session
		// history) or Cancel closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		builder.setMessage (getResources ().getString (R.string.reset_history_dialog))
		  .setCancelable (false)
		  .setPositiveButton(
		     getResources ().getString (R.string.reset_button),
		     new DialogInterface.OnClickListener (){
		    	 @Override
		    	 public void onClick (DialogInterface dialog, int id){
		    		 BaseSession.clearSessionHistory ();
		    	 }
		     }
		  )
		  .setNegativeButton (
		     getResources ().getString(R.string.cancel_button),
		     new DialogInterface.OnClickListener (){
		    	 // Cancel only dismisses the dialog.
		    	 @Override
		    	 public void onClick (DialogInterface dialog, int id){
		    	 }
		     }
		  );
		builder.show ();
	}

	public void resetMasteredButtonPressed (View v){
		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		builder.setMessage (getResources ().getString (R.string.reset_mastered_dialog))
		  .setCancelable (false)
		  .setPositiveButton(
		     getResources ().getString (R.string.reset_button),
		     new DialogInterface.OnClickListener (){
		    	 @Override
		    	 public void onClick (DialogInterface dialog, int id){
		    		 EMTPASSLiteApplication.getPkgdDatabase ().resetMastered ();
		    	 }
		     }
		  )
		  .setNegativeButton (getResources ().getString(R.string.cancel_button), null);
		builder.show ();
	}

	public void aboutButtonPressed (View v){
		Intent i = new Intent (this, ChooseAboutActivity.class);
		startActivity (i);
	}
	
	public void offlineContentCheckedChanged (boolean isChecked){       
	    UserSession userSession = UserSession.getInstance ();
	    // Acts only when the switch disagrees with the stored setting, so programmatic changes
	    // that match it are ignored. For example, with the setting off, turning the switch on asks
	    // whether to start downloading.
	    if (isChecked != userSession.useOfflineContent ()){
	        final boolean wantOfflineContent = isChecked;
	        
	        String message; // the dialog message
	        String buttonTitleStr; // title of the confirming button
	        if (wantOfflineContent){
	        	message = "Are you sure you want to start downloading all audio for offline listening? You may continue to use the app while the audio is downloading.";
	        	buttonTitleStr = "Start";
	        }
	        else {
	        	message = "Are you sure you want to remove all downloaded content? You will no longer be able to listen to audio when offline.";
	        	buttonTitleStr = "Remove";
	        }

	        AlertDialog.Builder builder = new AlertDialog.Builder (this);
	        // Not cancelable: Back or an outside tap would leave the switch apart from the setting.
	        builder.setMessage (message)
	          .setCancelable (false)
	          .setPositiveButton (
	             buttonTitleStr, 
	             new DialogInterface.OnClickListener (){
	            	 @Override
	            	 public void onClick (DialogInterface dialog, int id){
	                     ContentDownloadManager downloadManager = ContentDownloadManager.sharedContentDownloadManager ();
	                     // Enabling stores the setting before starting the refresh, because the
	                     // refresh task reposts itself only while the setting is on.
	                     if (wantOfflineContent){
	                         UserSession userSession = UserSession.getInstance ();
	                         userSession.setUseOfflineContent (true);
	                         userSession.startContentDownload ();                                
	                         startOfflineContentHandler ();                               
	                     }
	                     else {
	                         // Disabling stops the refresh first, clears the setting, stops and
	                         // clears downloads and deletes the files. It then refreshes the label
	                         // once to show the size that remains.
	                         stopOfflineContentHandler ();
	                         UserSession.getInstance ().setUseOfflineContent (false);
	                         downloadManager.stopDownloads ();
	                         downloadManager.clear ();
	                         downloadManager.deleteOfflineContent ();
	                         updateOfflineContentSize ();
	                     }
	                 }
	              }
	          )
	          .setNegativeButton (
	             getResources ().getString (R.string.cancel_button), 
	             new DialogInterface.OnClickListener (){
	                @Override
	                public void onClick (DialogInterface dialog, int id){
	                    // revert the switch without triggering the listener again
	                    setOfflineContentSwitchListener (false);
	                    // The finally block reattaches the listener even if setChecked throws.
	                    try {
	                        if (wantOfflineContent){
	                            offlineContentSwitch.setChecked (false);
	                        }
	                        else {
	                            offlineContentSwitch.setChecked (true);
	                        }
	                    }
	                    finally {
	                        setOfflineContentSwitchListener (true);
	                    }
	                }
	             }
	          );
	        builder.show ();
	    }
	}	
	
	public void updateOfflineContentSize (){       
	    ContentDownloadManager downloadManager = ContentDownloadManager.sharedContentDownloadManager ();
	    long size = downloadManager.sizeOfDownloadedContent ();
	    // Bytes are shown in mebibytes to one decimal: 5,242,880 / 1,048,576 = 5.0 gives "(5.0
	    // MB)". The default locale decides the decimal separator.
	    offlineSizeLabel.setText (String.format ("(%.1f MB)", size / (1024.0 * 1024.0)));
	}   

	public void syncButtonPressed(View v) {
		doSync();
	}
	
	private void doSync() {
      	UserSession userSession = UserSession.getInstance();
      	// startSync returns false when the sync could not start. The dialog then offers only
      	// Retry, which calls doSync again; a successful start begins polling the request queue.
      	boolean started = userSession.startSync();
      	if (!started) {
      		String message = "The LCReady server could not be accessed in order to download the latest exams.";
			AlertDialog alertDialog = new AlertDialog.Builder(SettingsViewActivity.this).create();
   			alertDialog.setTitle("Not connected");
   			alertDialog.setMessage(message);
   			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
  				@Override
  				public void onClick(DialogInterface dialog, int which) {
  					doSync();
   				}
   			});
   			alertDialog.show();
      	} else {
           	syncHandler.post(runnable);        
   		}
	}

   	/**
   	 * Created along with the activity on the main thread, so handleMessage runs there and may
   	 * touch views; what 0 means idle and any other value means syncing.
   	 */
   	@SuppressLint("HandlerLeak")
   	private Handler syncHandler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
			 if (msg.what == 0) {
				 displayNotSyncingUI();
			 } else {
				 displaySyncingUI();
			 }
	      }
   	};
   	
    // polls the request queue and updates the sync button until it is empty
    private Runnable runnable = new Runnable() {
          @Override
          public void run() {
             // Sums active and pending requests. For example, 2 active + 1 pending = 3 sends what
             // 1 and polls again in 200 ms, while 0 sends what 0 and ends the polling.
             int total = 0;
         	 total += LCReadyRequestQueue.activeRequestCount(true);
        	 total += LCReadyRequestQueue.pendingRequestCount(true);        	 
        	 Message msg = new Message();
        	 if (total <= 0) {
        		 msg.what = 0;
        		 syncHandler.sendMessage(msg);
        	 } else {
      	       msg.what = 1;
               syncHandler.sendMessage(msg);
               syncHandler.postDelayed(this, 200);
        	 }
          }
    };
    	

	private void displaySyncingUI() {
		// The null check covers a layout without the sync button.
		if (syncButton != null) {
			syncButton.setText(R.string.sync_in_progress_label);
			syncButton.setEnabled(false);
		}
	}
	
	private void displayNotSyncingUI() {
		if (syncButton != null) {
			syncButton.setText(R.string.sync_label);
			syncButton.setEnabled(true);
		}
	}	
	
}
