package com.ellevik.newplayer.audio.player;

import android.text.TextUtils;

import com.ellevik.newplayer.classes.MusicUtils;

import java.io.IOException;

class AudioSourceUtils {
	private AudioSourceUtils() {
	}

	/*
	 * Create an audio source using the decoder available on the system if
	 * hardware decoder has failed this tries to create a software audio source
	 */
	static AudioSource create(String path, InternalPlayer owner, boolean gapless)
			throws IOException {
		// TextUtils.isEmpty also rejects null.
		if (TextUtils.isEmpty(path))
			throw new IOException("prepare error bad path");

		// MediaCodec decoding needs Jelly Bean. Any failure there falls back to the software
		// source, whose IOException reaches the caller.
		if (gapless && MusicUtils.hasJellyBean()) {
			try {
				return HwAudioSource.create(path, owner);
			} catch (Exception hw) {
			}
		}
		return SWAudioSource.create(path, owner);
	}

	static interface AudioSource {
		public void seek(long milis);
		public void pause();
		public void play();
		public long getCurrentPosition();
		public long getDuration();

		public void attach(int mixer);
		public void detach();
		public void free(boolean async);
		public boolean isReleased();
		public boolean isAttached();
		public String getPath();

		public void setUpAutoFader(double duration);
		public void fadeAway(double duration, boolean AutoTrigger);
		public void fadeIn(double duration);
	}
}
