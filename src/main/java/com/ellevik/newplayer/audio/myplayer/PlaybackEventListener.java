/*
 * Callbacks for reporting playback pauses, errors and audio session changes.
 */
package com.ellevik.newplayer.audio.myplayer;

public interface PlaybackEventListener {
	void onPlaybackPaused();
	void onPlaybackError(Exception exception);
	void onAudioSessionIdChanged(int audioSessionId);
}
