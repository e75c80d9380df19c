/*
 * Drives the lock-screen and headset controls through AudioManager and RemoteControlClient.
 * setUpRemoteControls registers the media button receiver component, builds a client around a
 * broadcast PendingIntent aimed at that receiver, registers the client and then sets its transport
 * flags. releaseRemoteControls undoes the registration in reverse order. Metadata and play state
 * are pushed through the client, and getSession returns null because this path has no session
 * object.
 */
package com.ellevik.newplayer.remotecontrols;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

import com.ellevik.newplayer.MediaButtonIntentReceiver;
import com.ellevik.newplayer.MediaPlaybackService;

public class RemoteControlsLegacy implements RemoteControlsManager.RemoteControlsImpl {
	MediaPlaybackService mService;
	AudioManager mAudioManager;
	RemoteControlClient mRemoteControlClient;
	ComponentName mMediaButtonReceiverComponent;
	/**
	 * Tracks whether the receiver component is registered so repeated register or unregister calls
	 * reach AudioManager only once.
	 */
	private boolean isResceiverRegistred;

	public RemoteControlsLegacy(MediaPlaybackService service,
			AudioManager audioManager) {
		mService = service;
		mAudioManager = audioManager;
		mMediaButtonReceiverComponent = new ComponentName(
				mService.getPackageName(),
				MediaButtonIntentReceiver.class.getName());
	}

	@Override
	public void setUpRemoteControls() {
		
		registerMediaButtonEventReceiver();

		// Use the media button APIs to register ourselves for media button
		// events
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
		// The PendingIntent targets the receiver component explicitly, so button broadcasts from
		// the client go to MediaButtonIntentReceiver.
		mRemoteControlClient = new RemoteControlClient(
				PendingIntent
						.getBroadcast(mService.getApplicationContext(), 0,
								mediaButtonIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));
		mAudioManager.registerRemoteControlClient(mRemoteControlClient);
		// Must follow client creation, since setTransportFlags dereferences mRemoteControlClient.
		setTransportFlags();
		
	}

	@Override
	public void releaseRemoteControls() {
		mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);

		unregisterMediaButtonEventReceiver();		
	}
	
	
	/**
	 * Package-private so the JELLY_BEAN_MR2 subclass can add position updates; this version
	 * advertises only button-style keys.
	 */
	void setTransportFlags(){
		int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP;
		mRemoteControlClient.setTransportControlFlags(flags);
	}

	/**
	 * Registers for remote control events
	 */
	public void registerMediaButtonEventReceiver() {
		if (!isResceiverRegistred) {
			mAudioManager
					.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
			isResceiverRegistred = true;
		}
	}

	/*
	 * Unregisters for remote control events
	 */
	public void unregisterMediaButtonEventReceiver() {
		if (isResceiverRegistred) {
			mAudioManager
					.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
			isResceiverRegistred = false;
		}
	}

	@Override
	public void updateRemoteMetadata(String trackName, String artistName,
			String albumartistName, String albumName, Bitmap albumArt,
			long duration, long position, boolean isPlaying) {
		// editMetadata(true) starts from empty metadata, so a null argument leaves that field
		// absent instead of keeping the previous track's value.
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
		if (albumArt != null) {
			ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);
		}
		ed.apply();
	}

	@Override
	public void setRemotePlaystate(boolean isPlaying, boolean isEnabled,
			long position) {
		// A disabled player is shown as stopped whatever isPlaying says; position is not passed
		// on.
		if (!isEnabled) {
			mRemoteControlClient
					.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
		} else {
			mRemoteControlClient
					.setPlaybackState(isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING
							: RemoteControlClient.PLAYSTATE_PAUSED);
		}
		
	}

	@Override
	public Object getSession() {
		return null;
	}
}
