/*
 * Base list adapter for session history rows. It inflates history_listview_row and caches its
 * TextViews in a ViewHolder kept as the row's tag, so recycled rows skip findViewById. It keeps
 * its own list reference, and getCount, getItem and getView all read that list, which
 * updateListView can swap. getView fills only the name, start time and duration; the result fields
 * stay untouched here.
 */
package com.valralor.pass.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valralor.pass.models.BaseSession;
import com.valralor.passengine.emtpasslite.R;

import java.util.List;

public abstract class BaseHistoryArrayAdapter extends ArrayAdapter<BaseSession>
{
	private static final String TAG = BaseHistoryArrayAdapter.class.getSimpleName();
	
	/**
	 * The test and study label pairs bind to the same three view ids, so scoreLabel and
	 * totalQuestionsLabel, correctAndTotalLabel and completedLabel, and unansweredLabel and
	 * masteredLabel point at the same TextViews. Writing one overwrites the other.
	 */
	protected static class ViewHolder 
	{
	    protected TextView nameLabel;
	    protected TextView startLabel;
	    protected TextView durationLabel;
	    protected TextView finishedLabel;
	    protected TextView scoreLabel;
	    protected TextView correctAndTotalLabel;
	    protected TextView unansweredLabel;
	    protected TextView totalQuestionsLabel;
	    protected TextView completedLabel;
	    protected TextView masteredLabel;
	}
	
	protected Context myContext;
	
	/**
	 * This is a separate reference from the list given to ArrayAdapter. After updateListView the
	 * two can differ, so the ArrayAdapter add/remove methods do not change what this adapter
	 * shows.
	 */
	private List<BaseSession> list;

	
	public BaseHistoryArrayAdapter(Context context, int resource, List objects) 
	{
		super(context, resource, objects);
		this.myContext = context;
		this.list = objects;
	}

	
	public void updateListView(List l)
	{
		// getView, getCount and getItem read from the new list after this. notifyDataSetChanged
		// redraws the visible rows.
		list = l;
		
		notifyDataSetChanged();
		
	}

	// The count and the rows' sessions come from the same list as getView.
	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public BaseSession getItem(int position)
	{
		return list.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    View rowView;
	    ViewHolder mViewHolder;
	    
	    // A null convertView means no row can be recycled. The row is inflated and its holder
	    // built once, then kept as the row's tag.
	    if (convertView == null) //ViewHolder
        {
		    // gets the inflater from the context
		    LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		    // this is where we select the xml layout that we want to display in each row/cell
		    rowView = inflater.inflate(R.layout.history_listview_row, null);
		    
		    mViewHolder = new ViewHolder();
		    mViewHolder.nameLabel = (TextView) rowView.findViewById(R.id.name_text);
		    mViewHolder.startLabel = (TextView) rowView.findViewById(R.id.start_time_text);
		    mViewHolder.durationLabel = (TextView) rowView.findViewById(R.id.duration_text);
		    mViewHolder.finishedLabel = (TextView) rowView.findViewById(R.id.duration_label);
		    
		    // generic labels for test results
		    mViewHolder.scoreLabel = (TextView) rowView.findViewById(R.id.results_text_1);
		    mViewHolder.correctAndTotalLabel = (TextView) rowView.findViewById(R.id.results_text_2);
		    mViewHolder.unansweredLabel = (TextView) rowView.findViewById(R.id.results_text_3);
		    
		    // generic labels for study results
		    mViewHolder.totalQuestionsLabel = (TextView) rowView.findViewById(R.id.results_text_1);
		    mViewHolder.completedLabel = (TextView) rowView.findViewById(R.id.results_text_2);
		    mViewHolder.masteredLabel = (TextView) rowView.findViewById(R.id.results_text_3);
		    
		    rowView.setTag(mViewHolder);
        }
        else
        {
        	rowView = convertView;
            // A recycled row already carries the holder set when it was first inflated.
            mViewHolder = (ViewHolder)rowView.getTag();
        }
        
    	BaseSession session = list.get(position);

    	// Null entries in the list leave a recycled row showing its old text. Each label is also
    	// null-checked, so a layout without one of these ids still works.
    	if (session != null)
    	{
    		if (mViewHolder.nameLabel != null)
    		{
    			mViewHolder.nameLabel.setText(session.sessionName());
    		}

    		if (mViewHolder.startLabel != null)
    		{
    			mViewHolder.startLabel.setText(FormattingHelper.formatStartTime(session.startedAt));
    		}

    		if (mViewHolder.durationLabel != null)
    		{
    			// Duration is worked out from the session's start and end times by
    			// FormattingHelper.
    			mViewHolder.durationLabel.setText(FormattingHelper.formatDuration(session.startedAt, session.endedAt));
    		}

    	}
	            	    
	    return rowView;
	}
}
