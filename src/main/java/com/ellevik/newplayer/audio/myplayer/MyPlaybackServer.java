/*
 * Shares one native BASS setup across all servers and runs one decode mixer that players' streams
 * are attached to; an Engine on a dedicated playback thread pulls audio from that mixer. The
 * constructor sets up the natives (reference counted), the stream factory, config, effects, a wake
 * lock, a playback HandlerThread, a volume-ramp thread and an HDMI plug receiver. Players attach
 * their streams paused; play and pause switch the per-channel mixer pause flag and start or pause
 * the engine only when the set of playing streams becomes non-empty or empty. Engine callbacks
 * reach the listener through the main-thread handler. release tears down the engine, the mixer,
 * both threads and, for the last server, BASS itself; finalize calls it if it never ran.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.ellevik.newplayer.audio.AudioEffects;
import com.ellevik.newplayer.classes.Utils;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;
import com.un4seen.bass.BASSmix;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller class for audio playback.
 * 
 */
public final class MyPlaybackServer {

	/* Whether device has native float support */ 
	private static boolean floatSupported = false;

	/* Reference count of servers sharing the native BASS initialization. */
	private static int refcnt;

	/** Guard object **/
	private final Object mLock = new Object();

	/**
	 * Handler bound to the playback thread. Its looper is handed to every Engine, and it also
	 * takes the INIT_THREAD priority and RELEASE_THREAD shutdown messages.
	 */
	private final Handler mMediaServerHandler;

	/**
	 * Looper of the volume-ramp thread, passed to each Engine and quit with the playback looper on
	 * release.
	 */
	private final Looper mRampLooper;

	private final StreamFactory mFactory;

	private final PowerManager mPowerManager;

	private final AudioEffects mEffects;

	private final Application mContext;

	/* True if mDACPlugReceiver is registered */
	private boolean isRegistred;

	/**
	 * Set at the very start of release so finalize can tell whether release still has to run.
	 */
	private final AtomicBoolean mIsReleased = new AtomicBoolean(false);

	/**
	 * Attached players keyed by native stream handle; applyBalance and reinitializeEngineIfNeeded
	 * walk these keys as the set of mixer channels.
	 */
	private final HashMap<Integer, MyPlayer> mEnabledPlayers = new HashMap<Integer, MyPlayer>();

	/**
	 * Attached streams currently unpaused in the mixer; the engine is started when this set goes
	 * from empty to non-empty and paused when it empties again.
	 */
	private final HashSet<Integer> mPlayingStreams = new HashSet<Integer>();

	/** Active mixer engine **/
	private Engine mPlaybackEngine;

	/** PlaybackEventListener and the handler it is notified on **/
	private PlaybackEventListener mListener;
	/**
	 * Every listener notification is posted here, so listeners always run on the main thread.
	 */
	private Handler mEventsHandler = new Handler(Looper.getMainLooper());

	/** Receiver for ACTION_HDMI_AUDIO_PLUG intent **/
	private final BroadcastReceiver mDACPlugReceiver = Utils.hasLollipop() ? new HdmiAudioPlugReceiver()
			: null;

	/** Current MyPlaybackServer config **/
	private final PlayerConfigs mConfig;

	/**
	 * The mixer for this MyPlaybackServer.
	 */
	private int mMixer;

	/**
	 * Kept so that an engine built later by engineInit starts at the last volume set.
	 */
	private float mVolume = 1f;

	/**
	 * Kept so that an engine built later by engineInit starts with the last visualizer setting.
	 */
	private boolean mUseVisualizer = false;

	public MyPlaybackServer(Application context) {
		// BASS is set up, or its reference count raised, before the factory or any stream can use
		// it.
		initNatives(context);

		mFactory = new StreamFactory(context);
		mContext = context;
		mPowerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		mPlayerWakeLock = newWakeLock();

		mConfig = new PlayerConfigs(context);
		mEffects = new AudioEffects(context.getSharedPreferences(
				AudioEffects.class.getSimpleName(), Context.MODE_PRIVATE));
		mEffects.restoreState();

		// The priority is applied twice: once as the HandlerThread's priority and again through
		// INIT_THREAD, which calls setThreadPriority on the playback thread itself.
		final int prio = mConfig.getPriority();
		final HandlerThread playbackThread = new HandlerThread("PlayerThread",
				prio);
		playbackThread.start();
		mMediaServerHandler = new MediaServerHandler(playbackThread.getLooper());
		mMediaServerHandler.obtainMessage(MediaServerHandler.INIT_THREAD, prio,
				prio).sendToTarget();
		final HandlerThread rampThread = new HandlerThread("Volume",
				android.os.Process.THREAD_PRIORITY_AUDIO);
		rampThread.start();
		mRampLooper = rampThread.getLooper();
		// Done under mLock because release reads and clears isRegistred under the same lock.
		synchronized (mLock) {
			maybeRegisterReceiver();
		}
	}

