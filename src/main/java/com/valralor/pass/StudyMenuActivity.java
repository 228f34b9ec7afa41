/*
 * Builds the study menu, an expandable list of topic groups with their child topics. Groups come
 * from the packaged database's parent topics, and each group's children are read with that group's
 * "id". A "Challenge Me" group is then put first, with fixed 10, 30 and 50 question children.
 * Opening a group with no children, or tapping any child, starts StudyAdministerActivity with the
 * chosen row's "id" as the session id. The options menu opens the study history.
 */
package com.valralor.pass;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.valralor.pass.helpers.SectionMenuAdapter;
import com.valralor.passengine.emtpasslite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StudyMenuActivity extends BaseSectionMenuActivity 
{
	private static final String TAG = StudyMenuActivity.class.getSimpleName();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		if (titleView != null) {
			titleView.setText(getString(R.string.study_menu_title).toUpperCase(Locale.getDefault()));
		}
		
		
		// Each childData entry is added in the same order as groupData, so group position N in the
		// list finds its children at childData index N.
		groupData = EMTPASSLiteApplication.getPkgdDatabase().readParentTopics();

		for (Map<String, String> group : groupData) {

			childData.add(EMTPASSLiteApplication.getPkgdDatabase().readChildTopics(group.get("id")));
		}
		
	    // Add the challenge-me section
	    Map<String, String> challengeGroupData = new HashMap<String, String>();
	    challengeGroupData.put("name", "Challenge Me");
	    groupData.add(0, challengeGroupData);
	    
	    List<Map<String, String>> challengeChildList = new ArrayList<Map<String, String>>();
	    Map<String, String> challengeChildData = new HashMap<String, String>();
	    challengeChildData.put("name", "10 Questions");
	    // The id is the negated question count in the child's name (for example "30 Questions"
	    // gets "-30"). onChildClick passes it to Long.valueOf, so it must stay a whole number.
	    challengeChildData.put("id", "-10");
	    challengeChildList.add(challengeChildData);
	    challengeChildData = new HashMap<String, String>();
	    challengeChildData.put("name", "30 Questions");
	    challengeChildData.put("id", "-30");
	    challengeChildList.add(challengeChildData);
	    challengeChildData = new HashMap<String, String>();
	    challengeChildData.put("name", "50 Questions");
	    challengeChildData.put("id", "-50");
	    challengeChildList.add(challengeChildData);
	    childData.add(0, challengeChildList);
		
		// groupData and childData are fully built, challenge entries included, before the adapter
		// receives them.
		adapter = new SectionMenuAdapter(this);
		
		setListAdapter(adapter);

		adapter.setData(groupData, childData);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean retVal;

		switch(item.getItemId()) 
		{
			case R.id.history:
				startActivity(new Intent(this, StudyHistoryViewActivity.class));
				retVal = true;
				break;
			default:
				super.onOptionsItemSelected(item);
				retVal = false;
		}

		return retVal;
	}
	
	
	@Override
	public void onGroupExpand(int groupPosition) 
	{
		super.onGroupExpand(groupPosition);
		
		// A group with no children works as a direct link. It is collapsed again at once and its
		// own "id" is used as the session id. That id must parse as a long, or Long.valueOf
		// throws.
		if(childData.get(groupPosition).size() == 0) 
		{
			getExpandableListView().collapseGroup(groupPosition);
			startActivity(new Intent().setClass(this, StudyAdministerActivity.class).putExtra(BaseAdministerActivity.EXTRA_SESSION_ID, Long.valueOf(groupData.get(groupPosition).get("id"))));
		}
	}

	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
	{
		// Children are looked up by the same group and child positions the adapter was given. The
		// activity starts before the click is passed on to the base class.
		startActivity(new Intent().setClass(this, StudyAdministerActivity.class).putExtra(BaseAdministerActivity.EXTRA_SESSION_ID, Long.valueOf(childData.get(groupPosition).get(childPosition).get("id"))));
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
}
