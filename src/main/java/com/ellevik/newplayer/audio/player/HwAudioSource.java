/*
 * Plays a file through BASS using Android's hardware decoder. HwCodec pushes decoded PCM into the
 * push stream DecodeBuffer, and DecoderProc, the callback behind the decode stream PlaySource,
 * reads it back whenever the BASS mixer asks for data. PlaySource plays only once attach adds it
 * to a mixer; it is paused through mixer flags and faded with volume envelopes. Seeks reach the
 * callback thread through mSeekToUs, and BASS syncs report the end, the crossfade start and the
 * release to the owning InternalPlayer.
 */
package com.ellevik.newplayer.audio.player;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSmix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

class HwAudioSource implements AudioSourceUtils.AudioSource {
	private double AutofadeDuration;
	/**
	 * Handle of the sync that starts the crossfade; zero when none is set.
	 */
	int StartFaderSync;

	private HwCodec mDecoder;
	private final long mDurationUS, mDurationMilis, mDurationBytes;
	/**
	 * Written on the decoding callback thread and read by getCurrentPosition on other threads.
	 */
	private volatile long mPositionUs;

	private final int PlaySource;
	private int MixerOutput;
	private final int DecodeBuffer;
	private volatile boolean isReleased;
	private final String Path;
	private final InternalPlayer mOwner;
	/**
	 * Pending seek target in microseconds, where -1 means none; seek stores it and DecoderProc
	 * consumes it.
	 */
	private final AtomicLong mSeekToUs = new AtomicLong(-1);
	private HwAudioSource(HwCodec decoder, String path, InternalPlayer owner) {
		this.mDecoder = decoder;
		
		// PlaySource has no output of its own; its data comes from DecoderProc.
		PlaySource = BASS.BASS_StreamCreate(mDecoder.SampleRate,
				mDecoder.Channels,
				BASS.BASS_STREAM_DECODE,
				DecoderProc, null);
		
		// DecodeBuffer is the push stream that HwCodec fills and DecoderProc drains.
		DecodeBuffer = BASS.BASS_StreamCreate(mDecoder.SampleRate,
				mDecoder.Channels,
				BASS.BASS_STREAM_DECODE, BASS.STREAMPROC_PUSH, null);
		Path = path;
		mOwner = owner;

		mDurationUS = mDecoder.Duration;
		// Track length in bytes of PlaySource's 16-bit format; e.g. 180 s at 44100 Hz stereo is
		// 180*44100*4 = 31,752,000 bytes.
		mDurationBytes = BASS.BASS_ChannelSeconds2Bytes(PlaySource,
				mDurationUS / 1000000d);
		mDurationMilis = mDurationUS / 1000;

		BASS.BASS_ChannelSetSync(PlaySource, BASS.BASS_SYNC_END, 0, EndSync, 0);
		// Freeing PlaySource fires this sync, which releases the extractor and the codec.
		BASS.BASS_ChannelSetSync(PlaySource, BASS.BASS_SYNC_FREE, 0,
				ReleaseSync, 0);
	}

	public void play() {
		BASSmix.BASS_Mixer_ChannelFlags(PlaySource, 0, BASSmix.BASS_MIXER_PAUSE);
	}

	public void pause() {
		BASSmix.BASS_Mixer_ChannelFlags(PlaySource,
				BASSmix.BASS_MIXER_PAUSE, BASSmix.BASS_MIXER_PAUSE);
	}

	public long getCurrentPosition() {
		return mPositionUs / 1000;
	}

	public long getDuration() {
		return mDurationMilis;
	}

	/**
	 * Both streams go back to byte 0 while the real target reaches the decoder through mSeekToUs,
	 * so PlaySource's byte count now starts at the seek point; updateAutoFader allows for this.
	 * The target is capped at the duration, e.g. 5000 ms become 5,000,000 µs.
	 */
	public void seek(long milis) {
		BASS.BASS_ChannelSetPosition(PlaySource, 0, BASS.BASS_POS_BYTE);
		BASS.BASS_ChannelSetPosition(DecodeBuffer, 0, BASS.BASS_POS_BYTE);
		long seektoUS = milis * 1000;
		if (seektoUS > mDurationUS)
			seektoUS = mDurationUS;
		mSeekToUs.set(seektoUS);
		mPositionUs = seektoUS;
		this.updateAutoFader();
	}

	public void attach(int mixer) {
		MixerOutput = mixer;
		BASSmix.BASS_Mixer_StreamAddChannel(MixerOutput, PlaySource,
				BASSmix.BASS_MIXER_DOWNMIX);
	}

	public void detach() {
		MixerOutput = 0;
		BASSmix.BASS_Mixer_ChannelRemove(PlaySource);
	}

	/**
	 * Marks the source released and detached at once. With async true the stop and free calls run
	 * on a new thread, so the caller does not wait.
	 */
	public void free(boolean async) {
		this.isReleased = true;
		this.MixerOutput = 0;
		if (async) {
			new Thread() {
				@Override
				public void run() {
					BASS.BASS_ChannelStop(PlaySource);
					BASS.BASS_StreamFree(PlaySource);
					BASS.BASS_ChannelStop(DecodeBuffer);
					BASS.BASS_StreamFree(DecodeBuffer);
				}
			}.start();
		} else {
			BASS.BASS_ChannelStop(PlaySource);
			BASS.BASS_StreamFree(PlaySource);
			BASS.BASS_ChannelStop(DecodeBuffer);
			BASS.BASS_StreamFree(DecodeBuffer);
		}
	}

	public boolean isReleased() {
		return this.isReleased;
	}

