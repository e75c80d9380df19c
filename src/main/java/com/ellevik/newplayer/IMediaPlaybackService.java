package com.ellevik.newplayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The face MediaPlaybackService shows to bound clients (MusicUtils.sService). Written in the
 * AIDL style: every call may throw RemoteException, and -1 / null stand for "none".
 */
public interface IMediaPlaybackService extends IInterface
{
	/**
	 * The service's binder. UI and service share one process, so asInterface hands back the
	 * Stub itself.
	 */
	public static abstract class Stub extends Binder implements IMediaPlaybackService
	{
		private static final String DESCRIPTOR = "com.ellevik.newplayer.IMediaPlaybackService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IMediaPlaybackService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			return (IMediaPlaybackService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}

	// Playback
	boolean isPlaying() throws RemoteException;
	void play() throws RemoteException;
	void pause() throws RemoteException;
	/** A user skip forward, like gotoNext(true). */
	void next() throws RemoteException;
	void prev() throws RemoteException;
	/** ms */
	void seek(long pos) throws RemoteException;
	/** ms */
	long position() throws RemoteException;
	/** ms */
	long duration() throws RemoteException;
	/** 0 off, 1 once, 2 all */
	int getRepeatMode() throws RemoteException;
	/** 0 off, 1 on */
	int getShuffleMode() throws RemoteException;
	void setRepeatMode(int repeatmode) throws RemoteException;
	void setShuffleMode(int shufflemode) throws RemoteException;

	// Current track (-1 / null for none)
	String getTrackName() throws RemoteException;
	String getArtistName() throws RemoteException;
	String getAlbumName() throws RemoteException;
	long getAudioId() throws RemoteException;
	long getAlbumId() throws RemoteException;
	long getArtistId() throws RemoteException;

	// Queue
	long[] getQueue() throws RemoteException;
	/** Index of the current track in getQueue(), -1 for none. */
	int getQueuePosition() throws RemoteException;
	/** Replaces the queue with list, opened at position (< 0: a random one), and plays. */
	void open(long[] list, int position) throws RemoteException;
	/** Plays a URL or file path that is not in the library as a one-item stream queue. */
	void openUrl(String url) throws RemoteException;
	/** action 1: append and play the first added now; 2: insert after the current track; 3: append. */
	void enqueue(long[] list, int action) throws RemoteException;
	/** ServiceQueue.sheduleQueue: a pending queue that takes over at the next track. */
	void sheduleQueue(long[] list) throws RemoteException;
	boolean isQueueOverriden() throws RemoteException;
	void skipEnqueued() throws RemoteException;
	/** Jumps to the index and plays it. */
	void setQueuePosition(int index) throws RemoteException;
	/** ServiceQueue.setNextPosition */
	void setNextPosition(int index) throws RemoteException;
	int removeTrack(long id) throws RemoteException;
	int removeTracks(int first, int last) throws RemoteException;
	void moveQueueItem(int from, int to) throws RemoteException;
	/** True once after the queue changed (test-and-clear). */
	boolean takeQueueChange() throws RemoteException;
	/** Shuffle on, every song opened at a random position (ServiceQueue.shuffleAll), and plays. */
	void shuffleAll() throws RemoteException;

	// Floating player
	boolean getFloatingMode() throws RemoteException;
	void toggleFloatingMode() throws RemoteException;

	// Visualizer
	/** 0 for none */
	int getAudioSessionId() throws RemoteException;
	float[] getFFT() throws RemoteException;
	void setVisualizer(boolean enabled) throws RemoteException;

	// Effects: 0-4 AudioEffects (EQ, preamp, compressor, bass, treble), 5 balance
	boolean isEffectEnabled(int fx) throws RemoteException;
	float getEffectParamValue(int fx, int param) throws RemoteException;
	void setEffectEnabled(int fx, boolean enabled) throws RemoteException;
	void adjustEffectParam(int fx, int param, float value) throws RemoteException;
	void saveEffectState(int fx) throws RemoteException;

	// Sleep timer
	/** ms left */
	int getSleepTime() throws RemoteException;
	boolean getTimerEndmode() throws RemoteException;
	/** ms; 0 cancels (SleepTimer.SetSlepTimer). untilEnd: let the track play to its end. */
	void SetSleepTimer(int ms, boolean untilEnd) throws RemoteException;
	void setTimerEndmode(boolean untilEnd) throws RemoteException;
}
