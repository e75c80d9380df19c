/*
 * Picks one remote control implementation by API level when constructed and forwards every call to
 * it unchanged. Lollipop and later get the session-based version, JELLY_BEAN_MR2 gets the legacy
 * version with seeking, and older releases get the plain legacy version. Callers must run
 * setUpRemoteControls before any update, since each implementation builds its client or session
 * there.
 */
package com.ellevik.newplayer.remotecontrols;

import android.graphics.Bitmap;
import android.media.AudioManager;

import com.ellevik.newplayer.MediaPlaybackService;
import com.ellevik.newplayer.classes.Utils;

public class RemoteControlsManager {

	/**
	 * Custom metadata key made of this class's name plus image_color; the session version uses it
	 * to publish the album art color as a long.
	 */
	public final static String METADATA_KEY_ART_COLOR  =RemoteControlsManager
	.class.getName()+"image_color";
	
	interface RemoteControlsImpl {
		public void setUpRemoteControls();
		public void releaseRemoteControls();
		public void updateRemoteMetadata(String trackName, String artistName, String albumartistName, String albumName, Bitmap albumArt, long duration, long position, boolean isPlaying);
		public void setRemotePlaystate(boolean isPlaying, boolean isEnabled, long position);
		/**
		 * Returns the platform session object, or null where the implementation has none.
		 */
		public Object getSession();

	}
	
	private RemoteControlsImpl Impl;

	public RemoteControlsManager(MediaPlaybackService service,
			AudioManager audioManager) {
		Impl = getIMPL(service, audioManager);
	}

	public void setUpRemoteControls() {
		Impl.setUpRemoteControls();
	}

	public void releaseRemoteControls() {
		Impl.releaseRemoteControls();
	}

	public void updateRemoteMetadata(String trackName, String artistName,
			String albumartistName, String albumName, Bitmap albumArt,
			long duration, long position, boolean isPlaying) {
		Impl.updateRemoteMetadata(trackName, artistName, albumartistName,
				albumName, albumArt, duration, position, isPlaying);
	}

	public void setRemotePlaystate(boolean isPlaying, boolean isEnabled,
			long position) {
		Impl.setRemotePlaystate(isPlaying, isEnabled, position);
	}
	
	public Object getSession(){
		return Impl.getSession();
	}

	private RemoteControlsImpl getIMPL(MediaPlaybackService service,
			AudioManager audioManager) {
		if (Utils.hasLollipop()) {
			return new RemoteControlsModern(service);
		} else if (Utils.hasJellyBeanMR2()) {
			return new RemoteControlsLegacyMR2(service, audioManager);
		} else {
			return new RemoteControlsLegacy(service, audioManager);
		}
	}
}
