package com.ellevik.newplayer.audio.myplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Player for one DataSource, backed by a Stream that MyPlaybackServer creates. All mutable fields
 * are guarded by mGlock. Listener callbacks run on the main-looper handler after the lock is
 * dropped.
 */
public final class MyPlayer {

	/**
	 * Must stay reentrant: gaplessStart calls isPlaying and play, and endOfStream calls play, all
	 * while the lock is already held.
	 */
	private final ReentrantLock mGlock = new ReentrantLock();

	private final Handler mHandler = new Handler(Looper.getMainLooper()),
	mMediaHandler;

	private final PowerManager.WakeLock mPrepareWakeLock;

	private final MyPlaybackServer mServer;
	private Stream mStream;
	private MyPlayer mNextPlayer;
	private boolean mIsLooping, mIsPrepared = false;
	private OnCompletionListener mCompetitionLister;
	private OnPreparedListener mPreparedListener;
	private OnSeekCompletedListener mSeekListener;
	private OnMetadataUpdateListener mMetaListener;
	private Future<?> mPreparingStream;

	private DataSource mSource;
	private ReplayGainManager.GainController mGain;

	MyPlayer(MyPlaybackServer server) {
		mServer = server;
		mPrepareWakeLock = mServer.newWakeLock();
		mMediaHandler = new Handler(mServer.getMediaThreadLooper());
	}

	public void play() {
		mGlock.lock();
		try {
			mServer.attach(this);
			mServer.play(getStreamPointer());
		} finally {
			mGlock.unlock();
		}
	}

	public void pause() {
		mGlock.lock();
		try {
			mServer.pause(getStreamPointer(), true);
		} finally {
			mGlock.unlock();
		}
	}

	public void setLooping(boolean isLooping) {
		mGlock.lock();
		mIsLooping = isLooping;
		mGlock.unlock();
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mGlock.lock();
		mCompetitionLister = l;
		mGlock.unlock();
	}

	public OnCompletionListener getOnCompletionListener() {
		mGlock.lock();
		try {
			return mCompetitionLister;
		} finally {
			mGlock.unlock();
		}
	}

	/**
	 * Returns the data source used creating the player.
	 */
	public DataSource getDataSource() {
		mGlock.lock();
		try {
			return mSource;
		} finally {
			mGlock.unlock();
		}
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mGlock.lock();
		mPreparedListener = l;
		mGlock.unlock();
	}

	public void setOnSeekCompletedListener(OnSeekCompletedListener l) {
		mGlock.lock();
		mSeekListener = l;
		mGlock.unlock();
	}

	public void setOnMetadataUpdateListener(OnMetadataUpdateListener l) {
		mGlock.lock();
		try {
			mMetaListener = l;
			// If no stream exists yet, setStream starts tracking later.
			if (mMetaListener != null && mStream != null)
				mStream.startTrackingMetadata();
		} finally {
			mGlock.unlock();
		}
	}

	public void setNextPlayer(MyPlayer next) {
		mGlock.lock();
		mNextPlayer = next;
		// Without a stream, setStream sets up the fader once one exists.
		if (mStream != null && mNextPlayer != null)
			setAutoFader();
		mGlock.unlock();
	}

	public boolean isPlaying() {
		mGlock.lock();
		try {
			return mServer.isPlaying(getStreamPointer());
		} finally {
			mGlock.unlock();
		}
	}

	/** Returns the length of the source in milliseconds. */
	public long getDuration() {
		mGlock.lock();
		try {
			if (mStream == null)
				return 0;
			return mStream.getDuration();
		} finally {
			mGlock.unlock();
		}
	}

	/** Returns the current playback position in milliseconds. */
	public long getCurrentPosition() {
		mGlock.lock();
		try {
			if (mStream == null)
				return 0;
			return mStream.getCurrentPosition();
		} finally {
			mGlock.unlock();
		}
	}

	/** Tears down the player. This releases all resources as soon as possible. */
	public void reset() {
		mGlock.lock();
		try {
			mServer.detach(this);
			mHandler.removeCallbacksAndMessages(null);
			if (mPreparingStream != null) {
				mPreparingStream.cancel(true);
				mPreparingStream = null;
			}
			mPrepareWakeLock.release();
			mIsPrepared = false;
			if (mStream != null) {
				mStream.free(false);
				mStream = null;
			}
			mGain = null;
			mSource = null;
		} finally {
			mGlock.unlock();
		}
	}

