/*
 * The now-playing screen and what it reaches: setUp plays every song in the shared folder in
 * file-path order, taps the now-playing bar to open PlayerFragment, and keeps it in player. Tests
 * then act through the fragment's toolbar menu (menu()), find its child fragments by tag
 * (child()), send synthetic touches (touch()), and poll the service through host.waitFor.
 * advance() moves the main looper's clock before the host idles, which timed steps such as delayed
 * clicks, dialogs and settling scrolls need. tearDown destroys the activity unless a test already
 * did, then the host.
 */
package com.ellevik.newplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.dialogs.ContextMenuDialog;
import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.musiclibrary.nowplaying.PlayerFragment;
import com.ellevik.newplayer.musiclibrary.profile.MusicLibraryProfileActivity;
import com.ellevik.newplayer.settings.effects.AdvacedEffectsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The now-playing screen, the sleep timer, sound effects and the floating player, each reached from the now-playing
 * screen, opened by the now-playing bar's tap while a song plays.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
	/**
	 * Static: Robolectric shares loaded classes between tests of one configuration, so the null
	 * check writes the files once, and each test builds a new AppHost over them.
	 */
	private static File music;
	private AppHost host;
	private ActivityController<MusicPlayerActivity> controller;
	private MusicPlayerActivity activity;
	private PlayerFragment player;
	private long[] ids;

	@Before
	public void setUp() throws Exception {
		if (music == null) {
			music = Files.createTempDirectory("music").toFile();
			String[] songs = {"01 Morning", "02 Noon", "03 Dusk", "04 Night"};
			for (int i = 0; i < songs.length; i++)
				AppHost.writeWav(new File(music, "Alpha Band/First Light/" + songs[i] + ".wav"), 220 * (i + 1), 20);
			// The LRC file beside the first song times its two lines at 0:00 and 0:15.
			FileWriter lrc = new FileWriter(new File(music, "Alpha Band/First Light/01 Morning.lrc"));
			lrc.write("[00:00.00]Sun comes up\n[00:15.00]Birds sing\n");
			lrc.close();
		}
		host = new AppHost(music);
		controller = host.launch();
		activity = controller.get();
		// Sorted by path, so ids[0..3] follow the file names 01 to 04: Morning, Noon, Dusk, Night.
		Cursor c = MusicUtils.query(activity, Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, "_data");
		ids = new long[c.getCount()];
		while (c.moveToNext())
			ids[c.getPosition()] = c.getLong(0);
		c.close();
		// Starts at index 0, so Morning plays first.
		MusicUtils.playAll(activity, ids, 0);
		host.waitFor(() -> host.service.isPlaying());
		// the now-playing bar's tap opens the player
		ViewPager bar = (ViewPager) activity.findViewById(R.id.now_playing_bar_pager);
		host.waitFor(() -> AppHost.screen(bar).contains("Morning"));
		// The bar's pager can hold more than one page; only the page showing Morning is tapped.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (AppHost.screen(bar.getChildAt(i)).contains("Morning"))
				bar.getChildAt(i).performClick();
		// Gives the tap and the fragment it adds time to finish before the lookup by tag.
		advance(2000);
		player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment");
		assertNotNull(player);
	}

	@After
	public void tearDown() {
		// Skips destroying an activity that a test has already destroyed.
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
		host.destroy();
	}

	private void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.idle();
	}

	private void menu(int id) {
		// Runs the same handler as a tap on the menu item; the advance lets any dialog or fragment
		// it opens settle.
		player.getBar().getMenu().performIdentifierAction(id, 0);
		advance(500);
	}

	private Fragment child(String tag) {
		return player.getChildFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void controlsActOnTheService() throws Exception {
		View root = player.getView();
		assertTrue(AppHost.screen(root), AppHost.screen(root).contains("Morning"));
		root.findViewById(R.id.playpause).performClick();
		host.waitFor(() -> !host.service.isPlaying());
		// the next song loads slowly, as from a slow card: the screen hears of it before it has loaded
		ReentrantLock loading = ReflectionHelpers.getField(ReflectionHelpers.getField(host.service, "mPlayer"), "mGlock");
		loading.lock();
		root.findViewById(R.id.next).performClick();
		host.waitFor(() -> AppHost.screen(root).contains("Noon"));
		loading.unlock();
		// its length is shown once it has loaded
		host.waitFor(() -> "0:20".contentEquals(((TextView) root.findViewById(R.id.line2)).getText()));
		assertEquals(1, host.service.getQueuePosition());
		root.findViewById(R.id.repeat).performClick();
		assertEquals(1, host.service.getRepeatMode());
		// a swipe of the art pager to the next cover
		ViewPager art = (ViewPager) root.findViewById(R.id.art);
		// The swipe starts 10 px inside the right edge and moves left in five steps of a sixth of
		// the width before releasing at w/6.
		int y = art.getHeight() / 2, w = art.getWidth();
		touch(art, MotionEvent.ACTION_DOWN, w - 10, y);
		for (int i = 1; i <= 5; i++)
			touch(art, MotionEvent.ACTION_MOVE, w - 10 - i * w / 6, y);
		touch(art, MotionEvent.ACTION_UP, w / 6, y);
		for (int i = 0; i < 3; i++) {
			advance(500);
			art.computeScroll(); // the frames that end the settling scroll (Robolectric draws none)
		}
		// Position 2 after 1 shows the swipe moved the queue on by one song.
		host.waitFor(() -> host.service.getQueuePosition() == 2);
	}

	@Test
	public void visualizerShowsTheSongsSpectrum() throws Exception {
		assertNotNull(child("VizContainerMp"));
		// the first song is a 220 Hz tone: FFT bin 220 * 1024 / 44100
		host.waitFor(() -> {
			float[] fft = MusicUtils.getFFT();
			int peak = 0;
			// Until recording starts the FFT is null, the peak stays 0 and the wait goes on.
			for (int i = 0; fft != null && i < fft.length; i++)
				peak = fft[i] > fft[peak] ? i : peak;
			// 220 * 1024 / 44100 is about 5.1, so the loudest bin is 5; 44100 is the output rate
			// the audio shadow reports.
			return peak == 5;
		});
		// the queue takes its place and the service stops recording
		menu(R.id.show_nowplaying);
		assertNull(child("VizContainerMp"));
		// A null FFT shows the service stopped recording.
		assertNull(MusicUtils.getFFT());
	}

	@Test
	public void queueReordersRemovesAndJumps() throws Exception {
		menu(R.id.show_nowplaying);
		ListView list = (ListView) child("NowPlayingTrackFragment").getView().findViewById(android.R.id.list);
		host.waitFor(() -> list.getChildCount() == 4);
		assertEquals("[Morning, Noon, Dusk, Night]", titles(list));
		// drag the first row by its handle onto the third
		Rect r = rect(list, list.getChildAt(0).findViewById(R.id.icon));
		// Five pixels inside the third row's top edge.
		int to = list.getChildAt(2).getTop() + 5;
		touch(list, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		touch(list, MotionEvent.ACTION_MOVE, r.centerX(), to);
		touch(list, MotionEvent.ACTION_UP, r.centerX(), to);
		// The queue is reordered as soon as the finger lifts; the rows show it only after the host
		// idles.
		assertArrayEquals(new long[] {ids[1], ids[2], ids[0], ids[3]}, host.service.getQueue());
		host.idle();
		assertEquals("[Noon, Dusk, Morning, Night]", titles(list));
		// fling the last row's title sideways
		r = rect(list, list.getChildAt(3).findViewById(R.id.listtile));
		touch(list, MotionEvent.ACTION_DOWN, r.left + 5, r.centerY());
		touch(list, MotionEvent.ACTION_MOVE, r.centerX(), r.centerY());
		// Sliding from near the left edge to the right edge flings the last row, Night (ids[3]),
		// out of the queue.
		touch(list, MotionEvent.ACTION_UP, r.right, r.centerY());
		assertArrayEquals(new long[] {ids[1], ids[2], ids[0]}, host.service.getQueue());
		host.idle();
		assertEquals("[Noon, Dusk, Morning]", titles(list));
		// a tap plays the row
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		advance(400);
		host.waitFor(() -> host.service.getAudioId() == ids[2]);
		assertEquals(1, host.service.getQueuePosition());
	}

	@Test
	public void queueFilterKeepsMatchingSongs() throws Exception {
		menu(R.id.show_nowplaying);
		ListView list = (ListView) child("NowPlayingTrackFragment").getView().findViewById(android.R.id.list);
		host.waitFor(() -> list.getChildCount() == 4);
		menu(R.id.filter_playlist);
		EditText filter = (EditText) find(activity.getWindow().getDecorView(), EditText.class);
		// "NI" keeps Morning and Night but not Noon or Dusk, so matching ignores case.
		filter.setText("NI");
		host.waitFor(() -> list.getChildCount() == 2);
		assertEquals("[Morning, Night]", titles(list));
		// a tap plays the song wherever it stands in the queue
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		advance(400);
		host.waitFor(() -> host.service.getAudioId() == ids[3]);
		// back ends the filter
		activity.onBackPressed();
		host.waitFor(() -> list.getChildCount() == 4);
	}

	private static String titles(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			sb.append(sb.length() == 0 ? "" : ", ").append(AppHost.screen(list.getChildAt(i)).split("\n")[0]);
		return "[" + sb + "]";
	}

	private static Rect rect(ListView list, View v) {
		Rect r = new Rect();
		v.getDrawingRect(r);
		list.offsetDescendantRectToMyCoords(v, r);
		return r;
	}

	private static void touch(View v, int action, int x, int y) {
		// A down time of 0, no meta state, and the current uptime as the event time.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void menuActsOnTheCurrentSong() throws Exception {
		menu(R.id.add_to_playlist);
		// Picks the "new playlist" entry, which opens the name dialog found below.
		pick("fragment_add_to_playlist", activity.getString(R.string.new_playlist));
		DialogFragment name = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_create_playlist");
		((EditText) find(name.getDialog().getWindow().getDecorView(), EditText.class)).setText("Mine");
		((MaterialDialog) name.getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		Cursor c = activity.getContentResolver().query(Playlists.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "name=?", new String[] {"Mine"}, null);
		assertTrue(c.moveToFirst());
		// The new playlist holds only the song that is playing, ids[0].
		assertArrayEquals(new long[] {ids[0]}, MusicUtils.getSongListForPlaylist(activity, c.getLong(0)));
		c.close();

		menu(R.id.share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Share starts a chooser that wraps a send intent carrying the song's content URI.
		assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, ids[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));

		menu(R.id.use_as_ringtone);
		c = activity.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] {"is_ringtone"}, "_id=" + ids[0], null, null);
		assertTrue(c.moveToFirst());
		// Setting the ringtone marks the song's MediaStore row with is_ringtone 1.
		assertEquals(1, c.getInt(0));
		c.close();

		menu(R.id.goto_menu_item);
		pick("fragment_goto_enq", "First Light");
		// "Go to" with the album's name opens its profile screen.
		assertEquals(MusicLibraryProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// the enqueued album (titles in order) plays after this song
		menu(R.id.enqueue);
		pick("fragment_goto_enq", "First Light");
		player.getView().findViewById(R.id.next).performClick();
		host.waitFor(() -> host.service.isQueueOverriden());
		// The album is enqueued with its titles in alphabetical order (Dusk, Morning, Night,
		// Noon), giving ids 2, 0, 3, 1, and this queue replaces the original one after next.
		assertArrayEquals(new long[] {ids[2], ids[0], ids[3], ids[1]}, host.service.getQueue());
	}

	private void pick(String tag, String item) {
		// Taps every entry whose Name matches; getView builds a fresh row view because
		// performItemClick needs one.
		ListView list = ((MaterialDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (((ContextMenuDialog.DialogItem) list.getItemAtPosition(i)).Name.equals(item))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		advance(500);
	}

	@Test
	public void clearingTheQueueClosesThePlayer() throws Exception {
		menu(R.id.show_nowplaying);
		menu(R.id.clear_playlist);
		advance(2000);
		// Clearing empties the queue and removes PlayerFragment from the activity.
		assertEquals(0, host.service.getQueue().length);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment"));
	}

	@Test
	public void lyricsFromTheLrcFileBesideTheSongFollowThePlayback() throws Exception {
		menu(R.id.lyrics);
		host.waitFor(() -> AppHost.screen(child("LyrcContainerMp").getView()).contains("Birds sing"));
		TextView lyrics = (TextView) find(child("LyrcContainerMp").getView(), TextView.class);
		// Near the start of the song, the 0:00 line is the one highlighted.
		assertEquals("Sun comes up\n", sung(lyrics));
		// a tap at 80% of the progress bar: 0:16
		View bar = player.getView().findViewById(android.R.id.progress);
		// 80% of the bar's width between its paddings, on a 20-second song, is 16 s, past the 0:15
		// line.
		int x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 8 / 10;
		touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2);
		touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2);
		// Waits until the position passes the 0:15 line; the advance that follows lets the lyrics
		// view move its highlight.
		host.waitFor(() -> host.service.position() >= 15500);
		advance(600);
		assertEquals("Birds sing\n", sung(lyrics));
	}

	/** The highlighted line. */
	private static String sung(TextView lyrics) {
		Spanned text = (Spanned) lyrics.getText();
		StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
		// Gives null when nothing is highlighted, or else the text under the first StyleSpan,
		// trailing newline included.
		return spans.length == 0 ? null : text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
	}

	@Test
	public void sleepTimerShowsTimeLeftAndStopsTheMusic() throws Exception {
		menu(R.id.sleeptimer);
		DialogFragment timer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sleep_timer_dialog");
		TimePicker picker = (TimePicker) timer.getDialog().findViewById(R.id.timePickerSleep);
		picker.setCurrentMinute(5);
		((MaterialDialog) timer.getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		advance(100);
		// More than four of the five minutes must remain.
		assertTrue(MusicUtils.sService.getSleepTime() > 4 * 60000);
		menu(R.id.sleeptimer);
		timer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sleep_timer_dialog");
		String shown = AppHost.screen(timer.getDialog().getWindow().getDecorView());
		// Shows 4 minutes and 5x seconds left after under a second of clock time.
		assertTrue(shown, shown.contains("00:04:5"));
		((MaterialDialog) timer.getDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
		// five minutes on, the music stops
		advance(5 * 60000);
		host.waitFor(() -> !host.service.isPlaying());
	}

	@Test
	public void floatingPlayerShowsTheSongAndItsControls() throws Exception {
		// without the user's leave to draw over other apps, the menu item asks for it and the player stays
		ShadowSettings.setCanDrawOverlays(false);
		menu(R.id.enable_float);
		// The service, not the activity, starts the request for overlay permission.
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(host.service).getNextStartedActivity().getAction());
		assertFalse(host.service.getFloatingMode() || activity.isFinishing());
		ShadowSettings.setCanDrawOverlays(true);
		menu(R.id.enable_float);
		// Enabling the floating player finishes the activity; the test destroys it so that only
		// the service's window remains.
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		host.idle();
		ShadowWindowManagerImpl wm = Shadow.extract(host.service.getSystemService(Context.WINDOW_SERVICE));
		View window = null;
		// Keeps the window-manager view that holds content_main; the last match wins.
		for (View v : wm.getViews())
			window = v.findViewById(R.id.content_main) != null ? v : window;
		// a tap on the bubble expands it
		touch(window, MotionEvent.ACTION_DOWN, 10, 10);
		touch(window, MotionEvent.ACTION_UP, 10, 10);
		String shown = AppHost.screen(window);
		assertTrue(shown, shown.contains("Morning"));
		window.findViewById(R.id.control_play_max).performClick();
		host.waitFor(() -> !host.service.isPlaying());
		window.findViewById(R.id.control_max_queue).performClick();
		ListView queue = (ListView) window.findViewById(android.R.id.list);
		host.waitFor(() -> queue.getAdapter() != null && queue.getAdapter().getCount() == 4);
		// its full-screen button opens the now-playing screen
		window.findViewById(R.id.control_max_fullscreen).performClick();
		// The screen is rebuilt from the intent the service started.
		controller = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(host.service).getNextStartedActivity()).setup();
		activity = controller.get();
		host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PlayerFragment") != null
				&& AppHost.screen(activity).contains("Now playing\n1/4\nMorning"));
		window.findViewById(R.id.control_max_destroy).performClick();
		assertFalse(host.service.getFloatingMode());
		// Destroying the bubble also removes its view from the window manager.
		assertFalse(wm.getViews().contains(window));
	}

	@Test
	public void effectsReachTheServiceAndPresetsAreSaved() throws Exception {
		menu(R.id.effects_panel);
		Intent open = shadowOf(activity).getNextStartedActivity();
		ActivityController<AdvacedEffectsActivity> fx = Robolectric.buildActivity(AdvacedEffectsActivity.class, open).setup();
		host.idle();
		View eq = fx.get().findViewById(R.id.eq_toggle);
		eq.performClick();
		// Effect index 0 is the one eq_toggle switches: one click turns it off and the next turns
		// it back on.
		assertFalse(MusicUtils.isEffectEnabled(0));
		eq.performClick();
		assertTrue(MusicUtils.isEffectEnabled(0));
		// the DSP page: compressor (on at first), bass, treble and balance
		fx.get().findViewById(R.id.compressor_toggle).performClick();
		fx.get().findViewById(R.id.bassBoost_toggle).performClick();
		fx.get().findViewById(R.id.trebleBoost_toggle).performClick();
		fx.get().findViewById(R.id.balance_toggle).performClick();
		// The compressor is on at first, so one click turns it off while the other three turn on.
		assertEquals("[false, true, true, true]", Arrays.toString(new boolean[] {MusicUtils.isEffectEnabled(2),
				MusicUtils.isEffectEnabled(3), MusicUtils.isEffectEnabled(4), MusicUtils.isEffectEnabled(5)}));
		// a tap at the fourth band's right end: +15 dB
		Rect r = new Rect();
		// Window coordinates, so the touches are sent to the decor view.
		fx.get().findViewById(R.id.eq_seek_value3).getGlobalVisibleRect(r);
		touch(fx.get().getWindow().getDecorView(), MotionEvent.ACTION_DOWN, r.right - 1, r.centerY());
		touch(fx.get().getWindow().getDecorView(), MotionEvent.ACTION_UP, r.right - 1, r.centerY());
		host.idle();
		assertEquals(15f, MusicUtils.getEffectParamValue(0, 3), 0.01f);
		// saved under a new name, the settings are listed and chosen when the screen opens again
		shadowOf(fx.get()).clickMenuItem(18);
		host.idle();
		DialogFragment save = (DialogFragment) fx.get().getSupportFragmentManager().findFragmentByTag("fragment_create_preset");
		EditText name = (EditText) find(save.getDialog().getWindow().getDecorView(), EditText.class);
		View ok = ((MaterialDialog) save.getDialog()).getActionButton(DialogAction.POSITIVE);
		name.setText("Loud, clear"); // a preset is stored as comma-separated fields
		// A comma in the name disables OK.
		assertFalse(ok.isEnabled());
		name.setText("Loud");
		ok.performClick();
		fx.pause().stop().destroy();
		// The same intent rebuilds the screen; the saved preset must come back selected in a new
		// instance.
		fx = Robolectric.buildActivity(AdvacedEffectsActivity.class, open).setup();
		host.idle();
		Spinner presets = (Spinner) fx.get().findViewById(R.id.eq_pres_spin);
		assertEquals("Loud", presets.getSelectedItem());
		shadowOf(fx.get()).clickMenuItem(19); // delete it
		host.idle();
		assertFalse(presetNames(presets).contains("Loud"));
		// a chosen preset reaches the service
		presets.setSelection(presetNames(presets).indexOf("Pop"));
		host.idle();
		assertEquals(7.3f, MusicUtils.getEffectParamValue(0, 2), 0.01f);
		fx.pause().stop().destroy();
	}

	/**
	 * Collects the spinner's items so that indexOf and contains can be applied to them.
	 */
	private static List<Object> presetNames(Spinner presets) {
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < presets.getCount(); i++)
			names.add(presets.getItemAtPosition(i));
		return names;
	}

	/**
	 * A depth-first search that gives the first view of that type, or null when there is none.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
