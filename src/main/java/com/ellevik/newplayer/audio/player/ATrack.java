/*
 * Wraps one Android AudioTrack that plays 16-bit stereo PCM as a stream at
 * MyPlayer.NativeSamleRate. initTrack builds the track, write pushes bytes into it, and play,
 * pause, flush and the volume setters act only while the track reports STATE_INITIALIZED;
 * otherwise they do nothing. resetTrack releases the track and returns both volumes and the
 * session id to their starting values.
 */
package com.ellevik.newplayer.audio.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ellevik.newplayer.classes.Utils;

class ATrack {
	int Buffer;
	public ATrack(int Buffer){
		this.Buffer=Buffer;
	}
	private AudioTrack mTrack;
	/**
	 * Two factors that updateVolume multiplies; e.g. Volume 0.8 and iVolume 0.5 give 0.4 on both
	 * channels.
	 */
	private float iVolume = 1, Volume = 1;
	/**
	 * Zero means no session yet. The first initTrack takes the system's id, and later tracks reuse
	 * it until resetTrack clears it.
	 */
	private int mAudioSessionID = 0;
	void play() {
		if (isInitialized())
			this.mTrack.play();
	}
	void pause() {
		if (isInitialized())
			mTrack.pause();
	}
	void setVolume(float volume) {
		if (this.Volume != volume) {
			this.Volume = volume;
			updateVolume();
		}
	}
	void setIVolume(float volume) {
		if (this.iVolume != volume) {
			this.iVolume = volume;
			updateVolume();
		}
	}
	/**
	 * Lollipop and later use setVolume, while older releases set both channels alike. Exceptions
	 * are swallowed, so a failed change leaves the previous level.
	 */
	void updateVolume() {
		if (isInitialized()) {
			float vol = this.Volume * this.iVolume;
			try {
				if (Utils.hasLollipop()) {
					this.mTrack.setVolume(vol);
				} else {
					this.mTrack.setStereoVolume(vol, vol);
				}
			} catch (Exception ex) {
			}
		}
	}
	int getAudioSessionId() {
		return this.mAudioSessionID;
	}
	/**
	 * Does nothing if a track already exists, so the first Buffer size stays until resetTrack.
	 */
	void initTrack() {
		if (this.mTrack == null) {
			if (this.mAudioSessionID == 0) {
				this.mTrack = new AudioTrack(AudioManager.STREAM_MUSIC,MyPlayer.NativeSamleRate,AudioFormat.CHANNEL_OUT_STEREO ,AudioFormat.ENCODING_PCM_16BIT,Buffer,AudioTrack.MODE_STREAM);
				this.mAudioSessionID = this.mTrack.getAudioSessionId();
			} else {
				this.mTrack = new AudioTrack(AudioManager.STREAM_MUSIC,MyPlayer.NativeSamleRate,AudioFormat.CHANNEL_OUT_STEREO ,AudioFormat.ENCODING_PCM_16BIT,Buffer,AudioTrack.MODE_STREAM, this.mAudioSessionID);
			}
		}
	}
	/**
	 * Returns true when the track is initialized and write throws nothing; len bytes are taken
	 * from offset 0.
	 */
	boolean write(byte[] audiodata, int len) {
		boolean res = false;
		if (isInitialized()) {
			try {
				this.mTrack.write(audiodata, 0, len);
				res = true;
			} catch (Exception exp) {

			}
		}
		return res;
	}
	/**
	 * Pauses first because AudioTrack only discards queued data while paused or stopped.
	 */
	void flush() {
		if (isInitialized()) {
			this.mTrack.pause();
			this.mTrack.flush();
		}
	}

	void resetTrack() {
		this.iVolume = this.Volume = 1;
		this.mAudioSessionID = 0;
		if (this.mTrack != null) {
			this.flush();
			this.mTrack.release();
			this.mTrack = null;
		}
	}

	boolean isPlaying() {
		int st = isInitialized() ? mTrack.getPlayState() : AudioTrack.PLAYSTATE_STOPPED ;
		if(st != AudioTrack.PLAYSTATE_PLAYING)return false;
		return true;
	}
	boolean isInitialized() {
		int ts = this.mTrack != null ? mTrack.getState()
				: AudioTrack.STATE_UNINITIALIZED;
		if(ts != AudioTrack.STATE_INITIALIZED)return false;
		return true;
	}
}