	/**
	 * Set the PlaybackEventListener to receive playback events
	 */
	public void setPlaybackEventListener(PlaybackEventListener listener) {
		synchronized (mLock) {
			mListener = listener;
		}
	}

	/**
	 * Create new MyPlayer bound to this server
	 * 
	 * @return MyPlayer
	 */
	public MyPlayer newMyPlayer() {
		return new MyPlayer(this);
	}

	/**
	 * @return {@code AudioEffects}
	 */
	public AudioEffects getAudioEffects() {
		return mEffects;
	}

	/**
	 * Sets the output volume on the running engine and keeps it for engines
	 * created later.
	 */
	public void setVolume(float volume) {
		synchronized (mLock) {
			if (mPlaybackEngine != null && !mPlaybackEngine.isShutdown()) {
				mPlaybackEngine.setVolume(volume);
			}
			// Stored even when no engine is running, so the next engine picks it up.
			this.mVolume = volume;
		}
	}

	/**
	 * Turning this off resets the pan of all attached streams to center.
	 */
	public void setBalancingEnabled(boolean enabled) {
		synchronized (mLock) {
			mConfig.setBalancingEnabled(enabled);
			applyBalance();
		}
	}

	public boolean isBalancingEnabled() {
		synchronized (mLock) {
			return mConfig.isBalancingEnabled();
		}
	}

	/**
	 * @return {@code float} balance in range of (-1 to 1) or (-100% to 100%)
	 */
	public float getBalance() {
		synchronized (mLock) {
			return mConfig.getBalance();
		}
	}

	/**
	 * Balance range for BASS_ATTRIB_PAN -Maximum output will be on the left or
	 * right speaker when balance is at one of extremes.At -1 or 1
	 * 
	 * @param balance
	 *            (-1 to 1)
	 */
	public void setBalance(float balance) {
		// Out-of-range values are clamped, e.g. 1.5 becomes 1 (all output on the right) and -3
		// becomes -1.
		if (balance < -1f)
			balance = -1f;
		if (balance > 1f)
			balance = 1f;
		synchronized (mLock) {
			mConfig.setBalance(balance);
			applyBalance();
		}
	}

	/**
	 * Caller must hold mLock. With balancing disabled every channel gets pan 0, so turning it off
	 * recenters the sound while the stored balance is kept for turning it back on.
	 */
	private void applyBalance() {
		float balance = 0f;
		if (mConfig.isBalancingEnabled()) {
			balance = mConfig.getBalance();
		}
		for (Integer stream : mEnabledPlayers.keySet()) {
			BASS.BASS_ChannelSetAttribute(stream, BASS.BASS_ATTRIB_PAN, balance);
		}
	}

	public void setRecordVisualization(boolean enabled) {
		synchronized (mLock) {
			if (mPlaybackEngine != null && !mPlaybackEngine.isShutdown()) {
				mPlaybackEngine.setVisualizer(enabled);
			}
			mUseVisualizer = enabled;
		}
	}

	/**
	 * @return {@code float[]} FFT data of the current engine, or null if there
	 *         is none
	 */
	public float[] getFFT() {
		Engine engine;
		synchronized (mLock) {
			// Only the reference is read under the lock; getFFT runs outside it so a slow FFT read
			// does not block other calls.
			engine = mPlaybackEngine;
		}
		return engine != null ? engine.getFFT()
				: null;
	}

	/**
	 * @return AudioSessionId, or 0 if no engine is running
	 */
	public int getAudioSessionId() {
		synchronized (mLock) {
			if (mPlaybackEngine == null || mPlaybackEngine.isShutdown()) {
				return 0;
			}
			return mPlaybackEngine.getAudioSessionId();
		}
	}

	/**
	 * Free all playback resources.An instance should be
	 * released once it is not in use.
	 */
	public void release() {
		// Set before taking the lock so a concurrent finalize sees that release has already begun.
		mIsReleased.set(true);
		synchronized (mLock) {
			maybeUnRegisterReceiver();
			shutDown();
			mEffects.saveState();
			mFactory.release();
			// The playback thread quits its own looper and the ramp looper once it reaches this
			// message, after the messages already queued.
			mMediaServerHandler.sendEmptyMessage(MediaServerHandler.RELEASE_THREAD);
		}
		// Native teardown comes last and outside mLock, after shutDown has freed this server's
		// mixer.
		releaseNatives();
	}

