/*
 * Fragment-based counterpart to BaseAdministerActivity's menu and key handling. It inflates the
 * same administer menu without the done item and routes up, done and Back to a
 * SessionEndDialogFragment tagged "finish" that shows endSectionDialogString. The settings, follow
 * and about items start their activities, and any other item returns false.
 */
package com.valralor.pass;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.valralor.pass.views.SessionEndDialogFragment;
import com.valralor.passengine.emtpasslite.R;

public abstract class BaseAdministerFragmentActivity extends SingleFragmentActivity {
	
	protected String endSectionDialogString;
	
	protected boolean bypassEndSectionDialog = false;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.administer_menu, menu);
	    
	    menu.removeItem(R.id.done);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
	            
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    case R.id.done:
	        displayConfirmationDialog();
	        result = true;
	        break;
	    case R.id.settings:
	        startActivity(new Intent(this, SettingsViewActivity.class));
	        result = true;
	        break;
	    case R.id.follow:
	        startActivity(new Intent(this, FollowUsActivity.class));
	        result = true;
	        break;
	    case R.id.about:
	        startActivity(new Intent(this, ChooseAboutActivity.class));
	        result = true;
	        break;
	    }
	    
	    return result;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;

        // Back is consumed so leaving always goes through the confirmation dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            displayConfirmationDialog();
        	result = true;
        }
        else {
        	result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
    
    /**
     * A new dialog fragment is created on each call, so the current endSectionDialogString is used
     * every time.
     */
    protected void displayConfirmationDialog() {
		SessionEndDialogFragment d =
			SessionEndDialogFragment.newInstance(this.endSectionDialogString);
		d.show(this.getFragmentManager(), "finish");
    }

}
