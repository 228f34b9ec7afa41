/*
 * Fills study-history list rows for BaseSession items. The base adapter's getView supplies the row
 * view and its ViewHolder tag, and this class writes the total, completed and mastered counts into
 * the labels that the holder has.
 */
package com.valralor.pass.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valralor.pass.models.BaseSession;
import com.valralor.passengine.emtpasslite.R;

import java.util.List;

public class StudyHistoryArrayAdapter extends BaseHistoryArrayAdapter {

	private static final String TAG = StudyHistoryArrayAdapter.class.getSimpleName();

	private List<BaseSession> list;

	public StudyHistoryArrayAdapter(Context context, int textViewResourceId, List objects) {
		super(context, textViewResourceId, objects);
		// The raw list is kept as List<BaseSession>, so an element of another type fails with
		// ClassCastException when getView reads it.
		list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		BaseSession s = list.get(position);
		// A null entry returns the base row with its labels untouched.
		if (s == null) {
			return view;
		}

		// Relies on super.getView having tagged the view with a ViewHolder; each label is written
		// only when the holder has it.
		ViewHolder mViewHolder = (ViewHolder) view.getTag();

		if (mViewHolder.totalQuestionsLabel != null) {
			// A totalCount of 25 gives "25 " followed by the total_cards_label string.
			String totalCardsText = String.valueOf(s.totalCount) + " " + myContext.getString(R.string.total_cards_label);
			mViewHolder.totalQuestionsLabel.setText(totalCardsText);
		}

		if (mViewHolder.completedLabel != null) {
			String completedText = String.valueOf(s.completed()) + " " + myContext.getString(R.string.completed_label);
			mViewHolder.completedLabel.setText(completedText);
		}

		if (mViewHolder.masteredLabel != null) {
			String masteredText = String.valueOf(s.masteredCount) + " " + myContext.getString(R.string.mastered_label);
			mViewHolder.masteredLabel.setText(masteredText);
		}

		return view;
	}

}
