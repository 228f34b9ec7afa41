/*
 * Builds the review menu as an expandable list of topics from the packaged database: parent topics
 * are the groups and each group's child topics are its rows. Tapping a child topic, or expanding a
 * group that has no children, starts ReviewAdministerActivity with that topic's id as the session
 * id. The History menu item opens ReviewHistoryViewActivity, and other items go to the base menu
 * handling.
 */
package com.valralor.pass;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.valralor.pass.helpers.SectionMenuAdapter;
import com.valralor.passengine.emtpasslite.R;

import java.util.Locale;
import java.util.Map;

/**
 * @class ReviewMenuActivity
 */
public class ReviewMenuActivity extends BaseSectionMenuActivity {
    private static final String TAG = ReviewMenuActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	if (titleView != null) {
	    titleView.setText(getString(R.string.review_menu_title).toUpperCase(Locale.getDefault()));
	}
		
	// childData gets one list per parent in groupData order, so a group position indexes both
	// lists.
	groupData = EMTPASSLiteApplication.getPkgdDatabase().readParentTopics();
	for (Map<String, String> map : groupData) {
	    childData.add(EMTPASSLiteApplication.getPkgdDatabase().readChildTopics(map.get("id")));
	}
		
	adapter = new SectionMenuAdapter(this);
	setListAdapter(adapter);
		
	adapter.setData(groupData, childData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = true;
	
	// Only History is handled here; other items go to the base handler, but this method returns
	// false for them.
	if (item.getItemId() == R.id.history) {
		startActivity(new Intent(this, ReviewHistoryViewActivity.class));
	} else {
		super.onOptionsItemSelected(item);
		handled = false;
	}
	    
	return handled;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
	super.onGroupExpand(groupPosition);
	
	// Example: a parent topic with zero child topics starts a review of the parent's own id
	// instead of staying open.
	if (childData.get(groupPosition).size() == 0) {
	    // A group without children acts as a button, so don't leave it expanded
	    getExpandableListView().collapseGroup(groupPosition);
	    // Go ahead and do the work for the button push.
	    startActivity(new Intent().setClass(this, ReviewAdministerActivity.class)
		.putExtra(BaseAdministerActivity.EXTRA_SESSION_ID, Long.valueOf(groupData.get(groupPosition).get("id"))));
	}
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
	// A child topic's id is passed as the session id, from which the review session builds its deck.
	startActivity(new Intent().setClass(this, ReviewAdministerActivity.class)
	    .putExtra(BaseAdministerActivity.EXTRA_SESSION_ID, Long.valueOf(childData.get(groupPosition).get(childPosition).get("id"))));
	
	return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }
}
