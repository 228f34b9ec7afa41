/*
 * Backs a list of intros in which each row shows a subject label and hosts an AudioPlayerFragment.
 * Each Intro is wrapped in an IntroData that carries its player and media player. getView creates
 * or reuses the fragments and binds the audio through setViewAudio. onStartPlaying pauses every
 * other player, so one plays at a time. beforeFinishActivity lets the players wind down and then
 * drops them. notifyDataSetChanged casts the activity to IntrosListActivity, so the activity given
 * must be of that type.
 */
package com.valralor.pass.helpers;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valralor.pass.IntrosListActivity;
import com.valralor.pass.models.Intro;
import com.valralor.pass.models.IntroData;
import com.valralor.pass.views.AudioPlayerFragment;
import com.valralor.passengine.emtpasslite.R;

import java.util.ArrayList;
import java.util.List;

public class IntrosListArrayAdapter extends BaseAdapter implements AudioPlayerFragment.StartPlayingListener
{
	private static final String TAG = IntrosListArrayAdapter.class.getSimpleName();

	private Activity myActivity;
	private List<IntroData> introDatas;

	public IntrosListArrayAdapter(Activity a) 
	{
		introDatas = new ArrayList<IntroData>();
		this.myActivity = a;
	} 

	public IntrosListArrayAdapter(Activity a, List<Intro> intros)
	{
		introDatas = new ArrayList<IntroData>();
		this.myActivity = a;
		this.setIntros(intros);
	}

	public void setIntros(List<Intro> intros) 
	{
		// Rebuilds the wrappers; a position shown before keeps its player and media player, as its
		// row still holds that player.
		List<IntroData> oldDatas = new ArrayList<IntroData>(introDatas);
		introDatas.clear();

		for (Intro intro : intros)
		{
			// Old wrappers are matched by index. With 3 old and 5 new intros, positions 0–2 keep
			// their old player and media player, and positions 3–4 start with nulls.
			IntroData old = (introDatas.size() < oldDatas.size()) ? oldDatas.get(introDatas.size()) : new IntroData(null, null, null);
			introDatas.add(new IntroData(intro, old.player, old.mediaPlayer));
		}

		this.notifyDataSetChanged();
	}

	public void setActivity(Activity a) 
	{
		myActivity = a;
	}

	public int getCount()
	{
		return introDatas.size();
	}

	public IntroData getItem(int position)
	{
		return introDatas.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		// After a refresh with at least one intro, the activity is asked to check its dialog; an
		// empty list skips that call.
		if (getCount() > 0)
			((IntrosListActivity) myActivity).checkAndDisplayDialog();
	}

	// returns unused View Id or Integer.MAX_VALUE if can't find one
	private int unusedViewId() {
		int uniqueId;

		// search down from max int
		for (uniqueId = Integer.MAX_VALUE; uniqueId >= 0; uniqueId--) {
			View unusedView = myActivity.findViewById(uniqueId);
			if (unusedView == null)
				return uniqueId;
		}
		return Integer.MAX_VALUE;
	}

	public View getView(final int position,
						View convertView,
						ViewGroup parent)
	{
		final IntroData introData = getItem(position);
		ViewHolder mViewHolder;

		if (introData.player == null)
			introData.player = new AudioPlayerFragment();

		// A fragment is attached only when a row is inflated. Recycled rows keep their fragment
		// and just rebind the audio, for the position they show now.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) myActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.intro_listview_row, null);

			// The fragment transaction needs a container id. Giving the new row its own id makes
			// the player land in this row and not in another.
			int uniqueId = unusedViewId();
			convertView.setId(uniqueId);

			mViewHolder = new ViewHolder();

			// Label's ID from the layout
			mViewHolder.nameLabel = (TextView) convertView.findViewById(R.id.name);
			mViewHolder.player = introData.player;

			convertView.setTag(mViewHolder);

			// associate audio player with row
			String audio_tag = "introAudioPlayer" + String.valueOf(position);
			FragmentManager fragManager = myActivity.getFragmentManager();
			FragmentTransaction fragTransaction = fragManager.beginTransaction();
			fragTransaction.add(uniqueId, introData.player, audio_tag);
			fragTransaction.commit();

			// The 50 ms delay lets the asynchronous commit run and the fragment come up before
			// setAudio is called. An IllegalStateException at that point is logged and the audio
			// is left unbound.
			Handler mHandler = new Handler();
			mHandler.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							try {
								setViewAudio(introData);
							}
							catch (IllegalStateException ex)
							{
								Log.d(TAG, "ignoring IllegalStateException in runnable in getView: " + ex.getMessage());
							}
						}
					},
					50);
		}
		else
		{
			mViewHolder = (ViewHolder) convertView.getTag();
			// the row shows the player it was made with, so this position takes that player over
			introData.player = mViewHolder.player;
			setViewAudio(introData);
		}

		if (mViewHolder.nameLabel != null)
			mViewHolder.nameLabel.setText(introData.intro.subject);
		
		return convertView;
	}

	private void setViewAudio(IntroData introData)
	{
		if ((introData.intro != null) && (introData.player != null))
		{
			// setAudio is given the existing media player and returns the one to keep, so a media
			// player survives rebinds of the same intro.
			introData.mediaPlayer = introData.player.setAudio(introData.mediaPlayer, introData.intro.getAudioContentLocator(), this);
		}
	}

	public void onStart()
	{
		return;
	}
	
	@Override
	public void onStartPlaying(AudioPlayerFragment player)
	{
		// pause any other actively playing player
		for (IntroData data : introDatas)
		{
			if (data.player != null)
			{
				// The player that is starting is compared with equals so that it is not paused
				// itself.
				if (!data.player.equals(player))
				{
					data.player.pause();
				}
			}
		}
	}

	public void beforeFinishActivity()
	{
		for (IntroData data : introDatas)
		{
			// During a configuration change the players are told so instead of being paused. In
			// both cases the reference is cleared, so getView creates a fresh fragment next time.
			if (myActivity.isChangingConfigurations())
			{
				if (data.player != null)
				{
					data.player.changingConfiguration();
				}
			}
			else
			{
				if (data.player != null)
				{
					data.player.pause();
				}
			}

			data.player = null;
		}
	}

	protected static class ViewHolder
	{
		protected TextView nameLabel;
		protected AudioPlayerFragment player;
	}
}
