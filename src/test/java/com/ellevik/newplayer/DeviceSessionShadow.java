package com.ellevik.newplayer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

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
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The system's media-session service, which Robolectric lacks: what the app sets on its session reaches the
 * session's controller and the controller's callbacks (on the main thread, as a device delivers them). The session
 * keeps what is set as well: its callback's default media-button handling reads the actions of its state.
 */
@Implements(MediaSession.class)
public class DeviceSessionShadow extends ShadowMediaSession {
	@RealObject private MediaSession session;

	@Implementation
	protected void setMetadata(MediaMetadata m) {
		reflector(Session.class, session).setMetadata(m);
		shadowOf(session.getController()).setMetadata(m);
		relay(cb -> cb.onMetadataChanged(m));
	}

	@Implementation
	protected void setPlaybackState(PlaybackState s) {
		reflector(Session.class, session).setPlaybackState(s);
		shadowOf(session.getController()).setPlaybackState(s);
		relay(cb -> cb.onPlaybackStateChanged(s));
	}

	private void relay(Consumer<MediaController.Callback> call) {
		for (MediaController.Callback cb : new ArrayList<>(shadowOf(session.getController()).getCallbacks()))
			new Handler(Looper.getMainLooper()).post(() -> call.accept(cb));
	}

	@ForType(MediaSession.class)
	interface Session {
		@Direct
		void setMetadata(MediaMetadata m);

		@Direct
		void setPlaybackState(PlaybackState s);
	}
}