	@Override
	protected void finalize() throws Throwable {
		if (!mIsReleased.get()) {
			Log.w("MyPlayer", "The player being finalized without prior release");
			release();
		}
		super.finalize();
	}

	/**
	 * Starts the playback of the specified stream.
	 */
	protected void play(final Integer stream) {
		synchronized (mLock) {
			// Only attached streams can play.
			if (!mEnabledPlayers.containsKey(stream)) {
				return;
			}
			// Read before the add, because the add changes the answer.
			final boolean wasEmty = mPlayingStreams.isEmpty();
			// add is false for a stream already playing, so a repeated play does nothing. Clearing
			// BASS_MIXER_PAUSE (new flags 0, mask PAUSE) unpauses this channel.
			if (mPlayingStreams.add(stream)) {
				BASSmix.BASS_Mixer_ChannelFlags(stream, 0,
						BASSmix.BASS_MIXER_PAUSE);
				// The first stream to start forces every other attached channel paused, then takes
				// the wake lock and starts the engine. Example: A and B attached, none playing,
				// play(A) unpauses A, pauses B and starts the engine.
				if (wasEmty) {
					for (Integer other : mEnabledPlayers.keySet()) {
						if (!other.equals(stream)) {
							BASSmix.BASS_Mixer_ChannelFlags(other,
									BASSmix.BASS_MIXER_PAUSE, BASSmix.BASS_MIXER_PAUSE);
						}
					}
					mPlayerWakeLock.acquire();
					mPlaybackEngine.setPlayPauseFading(mConfig
							.enablePlayFading());
					mPlaybackEngine.play();
				}
			}
		}
	}

	/**
	 * @param mayFade
	 *            whether stream may fade into paused state
	 */
	protected void pause(final Integer stream, boolean mayFade) {
		synchronized (mLock) {
			// A stream not in the playing set is ignored. For the last playing stream the whole
			// engine pauses (fading only if both mayFade and the config allow it) and its channel
			// stays unpaused; play re-pauses other channels next time. Otherwise only this channel
			// is paused in the mixer.
			if (mPlayingStreams.remove(stream)) {
				if (mPlayingStreams.isEmpty()) {
					mPlaybackEngine.setPlayPauseFading(mayFade
							&& mConfig.enablePlayFading());
					mPlaybackEngine.pause();
					mPlayerWakeLock.release();
				} else {
					BASSmix.BASS_Mixer_ChannelFlags(stream,
							BASSmix.BASS_MIXER_PAUSE, BASSmix.BASS_MIXER_PAUSE);
				}
			}
		}
	}

	/**
	 * @return whether the stream is playing
	 */
	protected boolean isPlaying(Integer stream) {
		synchronized (mLock) {
			return mPlayingStreams.contains(stream);
		}
	}

	/**
	 * Seeks the stream to the given position
	 */
	protected void seek(final Integer stream, final long whereToSeek) {
		synchronized (mLock) {
			if (!mEnabledPlayers.containsKey(stream)) {
				return;
			}
			// The engine receives the seek and reports it back through onSeek, which passes it to
			// the owning player.
			mPlaybackEngine.seek(stream, whereToSeek);
		}
	}

	/**
	 * Attaches the player's stream to the mixer, initializing the engine if
	 * needed.
	 * 
	 * @return false if the engine could not be initialized
	 */
	protected boolean attach(final MyPlayer player) {

		final int streamPointer = player.getStreamPointer();

		// A zero handle means the player has no native stream to attach.
		if (streamPointer == 0) {
			throw new IllegalStateException(
					"Cannot retrieve native stream pointer."
							+ "Most likely the player was not succesfully prepared");
		}
		final Integer stream = streamPointer;
		synchronized (mLock) {
			// Attaching the same stream twice is a no-op that still returns true.
			if (mEnabledPlayers.containsKey(stream)) {
				return true;
			}
			if (!engineInit()) {
				return false;
			}

			// Resampler quality and pan are set on the channel before it joins the mixer.
			BASS.BASS_ChannelSetAttribute(stream,
					BASS.BASS_ATTRIB_SRC,
					mConfig.getResamplerQuality());

			final float balance = mConfig.isBalancingEnabled() ? mConfig
					.getBalance() : 0f;
			BASS.BASS_ChannelSetAttribute(stream,
					BASS.BASS_ATTRIB_PAN,
					balance);

			// Added with BASS_MIXER_PAUSE so it stays silent until play; BASS_MIXER_DOWNMIX mixes
			// it down to the mixer's two channels.
			BASSmix.BASS_Mixer_StreamAddChannel(mMixer, stream,
					BASSmix.BASS_MIXER_DOWNMIX | BASSmix.BASS_MIXER_PAUSE);

			mEnabledPlayers.put(stream, player);
		}
		return true;
	}

