/*
 * Base for the section menu screens, built on an expandable list. onCreate binds the list, empty
 * and title views, and shows the upgrade button only when the app is neither the full version nor
 * purchased. It also opens the intros on the very first launch and stores a flag so that happens
 * only once. The options menu and showStore send the user to settings, social, about or intro
 * screens, or to the full app or its store listing.
 */
package com.valralor.pass;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valralor.pass.helpers.LaunchHelper;
import com.valralor.pass.helpers.SectionMenuAdapter;
import com.valralor.pass.models.Properties;
import com.valralor.pass.models.UserSession;
import com.valralor.passengine.emtpasslite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseSectionMenuActivity extends ExpandableListActivity {
	protected static final String TAG = BaseSectionMenuActivity.class.getSimpleName();
	protected SectionMenuAdapter adapter;
	protected ExpandableListView listView;
	protected TextView emptyView;
	protected TextView titleView;
    protected Button liteButton;
    protected List<Map<String,String>> groupData = new ArrayList<Map<String,String>>();
    protected List<List<Map<String,String>>> childData = new ArrayList<List<Map<String,String>>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_view);
        setTitle(R.string.app_name);
		listView = (ExpandableListView)findViewById(android.R.id.list);
		emptyView = (TextView)findViewById(android.R.id.empty);
		titleView = (TextView)findViewById(R.id.title_label);
        liteButton = (Button)findViewById(R.id.lite_version_button);
        // The layout may lack this button, so it is used only when present. It is hidden once the
        // full version is bundled or a purchase is recorded in UserSession.
        if(liteButton != null) {
            Properties props = new Properties(BaseSectionMenuActivity.this);
            if(props.isFullVersion() || UserSession.isPurchased()) {
            	liteButton.setVisibility(View.GONE);
            } else {
            	liteButton.setVisibility(View.VISIBLE);
            }
        }
        SharedPreferences sharedPrefrences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to false, so the intros open on the first launch. It is then written
        // as true, and commit() saves it synchronously so later launches skip this.
        boolean firstLaunchComplete = sharedPrefrences.getBoolean("FirstLaunchComplete", false);
        if(!firstLaunchComplete) {
        	showIntros(null);
        	SharedPreferences.Editor prefrencesEditor = sharedPrefrences.edit();
        	prefrencesEditor.putBoolean("FirstLaunchComplete", true);
        	prefrencesEditor.commit(); 
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.section_menu, menu);
		// The back entry is dropped from this inflated menu before the show-as-action settings are
		// applied.
		menu.removeItem(R.id.back);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.intros), MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.follow), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.history), MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.about), MenuItem.SHOW_AS_ACTION_NEVER);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.settings), MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        // Ids not listed here, such as history, return false so other handlers may process them.
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(this, SettingsViewActivity.class));
                break ;
            case R.id.back:
                finish();
                break;
            case R.id.follow:
                startActivity(new Intent(this, FollowUsActivity.class));
                break ;
            case R.id.about:
                startActivity(new Intent(this, ChooseAboutActivity.class));
                break ;
            case R.id.intros:
                showIntros(null);
                break ;
            default:
                retValue = false;
        }

        return retValue;
    }
	
	@Override
	public void onGroupExpand (int groupPosition) {
		super.onGroupExpand(groupPosition);
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
	
	public void getFullVersionPressed(View v) {
		showStore();
	}

    /**
     * Takes a View so it can serve as a layout onClick handler, and it is also called with null
     * from code.
     */
    public void showIntros(View v) {
        startActivity(new Intent(this, IntrosListActivity.class));
    }
	
	protected void showStore() {
		Properties prop = new Properties(this);
		//check to see if full app is installed and launch it
		String identifier = prop.getFullProductIdentifier();
		boolean installed = false;
		// getPackageInfo throws NameNotFoundException when the package is missing, which leaves
		// installed false.
		try {
			getPackageManager().getPackageInfo(identifier, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			//full app is not installed
		}
		
		if(installed) {
			Intent i = getPackageManager().getLaunchIntentForPackage(identifier);
			startActivity(i);
		} else {
			boolean forAmazon = prop.bundledForAmazon();
			if(forAmazon) {
				LaunchHelper.launchMarket(this, "amzn://apps/android?p=" + identifier);
			} else {
				LaunchHelper.launchMarket(this, "market://details?id=" + identifier);
			}
		}
	}

	/**
	 * Opens an email chooser addressed to the unlock address from Properties, with a fixed subject
	 * and body encoded into the mailto URI.
	 */
	protected void frustrated() {
		Intent share = new Intent( android.content.Intent.ACTION_SENDTO);
		share.setType("text/plain");
		Properties properties = new Properties(this);
		String emailBody = "Please send me instructions for bypassing the exam locks.";
		String uriText = "mailto:" + properties.getUnlockEmailAddress() +
		          "?subject=" + "Unlock Request" + "&body=" + emailBody;
		Uri uri = Uri.parse(uriText);
		share.setData(uri);
		startActivity(Intent.createChooser(share, "Email Unlock Intructions"));
	}
}
