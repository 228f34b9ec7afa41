/*
 * Drives a play/pause button and a seek bar for one LazyMediaPlayer, which the host passes in and
 * gets back from setAudio. Two static handlers carry this fragment inside each Message. One copies
 * the player's duration and position to the bar, waiting until the bar exists. The other ticks
 * while playback runs, moving the bar and swapping the wait icon for the pause icon. The seek-bar
 * touch listeners and these ticks share mPlayer, mSeekBar and mScrubbing, so stopProgress has to
 * run before the player is released or the views go away.
 */
package com.valralor.pass.views;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.valralor.pass.helpers.LazyMediaPlayer;
import com.valralor.pass.models.ContentLocator;
import com.valralor.passengine.emtpasslite.R;

public class AudioPlayerFragment extends Fragment {

    public static final String TAG = "AudioPlayerFragment";

    /**
     * Null until setAudio builds or adopts a player, and null again after releaseMediaPlayer.
     * Every handler tick dereferences it, so ticks must be stopped before it is cleared.
     */
    LazyMediaPlayer mPlayer;
    /**
     * True from the start to the end of a seek-bar touch. While it is true a tick still moves the
     * bar but schedules no successor.
     */
    private boolean mScrubbing;
    ImageButton mPlayPauseButton;
    SeekBar mSeekBar;

    /**
     * Remembers the last hide or show call, so the view built later in onCreateView gets the same
     * visibility.
     */
    private boolean shouldHide = false;

    public interface StartPlayingListener {
        void onStartPlaying(AudioPlayerFragment player);
    }

    StartPlayingListener startPlayingListener;

    /**
     * Position threshold for the button icon. At or below 200 the wait icon stays; above it the
     * pause icon shows. For example, position 150 gives wait and 350 gives pause.
     */
    private static final int MIN_AUDIO_PROGRESS = 200;

    protected static final int SET_SEEKBAR = 1;

    protected Handler mSetSeekBarHandler = new SetSeekBarHandler();

    /**
     * Static, so it holds no implicit reference to a fragment; the fragment travels in msg.obj.
     * Until onCreateView has set mSeekBar, the message re-posts itself every 200 ms, then copies
     * the values once.
     */
    static class SetSeekBarHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_SEEKBAR: {
                    AudioPlayerFragment audioPlayer = (AudioPlayerFragment) msg.obj;
                    if (audioPlayer.mSeekBar != null) {
                        // The max is set before the progress because SeekBar clamps progress to
                        // its current max. A 90000 position against an old max of 100 would
                        // otherwise land at 100.
                        audioPlayer.mSeekBar.setMax(audioPlayer.mPlayer.getDuration());
                        audioPlayer.mSeekBar.setProgress(audioPlayer.mPlayer.getCurrentPosition());
                    } else {
                        sendMessageDelayed(Message.obtain(this, SET_SEEKBAR, audioPlayer), 200);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.audio_player_fragment, container, false);
        audioPlayerView = view.findViewById(R.id.audioPlayerContent);

        // audioPlayerView must be assigned before this, because hide and show only touch the view
        // when it is non-null.
        if (shouldHide) {
            hide();
        } else {
            show();
        }

