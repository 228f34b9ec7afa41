package com.valralor.pass.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valralor.passengine.emtpasslite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Backs a two-level expandable section menu. groupData holds one map per group, keyed by "name",
 * and childData holds one child list per group at the same index. setData replaces both and
 * triggers a redraw. Group and child rows inflate the same section_menu_list_item layout and cache
 * their widgets in separate holder types stored as tags. Child rows indent the icon and show a
 * lock when "is_unlocked" is "false"; group rows always hide the lock.
 */
public class SectionMenuAdapter extends BaseExpandableListAdapter {

	private static final String TAG = SectionMenuAdapter.class.getSimpleName();

	private Context myContext;
	LayoutInflater mLayoutInflater;

	List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	/**
	 * Must hold an entry for every group index below groupData.size(), or getChildrenCount and
	 * getChildView throw IndexOutOfBoundsException.
	 */
	List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

	protected static class ChildViewHolder {
		protected TextView titleLabel;
		protected ImageView listIcon;
		protected ImageView lockIcon;
	}

	protected static class GroupViewHolder {
		protected TextView titleLabel;
		protected ImageView listIcon;
		protected ImageView lockIcon;
	}

	public SectionMenuAdapter(Context c) {
		myContext = c;
		mLayoutInflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Both lists are kept by reference, not copied, so callers must keep them aligned by group
	 * index.
	 */
	public void setData(List<Map<String, String>> groupData, List<List<Map<String, String>>> childData) {
		this.groupData = groupData;
		this.childData = childData;
		this.notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child IDs restart at 0 in each group, so an ID alone does not tell which group a child
		// belongs to.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childData.get(groupPosition).size();
	}

	/**
	 * Adds up the child counts of all groups; for example, groups with 3 and 2 children give 5.
	 */
	public int getTotalChildCount() {
		int totalChildren = 0;
		for (int i = 0; i < groupData.size(); i++) {
			totalChildren = totalChildren + getChildrenCount(i);
		}
		return totalChildren;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		ChildViewHolder mHolder;

		if (convertView == null) {
			mHolder = new ChildViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.section_menu_list_item, null);
			mHolder.titleLabel = (TextView) convertView.findViewById(R.id.title_label);
			mHolder.listIcon = (ImageView) convertView.findViewById(R.id.list_icon);
			if (null != mHolder.listIcon) {
				// The 40 pixel left padding is set only when the view is inflated; recycled child
				// views already have it.
				mHolder.listIcon.setPadding(40, 0, 0, 0);
			}
			mHolder.lockIcon = (ImageView) convertView.findViewById(R.id.lock_icon);
			convertView.setTag(mHolder); // store into convertView the holder tag
		} else {
			mHolder = (ChildViewHolder) convertView.getTag(); // get the holder tag and assign to our holder object
		}

		if (null != mHolder.titleLabel) {
			mHolder.titleLabel.setText(childData.get(groupPosition).get(childPosition).get("name"));
		}
		if (null != mHolder.lockIcon) {

			// Only rows that say "false" are locked; rows without the key (topics) never are.
			boolean shouldLock = "false".equals(childData.get(groupPosition).get(childPosition).get("is_unlocked"));
			// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or
			// not a row is locked.
			mHolder.lockIcon.setVisibility(shouldLock ? View.VISIBLE : View.INVISIBLE);
		}

		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder mHolder;
		if (convertView == null) {
			mHolder = new GroupViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.section_menu_list_item, null);
			mHolder.titleLabel = (TextView) convertView.findViewById(R.id.title_label);
			mHolder.lockIcon = (ImageView) convertView.findViewById(R.id.lock_icon);
			// The layout must contain lock_icon, since this call has no null check; the lock is
			// hidden once at inflation and never shown for groups.
			mHolder.lockIcon.setVisibility(View.INVISIBLE);
			convertView.setTag(mHolder); // store into convertView the holder tag
		} else {
			mHolder = (GroupViewHolder) convertView.getTag(); // get the holder tag and assign to our holder object
		}

		if (null != mHolder.titleLabel) {
			// Only "name" is read from a group map; its other keys are ignored here.
			mHolder.titleLabel.setText(groupData.get(groupPosition).get("name"));
		}

		return convertView;

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row can be selected, including locked ones, so any locking rule must be
		// applied where clicks are handled.
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