	/**
	 * Removes the player's stream from the mixer
	 */
	protected void detach(MyPlayer player) {
		final Integer stream = player.getStreamPointer();
		synchronized (mLock) {
			// Pausing without fade first keeps the playing set and the wake lock in step before
			// the channel leaves the mixer.
			pause(stream, false);
			if (mEnabledPlayers.remove(stream) != null) {

				BASSmix.BASS_Mixer_ChannelRemove(stream);
			}
			// Detaching the last player tears down the engine and the mixer; otherwise the running
			// engine is flushed after the channel is removed.
			if (mEnabledPlayers.isEmpty()) {
				shutDown();
			} else if (mPlaybackEngine != null
					&& !mPlaybackEngine.isShutdown()) {
				mPlaybackEngine.flush();
			}
		}
	}

	/**
	 * Lets the engine finish the stream when it is the only one playing.
	 * 
	 * @return the engine's result, or false if the stream cannot be finished
	 */
	protected boolean finishStream(Integer stream) {
		synchronized (mLock) {
			// Only allowed when this stream is the only one playing and an engine is alive; any
			// other case returns false.
			if (!mPlayingStreams.contains(stream)
					|| mPlayingStreams.size() != 1
					|| mPlaybackEngine == null
					|| mPlaybackEngine.isShutdown()) {
				return false;
			}
			return mPlaybackEngine.finishStream(stream);
		}
	}

	/**
	 * Caller must hold mLock. The engine stops before the mixer is freed, and mMixer becomes 0 so
	 * engineInit creates a new one. The wake lock is not reference counted, so one release undoes
	 * any number of acquires.
	 */
	private void shutDown() {
		if (mPlaybackEngine != null) {
			mPlaybackEngine.shutdown();
		}
		if (mMixer != 0) {
			BASS.BASS_ChannelStop(mMixer);
			BASS.BASS_StreamFree(mMixer);
			mMixer = 0;
		}
		mPlayerWakeLock.release();
	}

	/**
	 * Creates and initializes the engine if none is running.
	 * 
	 * @return false if the engine failed to initialize
	 */
	private boolean engineInit() {
		// A live engine is reused as is and the method returns true.
		if (mPlaybackEngine == null || mPlaybackEngine.isShutdown()) {
			int sampleRate = SampleRate.getNative();

			// Float output needs both library support, decided in initNatives, and the config
			// option.
			final boolean useFloat = hasFloatSupport()
					&& mConfig.isFloatingPointOutputEnabled();

			// An existing mixer is reused; a new one is a stereo decode stream at the native rate,
			// which BASS does not play itself and the Engine reads from.
			if (mMixer == 0) {
				mMixer = BASSmix.BASS_Mixer_StreamCreate(sampleRate, 2,
						BASS.BASS_STREAM_DECODE
								| (useFloat ? BASS.BASS_SAMPLE_FLOAT : 0));
			}

			// The built-in effects go on the mixer only when external sound effects are not used.
			if (!mConfig.useExternalSoundFx()) {
				mEffects.apply(mMixer);
			}
			final int prio = mConfig.getPriority();
			// Sent again because the configured priority may have changed since the constructor.
			mMediaServerHandler.obtainMessage(MediaServerHandler.INIT_THREAD, prio,
					prio).sendToTarget();
			mPlaybackEngine = new Engine(mMediaServerHandler.getLooper(),
					mRampLooper, mCallbacks, mMixer, mConfig
							.getBufferMultiplier(), sampleRate, useFloat);
			mPlaybackEngine.setVolume(mVolume);
			mPlaybackEngine.setVisualizer(mUseVisualizer);

			// The new engine stays assigned even when init fails; the caller only sees false.
			return mPlaybackEngine.init();
		}
		return true;
	}