        mPlayPauseButton = (ImageButton) view.findViewById(R.id.playPauseButton);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });

        mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mScrubbing = false;
                // a tick during the drag scheduled no next one, so the ticks start again
                if (mPlayer != null && mPlayer.isPlaying()) {
                    stopProgress();
                    startProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mScrubbing = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ticks call setProgress too, which fires this callback with fromUser false. Only
                // real drags seek the player, so ticks don't feed back into playback.
                if (fromUser) {
                    scrub(progress);
                }
            }
        });
        return view;
    }

    /**
     * The listener is stored before delegating and is kept even when the delegate releases the
     * player and returns null.
     */
    public LazyMediaPlayer setAudio(LazyMediaPlayer player, ContentLocator contentLocator, StartPlayingListener startPlayingListener) {
        this.startPlayingListener = startPlayingListener;
        return setAudio(player, contentLocator);
    }

    /**
     * Returns the player the caller should keep. Null locator: release and return null. No player:
     * build a new one. Idle player while this fragment holds a different locator: rebuild.
     * Otherwise: adopt the given player.
     */
    public LazyMediaPlayer setAudio(LazyMediaPlayer player, ContentLocator contentLocator) {

        LazyMediaPlayer returnValue;
        if (contentLocator == null) {
            releaseMediaPlayer(player);
            returnValue = null;
        } else if (player == null) {
            returnValue = buildMediaPlayer(contentLocator);
        } else if (!player.isPlaying() && mPlayer != null && !contentLocator.equals(mPlayer.getContentLocator())) {
            releaseMediaPlayer(player);
            returnValue = buildMediaPlayer(contentLocator);
        } else {
            // Adopting syncs the bar and the icon to the player's current state. Before
            // onCreateView the button is null, so only the bar is updated, through the retrying
            // handler.
            mPlayer = player;
            setSeekBar();
            if (mPlayer.isPlaying()) {
                if (mPlayPauseButton != null) {
                    if (mPlayer.getCurrentPosition() > MIN_AUDIO_PROGRESS) {
                        mPlayPauseButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.pause_button));
                    } else {
                        mPlayPauseButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.wait_button));
                    }
                }
                startProgress();
            } else {
                stopProgress();
                if (mPlayPauseButton != null) {
                    mPlayPauseButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.play_button));
                }
            }
            returnValue = mPlayer;
        }

        return returnValue;
    }

    public ContentLocator getContentLocator() {
        return mPlayer == null ? null : mPlayer.getContentLocator();
    }

    protected void setSeekBar() {
        // Going through the handler rather than the bar directly lets this be called before the
        // view exists.
        Message.obtain(mSetSeekBarHandler, SET_SEEKBAR, this).sendToTarget();
    }

    private LazyMediaPlayer buildMediaPlayer(ContentLocator contentLocator) {

        // Building touches no views; the bar and icon keep whatever they showed.
        mPlayer = new LazyMediaPlayer(contentLocator);
        return mPlayer;
    }

    /**
     * Clears mPlayer even when the released player is a different instance. Pending ticks, which
     * read mPlayer, are dropped first.
     */
    private void releaseMediaPlayer(MediaPlayer player) {
        if (player != null) {
            stopProgress();
            player.release();
            mPlayer = null;
        }
    }

    protected void startProgress() {
        // Sends a tick immediately. Each tick schedules the next, so calling this while a chain
        // runs starts a second chain; callers clear pending ticks first, as onStopTrackingTouch
        // does.
        Message.obtain(mProgressHandler, SHOW_PROGRESS, this).sendToTarget();
    }

    protected void stopProgress() {
        // Removes every pending tick on this fragment's own handler instance, including a pending
        // retry.
        mProgressHandler.removeMessages(SHOW_PROGRESS);
    }

    protected static final int SHOW_PROGRESS = 2;

    protected Handler mProgressHandler = new ProgressHandler();

    /**
     * Ticks every 200 ms while playing. When the player has stopped, pause() resets the icon and
     * clears pending ticks. While the user is dragging, no further tick is scheduled; the end of the
     * drag starts them again.
     */
    static class ProgressHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS: {
                    AudioPlayerFragment audioPlayer = (AudioPlayerFragment) msg.obj;
                    // Each tick assumes the seek bar, the button and the player all exist.
                    audioPlayer.mSeekBar.setProgress(audioPlayer.mPlayer.getCurrentPosition());
                    if (audioPlayer.mPlayer.getCurrentPosition() > MIN_AUDIO_PROGRESS) {
                        try {
                            audioPlayer.mPlayPauseButton.setImageDrawable(audioPlayer.getActivity().getResources().getDrawable(R.drawable.pause_button));
                        } catch (Exception e) {
                            Log.e(TAG, "unable to change audio player button");
                            sendMessageDelayed(Message.obtain(this, SHOW_PROGRESS, audioPlayer), 500);
                            // the retry is the only next tick
                            break;
                        }
                    }
                    if (!audioPlayer.mScrubbing) {
                        if (audioPlayer.mPlayer.isPlaying()) {
                            sendMessageDelayed(Message.obtain(this, SHOW_PROGRESS, audioPlayer), 200);
                        } else {
                            audioPlayer.pause();
                        }
                    }
                    break;
                }
            }
        }
    }

    public void playPause() {
        // Without a player the click does nothing.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                pause();
            } else {
                // The wait icon shows at once; a later tick swaps in the pause icon once the
                // position passes 200.
                mPlayPauseButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.wait_button));
                // A Handler built with no arguments posts to the calling thread's Looper, which
                // for a click is the UI thread. Playback begins 100 ms later.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The listener hears about the start before playback begins.
                        if (startPlayingListener != null) {
                            startPlayingListener.onStartPlaying(AudioPlayerFragment.this);
                        }
                        start();
                        // start already synced the bar before mPlayer.start; this second sync
                        // reads the duration and position after starting.
                        setSeekBar();
                        startProgress();
                    }
                }, 100);
            }
        }
    }

    public void pause() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            // Ticks are cleared and the play icon is set even when nothing is playing. This lets a
            // tick call pause after playback has ended.
            stopProgress();
            if (mPlayPauseButton != null) {
                mPlayPauseButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.play_button));
            }
        }
    }

    public void reset() {
        if (mPlayer != null) {
            // Pausing first clears the ticks, so none read the player while it resets.
            pause();
            mPlayer.reset();
            if (mSeekBar != null) {
                mSeekBar.setProgress(0);
            }
        }
    }

    public void scrub(int progress) {
        if (mPlayer == null) {
            Log.e(TAG, "attempt to scrub() when mPlayer is null");
        } else {
            mPlayer.scrub(progress);
            // The bar takes the player's actual position after the seek, which can differ from the
            // requested progress.
            mSeekBar.setProgress(mPlayer.getCurrentPosition());
        }
    }

    public void changingConfiguration() {
        // Stops ticks while the views are recreated. setAudio starts them again when the adopted
        // player is playing.
        stopProgress();
    }

    private void start() {
        if (mPlayer == null) {
            Log.e(TAG, "attempt to start() when mPlayer is null");
        } else {
            setSeekBar();
            mPlayer.start();
        }
    }

    private View audioPlayerView;

    public void hide() {
        // The flag is set even without a view, so onCreateView applies it later.
        shouldHide = true;
        if (audioPlayerView != null) {
            audioPlayerView.setVisibility(View.GONE);
        }
    }

    public void show() {
        shouldHide = false;
        if (audioPlayerView != null) {
            audioPlayerView.setVisibility(View.VISIBLE);
        }
    }

}
