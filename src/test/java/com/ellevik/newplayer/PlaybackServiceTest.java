package com.ellevik.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ellevik.newplayer.cache.CurrentArtworkLoader;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.remotecontrols.RemoteControlsManager;
import com.ellevik.newplayer.settings.PrefsHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2, 7, 11, 12 and 14: the playback service and the system's ways into it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackServiceTest.SessionRelay.class)
public class PlaybackServiceTest {
	private static File music;
	private AppHost host;
	private MediaPlaybackService svc;

	/** A device's audio output takes the samples at the rate it plays them. */
	private static final ShadowAudioTrack.OnAudioDataWrittenListener REAL_TIME = (track, data, format) -> {
		final int frame = format.getChannelCount() * (format.getEncoding() == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2);
		SystemClock.sleep(1000L * data.length / frame / format.getSampleRate());
	};

	/**
	 * The system's media-session service, which Robolectric lacks: what the app sets on its session reaches the
	 * session's controller and the controller's callbacks (on the main thread, as a device delivers them).
	 */
	@Implements(MediaSession.class)
	public static class SessionRelay extends ShadowMediaSession {
		@RealObject private MediaSession session;

		@Implementation
		protected void setMetadata(MediaMetadata m) {
			final MediaController c = session.getController();
			shadowOf(c).setMetadata(m);
			for (MediaController.Callback cb : new ArrayList<>(shadowOf(c).getCallbacks()))
				new Handler(Looper.getMainLooper()).post(() -> cb.onMetadataChanged(m));
		}

		@Implementation
		protected void setPlaybackState(PlaybackState s) {
			final MediaController c = session.getController();
			shadowOf(c).setPlaybackState(s);
			for (MediaController.Callback cb : new ArrayList<>(shadowOf(c).getCallbacks()))
				new Handler(Looper.getMainLooper()).post(() -> cb.onPlaybackStateChanged(s));
		}
	}

	@Before
	public void setUp() throws Exception {
		// Each test is a fresh process: the app's singletons must not keep the previous test's context.
		for (Class<?> c : new Class<?>[] {PrefsHolder.class, CurrentArtworkLoader.class, ImageFetcher.class})
			ReflectionHelpers.setStaticField(c, "sInstance", null);
		if (music == null) {
			// the generated library, with songs long enough not to end while a test looks at them
			music = Files.createTempDirectory("music").toFile();
			final String[] songs = {"Alpha Band/First Light/01 Morning.wav", "Alpha Band/First Light/02 Noon.wav",
					"Alpha Band/Second Wind/01 Evening.wav", "Beta Quartet/Strings/01 Allegro.wav",
					"Beta Quartet/Strings/02 Adagio.wav"};
			for (int i = 0; i < songs.length; i++)
				AppHost.writeWav(new File(music, songs[i]), 220 * (i + 1), 30);
		}
		ShadowAudioTrack.addAudioDataListener(REAL_TIME);
		host = new AppHost(music);
		svc = host.service;
	}

	@After
	public void tearDown() {
		host.destroy();
		ShadowAudioTrack.removeAudioDataListener(REAL_TIME);
	}

	private void playAll(int pos) throws Exception {
		svc.open(MusicUtils.getAllSongs(host.app), pos);
		host.waitFor(() -> svc.isPlaying() && svc.position() > 0);
	}

	private List<String> broadcasts() {
		final List<String> l = new ArrayList<>();
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			l.add(i.getAction());
		shadowOf(host.app).clearBroadcastIntents();
		return l;
	}

	private static String text(View root, int id) {
		final TextView t = root.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	private static KeyEvent[] click(int keyCode, long upAfter) {
		// a device has been up for a while (the click timing counts from boot)
		final long t = SystemClock.uptimeMillis() + 10000;
		return new KeyEvent[] {new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0),
				new KeyEvent(t, t + upAfter, KeyEvent.ACTION_UP, keyCode, 0)};
	}