	public void setDataSource(DataSource source) {
		mGlock.lock();
		try {
			// A source can be set once per reset, because reset clears mSource.
			if (mSource != null) {
				throw new IllegalStateException("The source is already set");
			}
			mGain = ReplayGainManager.getGainControlConfiguration(mServer.getConfig());
			mSource = source;
		} finally {
			mGlock.unlock();
		}
	}

	public void prepare() throws IOException {
		mGlock.lock();
		try {
			if (mSource == null)
				throw new IllegalStateException("Must set data source before preparing");

			if (mPreparingStream != null) {
				mPreparingStream.cancel(true);
				mPreparingStream = null;
			}

			// Synchronous. Any async preparation in flight is cancelled, and the lock is held
			// throughout, so other calls wait.
			final Stream stream = mServer.prepareStream(this, mSource);
			// A stream prepared before leaves the mixer and is freed, as reset() does.
			if (mStream != null) {
				mServer.detach(this);
				mStream.free(false);
			}
			setStream(stream);
			mIsPrepared = true;

			// Release mPrepareWakeLock
			mPrepareWakeLock.release();
		} finally {
			mGlock.unlock();
		}

	}

	public void prepareAsync() {
		mGlock.lock();
		try {
			if (mSource == null)
				throw new IllegalStateException("Must set data source before preparing");

			// Already prepared: no new preparation and no wake lock.
			if (mStream != null)
				return;

			// Drops a release queued by an earlier preparation so it cannot release the lock
			// acquired next.
			mHandler.removeCallbacks(mReleaseWakeRunnable);
			mPrepareWakeLock.acquire();
			mPreparingStream = mServer.prepareStreamAsync(this, mSource);
		} finally {
			mGlock.unlock();
		}
	}

	public boolean isPrepared() {
		mGlock.lock();
		try {
			return mIsPrepared;
		} finally {
			mGlock.unlock();
		}
	}

	public boolean isPreparing() {
		mGlock.lock();
		try {
			return mPreparingStream != null;
		} finally {
			mGlock.unlock();
		}
	}

	public void seek(long whereToMillis) {
		mGlock.lock();
		try {
			if (mStream == null) {
				throw new IllegalStateException("Must prepare before seeking");
			}

			// Clamped into [0, duration]: -500 becomes 0, and a value past the end becomes the
			// duration.
			if (whereToMillis < 0) {
				whereToMillis = 0;
			}
			if (whereToMillis > mStream.getDuration()) {
				whereToMillis = mStream.getDuration();
			}

			mServer.seek(getStreamPointer(), whereToMillis);
		} finally {
			mGlock.unlock();
		}
	}

	public boolean gotoNext() {
		mGlock.lock();
		try {
			if (mNextPlayer == null)
				return false;

			final PlayerConfigs conf = mServer.getConfig();

			// Configured in milliseconds, passed in seconds: 3000 gives 3.0.
			double fadeout = conf.enableManualCrossfade() ? conf.getManualCrossfadeDuration() / 1000. : 0;
			// Don't crossfade if the configuration rejects these two tracks.
			if (!conf.canCrossfade(getDuration(), mNextPlayer.getDuration()))
				fadeout = 0;

			final int mixer = mServer.getMixer();

			mNextPlayer.gaplessStart(fadeout, mixer);
			// If the next player could not start (for example it has no stream yet), this player
			// keeps playing and false is returned.
			if (!mNextPlayer.isPlaying()) {
				return false;
			}
			if (fadeout > 0) {
				mStream.fadeAway(fadeout, true, mixer);
			} else {
				mServer.pause(getStreamPointer(), false);
				// Removing before posting keeps at most one completion callback pending.
				mHandler.removeCallbacks(mCompetiionRunnable);
				mHandler.post(mCompetiionRunnable);
			}
		} finally {
			mGlock.unlock();
		}
		return true;
	}

	/**
	 * This is an internal method.
	 */
	int getStreamPointer() {
		// 0 when there is no stream, and server calls receive that value.
		return mStream != null ? mStream.streamHandle() : 0;
	}

