package com.valralor.pass.helpers;

import android.media.MediaPlayer;
import android.util.Log;

import com.valralor.pass.models.ContentLocator;

import java.io.IOException;

/**
 * Defers setDataSource and prepare until the first start or scrub. Until then the getters report
 * defaults.
 */
public class LazyMediaPlayer extends MediaPlayer
{
	public static final String TAG = LazyMediaPlayer.class.getSimpleName();
	ContentLocator mContentLocator;
	boolean mPlayerPrepared = false;

	public LazyMediaPlayer(ContentLocator contentLocator)
	{
		super();
		mContentLocator = contentLocator;
		reset();
	}

	public ContentLocator getContentLocator()
	{
		return mContentLocator;
	}

	/**
	 * prepare() runs synchronously and blocks the caller, remote URLs included. After an
	 * IOException the flag stays false and the player is reset, so the next call tries again.
	 */
	private void ensureMediaPlayerIsPrepared() {
		if (!mPlayerPrepared) {
			try {
				if (mContentLocator.isLocal())
					setDataSource(mContentLocator.localPath());
				else
					setDataSource(mContentLocator.url().toExternalForm());
				prepare();
				mPlayerPrepared = true;
			} catch (IOException ex) {
				Log.e(TAG, "IOException on mContentLocator: " + mContentLocator + ", exception: " + ex.getMessage());
				reset();
			}
		}
	}

	@Override
	public int getCurrentPosition()
	{
		// Before preparation, position is 0 and duration is -1.
		return (mPlayerPrepared) ? super.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration()
	{
		return (mPlayerPrepared) ? super.getDuration() : -1;
	}

	@Override
	public boolean isPlaying()
	{
		return (mPlayerPrepared) ? super.isPlaying() : false;
	}
	
	public void scrub (int progress)
	{
		this.ensureMediaPlayerIsPrepared();
		// Seeking triggers preparation, so scrubbing works before the first playback. A source
		// that could not be prepared is not sought or started.
		if (mPlayerPrepared)
			super.seekTo(progress);
	}

	@Override
	public void start() {
		this.ensureMediaPlayerIsPrepared();
		if (mPlayerPrepared)
			super.start();
	}

	@Override
	protected void finalize()
	{
		// Releases native resources if the player was never released explicitly.
		release();
		super.finalize();
	}
}
