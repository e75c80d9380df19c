/*
 * Base class for one playable source on a BASS channel, reporting to a MyPlayer. It either creates
 * a custom decode stream fed by onDecode, or adopts a handle created elsewhere. Both constructors
 * register an end sync that calls the player's onSourceEnded. Crossfading works in two steps:
 * setUpAutoFader places a position sync that asks the player to fade this source out, and fadeAway
 * applies a volume envelope on the mixer channel and can set a sync that ends the source when the
 * fade finishes. srcLock keeps seeking and freeing from overlapping.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.annotation.SuppressLint;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSmix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

abstract class Stream {
	
	/**
	 * Held by seek and by free, so a channel is never freed while a seek is still using it.
	 */
	private final ReentrantLock srcLock = new ReentrantLock();

	private final MyPlayer hostPlayer;

	private final int PlaySource;

	private final StreamParams streamParams;

	Stream(int sampleRate, int channels, StreamParams params, MyPlayer player) throws IOException {
		this.hostPlayer = player;
		// The decode-only stream pulls its samples from DecoderProc, so a subclass using this
		// constructor must override onDecode.
		this.PlaySource = BASS.BASS_StreamCreate(sampleRate, channels, BASS.BASS_STREAM_DECODE, new DecoderProc(), null);
		if (PlaySource == 0) {
			throw new IOException("Can not allocate stream, error: " + BASS.BASS_ErrorGetCode());
		}
		// The new handle is written back into the params, which the caller supplied.
		params.handle = PlaySource;
		this.streamParams = params;
		BASS.BASS_ChannelSetSync(PlaySource, BASS.BASS_SYNC_END, 0, EndSync, 0);
		
	}
	
	Stream(StreamParams params, MyPlayer player) {
		
		// track current source
		this.PlaySource = params.handle;

		this.hostPlayer = player;
		this.streamParams = params;
		// track end of stream
		BASS.BASS_ChannelSetSync(PlaySource, BASS.BASS_SYNC_END, 0, EndSync, 0);
	}

	public int streamHandle() {
		return PlaySource;
	}

	public boolean isLocal() {
		return streamParams.isLocal;
	}

	public abstract long getCurrentPosition();

	public abstract long getDuration();

	protected abstract long getDurationBytes();

	public final void seek(long milis) {
		srcLock.lock();
		try {
			onSeek(milis);
		} finally {
			srcLock.unlock();
		}
	}

	protected abstract void onSeek(long milis);

	public void resyncPosition() {
	}

	public void free(boolean async) {

		// When the lock is busy, for example during a seek, the free waits on a new thread instead
		// of blocking the caller. The channel is stopped before it is freed on both paths.
		if (async || !srcLock.tryLock()) {

			new Thread() {
				@Override
				public void run() {
					srcLock.lock();
					try {
						BASS.BASS_ChannelStop(PlaySource);
						BASS.BASS_StreamFree(PlaySource);
					} finally {
						srcLock.unlock();
					}
				}
			}.start();
		} else {
			try {
				BASS.BASS_ChannelStop(PlaySource);
				BASS.BASS_StreamFree(PlaySource);
			} finally {
				srcLock.unlock();
			}
		}
	}

	public void applyReplayGain(ReplayGainManager.GainController gainConrtoler) {
		if ((gainConrtoler != null) && (streamParams.gain != null)) {
			gainConrtoler.apply(streamParams.gain, PlaySource);
		}
	}
	
	
	public void setUpAutoFader(double durationSecs) {
		if (StartFaderSync != 0) {
			BASS.BASS_ChannelRemoveSync(PlaySource, StartFaderSync);
			StartFaderSync = 0;
		}
		// The sync sits durationSecs before the end. For example, on a 10,000,000-byte track with
		// 2 s of 44.1 kHz 16-bit stereo (352,800 bytes), it fires at byte 9,647,200. If the fade
		// is as long as the track or longer, no sync is set.
		final long starpos = getDurationBytes() - BASS.BASS_ChannelSeconds2Bytes(PlaySource, durationSecs);
		if (starpos > 0) {
			StartFaderSync = BASS.BASS_ChannelSetSync(PlaySource, BASS.BASS_SYNC_POS, starpos, CrossfadeStartSync, 0);
		}
	}

	@SuppressLint("UseValueOf")
	public void fadeAway(double durationSecs, boolean setSync, int mixer) {

		final Float val = new Float(1);
		// The fade starts from the level the current envelope reports when its position is above
		// 0, otherwise from full volume.
		long envelopePos = BASSmix.BASS_Mixer_ChannelGetEnvelopePos(PlaySource, BASSmix.BASS_MIXER_ENV_VOL, val);
		final BASSmix.BASS_MIXER_NODE[] Fader = new BASSmix.BASS_MIXER_NODE[2];
		Fader[0] = new BASSmix.BASS_MIXER_NODE(0, envelopePos > 0 ? val : 1F);
		// The end node is converted with the mixer handle, so the fade length is measured in the
		// mixer's byte format.
		Fader[1] = new BASSmix.BASS_MIXER_NODE(BASS.BASS_ChannelSeconds2Bytes(mixer, durationSecs), 0f);
		BASSmix.BASS_Mixer_ChannelSetEnvelope(PlaySource, BASSmix.BASS_MIXER_ENV_VOL, Fader, 2);
		if (setSync) {
			if (StartFaderSync != 0) {
				BASS.BASS_ChannelRemoveSync(PlaySource, StartFaderSync);
				StartFaderSync = 0;
			}
			// The end sync is measured in this channel's own bytes from its current position. When
			// it fires, it reports the source as ended, just as the natural end sync does.
			final long pos = BASS.BASS_ChannelGetPosition(PlaySource, BASS.BASS_POS_BYTE) + BASS.BASS_ChannelSeconds2Bytes(PlaySource, durationSecs);
			BASS.BASS_ChannelSetSync(PlaySource, BASS.BASS_SYNC_POS, pos, CrossfadeEndSync, null);
		}
	}

	public void fadeIn(double durationSecs, int mixer) {
		final BASSmix.BASS_MIXER_NODE[] FaderIn = new BASSmix.BASS_MIXER_NODE[2];
		FaderIn[0] = new BASSmix.BASS_MIXER_NODE(0, 0f);
		FaderIn[1] = new BASSmix.BASS_MIXER_NODE(BASS.BASS_ChannelSeconds2Bytes(mixer, durationSecs), 1f);
		BASSmix.BASS_Mixer_ChannelSetEnvelope(PlaySource, BASSmix.BASS_MIXER_ENV_VOL, FaderIn, 2);
	}

	protected boolean startTrackingMetadata() {
		return false;
	}

	protected int onDecode(int handle, ByteBuffer buffer, int length, Object user) {
		throw new UnsupportedOperationException("You must override on decode if You want to use custom streams");
	}

	private final class DecoderProc implements BASS.STREAMPROC {
		@Override
		public final int STREAMPROC(int handle, ByteBuffer buffer, int length, Object user) {
			return onDecode(handle, buffer, length, user);
		}
	}

	protected final void postMetadata(Metadata meta) {
		hostPlayer.onMetadataUpdate(this, meta);
	}

	private final BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			ended();
		}
	};

	private void ended() {
		hostPlayer.onSourceEnded(this);
	}

	private final BASS.SYNCPROC CrossfadeEndSync = new BASS.SYNCPROC() {
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			ended();
		}

	};

	private final BASS.SYNCPROC CrossfadeStartSync = new BASS.SYNCPROC() {
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			triggerFader();
		}
	};

	private void triggerFader() {
		hostPlayer.onSourceWantsFadeAway(this);
	}

	/**
	 * Handle of the pending fade-start sync, or 0 when none is set. It is cleared before a new one
	 * is placed, so at most one is tracked.
	 */
	private int StartFaderSync;

	protected static final class StreamParams {
		boolean isLocal;
		int handle;
		ReplayGainManager.ReplayGain gain;
	}

}
