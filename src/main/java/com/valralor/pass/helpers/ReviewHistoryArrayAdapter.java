package com.valralor.pass.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valralor.pass.models.BaseSession;
import com.valralor.passengine.emtpasslite.R;

import java.util.List;

/**
 * Extends the history adapter: it lets the superclass build each row, then fills that row's score
 * labels from the BaseSession at the same position. It keeps its own reference to the list given
 * to super, so both index the same sessions. A finished session shows, for example, "7 out of 10"
 * and "7 / 10" with a blank unanswered label. A session with 3 unanswered cards shows the
 * incomplete text and "3" followed by the unanswered label.
 */
public class ReviewHistoryArrayAdapter extends BaseHistoryArrayAdapter  {

    private static final String TAG = ReviewHistoryArrayAdapter.class.getSimpleName();

    private List<BaseSession> list;

    public ReviewHistoryArrayAdapter(Context context, int resourceID, List<BaseSession> objects) {
        super(context, resourceID, objects);
        list = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        BaseSession session = list.get(position);
        // A null entry leaves the row exactly as the superclass built it.
        if( session != null ) {
            // The row from super.getView must carry a ViewHolder tag, or this cast fails.
            ViewHolder mViewHolder = (ViewHolder) row.getTag();

            if (null != mViewHolder.scoreLabel) {
                mViewHolder.scoreLabel.setText(
                        session.unanswered_cards() == 0
                                ? String.valueOf(session.correctCount) + " out of " + String.valueOf(session.totalCount)
                                : myContext.getString(R.string.incomplete_text)
                );
            }
            if (null != mViewHolder.correctAndTotalLabel) {
                mViewHolder.correctAndTotalLabel.setText(String.valueOf(session.correctCount)
                        + " / " + String.valueOf(session.totalCount));
            }
            if (null != mViewHolder.unansweredLabel) {
                mViewHolder.unansweredLabel.setText(
                        session.unanswered_cards() == 0
                        ? ""
                        : String.valueOf(session.unanswered_cards()) + " " + myContext.getString(R.string.unanswered_label)
                );
            }
        }
        return row;
    }
}
