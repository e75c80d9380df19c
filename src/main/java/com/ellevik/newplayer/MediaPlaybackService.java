package com.ellevik.newplayer;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import com.ellevik.newplayer.audio.AudioEffects;
import com.ellevik.newplayer.audio.myplayer.Metadata;
import com.ellevik.newplayer.audio.myplayer.MyPlaybackServer;
import com.ellevik.newplayer.audio.myplayer.MyPlayer;
import com.ellevik.newplayer.audio.myplayer.PlaybackEventListener;
import com.ellevik.newplayer.cache.CurrentArtworkLoader;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PermissionUtils;
import com.ellevik.newplayer.coverart.CoverArtWorkerService;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.queue.ServiceQueue;
import com.ellevik.newplayer.remotecontrols.RemoteControlsManager;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

import java.io.IOException;

/**
 * The music service. It owns the engine (MyPlaybackServer with a current and a next MyPlayer, the
 * next one prepared ahead for gapless playback), the queue, the sleep timer, shake and flip
 * control, the remote controls, the notification, the floating player and the widgets. Everything
 * runs on the main thread; bound clients get an IMediaPlaybackService.Stub that calls these
 * members.
 */
public class MediaPlaybackService extends Service {

	private static final String SERVICECMD = "com.ellevik.newplayer.musicservicecommand.";
	private static final String META_CHANGED = "com.ellevik.newplayer.ncs.metachanged";
	private static final String QUEUE_CHANGED = "com.ellevik.newplayer.ncs.queuechanged";
	private static final String PLAYSTATE_CHANGED = "com.ellevik.newplayer.ncs.playstatechanged";
	private static final String REPEATMODE_CHANGED = "com.ellevik.newplayer.ncs.repeatmodechanged";
	private static final String SHUFFLEMODE_CHANGED = "com.ellevik.newplayer.ncs.shufflemodechanged";
	/** The visible queue switched between the main queue and an override one. */
	private static final String QWTO = "com.ellevik.newplayer.ncs.QWTO";
	private static final String STREAM = "Stream";

