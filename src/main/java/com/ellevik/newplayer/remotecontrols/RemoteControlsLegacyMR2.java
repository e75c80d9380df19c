/*
 * Extends the legacy remote controls with seek support for JELLY_BEAN_MR2 and later. It adds the
 * position-update transport flag and a listener that forwards seek requests from the remote
 * control to the service. The remote control also receives the track duration and the playback
 * position, which the base class does not report.
 */
package com.ellevik.newplayer.remotecontrols;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

import com.ellevik.newplayer.MediaPlaybackService;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class RemoteControlsLegacyMR2 extends RemoteControlsLegacy {

	public RemoteControlsLegacyMR2(MediaPlaybackService service,
			AudioManager audioManager) {
		super(service, audioManager);
	}
	
	@Override
	void setTransportFlags(){
		int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;
		
		// The listener is installed before the flags are set and routes each requested position,
		// in milliseconds, to the service's seek.
		mRemoteControlClient.setPlaybackPositionUpdateListener(new RemoteControlClient.OnPlaybackPositionUpdateListener() {
			
			@Override
			public void onPlaybackPositionUpdate(long newPositionMs) {
				mService.seek(newPositionMs);
			}
		});
		mRemoteControlClient.setTransportControlFlags(flags);
	}

	@Override
	public void updateRemoteMetadata(String trackName, String artistName,
			String albumartistName, String albumName, Bitmap albumArt,
			long duration, long position, boolean isPlaying) {
		
		int state = isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING :
			RemoteControlClient.PLAYSTATE_PAUSED;
		RemoteControlClient.MetadataEditor ed = mRemoteControlClient
				.editMetadata(true);
		if (trackName != null) {
			ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, trackName);
		}
		if (artistName != null) {
			ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistName);
		}
		if (albumartistName != null) {
			ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
					albumartistName);
		}
		if (albumName != null) {
			ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, albumName);
		}
		// Duration is always written, even when the title and other text fields are null.
		ed.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
		if (albumArt != null) {
			ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);
		}
		
		ed.apply();
		// The playback state is sent after the metadata is applied, with the current position and
		// a rate of 1.0 so the position can advance at normal speed.
		mRemoteControlClient.setPlaybackState(state, position, 1.0f);
	}
	
	@Override
	public void setRemotePlaystate(boolean isPlaying, boolean isEnabled,
			long position) {
		
		// Stopped is sent without a position; paused or playing carries the position and a rate of
		// 1.0.
		if (!isEnabled) {
			mRemoteControlClient
					.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
		} else {
			mRemoteControlClient
					.setPlaybackState(isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING
							: RemoteControlClient.PLAYSTATE_PAUSED , position, 1.0f);
		}

	}
}
