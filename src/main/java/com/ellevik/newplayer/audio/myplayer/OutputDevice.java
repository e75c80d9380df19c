/*
 * Wraps an AudioTrack to write audio data, combine two volume factors, and estimate how much
 * written audio is still queued. write() adds to a byte counter, and flush() resets that counter
 * along with the head-position tracking. getRemainingPlaybackTimeMillis and
 * getRationaleBufferingAmount compare the counter with a 64-bit playback head, which is built from
 * the track's 32-bit position plus a wrap count.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.annotation.SuppressLint;
import android.media.AudioTrack;
import android.util.Log;

import com.ellevik.newplayer.classes.Utils;

import java.nio.ByteBuffer;

final class OutputDevice {

	private static final boolean HasLollipop = Utils.hasLollipop();
	private final long bufferSizeBytes;
	private final int mBufferSizeMillis;
	private final int mSampleRate;
	private final int frameSizeBytes;
	private final int mAudioSessionID;
	private final AudioTrack mTrack;

	// Used for tracking playback progress
	private int playbackHeadWrapCount;
	private long lastPlaybackHeadPosition, bytesWritten;

	private float iVolume = 1f, Volume = 1f;

	private byte[] tempDataHolder = null;

	OutputDevice(AudioTrack track, long bufferSize, int sampleRate, int frameSizeInBytes) {
		this.mTrack = track;
		this.mAudioSessionID = mTrack.getAudioSessionId();
		this.bufferSizeBytes = bufferSize;
		this.mSampleRate = sampleRate;
		this.frameSizeBytes = frameSizeInBytes;
		// Whole frames in the buffer are converted to milliseconds and rounded up; e.g. 17640
		// bytes with 4-byte frames at 44100 Hz gives 4410 frames, 4410 * 1000 / 44100 = 100 ms.
		mBufferSizeMillis = (int) Math.ceil((double) (bufferSizeBytes / frameSizeBytes * 1000f) / mSampleRate);
		Log.i(getClass().getSimpleName(), "initBuffer:" + mBufferSizeMillis + " ms");

	}

	void play() {
		mTrack.play();
	}

	void pause() {
		mTrack.pause();
	}

	void setVolume(float volume) {
		if (Volume != volume) {
			Volume = volume;
			updateVolume();
		}
	}

	float getIVolume() {
		return iVolume;
	}

	void setIVolume(float IVolume) {
		if (iVolume != IVolume) {
			iVolume = IVolume;
			updateVolume();
		}
	}

	@SuppressWarnings("deprecation")
	private void updateVolume() {
		// The track gets the product of both factors; e.g. Volume 0.5 and iVolume 0.8 play at 0.4.
		// Exceptions from the track are swallowed, so the fields keep the new value even when the
		// track rejects it.
		final float volume = Volume * iVolume;
		try {
			if (HasLollipop) {
				mTrack.setVolume(volume);
			} else {
				mTrack.setStereoVolume(volume, volume);
			}
		} catch (Exception e) {
		}
	}

	int getAudioSessionId() {
		return mAudioSessionID;
	}

	// update bytesWritten.
	@SuppressLint("InlinedApi")
	int write(ByteBuffer audioData, int sizeInBytes) {
		int res;
		if (HasLollipop) {
			res = mTrack.write(audioData, sizeInBytes, AudioTrack.WRITE_BLOCKING);
		} else {
			// The byte array is sized to the first buffer's capacity and then reused; get()
			// advances the buffer's position by sizeInBytes.
			if (tempDataHolder == null) {
				tempDataHolder = new byte[audioData.capacity()];
			}
			audioData.get(tempDataHolder, 0, sizeInBytes);
			res = mTrack.write(tempDataHolder, 0, sizeInBytes);
		}
		if (res > 0) {
			bytesWritten += res;
		}
		return res;
	}

	void flush() {
		// Only acts while not playing and after something was written; the head tracking is reset
		// so the next reading starts a fresh wrap count.
		if (!isPlaying() && bytesWritten != 0) {
			mTrack.flush();
			bytesWritten = 0;
			lastPlaybackHeadPosition = 0;
			playbackHeadWrapCount = 0;
		}
	}

	boolean isPlaying() {
		return mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	boolean isInitialized() {
		return mTrack.getState() == AudioTrack.STATE_INITIALIZED;
	}

	boolean release() {
		try {
			mTrack.release();

			return true;
		} catch (Exception e) {
		}
		return false;
	}

	boolean isEmpty() {
		return bytesWritten == 0;
	}

	long getBufferSizeBytes() {
		return bufferSizeBytes;
	}

	long getRemainingPlaybackTimeMillis() {
		if (!isPlaying() || isEmpty())
			return 0;
		// Frames written minus frames played; e.g. 8820 frames queued at 44100 Hz give 200 ms,
		// capped at the buffer length.
		final long samplesRemaining = (bytesWritten / frameSizeBytes - getPlaybackHeadPossition());

		if (samplesRemaining <= 0)
			return 0;

		long milis = (samplesRemaining * 1000) / mSampleRate;
		if (milis > mBufferSizeMillis) {
			milis = mBufferSizeMillis;
		}
		return milis;
	}

	long getRationaleBufferingAmount() {
		if (bytesWritten == 0)
			return bufferSizeBytes;

		// Bytes still queued, clamped to 0..bufferSizeBytes; before any write the full buffer size
		// is returned.
		final long bytesPlayed = getPlaybackHeadPossition() * frameSizeBytes, left = bytesWritten - bytesPlayed;

		if (left < 0)
			return 0;

		if (left > bufferSizeBytes)
			return bufferSizeBytes;
		return left;
	}

	private long getPlaybackHeadPossition() {
		// getPlaybackHeadPosition() returns a value intended to be
		// used as an unsigned 32-bit integer, but some vendors use
		// different types in their AudioTrack implementation, thus
		// this counter-hack to make sure the value remains sane.
		final long PlaybackHeadPosition = 0xFFFFFFFFL & mTrack.getPlaybackHeadPosition();
		// A reading smaller than the previous one is counted as a 32-bit wrap, and the count forms
		// the upper half of the returned position, so each call updates this state.
		if (lastPlaybackHeadPosition > PlaybackHeadPosition) {
			++playbackHeadWrapCount;
		}
		lastPlaybackHeadPosition = PlaybackHeadPosition;
		return ((long) playbackHeadWrapCount << 32) + PlaybackHeadPosition;

	}

}
