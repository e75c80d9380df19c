/*
 * Keeps one process-wide copy of the platform's native music output sample rate, read when the
 * class loads. Callers read it with getNative, and readRate re-queries the platform and reports
 * whether the value changed.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.media.AudioManager;
import android.media.AudioTrack;

/*
caches the native output sample rate and detects when it changes
 */
final class SampleRate {

	private static final SampleRate sInstance = new SampleRate(AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC));
	private int mNativeOutputRate;

	static int getNative() {
		return sInstance.getRate();
	}

	static boolean readRate() {
		return sInstance.checkRate();
	}

	private SampleRate(int sampleRate) {
		synchronized (this) {
			mNativeOutputRate = sampleRate;
		}
	}

	private int getRate() {
		synchronized (this) {
			return mNativeOutputRate;
		}
	}

	/**
	 * The query and the update run under the same lock as getRate, so a reader never sees a
	 * half-applied change; this returns true only when the new rate differs.
	 */
	private boolean checkRate() {
		synchronized (this) {
			final int newRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
			if (newRate != mNativeOutputRate) {
				mNativeOutputRate = newRate;
				return true;
			}
			return false;
		}
	}

}