	@Test
	public void playsQueuedTrackAndSkips() throws Exception {
		playAll(0);
		assertEquals("Morning", svc.getTrackName());
		final long pos = svc.position();
		host.waitFor(() -> svc.position() > pos);
		broadcasts();
		svc.gotoNext(true);
		host.idle();
		assertEquals("Noon", svc.getTrackName());
		assertTrue(broadcasts().contains("com.ellevik.newplayer.ncs.metachanged"));
		svc.prev();
		host.idle();
		assertEquals("Morning", svc.getTrackName());
		assertTrue(broadcasts().contains("com.ellevik.newplayer.ncs.metachanged"));
		host.waitFor(() -> svc.isPlaying() && svc.position() > 0);
	}

	@Test
	public void notificationButtonsAct() throws Exception {
		playAll(0);
		host.idle();
		final View big = shadowOf(svc).getLastForegroundNotification().bigContentView.apply(host.app, new FrameLayout(host.app));
		assertEquals("Morning", text(big, R.id.notification_expanded_base_line_one));
		big.findViewById(R.id.notification_expanded_base_play).performClick();
		host.idle();
		assertFalse(svc.isPlaying());
		big.findViewById(R.id.notification_expanded_base_next).performClick();
		host.idle();
		assertEquals("Noon", svc.getTrackName());
	}

	@Test
	public void lockScreenSessionGetsTitleAndHeadsetClicks() throws Exception {
		playAll(0);
		host.idle();
		final MediaSession session = (MediaSession) ((RemoteControlsManager) ReflectionHelpers.getField(svc, "mRemoteControls")).getSession();
		final MediaController c = session.getController();
		assertEquals("Morning", c.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
		assertEquals(PlaybackState.STATE_PLAYING, c.getPlaybackState().getState());
		final MediaSession.Callback cb = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
		for (KeyEvent e : click(KeyEvent.KEYCODE_HEADSETHOOK, 50))
			cb.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, e));
		host.idle();
		assertFalse(svc.isPlaying());
		System.out.println("after single " + svc.isPlaying() + " " + svc.getTrackName());
	}

	@Test
	public void mediaButtonTogglesPlay() throws Exception {
		playAll(0);
		for (KeyEvent e : click(KeyEvent.KEYCODE_HEADSETHOOK, 50)) {
			host.app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, e), null);
			host.idle();
		}
		assertFalse(svc.isPlaying());
		assertEquals("Morning", svc.getTrackName());
	}

	@Test
	public void widgetsShowTrackAndControl() throws Exception {
		final AppWidgetManager awm = AppWidgetManager.getInstance(host.app);
		final int w1 = shadowOf(awm).createWidget(MediaAppWidgetProvider4x1.class, R.layout.appwidget4x1);
		final int w2 = shadowOf(awm).createWidget(MediaAppWidgetProvider4x2.class, R.layout.appwidget4x2);
		playAll(0);
		host.idle();
		assertEquals("Alpha Band - Morning", text(shadowOf(awm).getViewFor(w1), R.id.np_text_info));
		assertEquals("Morning", text(shadowOf(awm).getViewFor(w2), R.id.trackname));
		shadowOf(awm).getViewFor(w1).findViewById(R.id.next).performClick();
		host.idle();
		assertEquals("Noon", svc.getTrackName());
		assertEquals("Alpha Band - Noon", text(shadowOf(awm).getViewFor(w1), R.id.np_text_info));
	}

	@Test
	public void shakeSkipsToNext() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("enable_shake_actions", true).commit();
		final SensorManager sm = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
		final Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		playAll(0);
		for (int i = 0; i < 7; i++) {
			final float a = i % 2 == 0 ? 30 : -30;
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {a, a, a}).build());
		}
		host.idle();
		assertEquals("Noon", svc.getTrackName());
	}

	@Test
	public void sleepTimerStopsPlayback() throws Exception {
		playAll(0);
		final IMediaPlaybackService b = IMediaPlaybackService.Stub.asInterface(svc.onBind(new Intent()));
		b.SetSleepTimer(60000, false);
		assertTrue(b.getSleepTime() > 59000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(svc.isPlaying());
		assertEquals(0, b.getSleepTime());
	}

	@Test
	public void headsetUnplugPausesAndPlugResumes() throws Exception {
		playAll(0);
		host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		host.idle();
		assertFalse(svc.isPlaying());
		host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		host.idle();
		assertTrue(svc.isPlaying());
	}
}
