/*
 * Publishes playback to the system through a MediaSession on Lollipop and later.
 * setUpRemoteControls creates the session, installs a callback that turns transport commands and
 * media button clicks into service calls, sets an activity to open the player, activates the
 * session and posts a stopped state. Later calls replace the metadata and playback state as a
 * whole. releaseRemoteControls clears the callback and releases the session. Every method except
 * the constructor uses mSession, so setUpRemoteControls must run before the others.
 */
package com.ellevik.newplayer.remotecontrols;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.ellevik.newplayer.MediaPlaybackService;
import com.ellevik.newplayer.classes.ClickResolver;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RemoteControlsModern implements RemoteControlsManager.RemoteControlsImpl {

	MediaSession mSession;
	/**
	 * Kept as a field so click resolution can carry state between separate key events of one press
	 * sequence.
	 */
	private final ClickResolver mResolver = new ClickResolver();  
	private final MediaPlaybackService mService;
	
	public RemoteControlsModern(MediaPlaybackService service){
		mService = service;
	}

	@Override
	public void setUpRemoteControls() {
		mSession = new MediaSession(mService, mService.getPackageName());
		mSession.setCallback(new MediaSession.Callback() {
			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
				KeyEvent ke = mediaButtonIntent
						.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Only media button intents that carry a key event are resolved here; anything
				// else, and any key or click type not handled below, goes to the default handling.
				if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent
						.getAction()) && ke != null) {
					switch (ke.getKeyCode()) {
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						// A single click toggles play and pause, a long press plays then goes back,
						// and a double click plays then skips forward. A key going down is consumed
						// with no action.
						int click = mResolver.resolveClickType(ke);
						switch (click) {
						case ClickResolver.SINGLE:
							boolean isPlaying = mService.isPlaying();
							if (isPlaying)
								mService.pause();
							else
								mService.play();
							return true;
						case ClickResolver.LONG:
							mService.play();
							mService.prev();
							return true;
						case ClickResolver.DOUBLE:
							mService.play();
							mService.gotoNext(true);
							return true;
						case ClickResolver.WAITING_FOR_UP:
							return true;
						}
					}
				}
				return super.onMediaButtonEvent(mediaButtonIntent);
			}

			@Override
			public void onPlay() {
				super.onPlay();
				mService.play();
			}

			@Override
			public void onPause() {
				super.onPause();
				mService.pause();
			}

			@Override
			public void onSkipToNext() {
				super.onSkipToNext();
				mService.gotoNext(true);
			}

			@Override
			public void onSkipToPrevious() {
				super.onSkipToPrevious();
				mService.prev();
			}

			@Override
			public void onStop() {
				super.onStop();
				mService.StopPlayback();
			}

			@Override
			public void onSeekTo(long pos) {
				super.onSeekTo(pos);
				mService.seek(pos);
			}
			
		});
		// Declares that this session handles both transport controls and media buttons, so those
		// commands reach the callback above.
		mSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
				| MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);

		// Tapping the session in system UI starts an activity by the PLAYBACK_VIEWER action,
		// opened in a new task because the service is not an activity.
		mSession.setSessionActivity(PendingIntent.getActivity(mService,
				0, new Intent("com.ellevik.newplayer.PLAYBACK_VIEWER")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
		
		mSession.setActive(true);

		// The initial state is stopped at position 0 and advertises the same actions later sent by
		// setRemotePlaystate.
		PlaybackState state = new PlaybackState.Builder()
				.setActions(
						PlaybackState.ACTION_PLAY
								| PlaybackState.ACTION_PAUSE
								| PlaybackState.ACTION_PLAY_PAUSE
								| PlaybackState.ACTION_SKIP_TO_NEXT
								| PlaybackState.ACTION_SKIP_TO_PREVIOUS
								| PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
								|PlaybackState.ACTION_STOP |  PlaybackState.ACTION_SEEK_TO).setState(PlaybackState.STATE_STOPPED, 0, 1.0f, SystemClock.elapsedRealtime())
								.build();

		mSession.setPlaybackState(state);
	}

	@Override
	public void releaseRemoteControls() {
		// The callback is cleared before release so no command reaches the service after teardown.
		mSession.setCallback(null);
		mSession.release();
	}

	@Override
	public void updateRemoteMetadata(String trackName, String artistName,
			String albumartistName, String albumName, Bitmap albumArt,
			long duration, long position, boolean isPlaying) {
		// A new builder each call means fields passed as null are absent rather than carried over
		// from the previous track.
		MediaMetadata.Builder builder = new MediaMetadata.Builder();

		if (trackName != null) {
			builder.putString(MediaMetadata.METADATA_KEY_TITLE, trackName);
		}
		if (artistName != null) {
			builder.putString(MediaMetadata.METADATA_KEY_ARTIST, artistName);
		}
		if (albumartistName != null) {
			builder.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST,
					albumartistName);
		}
		if (albumName != null) {
			builder.putString(MediaMetadata.METADATA_KEY_ALBUM, albumName);
		}

		if (albumArt != null) {
			builder.putBitmap(MediaMetadata.METADATA_KEY_ART, albumArt);
		}
		
		builder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
		
		// Adds the album art color under the custom key, passing Color.DKGRAY to the service's
		// color lookup.
		builder.putLong(RemoteControlsManager.METADATA_KEY_ART_COLOR,
				mService.getAlbumArtColor(Color.DKGRAY));
		
		mSession.setMetadata(builder.build());
	}

	@Override
	public void setRemotePlaystate(boolean isPlaying, boolean isEnabled,
			long position) {
		PlaybackState.Builder builder = new PlaybackState.Builder();
		// The actions are set again on every update because each built PlaybackState replaces the
		// previous one entirely.
		builder.setActions(PlaybackState.ACTION_PLAY
				| PlaybackState.ACTION_PAUSE
				| PlaybackState.ACTION_PLAY_PAUSE
				| PlaybackState.ACTION_SKIP_TO_NEXT
				| PlaybackState.ACTION_SKIP_TO_PREVIOUS
				| PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
				| PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO);
		// A disabled player reports stopped at position 0; otherwise the position is stamped with
		// elapsedRealtime and rate 1.0, so controllers can advance it from that time.
		if (!isEnabled) {
			builder.setState(PlaybackState.STATE_STOPPED, 0, 1.0f,
					SystemClock.elapsedRealtime());
		} else {
			builder.setState(isPlaying ? PlaybackState.STATE_PLAYING
					: PlaybackState.STATE_PAUSED, position, 1.0f,
					SystemClock.elapsedRealtime());
		}
		mSession.setPlaybackState(builder.build());
		
	}

	@Override
	public Object getSession() {
		return mSession;
	}

}