	/*
	 * Accessed from playback thread to notify the player that the end of
	 * playback has been reached.
	 */
	void onSourceEnded(final Stream source) {
		// Posted to the front so end of stream is handled before other queued media-thread work.
		// The identity check drops notices from a stream that reset or a new prepare has replaced.
		mMediaHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				mGlock.lock();
				try {

					// Only react if the stream is still the current one
					if (source == mStream)
						endOfStream();

				} finally {
					mGlock.unlock();
				}
			}
		});
	}

	/*
	 * Accessed from playback thread to notify the player that the current
	 * metadata has changed.
	 */
	void onMetadataUpdate(final Stream source, final Metadata meta) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mGlock.lock();
				OnMetadataUpdateListener l = null;
				if (mStream == source)
					l = mMetaListener;
				mGlock.unlock();

				if (l != null)
					l.onMetadataUpdate(meta);
			}
		});
	}

	/** Called when playback is done */
	private void endOfStream() {
		// Should this player be looped?
		// Don't loop if there is another track playing
		if (mIsLooping && (mNextPlayer == null || !mNextPlayer.isPlaying())) {
			// A playing stream plays on from the start; one whose pause is fading out stays paused.
			mServer.seek(getStreamPointer(), 0);

		} else {
			// Start next player before running the completion
			// callback (which might wipe this player)
			if (mNextPlayer != null && mServer.isPlaying(getStreamPointer())) {
				mNextPlayer.gaplessStart(0, 0);
			}
			mHandler.removeCallbacks(mCompetiionRunnable);
			mHandler.post(mCompetiionRunnable);
		}
	}

	/** Runs the OnCompletionListener callback in the message loop */
	private final Runnable mCompetiionRunnable = new Runnable() {

		@Override
		public void run() {
			// Pause the playback and get the completion listener.
			final OnCompletionListener l;
			mGlock.lock();
			try {
				// Pauses before the listener, so playback the listener starts is left running.
				mServer.pause(getStreamPointer(), false);
				l = mCompetitionLister;
			} finally {
				mGlock.unlock();
			}

			// Emit event.
			if (l != null)
				l.onCompletion(MyPlayer.this);
		}

	};

	/*
	 * Accessed from the playback thread to fade in this player
	 */
	private void gaplessStart(final double fadein, final int mixer) {
		mGlock.lock();
		try {
			// Does not restart a player that is already playing, so crossfade and end-of-stream
			// paths can both call this.
			if (mStream != null && !isPlaying()) {
				if (fadein > 0)
					mStream.fadeIn(fadein, mixer);
				play();
			}
		} finally {
			mGlock.unlock();
		}
	}

	/*
	 * Accessed from playback thread on the source to notify that we want to
	 * fade away this player
	 */
	void onSourceWantsFadeAway(final Stream source) {
		mMediaHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				mGlock.lock();
				try {
					if (source == mStream)
						crossfadePointReached();
				} finally {
					mGlock.unlock();
				}
			}
		});
	}

	/*
	 * Accessed from the playback thread to start crossfading if in the allowed
	 * interval also if the other player is not prepared to fade in this command
	 * is ignored
	 */
	private void crossfadePointReached() {
		// If loop mode is enable or next player is not prepared do not do any
		// thing
		if (mIsLooping || mNextPlayer == null || !mNextPlayer.isPrepared() || !mServer.isPlaying(getStreamPointer()))
			return;

		final int mixer = mServer.getMixer();

		double fadeout = 0d;
		final PlayerConfigs conf = mServer.getConfig();
		if (conf.enableAutoCrossfade())
			fadeout = conf.getAutoCrossfadeDuration() / 1000.;
		// Don't crossfade if the configuration rejects these two tracks
		if (!conf.canCrossfade(getDuration(), mNextPlayer.getDuration()))
			fadeout = 0d;
		if (fadeout > 0) {
			mNextPlayer.gaplessStart(fadeout, mixer);
			mStream.fadeAway(fadeout, false, mixer);
		}
	}

	/*
	 * Accessed from the playback thread to perform seeking
	 */
	void performSeek(long to) {
		// The seek runs without the lock so a slow seek does not block other calls. Position
		// resync and the callback happen only if the stream was not replaced meanwhile.
		mGlock.lock();
		final Stream src = mStream;
		mGlock.unlock();

		if (src != null)
			src.seek(to);

		mGlock.lock();
		try {
			if (src == mStream) {
				mStream.resyncPosition();
				mHandler.removeCallbacks(mSeekCompleted);
				mHandler.post(mSeekCompleted);
			}
		} finally {
			mGlock.unlock();
		}
	}

	private final class PreparedRunnable implements Runnable {
		private final Stream stream;
		private final IOException error;

		PreparedRunnable(final Stream stream, IOException error) {
			this.stream = stream;
			this.error = error;
		}

		@Override
		public void run() {
			final OnPreparedListener l;
			final Stream curStream;
			mGlock.lock();
			curStream = mStream;
			l = mPreparedListener;
			// Prepared only if the delivered stream is still current and non-null. An error result
			// carries a null stream and leaves this false.
			mIsPrepared = stream == curStream && stream != null;
			mGlock.unlock();

			if (stream == curStream && l != null) {
				if (error != null) {
					l.onIOError(MyPlayer.this, error);
				} else {
					l.onPrepared(MyPlayer.this);
				}
			}

		}
	}

	/*
	 * Accessed from the playback thread to send the prepared event from the
	 * source
	 */
	void sourcePrepared(final DataSource source, final Stream stream, final IOException e) {
		mGlock.lock();
		try {
			mPreparingStream = null;
			// The result is used only if it belongs to the current source and nothing was prepared
			// meanwhile. Otherwise no one owns the stream, so it is freed here.
			if (source == mSource && mStream == null) {
				if (stream != null) {
					setStream(stream);
				}
				mHandler.post(new PreparedRunnable(stream, e));
				// Queued after the prepared event. It skips the release if another prepareAsync
				// has started since, so that preparation keeps the wake lock.
				mHandler.post(mReleaseWakeRunnable);
			} else if (stream != null) {
				// Stream preparing was canceled between the stream
				// created and the prepared event
				stream.free(false);
			}
		} finally {
			mGlock.unlock();
		}
	}

	/*
	 * Internal method. Turns the prepared stream into player's main stream...
	 */
	private void setStream(final Stream stream) {

		// Replay gain is applied only to local streams and only when a gain configuration exists.
		if (mGain != null && stream.isLocal())
			stream.applyReplayGain(mGain);

		// Apply the new stream
		mStream = stream;

		// If metadata tracking is enable turn it on
		if (mMetaListener != null && mStream != null)
			mStream.startTrackingMetadata();

		// Caller holds mGlock.
		mServer.attach(this);
		// If it has a next player set up its auto fader
		if (mNextPlayer != null)
			setAutoFader();

	}

	private void setAutoFader() {
		if (mServer.getConfig().enableAutoCrossfade()) {
			mStream.setUpAutoFader(mServer.getConfig().getAutoCrossfadeDuration() / 1000.);
		}
	}

	/** Called when the stream has been seeked to the requested location */
	private final Runnable mSeekCompleted = new Runnable() {
		@Override
		public void run() {
			mGlock.lock();
			OnSeekCompletedListener seekLister = mSeekListener;
			mGlock.unlock();

			if (seekLister != null)
				seekLister.OnSeekCompleted(MyPlayer.this);

		}
	};

	/** Callback to free prepare wake lock on UI thread */
	private final Runnable mReleaseWakeRunnable = new Runnable() {
		@Override
		public void run() {
			mGlock.lock();
			try {
				if (!isPreparing()) {
					mPrepareWakeLock.release();
				}
			} finally {
				mGlock.unlock();
			}
		}
	};

	/** Returns the message loop */
	protected final Handler getMediaThreadHandler() {
		return mMediaHandler;
	}

	public static interface OnCompletionListener {
		/** Called when the data source has run out of data */
		void onCompletion(MyPlayer mp);
	}

	public static interface OnPreparedListener {
		/** Called when the media file is ready for playback. */
		void onPrepared(MyPlayer mp);

		/** Called when an IOException is caught */
		void onIOError(MyPlayer mp, IOException e);
	}

	/**
	 * Interface definition of a callback to be invoked indicating the
	 * completion of a seek operation.
	 */
	public static interface OnSeekCompletedListener {
		/**
		 * Called to indicate the completion of a seek operation.
		 * 
		 * @param mp
		 *            the MyPlayer that issued the seek operation
		 */
		public void OnSeekCompleted(MyPlayer mp);
	}

	public static interface OnMetadataUpdateListener {
		void onMetadataUpdate(Metadata metadata);
	}

	/** Returns the system's native sample rate. */
	public static final int getNativeOutputSampleRate() {
		return SampleRate.getNative();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("MyPlayer: ").append(hashCode());

		return sb.toString();
	}

}
