/*
 * Fills the rows of an exam history list. The base adapter builds each row and its ViewHolder;
 * this class then sets the score, the incomplete marker, the answered count, the ended label and
 * the end time, depending on whether the session is complete. It keeps its own reference to the
 * session list for lookups by position, so the list must be swapped through updateList so that
 * both copies stay in step.
 */
package com.valralor.pass.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.valralor.pass.models.BaseSession;
import com.valralor.passengine.emtpasslite.R;

import java.util.List;

@SuppressLint("ViewConstructor")
public class ExamHistoryArrayAdapter extends BaseHistoryArrayAdapter
{
	private static final String TAG = ExamHistoryArrayAdapter.class.getSimpleName();
	private List<BaseSession> list;

	public ExamHistoryArrayAdapter(Context context,
								   int resourceId,
								   List<BaseSession> items)
	{
		super(context, resourceId, items);
		// Kept separately so getView can look sessions up by position. updateList replaces it
		// together with the base adapter's list.
		this.list = items;
	}

	/**
	 * The ViewHolder comes from the tag that super.getView put on the row. Each label is optional
	 * and is left alone when the layout does not have it.
	 */
	public View getView(int position,
						View convertView,
						ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		BaseSession session = list.get(position);
		boolean complete = session.isComplete();

		if (session != null)
		{
			ViewHolder mViewHolder = (ViewHolder)view.getTag();

			if (mViewHolder.scoreLabel != null)
			{
				if (complete)
				{
					// A complete session shows its score as correct over total, for example "7 /
					// 10".
					mViewHolder.scoreLabel.setText(
									new StringBuilder().
									append(String.valueOf(session.correctCount)).append(" / ").
									append(String.valueOf(session.totalCount)).toString()
					);
					mViewHolder.scoreLabel.setVisibility(View.VISIBLE);
				}
			    else
				{
					mViewHolder.scoreLabel.setVisibility(View.GONE);
			    }
			}

			if (mViewHolder.correctAndTotalLabel != null)
			{
				if (!complete)
				{
					mViewHolder.correctAndTotalLabel.setText(
							myContext.getString(R.string.incomplete_text)
					);
					mViewHolder.correctAndTotalLabel.setVisibility(View.VISIBLE);
				}
			    else
				{
					// INVISIBLE keeps the label's space in the row, while the score label uses
					// GONE and collapses.
					mViewHolder.correctAndTotalLabel.setVisibility(View.INVISIBLE);
			    }
			}

			if (mViewHolder.unansweredLabel != null)
			{
				mViewHolder.unansweredLabel.setGravity(Gravity.CENTER_HORIZONTAL);

				if (complete)
				{
					mViewHolder.unansweredLabel.setVisibility(View.GONE);
				}
				else
				{
					mViewHolder.unansweredLabel.setVisibility(View.VISIBLE);
					// For example, an incomplete session with 4 of 10 cards answered reads "4 of
					// 10 answered".
					mViewHolder.unansweredLabel.setText(
							new StringBuilder().
									append(String.valueOf(session.answered_cards())).
									append(" of ").
									append(session.totalCount).
									append(" answered")
									.toString()
					);
				}
			}

			if (mViewHolder.finishedLabel != null)
			{
				mViewHolder.finishedLabel.setText(
						myContext.getString(R.string.ended_label)
				);
			}

			if (mViewHolder.durationLabel != null)
			{
				String durationString;
				// Complete rows show endedAt in the date-time pattern of formatStartTime, not a
				// duration.
				if (complete)
					durationString = FormattingHelper.formatStartTime(session.endedAt);
				else
					durationString = "Not finished";
				mViewHolder.durationLabel.setText(durationString);
			}
		}

		return view;
	}

	/**
	 * Swaps the list that getView, the base rows and the count read from, and redraws the rows.
	 */
	public void updateList(List<BaseSession> list)
	{
		this.list = list;
		this.updateListView(list);
	}
}
