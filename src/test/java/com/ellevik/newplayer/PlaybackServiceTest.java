/*
 * Robolectric tests that drive the playback service through each way the system reaches it: direct
 * calls, the foreground notification's buttons, the media session callback, media button
 * broadcasts, home screen widgets, motion sensor events, the binder interface, headset broadcasts
 * and the library screen's now-playing bar. Every test gets a fresh AppHost over a music folder
 * that is generated once and kept in a static field, and tears the host down afterwards. Steps are
 * followed by host.idle() or host.waitFor so that posted work has run before anything is asserted.
 * broadcasts() drains the recorded broadcast list, so each check sees only the intents sent since
 * the previous call.
 */
package com.ellevik.newplayer;

import static com.ellevik.newplayer.ContextMenuTest.shown;
import static com.ellevik.newplayer.CoverArtTest.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.remotecontrols.RemoteControlsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The playback service and the system's ways into it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
	/**
	 * Static, so the sample library is generated and its songs rewritten only on the first setUp;
	 * every later test sees it non-null and reuses the same files.
	 */
	private static File music;
	private AppHost host;
	private MediaPlaybackService svc;
	private ShadowSensorManager sensors;
	private Sensor accelerometer, orientation;


	@Before
	public void setUp() throws Exception {
		if (music == null) {
			// the generated library, with songs long enough not to end while a test looks at them
			music = AppHost.sampleMusic(Files.createTempDirectory("music").toFile());
			// Files.walk yields a Stream, and casting the method reference to Iterable lets
			// for-each run over its iterator; each regular file found is rewritten through
			// AppHost.writeWav.
			for (Path song : (Iterable<Path>) Files.walk(music.toPath()).filter(Files::isRegularFile)::iterator)
				AppHost.writeWav(song.toFile(), 440, 30);
		}
		// the device's motion sensors (shake and flip control)
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		// The ShadowSensor objects are kept in fields so that later events can be addressed to
		// exactly these sensors through sendSensorEventToListeners.
		sensors.addSensor(accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		host = new AppHost(music);
		svc = host.service;
	}

	@After
	public void tearDown() {
		host.destroy();
	}

	/**
	 * Opens the whole song list at index pos and blocks until the service reports playing with a
	 * position above zero, so callers can rely on the audio actually running before they act.
	 */
	private void playAll(int pos) throws Exception {
		svc.open(MusicUtils.getAllSongs(host.app), pos);
		host.waitFor(() -> svc.isPlaying() && svc.position() > 0);
	}

	/**
	 * Returns the actions of every broadcast recorded since the last clear, then clears the
	 * record; calling it and dropping the result resets the baseline before a step.
	 */
	private List<String> broadcasts() {
		final List<String> l = new ArrayList<>();
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			l.add(i.getAction());
		shadowOf(host.app).clearBroadcastIntents();
		return l;
	}

	private static String text(View root, int id) {
		final TextView t = root.findViewById(id);
		// A hidden view reads as "", so comparing the result with a title also fails when the view
		// is not visible.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	/** The headset button pressed and let go at these uptimes (a device has been up a while). */
	private static List<Intent> hook(long... downUp) {
		// Even indexes become ACTION_DOWN and odd ones ACTION_UP; downUp[i - i % 2] is the pair's
		// down time, used as downTime for both events. hook(10000, 10050) gives a DOWN at 10000
		// and an UP at 10050, both with downTime 10000; four values make two clicks.
		final List<Intent> l = new ArrayList<>();
		for (int i = 0; i < downUp.length; i++)
			l.add(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(downUp[i - i % 2],
					downUp[i], i % 2 == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0)));
		return l;
	}

	@Test
	public void playsQueuedTrackAndSkips() throws Exception {
		playAll(0);
		assertEquals("Morning", svc.getTrackName());
		// The position is captured and then waited past, so the skip happens only once playback is
		// shown to be advancing.
		final long pos = svc.position();
		host.waitFor(() -> svc.position() > pos);
		// Drains earlier broadcasts so the metachanged check below belongs to the skip alone.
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
		// The expanded RemoteViews are inflated into a throwaway FrameLayout, which gives real
		// views whose buttons can be clicked.
		final View big = shadowOf(svc).getLastForegroundNotification().bigContentView.apply(host.app, new FrameLayout(host.app));
		assertEquals("Morning", text(big, R.id.notification_expanded_base_line_one));
		big.findViewById(R.id.notification_expanded_base_play).performClick();
		host.idle();
		assertFalse(svc.isPlaying());
		big.findViewById(R.id.notification_expanded_base_next).performClick();
		host.idle();
		assertEquals("Noon", svc.getTrackName());
		// The views inflated earlier do not change afterwards, so the current notification is
		// fetched again from the NotificationManager to check that the title has moved on.
		final NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification now = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Noon", text(now.bigContentView.apply(host.app, new FrameLayout(host.app)), R.id.notification_expanded_base_line_one));
		// paused, it can be swiped away
		now.deleteIntent.send();
		host.idle();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void lockScreenSessionGetsTitleAndHeadsetClicks() throws Exception {
		playAll(0);
		host.idle();
		// The session is taken by reflection from the service's private mRemoteControls field.
		final MediaSession session = (MediaSession) ((RemoteControlsManager) ReflectionHelpers.getField(svc, "mRemoteControls")).getSession();
		final MediaController c = session.getController();
		assertEquals("Morning", c.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
		assertEquals(PlaybackState.STATE_PLAYING, c.getPlaybackState().getState());
		// The callback is reached through two nested mCallback fields, so key events can be handed
		// to it directly, the way the session would deliver them.
		final MediaSession.Callback cb = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
		// One click (down at 10000, up at 10050) pauses playback.
		for (Intent i : hook(10000, 10050))
			cb.onMediaButtonEvent(i);
		host.idle();
		assertFalse(svc.isPlaying());
		// a double click plays the next track
		for (Intent i : hook(20000, 20050, 20200, 20250))
			cb.onMediaButtonEvent(i);
		host.idle();
		assertEquals("Noon", svc.getTrackName());
		assertTrue(svc.isPlaying());
		assertEquals("Noon", c.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
		// other keys take the session's default handling, as far as its state's actions allow
		cb.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
		host.idle();
		assertEquals("Evening", svc.getTrackName());
	}

	@Test
	public void mediaButtonTogglesPlay() throws Exception {
		playAll(0);
		for (Intent i : hook(10000, 10050)) {
			// Each event goes out as its own ordered broadcast, with idling in between, so the
			// down is handled before the up.
			host.app.sendOrderedBroadcast(i, null);
			host.idle();
		}
		assertFalse(svc.isPlaying());
		assertEquals("Morning", svc.getTrackName());
	}

	@Test
	public void widgetsShowTrackAndControl() throws Exception {
		final AppWidgetManager awm = AppWidgetManager.getInstance(host.app);
		// Both widget instances are created before playback starts, so the service's updates reach
		// them from the first track on.
		final int w1 = shadowOf(awm).createWidget(MediaAppWidgetProvider4x1.class, R.layout.appwidget4x1);
		final int w2 = shadowOf(awm).createWidget(MediaAppWidgetProvider4x2.class, R.layout.appwidget4x2);
		playAll(0);
		host.idle();
		// The 4x1 widget joins artist and title with " - "; the 4x2 one shows title and album in
		// separate views.
		assertEquals("Alpha Band - Morning", text(shadowOf(awm).getViewFor(w1), R.id.np_text_info));
		assertEquals("Morning", text(shadowOf(awm).getViewFor(w2), R.id.trackname));
		assertEquals("First Light", text(shadowOf(awm).getViewFor(w2), R.id.albumname));
		shadowOf(awm).getViewFor(w1).findViewById(R.id.next).performClick();
		host.idle();
		assertEquals("Noon", svc.getTrackName());
		assertEquals("Alpha Band - Noon", text(shadowOf(awm).getViewFor(w1), R.id.np_text_info));
		shadowOf(awm).getViewFor(w2).findViewById(R.id.playpause).performClick();
		host.idle();
		assertFalse(svc.isPlaying());
		// the art opens the player
		shadowOf(awm).getViewFor(w1).findViewById(R.id.albumart).performClick();
		final Intent open = shadowOf(host.app).getNextStartedActivity();
		// The started intent is resolved through the package manager to check that it targets
		// MusicPlayerActivity.
		assertEquals(MusicPlayerActivity.class.getName(), host.app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
	}

	@Test
	public void shakeSkipsFlipPausesAndShakeStartsPlay() throws Exception {
		// commit() writes synchronously, so the settings are stored before
		// notifyShakeSettingsChanged is called.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("enable_shake_actions", true)
				.putBoolean("flip_to_pause", true).putBoolean("shake_start_play", true).commit();
		MusicUtils.notifyShakeSettingsChanged(host.app);
		playAll(0);
		shake();
		assertEquals("Noon", svc.getTrackName());
		// face up, then face down
		for (int i = 0; i < 6; i++)
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
					.setValues(new float[] {0, i < 3 ? 0 : 180, 0}).build(), orientation);
		host.idle();
		assertFalse(svc.isPlaying());
		// The device is still face down and playback is paused; shake_start_play makes a shake
		// start it again.
		shake();
		assertTrue(svc.isPlaying());
		// still lying face down: pausing again needs face up first
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] {0, 180, 0}).build(), orientation);
		host.idle();
		assertTrue(svc.isPlaying());
	}

	private void shake() {
		// Seven accelerometer events alternating between +30 and -30 on all three axes.
		for (int i = 0; i < 7; i++) {
			final float a = i % 2 == 0 ? 30 : -30;
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] {a, a, a}).build(), accelerometer);
		}
		host.idle();
	}

	@Test
	public void seekToTheEndMovesOnAsRepeatSays() throws Exception {
		// Starts at index 4, Adagio; with the initial repeat mode, reaching its end stops playback
		// and leaves it as the current track.
		playAll(4);
		svc.seek(svc.duration() - 300);
		host.waitFor(() -> !svc.isPlaying());
		assertEquals("Adagio", svc.getTrackName());
		// Mode 2 wraps the queue, so Adagio's end moves on to Morning and keeps playing.
		svc.setRepeatMode(2);
		svc.play();
		host.waitFor(() -> svc.position() > 0);
		svc.seek(svc.duration() - 300);
		host.waitFor(() -> "Morning".equals(svc.getTrackName()) && svc.isPlaying());
		// Mode 1 repeats the current song: the position falls back under 5000 and the track stays
		// Morning.
		svc.setRepeatMode(1);
		svc.seek(svc.duration() - 300);
		host.waitFor(() -> svc.position() < 5000);
		assertEquals("Morning", svc.getTrackName());
		assertTrue(svc.isPlaying());
		broadcasts();
		svc.setShuffleMode(1);
		assertTrue(broadcasts().contains("com.ellevik.newplayer.ncs.shufflemodechanged"));
		assertEquals(1, svc.getShuffleMode());
	}

	/**
	 * The timed waits here use the two-argument host.waitFor with true.
	 */
	private void waitInTime(Callable<Boolean> condition) throws Exception {
		host.waitFor(condition, true);
	}

	private void pass(long ms) throws Exception {
		// Waits on wall-clock time, ms milliseconds from now.
		final long end = System.currentTimeMillis() + ms;
		waitInTime(() -> System.currentTimeMillis() > end);
	}

	/** The fade-out plays on from where the song was, then the song rests at its start. */
	private void stopAndWaitForTheStart(long at) throws Exception {
		// The stop command is delivered straight to onStartCommand, with flags 0 and startId 1.
		host.service.onStartCommand(new Intent("com.ellevik.newplayer.musicservicecommand.stop"), 0, 1);
		// Every poll asserts that the position is either 0 or no earlier than where the stop came;
		// the wait ends when it reaches 0. With at = 1600, reading 1700 then 0 passes, but reading
		// 900 fails.
		waitInTime(() -> {
			final long p = svc.position();
			assertTrue(p + " after stop at " + at, p == 0 || p >= at);
			return p == 0;
		});
	}

	private MediaController controller() {
		return ((MediaSession) ((RemoteControlsManager) ReflectionHelpers.getField(svc, "mRemoteControls")).getSession()).getController();
	}

	@Test
	public void stopLeavesTheSongAtItsStart() throws Exception {
		playAll(0);
		waitInTime(() -> svc.position() > 1500);
		stopAndWaitForTheStart(svc.position());
		// a song started by a tap is no longer stopped
		playAll(1);
		host.idle();
		assertEquals(PlaybackState.STATE_PLAYING, controller().getPlaybackState().getState());
		// A tap after a stop brings the service back to the foreground.
		assertFalse(shadowOf(svc).isForegroundStopped());
		final View big = shadowOf(svc).getLastForegroundNotification().bigContentView.apply(host.app, new FrameLayout(host.app));
		assertEquals("Noon", text(big, R.id.notification_expanded_base_line_one));
		waitInTime(() -> svc.position() > 1500);
		svc.pause();
		pass(2000);
		// Two seconds after the pause the position is still past 1500, so a pause keeps the song's
		// place.
		assertTrue(svc.position() > 1500);
		// Stop during a pause's fade-out
		svc.play();
		waitInTime(() -> svc.position() > 3500);
		svc.pause();
		// The stop comes 300 ms into the pause's fade-out; the position must still never fall
		// between 0 and paused.
		final long paused = svc.position();
		pass(300);
		stopAndWaitForTheStart(paused);
	}

	/** Pauses 0.7 s before the song's end, after its fade-in. */
	private void pauseNearTheEnd() throws Exception {
		// The 1.5 s wait lets the song play before the seek, and the wait on position makes sure
		// the pause falls in the last 0.7 s.
		pass(1500);
		svc.seek(svc.duration() - 700);
		waitInTime(() -> svc.position() > svc.duration() - 700);
		svc.pause();
	}

	@Test
	public void pauseInTheLastSecondLeavesNothingPlaying() throws Exception {
		playAll(0);
		pauseNearTheEnd();
		// Two seconds is longer than the 0.7 s left, so the song has reached its end by now.
		pass(2000);
		// the song has ended during the fade and the queue rests on the next one
		assertEquals("Noon", svc.getTrackName());
		assertFalse(svc.isPlaying());
		assertEquals(PlaybackState.STATE_PAUSED, controller().getPlaybackState().getState());
		// repeating the song, the pause's fade runs into its start, and the song rests there
		svc.setRepeatMode(1);
		svc.play();
		pauseNearTheEnd();
		// last[0] holds the last position seen and last[1] when it changed; the initial -1 makes
		// the first poll record it. The wait ends once the position has stood still for over 500
		// ms.
		final long[] last = {-1, 0};
		waitInTime(() -> {
			if (svc.position() != last[0]) {
				last[0] = svc.position();
				last[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - last[1] > 500;
		});
	}

	@Test
	public void sleepTimerStopsPlayback() throws Exception {
		playAll(0);
		// Wraps the binder from onBind in the AIDL interface, as a bound client would.
		final IMediaPlaybackService b = IMediaPlaybackService.Stub.asInterface(svc.onBind(new Intent()));
		b.SetSleepTimer(60000, false);
		// Almost no time has passed, so close to the full 60000 ms remain.
		assertTrue(b.getSleepTime() > 59000);
		// Advances the main looper by 61 s of fake time, past the timer's 60 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(svc.isPlaying());
		assertEquals(0, b.getSleepTime());
		// "till the end of the song": the time out lets the song play on until its end is near
		svc.play();
		b.SetSleepTimer(1000, true);
		// With true, the 1 s timer has run out but playback goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(svc.isPlaying());
		// The extra 30 s of looper time is expected to bring the song to its end, where the
		// deferred stop takes effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(svc.isPlaying());
	}

	@Test
	public void headsetUnplugPausesAndPlugResumes() throws Exception {
		playAll(0);
		// Becoming noisy (output unplugged) pauses; a plug broadcast with state 1 resumes.
		host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		host.idle();
		assertFalse(svc.isPlaying());
		host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		host.idle();
		assertTrue(svc.isPlaying());
	}

	/** The bar's page in view (the pager also holds the previous and next tracks' pages). */
	private static View currentPage(ViewPager pager) {
		// The child whose left edge equals the pager's scroll offset is the one in view;
		// mid-scroll no child lines up, and the result is null.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return pager.getChildAt(i);
		return null;
	}

	@Test
	public void tapASongPlaysItAndTheBarFollows() throws Exception {
		final MusicPlayerActivity a = host.launch().get();
		final View screen = a.getWindow().getDecorView();
		shown(screen, "Songs").performClick();
		host.waitFor(() -> shown(screen, "Evening") != null);
		clickRow(screen, "Evening");
		// Advances the main looper 300 ms after the tap before waiting on the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		host.waitFor(() -> svc.isPlaying() && "Evening".equals(svc.getTrackName()));
		final ViewPager bar = screen.findViewById(R.id.now_playing_bar_pager);
		// The bar catches up with the service asynchronously, so its title is waited for.
		host.waitFor(() -> "Evening".equals(text(currentPage(bar), R.id.title)));
		currentPage(bar).findViewById(R.id.playpause).performClick();
		host.idle();
		assertFalse(svc.isPlaying());
		// a swipe to the next page; the host draws the frames that move the pager (Robolectric draws none)
		bar.beginFakeDrag();
		// A drag of 70% of the width to the left, released, makes the pager settle on the next
		// page.
		bar.fakeDragBy(-bar.getWidth() * 0.7f);
		bar.endFakeDrag();
		final Canvas frame = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
		// Twenty frames, each after 20 ms of looper time (400 ms in all), drawn onto an offscreen
		// bitmap so the pager's scroll can advance.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			((View) bar.getParent()).draw(frame);
		}
		// The swipe must both change the track and bring Morning's page into view.
		host.waitFor(() -> "Morning".equals(svc.getTrackName()) && "Morning".equals(text(currentPage(bar), R.id.title)));
	}
}