	public boolean isAttached() {
		return this.MixerOutput != 0;
	}

	public String getPath() {
		return this.Path;
	}

	public void setUpAutoFader(double durationSeconds) {
		this.AutofadeDuration = durationSeconds;
		this.updateAutoFader();
	}

	/**
	 * Replaces any earlier start sync. decoderpos is the track position in bytes and chanpos is
	 * the stream's own count since the last seek, so the sync lands fadur bytes before the end.
	 * Example: with 31,752,000 total bytes, a 5 s fade (882,000 bytes), a seek to 60 s
	 * (10,584,000) and chanpos 0, the sync is at 20,286,000 bytes, which is 115 s after the seek
	 * and 5 s before the end.
	 */
	private void updateAutoFader() {
		if (StartFaderSync != 0)
			BASS.BASS_ChannelRemoveSync(PlaySource, StartFaderSync);

		long fadur = BASS.BASS_ChannelSeconds2Bytes(PlaySource,
				AutofadeDuration);
		long decoderpos = BASS.BASS_ChannelSeconds2Bytes(PlaySource,
				mPositionUs / 1000000d);
		long chanpos = BASS.BASS_ChannelGetPosition(PlaySource, BASS.BASS_POS_BYTE);
		long starpos = mDurationBytes - fadur - decoderpos + chanpos;
		StartFaderSync = BASS.BASS_ChannelSetSync(PlaySource,
				BASS.BASS_SYNC_POS, starpos, CrossfadeStartSync, 0);
	}

	/**
	 * The envelope runs from full volume to silence over the duration in bytes of the mixer's
	 * format. With setSync, the pending start sync is dropped and a sync at the current position
	 * plus the fade length reports the source as ended.
	 */
	public void fadeAway(double durationSeconds, boolean setSync) {
		BASSmix.BASS_MIXER_NODE[] nodes = new BASSmix.BASS_MIXER_NODE[] {
				new BASSmix.BASS_MIXER_NODE(0, 1),
				new BASSmix.BASS_MIXER_NODE(
						BASS.BASS_ChannelSeconds2Bytes(MixerOutput,
								durationSeconds), 0f) };
		BASSmix.BASS_Mixer_ChannelSetEnvelope(PlaySource,
				BASSmix.BASS_MIXER_ENV_VOL, nodes, nodes.length);
		if (setSync) {
			if (StartFaderSync != 0) {
				BASS.BASS_ChannelRemoveSync(PlaySource, StartFaderSync);
				StartFaderSync = 0;
			}
			BASS.BASS_ChannelSetSync(
					PlaySource,
					BASS.BASS_SYNC_POS,
					BASS.BASS_ChannelGetPosition(PlaySource, BASS.BASS_POS_BYTE)
							+ BASS.BASS_ChannelSeconds2Bytes(PlaySource,
									durationSeconds), CrossfadeEndSync, 0);
		}
	}

	/**
	 * Same envelope reversed: silence rising to full volume.
	 */
	public void fadeIn(double durationSeconds) {
		BASSmix.BASS_MIXER_NODE[] nodes = new BASSmix.BASS_MIXER_NODE[] {
				new BASSmix.BASS_MIXER_NODE(0, 0),
				new BASSmix.BASS_MIXER_NODE(
						BASS.BASS_ChannelSeconds2Bytes(MixerOutput,
								durationSeconds), 1f) };
		BASSmix.BASS_Mixer_ChannelSetEnvelope(PlaySource,
				BASSmix.BASS_MIXER_ENV_VOL, nodes, nodes.length);
	}

	private final BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			ended();
		}
	};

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

	private final BASS.SYNCPROC ReleaseSync = new BASS.SYNCPROC() {
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user) {
			mDecoder.release();
		}
	};

	/**
	 * Called on the BASS thread each time PlaySource needs data. If seek stores a new target while
	 * the decoder is seeking, compareAndSet fails and the loop seeks again, so the latest target
	 * wins.
	 */
	BASS.STREAMPROC DecoderProc = new BASS.STREAMPROC() {

		@Override
		public int STREAMPROC(int handle, ByteBuffer buffer, int length,
				Object user) {
			long Seekto;
			int res;

			while (true) {
				Seekto = mSeekToUs.get();
				if (Seekto < 0)
					break;
				mDecoder.seek(Seekto);
				mDecoder.flush();
				if (mSeekToUs.compareAndSet(Seekto, -1))
					break;
			}
			// Puts at most one decoded buffer into DecodeBuffer, then returns up to length bytes
			// of whatever DecodeBuffer holds.
			res = mDecoder.decode(DecodeBuffer);

			switch (res) {
			// ENDED resets the decoder's state but still returns what is left in DecodeBuffer.
			case HwCodec.ENDED:
				mDecoder.flush();
				// falls through
			default:
				mPositionUs = mDecoder.getPosition();
				return BASS.BASS_ChannelGetData(DecodeBuffer, buffer, length);
			// ERROR ends PlaySource at once.
			case HwCodec.ERROR:
				return BASS.BASS_STREAMPROC_END;
			}
		}
	};

	private void ended() {
		mOwner.OnSourceEnded(this);
	}

	private void triggerFader() {
		mOwner.OnSourceWantsFadeAway(this);
	}

	static HwAudioSource create(String path, InternalPlayer owner)
			throws IOException {
		HwCodec decoder = HwCodec.create(path);
		// The IOException lets AudioSourceUtils fall back to the software source.
		if (decoder == null)
			throw new IOException("Hardware decoder has failed");
		return new HwAudioSource(decoder, path, owner);
	}
}
