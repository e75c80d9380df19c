package com.ellevik.newplayer;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The system's media-session service, which Robolectric lacks: what the app sets on its session reaches the
 * session's controller and the controller's callbacks (on the main thread, as a device delivers them).
 */
@Implements(MediaSession.class)
public class DeviceSessionShadow extends ShadowMediaSession {
	@RealObject private MediaSession session;

	@Implementation
	protected void setMetadata(MediaMetadata m) {
		shadowOf(session.getController()).setMetadata(m);
		relay(cb -> cb.onMetadataChanged(m));
	}

	@Implementation
	protected void setPlaybackState(PlaybackState s) {
		shadowOf(session.getController()).setPlaybackState(s);
		relay(cb -> cb.onPlaybackStateChanged(s));
	}

	private void relay(Consumer<MediaController.Callback> call) {
		for (MediaController.Callback cb : new ArrayList<>(shadowOf(session.getController()).getCallbacks()))
			new Handler(Looper.getMainLooper()).post(() -> call.accept(cb));
	}
}