	/**
	 * Runs from the HDMI receiver. shutDown frees the mixer, engineInit builds a new one at the
	 * current native rate, and every attached stream is re-added paused. The playing set is then
	 * cleared and replayed through play, e.g. A and B playing: play(A) unpauses A, pauses B and
	 * starts the engine, then play(B) unpauses B.
	 */
	private void reinitializeEngineIfNeeded() {
		synchronized (mLock) {
			shutDown();
			if (mEnabledPlayers.isEmpty()) {
				return;
			}
			engineInit();
			for (Integer s : mEnabledPlayers.keySet()) {
				BASSmix.BASS_Mixer_StreamAddChannel(mMixer, s,
						BASSmix.BASS_MIXER_DOWNMIX | BASSmix.BASS_MIXER_PAUSE);
			}
			if (!mPlayingStreams.isEmpty()) {
				HashSet<Integer> streamsToPlay = new HashSet<Integer>(
						mPlayingStreams);
				mPlayingStreams.clear();
				for (Integer s : streamsToPlay) {
					play(s);
				}
			}
		}
	}

	private final PowerManager.WakeLock mPlayerWakeLock;

	/**
	 * A partial wake lock keeps the CPU running during playback; setReferenceCounted(false) lets
	 * the unpaired release calls in pause and shutDown work.
	 */
	protected PowerManager.WakeLock newWakeLock() {
		final PowerManager.WakeLock res = mPowerManager
				.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK
								| PowerManager.ON_AFTER_RELEASE,
						this.getClass().getName());
		res.setReferenceCounted(false);
		return res;
	}

	protected PlayerConfigs getConfig() {
		return mConfig;
	}

	/**
	 * Decoder and replay-gain preferences are read from the config at call time.
	 */
	protected Future<?> prepareStreamAsync(final MyPlayer player,
			final DataSource source) {
		return mFactory.createStreamAsync(source,
				player, mConfig.preferHWDecoder(), mConfig.enableReplayGain());
	}

	protected Stream prepareStream(final MyPlayer player,
			final DataSource source) throws IOException {
		return mFactory.createStream(source,
				player, mConfig.preferHWDecoder(), mConfig.enableReplayGain());
	}

	protected int getMixer() {
		synchronized (mLock) {
			return mMixer;
		}
	}

	protected Looper getMediaThreadLooper() {
		return mMediaServerHandler.getLooper();
	}

	/**
	 * Registers mDACPlugReceiver if it is available
	 */
	@SuppressLint("InlinedApi")
	private void maybeRegisterReceiver() {
		// isRegistred records the registration so maybeUnRegisterReceiver unregisters at most
		// once.
		if (mDACPlugReceiver != null) {
			isRegistred = true;
			mContext.registerReceiver(mDACPlugReceiver, new IntentFilter(
					AudioManager.ACTION_HDMI_AUDIO_PLUG));
		}
	}

	private void maybeUnRegisterReceiver() {
		if (mDACPlugReceiver != null && isRegistred) {
			mContext.unregisterReceiver(mDACPlugReceiver);
			isRegistred = false;
		}
	}

	/**
	 * Created only on Lollipop and later, so on older versions nothing is registered.
	 */
	private final class HdmiAudioPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SampleRate.readRate()) {
				reinitializeEngineIfNeeded();
			}
		}
	}

	/**
	 * Only the first server configures and initializes BASS and loads plugins; later servers just
	 * raise refcnt. Device 0 is the no-sound device, so output goes through the Engine instead.
	 */
	private static void initNatives(Application context) {
		synchronized (MyPlaybackServer.class) {
			if (refcnt == 0) {
				BASS.BASS_SetConfig(BASS.BASS_CONFIG_FLOATDSP, 1);
				BASS.BASS_SetConfig(BASS.BASS_CONFIG_UPDATEPERIOD, 0);
				BASS.BASS_SetConfig(BASS.BASS_CONFIG_UPDATETHREADS, 0);

				BASS.BASS_Init(0, SampleRate.getNative(),
						0);
				BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 2);

				final int version = BASS.BASS_GetVersion();
				final int ver = BASS.Utils
						.HIWORD(version);
				final int rev = BASS.Utils
						.LOWORD(version);
				// Float support is turned off for one specific library version and revision and on
				// for all others.
				floatSupported = !((ver == 0x204) && (rev == 0xb04));
				Log.d("MyPlaybackServer", "native version: " + ver
						+ " native revision: " + rev + " float support: "
						+ floatSupported);
				final ApplicationInfo info = context.getApplicationInfo();
				final String path = info.nativeLibraryDir;
				// Every file in the native library folder is offered to BASS as a plugin; files
				// that are not plugins just fail to load.
				final String[] list = new File(path).list();
				// A folder that can't be listed (libraries kept in the package) has no plugins.
				if (list != null) {
					for (String fileName : list) {
						BASS.BASS_PluginLoad(path + "/" + fileName, 0);
					}
				}
				// Calling into BASS_FX and BASSmix runs their class initialization before any
				// stream uses them.
				BASS_FX.BASS_FX_GetVersion();
				BASSmix.BASS_Mixer_GetVersion();
			}
			refcnt++;
		}
	}

	/**
	 * The last server to release frees the plugins and BASS.
	 */
	private static void releaseNatives() {
		synchronized (MyPlaybackServer.class) {
			refcnt--;
			if (refcnt == 0) {
				BASS.BASS_PluginFree(0);
				BASS.BASS_Free();
			}
		}
	}

	protected final static boolean hasFloatSupport() {
		synchronized (MyPlaybackServer.class) {
			return floatSupported;
		}
	}

	private final Engine.EngineCallback mCallbacks = new Engine.EngineCallback() {

		@Override
		public void onError(final Exception ex) {
			mEventsHandler.post(new Runnable() {
				public void run() {
					final PlaybackEventListener listener;
					synchronized (mLock) {
						// The listener is read under the lock and called outside it, so listener
						// code never runs while mLock is held.
						listener = mListener;
					}
					if (listener != null) {
						listener.onPlaybackError(ex);
					}
				}
			});
		}

		@Override
		public void onEngineShutdown(Engine finishingEngine) {
			synchronized (mLock) {
				// An engine shut down after it was replaced, e.g. by reinitializeEngineIfNeeded,
				// must not clear the newer one.
				if (finishingEngine == mPlaybackEngine) {
					mPlaybackEngine = null;
				}
			}
		}

		@Override
		public void onStreamFinished(int stream) {
			return;
		}

		@Override
		public void onSeek(int handle, long whereToSeek) {
			final MyPlayer player;
			synchronized (mLock) {
				player = mEnabledPlayers.get(handle);
			}
			if (player != null) {
				player.performSeek(whereToSeek);
			}
		}

		@Override
		public boolean shouldPrebufferBeforeStart() {
			return true;
		}

		@Override
		public void onPlaybackPaused() {
			// The shared runnable drops the event if any stream has started playing again by the
			// time it runs.
			mEventsHandler.post(mNotifyPausedRunnable);
		}

		@Override
		public void onAudioSessionIdChanged(final int AudioSessionId) {
			mEventsHandler.post(new Runnable() {
				public void run() {
					final int sessionId;
					final PlaybackEventListener listener;
					synchronized (mLock) {
						// Session ids from an engine that is no longer current are dropped: the
						// event is forwarded only if it matches the current engine's id.
						sessionId = mPlaybackEngine != null ? mPlaybackEngine
								.getAudioSessionId() : 0;
						listener = mListener;
					}
					if (listener != null && sessionId == AudioSessionId) {
						listener.onAudioSessionIdChanged(AudioSessionId);
					}
				}
			});
		}

		public boolean waitOnDataNotAvailable() {
			return false;
		}
	};

	private final Runnable mNotifyPausedRunnable = new Runnable() {
		public void run() {
			final PlaybackEventListener listener;
			synchronized (mLock) {
				if (!mPlayingStreams.isEmpty()) {
					return;
				}
				listener = mListener;
			}
			if (listener != null) {
				listener.onPlaybackPaused();
			}
		}
	};

	private final class MediaServerHandler extends Handler {
		static final int INIT_THREAD = 0x0;
		static final int RELEASE_THREAD = 0x1;

		public MediaServerHandler(Looper looper) {
			super(looper);
		}

		/**
		 * INIT_THREAD gives the playback thread the priority in arg1; RELEASE_THREAD quits the
		 * ramp looper, then this thread's own looper.
		 */
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case INIT_THREAD:
				android.os.Process.setThreadPriority(msg.arg1);
				Log.d("MyPlaybackServer", "Init playback thread prio: "
						+ Math.abs(android.os.Process
								.getThreadPriority(android.os.Process.myTid())));
				break;
			case RELEASE_THREAD:
				mRampLooper.quit();
				Log.d("MyPlaybackServer", "release media thread: "
						+ Thread.currentThread().getName());
				getLooper().quit();
				break;
			default:
				break;
			}
		}
	};
}