	private SharedPreferences mPrefs;
	private PrefsHolder mSettings;
	private final ServiceQueue mQueue = new ServiceQueue();
	private int mCardId;
	private MyPlaybackServer mServer;
	private MyPlayer mPlayer, mNextPlayer;
	/** The track loaded into mNextPlayer, -1 for none. */
	private long mNextId = -1;
	/** The queue holds ids only; the URL of the one-item stream queue is kept here. */
	private String mStreamUrl;
	private long mCurrentId = -1, mAlbumId = -1, mArtistId = -1;
	private String mTrackName, mArtistName, mAlbumName, mData;
	private CharSequence mErrorState;
	private boolean mIsSupposedToBePlaying, mStopped, mQueueChanged, mFloating, mInForeground,
			mPausedByUnplug, mNotificationShown, mServiceInUse, mRemoteControlsSet;
	/** A pause's fade-out is running: the engine has yet to report that it has paused. */
	private boolean mPauseFading;
	private int mServiceStartId = -1, mAudioSessionId;
	private SleepTimer mSleepTimer;
	private SensetiveHelper mSensetiveHelper;
	private RemoteControlsManager mRemoteControls;
	private NotificationHelper mNotificationHelper;
	private FloatHelper mFloatHelper;
	private CurrentArtworkLoader mArtworkLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		mSettings = PrefsHolder.getInstance(this);
		mPrefs = getSharedPreferences("Music", MODE_PRIVATE);
		mCardId = getCardId();
		mQueue.reload(mPrefs, mCardId);
		mStreamUrl = mPrefs.getString("stream_url", null);
		mServer = new MyPlaybackServer(getApplication());
		mServer.setPlaybackEventListener(mEventListener);
		mPlayer = newPlayer();
		mNextPlayer = newPlayer();
		mSleepTimer = new SleepTimer(this);
		mSleepTimer.restoreSleepTimer(mPrefs);
		mSensetiveHelper = new SensetiveHelper(this);
		// The media session must exist before NotificationHelper21 subscribes to it.
		mRemoteControls = new RemoteControlsManager(this, (AudioManager) getSystemService(AUDIO_SERVICE));
		if (mSettings.uselockscreencontrols()) {
			mRemoteControls.setUpRemoteControls();
			mRemoteControlsSet = true;
		}
		mNotificationHelper = NotificationHelper.getCompatibleInstance(this, mRemoteControls);
		mFloatHelper = new FloatHelper(this);
		mArtworkLoader = CurrentArtworkLoader.getInstance(this);
		mArtworkLoader.setService(this);
		final IntentFilter f = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		f.addAction(Intent.ACTION_HEADSET_PLUG);
		f.addAction(Intent.ACTION_SCREEN_OFF);
		f.addAction(Intent.ACTION_USER_PRESENT);
		f.addAction(CoverArtWorkerService.IMAGEDOWNLOADED);
		f.addAction(CoverArtWorkerService.REQUESTEDIMAGEDOWNLOADED);
		registerReceiver(mReceiver, f);
		openCurrent(false);
		notifyChange(META_CHANGED);
	}

	@Override
	public void onDestroy() {
		saveQueue(true);
		mSleepTimer.save(mPrefs);
		mSleepTimer.stop();
		unregisterReceiver(mReceiver);
		mArtworkLoader.setService(null);
		if (mFloating) {
			mFloatHelper.killFloat();
		}
		mNotificationHelper.killNotification();
		if (mRemoteControlsSet) {
			mRemoteControls.releaseRemoteControls();
		}
		mSensetiveHelper.reliase();
		setExternalFxSession(0);
		mPlayer.reset();
		mNextPlayer.reset();
		mServer.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		mServiceInUse = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mServiceInUse = true;
	}

	/**
	 * Unbound and idle with no notification left, the service stops itself.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		mServiceInUse = false;
		if (!mIsSupposedToBePlaying && !mNotificationShown) {
			stopSelf(mServiceStartId);
		}
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mServiceStartId = startId;
		final String action = intent != null ? intent.getAction() : null;
		if ((SERVICECMD + "togglepause").equals(action)) {
			if (isPlaying()) {
				pause();
			} else {
				play();
			}
		} else if ((SERVICECMD + "play").equals(action)) {
			play();
		} else if ((SERVICECMD + "pause").equals(action)) {
			pause();
		} else if ((SERVICECMD + "next").equals(action)) {
			gotoNext(true);
		} else if ((SERVICECMD + "previous").equals(action)) {
			prev();
		} else if ((SERVICECMD + "stop").equals(action)) {
			StopPlayback();
			// With "stop closes" (noty_stop_close) on, the notification and the floating player go too.
			if (mSettings.closeAsStop()) {
				close();
			}
		} else if ((SERVICECMD + "togglefloat").equals(action)) {
			toggleFloatMode();
		} else if ((SERVICECMD + "shuffleall").equals(action)) {
			shuffleAll();
		} else if ((SERVICECMD + "foreground").equals(action)) {
			mInForeground = intent.getBooleanExtra("foreground", false);
			if (mFloating) {
				if (mInForeground) {
					mFloatHelper.hideFloat();
				} else {
					mFloatHelper.showFloat();
				}
			}
			// Rebuilt with the notification settings as they are now.
			if (mNotificationShown) {
				mNotificationHelper.OnBuildNotification();
			}
		} else if ((SERVICECMD + "shakesettings").equals(action)) {
			mSensetiveHelper.onSettingsChanged();
		} else if ("stop".equals(action) && intent.getBooleanExtra("kill_noty", false)) {
			// The notification was swiped away.
			mNotificationHelper.killNotification();
			mNotificationShown = false;
			if (!mIsSupposedToBePlaying && !mServiceInUse) {
				stopSelf(startId);
			}
		} else if (MediaAppWidgetProvider4x1.CMDAPPWIDGETUPDATE.equals(action)) {
			MediaAppWidgetProvider4x1.getInstance().performUpdate(this, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS), mErrorState);
		} else if (MediaAppWidgetProvider4x2.CMDAPPWIDGETUPDATE.equals(action)) {
			MediaAppWidgetProvider4x2.getInstance().performUpdate(this, intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS), mErrorState);
		}
		return START_STICKY;
	}

	private void close() {
		if (mFloating) {
			toggleFloatMode();
		}
		mNotificationHelper.killNotification();
		mNotificationShown = false;
		if (!mServiceInUse) {
			stopSelf(mServiceStartId);
		}
	}

	// ------------------------------------------------------------------ playback

	public boolean isPlaying() {
		return mIsSupposedToBePlaying;
	}

	public void play() {
		if (mQueue.getCurrentId() == -1) {
			return;
		}
		mIsSupposedToBePlaying = true;
		mStopped = false;
		mPausedByUnplug = false;
		if (mPlayer.isPrepared()) {
			mPlayer.play();
		} else if (!mPlayer.isPreparing()) {
			openCurrent(true);
		}
		// While preparing, onPrepared starts it.
		notifyChange(PLAYSTATE_CHANGED);
	}

	public void pause() {
		if (!mIsSupposedToBePlaying) {
			return;
		}
		mIsSupposedToBePlaying = false;
		if (mPlayer.isPrepared()) {
			mPauseFading = mPlayer.isPlaying();
			mPlayer.pause();
		}
		notifyChange(PLAYSTATE_CHANGED);
	}

	/** Pauses and rewinds (once the pause's fade has ended); remote controls show the stopped state. */
	public void StopPlayback() {
		mIsSupposedToBePlaying = false;
		mStopped = true;
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else if (mPlayer.isPrepared() && !mPauseFading) {
			mPlayer.seek(0);
		}
		notifyChange(PLAYSTATE_CHANGED);
	}

	/**
	 * force lets the queue wrap at its end. While playing with the next track prepared, the engine
	 * skips to it (with the manual crossfade); the player left behind is reused once it has faded.
	 */
	public void gotoNext(boolean force) {
		final boolean wasOverriden = mQueue.isQueueOverriden();
		if (mIsSupposedToBePlaying && mNextId != -1 && mNextId == mQueue.getNextId() && mPlayer.isPlaying() && mPlayer.gotoNext()) {
			mQueue.gotoNext(force);
			swapPlayers();
			loadTrackInfo(mQueue.getCurrentId());
		} else {
			if (mQueue.gotoNext(force) == ServiceQueue.ENDED) {
				return;
			}
			openCurrent(mIsSupposedToBePlaying || mSettings.skipStartsPlay());
		}
		if (wasOverriden != mQueue.isQueueOverriden()) {
			notifyChange(QWTO);
		}
		notifyChange(META_CHANGED);
	}

	public void prev() {
		final boolean wasOverriden = mQueue.isQueueOverriden();
		if (mQueue.previous() == ServiceQueue.ENDED) {
			return;
		}
		openCurrent(mIsSupposedToBePlaying || mSettings.skipStartsPlay());
		if (wasOverriden != mQueue.isQueueOverriden()) {
			notifyChange(QWTO);
		}
		notifyChange(META_CHANGED);
	}

	public void seek(long ms) {
		if (mPlayer.isPrepared()) {
			mPlayer.seek(ms);
			if (mRemoteControlsSet) {
				mRemoteControls.setRemotePlaystate(isPlaying(), !mStopped, ms);
			}
		}
	}

	public long position() {
		return mPlayer.getCurrentPosition();
	}

	public long duration() {
		return mPlayer.getDuration();
	}

	public int getRepeatMode() {
		return mQueue.getRepeatMode();
	}

	/** 0 off, 1 repeat the current track (the player loops), 2 repeat the queue. */
	public void setRepeatMode(int repeatmode) {
		if (mQueue.setRepeatMode(repeatmode)) {
			mPlayer.setLooping(repeatmode == 1);
			prepareNext();
			notifyChange(REPEATMODE_CHANGED);
		}
	}

	public int getShuffleMode() {
		return mQueue.getShuffleMode();
	}

	public void setShuffleMode(int shufflemode) {
		if (mQueue.setShuffleMode(shufflemode)) {
			prepareNext();
			notifyChange(SHUFFLEMODE_CHANGED);
		}
	}

	// ------------------------------------------------------------------ current track

	public long getAudioId() {
		return mCurrentId;
	}

	public long getAlbumId() {
		return mAlbumId;
	}

	public long getArtistId() {
		return mArtistId;
	}

	/** null while nothing is queued. */
	public String getTrackName() {
		return mTrackName;
	}

	public String getArtistName() {
		return mArtistName;
	}

	public String getAlbumName() {
		return mAlbumName;
	}

	/** The current file's path, or the URL of a stream. */
	public String getData() {
		return mData;
	}

	public long pollNext() {
		return mQueue.getNextId();
	}

	public long pollPrev() {
		return mQueue.getPreviousId();
	}

	public Bitmap getAlbumArt() {
		final PalettureDrawable art = mArtworkLoader.getCurrentArtwork();
		return art != null ? art.getBitmap() : null;
	}

	public int getAlbumArtColor(int def) {
		final PalettureDrawable art = mArtworkLoader.getCurrentArtwork();
		return art != null ? art.getBestDarkColor(def) : def;
	}

	/** CurrentArtworkLoader has the current track's artwork. */
	public void onArtworkReady() {
		updateRemoteMetadata();
		if (mNotificationShown) {
			mNotificationHelper.OnBuildNotification();
		}
		if (mFloating) {
			mFloatHelper.updateImage(getAlbumArt());
		}
		updateWidgets();
	}

	// ------------------------------------------------------------------ queue

	public long[] getQueue() {
		return mQueue.getQueue();
	}

	/** -1 for none. */
	public int getQueuePosition() {
		return mQueue.getQueuePosition();
	}

	/** Replaces the queue with list at position (< 0: a random one) and plays. */
	public void open(long[] list, int position) {
		final boolean wasOverriden = mQueue.isQueueOverriden();
		final boolean changed = mQueue.open(list, position);
		openCurrent(true);
		if (changed) {
			notifyChange(wasOverriden != mQueue.isQueueOverriden() ? QWTO : QUEUE_CHANGED);
		}
		notifyChange(META_CHANGED);
	}

	/** Plays a URL or a file path that is not in the library as a one-item stream queue. */
	public void openUrl(String url) {
		mStreamUrl = url;
		open(new long[] { Long.MAX_VALUE - Math.abs(url.hashCode()) }, 0);
	}

	/** action 1: append and play the first added now; 2: insert after the current track; else append. */
	public void enqueue(long[] list, int action) {
		final boolean wasOverriden = mQueue.isQueueOverriden();
		final int size = mQueue.size();
		final int pos = mQueue.getQueuePosition();
		mQueue.enqueue(list, action);
		if (action == 1) {
			mQueue.setQueuePosition(size);
		} else if (action == 2) {
			// The queue keeps a next track it had already chosen; the inserted one is next now.
			mQueue.setNextPosition(pos + 1);
		}
		queueEdited(wasOverriden, action == 1 || mIsSupposedToBePlaying);
	}

	public void sheduleQueue(long[] list) {
		final boolean wasOverriden = mQueue.isQueueOverriden();
		mQueue.sheduleQueue(list);
		queueEdited(wasOverriden, mIsSupposedToBePlaying);
	}

	public boolean isQueueOverriden() {
		return mQueue.isQueueOverriden();
	}

	public void skipEnqueued() {
		if (mQueue.skipEnqueued()) {
			queueEdited(true, mIsSupposedToBePlaying);
		}
	}

	/** Jumps to the index and plays it. */
	public void setQueuePosition(int index) {
		mQueue.setQueuePosition(index);
		openCurrent(true);
		notifyChange(META_CHANGED);
	}

	public void setNextPosition(int index) {
		if (mQueue.setNextPosition(index)) {
			prepareNext();
			mArtworkLoader.pushUpdate();
		}
	}

	public int removeTrack(long id) {
		final boolean wasOverriden = mQueue.isQueueOverriden();
		final int res = mQueue.removeTrack(id);
		if (res > 0) {
			queueEdited(wasOverriden, mIsSupposedToBePlaying);
		}
		return res;
	}

	public int removeTracks(int first, int last) {
		final boolean wasOverriden = mQueue.isQueueOverriden();
		final int res = mQueue.removeTracks(first, last);
		if (res > 0) {
			queueEdited(wasOverriden, mIsSupposedToBePlaying);
		}
		return res;
	}

	public void moveQueueItem(int from, int to) {
		final boolean wasOverriden = mQueue.isQueueOverriden();
		if (mQueue.moveQueueItem(from, to)) {
			queueEdited(wasOverriden, mIsSupposedToBePlaying);
		}
	}

	/** True once after the queue changed. */
	public boolean takeQueueChange() {
		final boolean res = mQueueChanged;
		mQueueChanged = false;
		return res;
	}

	/** Shuffle on and every song, opened at a random position, playing. */
	public void shuffleAll() {
		setShuffleMode(1);
		final boolean wasOverriden = mQueue.isQueueOverriden();
		if (mQueue.shuffleAll(this)) {
			openCurrent(true);
			notifyChange(wasOverriden != mQueue.isQueueOverriden() ? QWTO : QUEUE_CHANGED);
			notifyChange(META_CHANGED);
		}
	}

	/**
	 * After an edit: a queue left without a current track moves on to its next one, a changed
	 * current track is opened (started when play is set), and the next one is prepared again.
	 */
	private void queueEdited(boolean wasOverriden, boolean play) {
		if (mQueue.getCurrentId() == -1) {
			mQueue.gotoNext(false);
		}
		final boolean reopen = mQueue.getCurrentId() != mCurrentId || play && !mIsSupposedToBePlaying;
		if (reopen) {
			openCurrent(play);
		} else {
			prepareNext();
		}
		notifyChange(wasOverriden != mQueue.isQueueOverriden() ? QWTO : QUEUE_CHANGED);
		if (reopen) {
			notifyChange(META_CHANGED);
		}
	}

	// ------------------------------------------------------------------ floating player

	public boolean getFloatingMode() {
		return mFloating;
	}

	public void toggleFloatMode() {
		// A window over other apps needs the user's leave first (API 23+).
		if (!mFloating && !PermissionUtils.hasWindowOverlayPermission(this)) {
			PermissionUtils.requestWindowOverlayPermission(this);
			return;
		}
		mFloating = !mFloating;
		if (mFloating) {
			mFloatHelper.buildFloat();
			mFloatHelper.updateFloat(mAlbumName, mArtistName, mTrackName, mCurrentId, isPlaying());
			if (mInForeground) {
				mFloatHelper.hideFloat();
			}
		} else {
			mFloatHelper.killFloat();
		}
		if (mNotificationShown) {
			mNotificationHelper.OnBuildNotification();
		}
	}

	public void toggleFloatingMode() {
		toggleFloatMode();
	}

	// ------------------------------------------------------------------ engine

	private MyPlayer newPlayer() {
		final MyPlayer mp = mServer.newMyPlayer();
		mp.setOnPreparedListener(mPreparedListener);
		mp.setOnCompletionListener(mCompletionListener);
		mp.setOnMetadataUpdateListener(new MyPlayer.OnMetadataUpdateListener() {
			@Override
			public void onMetadataUpdate(Metadata meta) {
				// Names come from the stream while it plays.
				if (mp == mPlayer && !meta.isEmpty() && mCurrentId == streamId()) {
					if (meta.getTitle() != null) mTrackName = meta.getTitle();
					if (meta.getArtist() != null) mArtistName = meta.getArtist();
					if (meta.getAlbum() != null) mAlbumName = meta.getAlbum();
					notifyChange(META_CHANGED);
				}
			}
		});
		return mp;
	}

	private PathUriDataSource newSource(long id) {
		if (id == streamId()) {
			final boolean isLocal = !mStreamUrl.contains("://") || mStreamUrl.startsWith("file:");
			// A file: URL is turned into its path by resolve().
			return new PathUriDataSource(mStreamUrl, mStreamUrl.startsWith("file:") ? null : mStreamUrl, isLocal);
		}
		final String path = id == mCurrentId ? mData : null;
		return new PathUriDataSource(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString(), path, true);
	}

	private long streamId() {
		return mStreamUrl != null ? Long.MAX_VALUE - Math.abs(mStreamUrl.hashCode()) : -1;
	}

	/** Loads the queue's current track into mPlayer; it starts once prepared when play is set. */
	private void openCurrent(boolean play) {
		final long id = mQueue.getCurrentId();
		final boolean wasPlaying = mIsSupposedToBePlaying;
		mIsSupposedToBePlaying = play && id != -1;
		mStopped &= !mIsSupposedToBePlaying;
		mErrorState = null;
		loadTrackInfo(id);
		mPlayer.reset();
		mPlayer.setLooping(getRepeatMode() == 1);
		if (id != -1) {
			mPlayer.setDataSource(newSource(id));
			mPlayer.prepareAsync();
		}
		if (wasPlaying != mIsSupposedToBePlaying) {
			notifyChange(PLAYSTATE_CHANGED);
		}
	}

	/** With gapless playback on, the queue's next track is prepared in mNextPlayer. */
	private void prepareNext() {
		final long id = mSettings.enableGapless() ? mQueue.getNextId() : -1;
		if (id != mNextId || id != -1 && mNextPlayer.getDataSource() == null) {
			mNextPlayer.reset();
			mNextId = id;
			if (id != -1) {
				mNextPlayer.setDataSource(newSource(id));
				mNextPlayer.prepareAsync();
			}
		}
		mPlayer.setNextPlayer(id != -1 ? mNextPlayer : null);
	}

	/** The next player holds the new current track. */
	private void swapPlayers() {
		final MyPlayer old = mPlayer;
		mPlayer = mNextPlayer;
		mNextPlayer = old;
		old.setNextPlayer(null);
		old.setLooping(false);
		mPlayer.setLooping(getRepeatMode() == 1);
		mNextId = -1;
	}

	private final MyPlayer.OnPreparedListener mPreparedListener = new MyPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MyPlayer mp) {
			if (mp != mPlayer) {
				return;
			}
			if (mIsSupposedToBePlaying) {
				mPlayer.play();
			}
			prepareNext();
			// The duration is known now; the screens read it on a meta change.
			notifyChange(PLAYSTATE_CHANGED);
			notifyChange(META_CHANGED);
		}

		@Override
		public void onIOError(MyPlayer mp, IOException e) {
			if (mp == mPlayer) {
				mIsSupposedToBePlaying = false;
				mErrorState = e.getMessage();
				notifyChange(PLAYSTATE_CHANGED);
			} else {
				mNextId = -1;
			}
		}
	};

	private final MyPlayer.OnCompletionListener mCompletionListener = new MyPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MyPlayer mp) {
			if (mp != mPlayer) {
				// A skip's crossfade has ended; the faded player takes the next track.
				prepareNext();
				return;
			}
			final boolean wasOverriden = mQueue.isQueueOverriden();
			// The engine has already started the next player when it held the queue's next track.
			final boolean gapless = mNextId != -1 && mNextId == mQueue.getNextId() && mNextPlayer.isPlaying();
			if (mQueue.gotoNext(false) == ServiceQueue.ENDED) {
				openCurrent(false);
			} else if (gapless) {
				swapPlayers();
				loadTrackInfo(mQueue.getCurrentId());
				prepareNext();
			} else {
				// A song that ends during a pause's or Stop's fade-out moves the queue on without playing.
				openCurrent(mIsSupposedToBePlaying);
			}
			if (wasOverriden != mQueue.isQueueOverriden()) {
				notifyChange(QWTO);
			}
			notifyChange(META_CHANGED);
		}
	};

	private final PlaybackEventListener mEventListener = new PlaybackEventListener() {
		/** The pause (and its fade) is done: a stopped song goes back to its start; the remote controls get the final position. */
		@Override
		public void onPlaybackPaused() {
			mPauseFading = false;
			if (mStopped && mPlayer.isPrepared()) {
				mPlayer.seek(0);
			}
			if (mRemoteControlsSet && !mIsSupposedToBePlaying) {
				mRemoteControls.setRemotePlaystate(false, mCurrentId != -1 && !mStopped, position());
			}
		}

		/** The engine has shut down; both players start over. */
		@Override
		public void onPlaybackError(Exception exception) {
			mNextPlayer.reset();
			mNextId = -1;
			openCurrent(false);
			mErrorState = exception.getMessage();
			notifyChange(PLAYSTATE_CHANGED);
		}

		@Override
		public void onAudioSessionIdChanged(int audioSessionId) {
			setExternalFxSession(audioSessionId);
		}
	};

	/** With external sound effects on, their app is told which session to work on. */
	private void setExternalFxSession(int audioSessionId) {
		if (mAudioSessionId != 0) {
			sendBroadcast(new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
					.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mAudioSessionId)
					.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName()));
		}
		mAudioSessionId = mSettings.useExternalSoundFx() ? audioSessionId : 0;
		if (mAudioSessionId != 0) {
			sendBroadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
					.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mAudioSessionId)
					.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName()));
		}
	}

	/** Names of a stream are its URL (title) and "Stream" until the stream sends its own. */
	private void loadTrackInfo(long id) {
		mCurrentId = id;
		mAlbumId = mArtistId = -1;
		mTrackName = mArtistName = mAlbumName = mData = null;
		if (id == -1) {
			return;
		}
		if (id == streamId()) {
			mTrackName = mData = mStreamUrl;
			mArtistName = mAlbumName = STREAM;
			return;
		}
		final Cursor c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATA },
				MediaStore.Audio.Media._ID + "=?", new String[] { String.valueOf(id) }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				final boolean decode = mSettings.enableCyrillicTagsRecog();
				mTrackName = decode ? EncodingUtils.checkAndDecodeIfNeeded(c.getString(0), null, null) : c.getString(0);
				mArtistName = decode ? EncodingUtils.checkAndDecodeIfNeeded(c.getString(1), null, null) : c.getString(1);
				mAlbumName = decode ? EncodingUtils.checkAndDecodeIfNeeded(c.getString(2), null, null) : c.getString(2);
				mAlbumId = c.getLong(3);
				mArtistId = c.getLong(4);
				mData = c.getString(5);
			}
			c.close();
		}
	}

	// ------------------------------------------------------------------ changes

	/**
	 * Broadcasts what changed and brings the artwork, remote controls, shake/flip, notification,
	 * floating player and widgets up to date, then saves the queue.
	 */
	private void notifyChange(String what) {
		sendBroadcast(new Intent(what));
		final boolean playing = isPlaying();
		final boolean queueChanged = QUEUE_CHANGED.equals(what) || QWTO.equals(what);
		if (queueChanged) {
			mQueueChanged = true;
		}
		if (!PLAYSTATE_CHANGED.equals(what)) {
			mArtworkLoader.pushUpdate();
		}
		if (META_CHANGED.equals(what)) {
			updateRemoteMetadata();
		}
		if (mRemoteControlsSet) {
			mRemoteControls.setRemotePlaystate(playing, mCurrentId != -1 && !mStopped, position());
		}
		mSensetiveHelper.setPlayState(playing);
		if (playing && !mNotificationShown || mNotificationShown && META_CHANGED.equals(what)) {
			mNotificationHelper.OnBuildNotification();
			mNotificationShown = true;
		} else if (mNotificationShown) {
			mNotificationHelper.OnUpdatePlayState();
		}
		// Paused, the notification can be swiped away.
		if (!playing) {
			stopForeground(false);
		}
		if (mFloating) {
			mFloatHelper.notifyChange(queueChanged ? QUEUE_CHANGED : what);
		}
		updateWidgets();
		if (!PLAYSTATE_CHANGED.equals(what)) {
			saveQueue(queueChanged);
		}
	}

	/** Lock-screen fields are left out as the settings say; the album artist is the artist. */
	private void updateRemoteMetadata() {
		if (mRemoteControlsSet) {
			final String artist = mSettings.showlockscreenartist() ? mArtistName : null;
			mRemoteControls.updateRemoteMetadata(mSettings.showlockscreensong() ? mTrackName : null, artist, artist,
					mSettings.showlockscreenalbum() ? mAlbumName : null, mSettings.showlockscreenalbumart() ? getAlbumArt() : null,
					duration(), position(), isPlaying());
		}
	}

	private void updateWidgets() {
		MediaAppWidgetProvider4x1.getInstance().performUpdate(this, null, mErrorState);
		MediaAppWidgetProvider4x2.getInstance().performUpdate(this, null, mErrorState);
	}

	private void saveQueue(boolean full) {
		final SharedPreferences.Editor ed = mPrefs.edit();
		mQueue.save(ed, full, mCardId);
		ed.putInt("cardid", mCardId);
		ed.putString("stream_url", mStreamUrl);
		ed.apply();
	}

	/** The id of the storage the library's ids belong to; -1 when the provider has none. */
	private int getCardId() {
		final Cursor c = MusicUtils.query(this, Uri.parse("content://media/external/fs_id"), null, null, null, null);
		int id = -1;
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getInt(0);
			}
			c.close();
		}
		return id;
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				if (mSettings.pauseonheadsetunplug() && isPlaying()) {
					pause();
					mPausedByUnplug = true;
				}
			} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				// The sticky state sent on registering is no plug-in.
				if (intent.getIntExtra("state", 0) == 1 && !isInitialStickyBroadcast() && !isPlaying()
						&& mSettings.resumeonheadsetplug() && (mPausedByUnplug || !mSettings.resumeonlyafterunplug())) {
					play();
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				if (mFloating) {
					mFloatHelper.hideOnLockIfNeeded();
				}
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				if (mFloating && !mInForeground) {
					mFloatHelper.showFloat();
				}
			} else {
				// New cover art was downloaded.
				mArtworkLoader.requestReload();
			}
		}
	};

	// ------------------------------------------------------------------ binder

	private final IBinder mBinder = new IMediaPlaybackService.Stub() {
		@Override public boolean isPlaying() { return MediaPlaybackService.this.isPlaying(); }
		@Override public void play() { MediaPlaybackService.this.play(); }
		@Override public void pause() { MediaPlaybackService.this.pause(); }
		@Override public void next() { gotoNext(true); }
		@Override public void prev() { MediaPlaybackService.this.prev(); }
		@Override public void seek(long pos) { MediaPlaybackService.this.seek(pos); }
		@Override public long position() { return MediaPlaybackService.this.position(); }
		@Override public long duration() { return MediaPlaybackService.this.duration(); }
		@Override public int getRepeatMode() { return MediaPlaybackService.this.getRepeatMode(); }
		@Override public int getShuffleMode() { return MediaPlaybackService.this.getShuffleMode(); }
		@Override public void setRepeatMode(int repeatmode) { MediaPlaybackService.this.setRepeatMode(repeatmode); }
		@Override public void setShuffleMode(int shufflemode) { MediaPlaybackService.this.setShuffleMode(shufflemode); }
		@Override public String getTrackName() { return MediaPlaybackService.this.getTrackName(); }
		@Override public String getArtistName() { return MediaPlaybackService.this.getArtistName(); }
		@Override public String getAlbumName() { return MediaPlaybackService.this.getAlbumName(); }
		@Override public long getAudioId() { return MediaPlaybackService.this.getAudioId(); }
		@Override public long getAlbumId() { return MediaPlaybackService.this.getAlbumId(); }
		@Override public long getArtistId() { return MediaPlaybackService.this.getArtistId(); }
		@Override public long[] getQueue() { return MediaPlaybackService.this.getQueue(); }
		@Override public int getQueuePosition() { return MediaPlaybackService.this.getQueuePosition(); }
		@Override public void open(long[] list, int position) { MediaPlaybackService.this.open(list, position); }
		@Override public void openUrl(String url) { MediaPlaybackService.this.openUrl(url); }
		@Override public void enqueue(long[] list, int action) { MediaPlaybackService.this.enqueue(list, action); }
		@Override public void sheduleQueue(long[] list) { MediaPlaybackService.this.sheduleQueue(list); }
		@Override public boolean isQueueOverriden() { return MediaPlaybackService.this.isQueueOverriden(); }
		@Override public void skipEnqueued() { MediaPlaybackService.this.skipEnqueued(); }
		@Override public void setQueuePosition(int index) { MediaPlaybackService.this.setQueuePosition(index); }
		@Override public void setNextPosition(int index) { MediaPlaybackService.this.setNextPosition(index); }
		@Override public int removeTrack(long id) { return MediaPlaybackService.this.removeTrack(id); }
		@Override public int removeTracks(int first, int last) { return MediaPlaybackService.this.removeTracks(first, last); }
		@Override public void moveQueueItem(int from, int to) { MediaPlaybackService.this.moveQueueItem(from, to); }
		@Override public boolean takeQueueChange() { return MediaPlaybackService.this.takeQueueChange(); }
		@Override public void shuffleAll() { MediaPlaybackService.this.shuffleAll(); }
		@Override public boolean getFloatingMode() { return MediaPlaybackService.this.getFloatingMode(); }
		@Override public void toggleFloatingMode() { MediaPlaybackService.this.toggleFloatingMode(); }
		@Override public int getAudioSessionId() { return mServer.getAudioSessionId(); }
		@Override public float[] getFFT() { return mServer.getFFT(); }

		@Override public void setVisualizer(boolean enabled) { mServer.setRecordVisualization(enabled); }

		// Effects 0-4 are AudioEffects; 5, the balance, lives in the server.
		@Override public boolean isEffectEnabled(int fx) {
			return fx == AudioEffects.Balance ? mServer.isBalancingEnabled() : mServer.getAudioEffects().isEffectEnabled(fx);
		}

		@Override public float getEffectParamValue(int fx, int param) {
			return fx == AudioEffects.Balance ? mServer.getBalance() : mServer.getAudioEffects().getEffectParamValue(fx, param);
		}

		@Override public void setEffectEnabled(int fx, boolean enabled) {
			if (fx == AudioEffects.Balance) {
				mServer.setBalancingEnabled(enabled);
			} else {
				mServer.getAudioEffects().setEffectEnabled(fx, enabled);
			}
		}

		@Override public void adjustEffectParam(int fx, int param, float value) {
			if (fx == AudioEffects.Balance) {
				mServer.setBalance(value);
			} else {
				mServer.getAudioEffects().ajustEffectParam(fx, param, value);
			}
		}

		/** The balance is stored as it is set. */
		@Override public void saveEffectState(int fx) {
			if (fx != AudioEffects.Balance) {
				mServer.getAudioEffects().saveEffectState(fx);
			}
		}

		@Override public int getSleepTime() { return mSleepTimer.getSleepTime(); }
		@Override public boolean getTimerEndmode() { return mSleepTimer.getEndMode(); }

		@Override public void SetSleepTimer(int ms, boolean untilEnd) {
			mSleepTimer.SetSlepTimer(ms, untilEnd);
			mSleepTimer.save(mPrefs);
		}

		@Override public void setTimerEndmode(boolean untilEnd) {
			mSleepTimer.SetSlepTimerStopMode(untilEnd);
			mSleepTimer.save(mPrefs);
		}
	};
}
