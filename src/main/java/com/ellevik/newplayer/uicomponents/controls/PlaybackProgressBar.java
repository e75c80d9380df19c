package com.ellevik.newplayer.uicomponents.controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.ellevik.newplayer.classes.PlaybackController;

/**
 * Shows the playback position. After syncState it reads the position from the PlaybackController
 * of its context every 500 ms, while paused too, and tells the listener on each tick, until stop()
 * is called. Dragging the thumb seeks.
 */
public class PlaybackProgressBar extends SeekBar {

	public interface OnPlaybackProgressListener {
		/**
		 * position is -1 when there is none; both times are in milliseconds.
		 */
		void onPlaybackProgressChanged(long position, long duration, boolean isPlaying);
	}

	private static final int TICK = 500;
	/**
	 * Progress steps over the whole track.
	 */
	private static final int STEPS = 1000;

	private final Handler mHandler = new Handler();
	private OnPlaybackProgressListener mListener;
	private long mDuration;
	private boolean mIsPlaying;
	/**
	 * While the user holds the thumb, ticks leave the progress alone.
	 */
	private boolean mTracking;

	public PlaybackProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMax(STEPS);
		setOnSeekBarChangeListener(mSeekListener);
	}

	public void setOnPlaybackProgressListener(OnPlaybackProgressListener listener) {
		mListener = listener;
	}

	/**
	 * Reads duration and play state, shows the position at once and (re)starts the ticks.
	 */
	public void syncState() {
		final PlaybackController controller = PlaybackController.getInstance(getContext());
		mDuration = controller.duration();
		mIsPlaying = controller.isPlaying();
		mHandler.removeCallbacks(mTick);
		mTick.run();
	}

	public void syncPlayState() {
		mIsPlaying = PlaybackController.getInstance(getContext()).isPlaying();
	}

	/**
	 * Stops the ticks; calling it again does nothing more.
	 */
	public void stop() {
		mHandler.removeCallbacks(mTick);
	}

	/**
	 * The duration in milliseconds read by the last syncState.
	 */
	public long getDuration() {
		return mDuration;
	}

	private final Runnable mTick = new Runnable() {

		@Override
		public void run() {
			final long position = PlaybackController.getInstance(getContext()).position();
			if (!mTracking)
				setProgress(position > 0 && mDuration > 0 ? (int) (STEPS * position / mDuration) : 0);
			if (mListener != null)
				mListener.onPlaybackProgressChanged(position, mDuration, mIsPlaying);
			mHandler.postDelayed(this, TICK);
		}
	};

	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser)
				PlaybackController.getInstance(getContext()).seek(mDuration * progress / STEPS);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mTracking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mTracking = false;
		}
	};
}
