/*
 * Drives the library's long-press context menus in Robolectric over the five generated sample
 * songs. Each test gets a fresh AppHost and library activity, opens a tab, long-presses a row
 * found by its text and picks a menu item. It then checks the playback service's queue, the media
 * provider, the files on disk and the dialogs shown. The static helpers find rows, dialogs and
 * fields by walking the view tree. Each helper that acts ends with host.idle(), so posted work and
 * started-service intents have run before the next assertion.
 */
package com.ellevik.newplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.dialogs.ContextMenuDialog;
import com.ellevik.newplayer.mp3tags.TagEditActivity;
import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;

/** The context menus of the library's song, album and artist rows. */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {
	/**
	 * Built anew in start and torn down in stop; activity is the library launched on it.
	 */
	AppHost host;
	MusicPlayerActivity activity;

	@Before
	public void start() throws Exception {
		// A new AppHost per test resets the app's static fields and regenerates and rescans the
		// sample folder, so a deletion in one test never reaches the next.
		host = new AppHost(null);
		activity = host.launch().get();
	}

	@After
	public void stop() {
		// Destroys the service built by the constructor and removes the real-time audio listener
		// it added.
		host.destroy();
	}

	@Test
	public void songMenuPlaysNextAddsToQueueAndDeletes() throws Exception {
		AbsListView songs = tab(host, activity, "Songs", 5);
		// Ids are read from the provider by title up front; Adagio's must be read before it is
		// deleted, as id asserts that a row with that title exists.
		long adagio = id(host, "Adagio"), noon = id(host, "Noon"), allegro = id(host, "Allegro");
		// On an empty queue, Play next leaves Adagio as the only entry.
		menu(host, activity, songs, "Adagio", "Play next");
		assertArrayEquals(new long[]{adagio}, host.service.getQueue());
		menu(host, activity, songs, "Noon", "Add to queue");
		assertArrayEquals(new long[]{adagio, noon}, host.service.getQueue());
		// play next goes right after the current song
		menu(host, activity, songs, "Allegro", "Play next");
		assertArrayEquals(new long[]{adagio, allegro, noon}, host.service.getQueue());
		// After Allegro was put next, the service's next song is Allegro rather than Noon.
		assertEquals(allegro, host.service.pollNext());

		// deleting the current song moves the queue on to the next
		menu(host, activity, songs, "Adagio", "Delete");
		// The confirm dialog names the song before anything is removed.
		assertTrue(AppHost.screen(dialog(activity, "fragment_confirm_delete").getWindow().getDecorView())
				.contains("Adagio will be deleted"));
		button(host, activity, "fragment_confirm_delete", DialogAction.POSITIVE);
		// The list reloads asynchronously after the delete, so waitFor polls until the count drops
		// from 5 to 4.
		host.waitFor(() -> songs.getCount() == 4);
		assertFalse(AppHost.screen(songs).contains("Adagio"));
		// The path the sample layout gives Adagio; the file itself must be gone, not only its
		// provider row.
		assertFalse(new File(host.music, "Beta Quartet/Strings/02 Adagio.wav").exists());
		assertArrayEquals(new long[]{allegro, noon}, host.service.getQueue());
		assertEquals("Allegro", host.service.getTrackName());

		// Play from queue appends Morning behind the two queued songs and makes it the current
		// track.
		menu(host, activity, songs, "Morning", "Play from queue");
		long morning = id(host, "Morning");
		assertArrayEquals(new long[]{allegro, noon, morning}, host.service.getQueue());
		assertEquals(morning, host.service.getAudioId());
	}

	@Test
	public void songMenuSetsRingtoneShowsInfoAndEditsTags() throws Exception {
		AbsListView songs = tab(host, activity, "Songs", 5);
		Uri noon = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id(host, "Noon"));
		// without leave to write the settings the app sends the user to grant it
		AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// Denies the write-settings op for this app's uid and package, so the first ringtone
		// attempt cannot write the setting.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		menu(host, activity, songs, "Noon", "Use as ringtone");
		// The denied attempt starts the manage-write-settings screen and leaves the default
		// ringtone unset.
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		// With the op allowed, the same menu item sets the default ringtone to Noon's content URI,
		// built from its provider id.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		menu(host, activity, songs, "Noon", "Use as ringtone");
		assertEquals(noon, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

		menu(host, activity, songs, "Noon", "Details");
		MaterialDialog info = dialog(activity, "fragment_track_info");
		String text = AppHost.screen(info.getWindow().getDecorView());
		// Each expected line follows from the sample path Alpha Band/First Light/02 Noon.wav.
		for (String s : new String[]{"Noon.wav", "Title:   Noon", "Artist:   Alpha Band", "Album:   First Light",
				"Track number:   2"})
			assertTrue(text, text.contains(s));
		// a WAV file's tags are not editable
		assertEquals(null, info.getActionButton(DialogAction.NEGATIVE));
		button(host, activity, "fragment_track_info", DialogAction.POSITIVE);
		assertFalse(info.isShowing());

		// an MP3 file's details offer the tag editor
		File mp3 = new File(host.music, "Alpha Band/First Light/03 Dusk.mp3");
		// The provider row for this file is inserted by hand below rather than scanned, so 128
		// zero bytes are enough to give the _data path a file.
		Files.write(mp3.toPath(), new byte[128]);
		ContentValues v = new ContentValues();
		v.put("title", "Dusk");
		v.put("artist", "Alpha Band");
		v.put("album", "First Light");
		v.put("_data", mp3.getPath());
		v.put("mime_type", "audio/mpeg");
		v.put("date_added", System.currentTimeMillis() / 1000);
		host.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		// The songs list picks up the inserted row; waitFor polls until it shows six.
		host.waitFor(() -> songs.getCount() == 6);
		menu(host, activity, songs, "Dusk", "Details");
		// For the MP3 the negative button exists and starts TagEditActivity, passing the path and
		// the provider id as string extras.
		button(host, activity, "fragment_track_info", DialogAction.NEGATIVE);
		Intent edit = shadowOf(host.app).getNextStartedActivity();
		assertEquals(TagEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(mp3.getPath(), edit.getStringExtra("trackpath"));
		// The id travels as a string, so the decimal form of the provider id is compared.
		assertEquals(String.valueOf(id(host, "Dusk")), edit.getStringExtra("trackid"));
	}

	@Test
	public void albumAndArtistMenusQueueAndDeleteTheirSongs() throws Exception {
		// The sample folder has two artists, Alpha Band and Beta Quartet.
		AbsListView artists = tab(host, activity, "Artists", 2);
		menu(host, activity, artists, "Alpha Band", "Add to queue");
		// Alpha Band's three songs in the order the queue is expected to hold them.
		long[] alpha = {id(host, "Morning"), id(host, "Noon"), id(host, "Evening")};
		assertArrayEquals(alpha, host.service.getQueue());

		// enqueued songs take over at the next track
		AbsListView albums = tab(host, activity, "Albums", 3);
		menu(host, activity, albums, "Strings", "Enqueue");
		// Enqueue does not switch the queue at once; the override flag stays false until the track
		// changes.
		assertFalse(host.service.isQueueOverriden());
		MusicUtils.GotoNext();
		// GotoNext goes to the bound service through MusicUtils; idle lets the resulting work run
		// before the checks.
		host.idle();
		assertTrue(host.service.isQueueOverriden());
		assertEquals("Adagio", host.service.getTrackName());

		menu(host, activity, albums, "First Light", "Play");
		// Play on an album replaces the queue with that album's two songs.
		assertArrayEquals(new long[]{alpha[0], alpha[1]}, host.service.getQueue());

		// deleting an artist deletes all its songs
		menu(host, activity, artists, "Beta Quartet", "Delete");
		button(host, activity, "fragment_confirm_delete", DialogAction.POSITIVE);
		// The artist row goes once both of its songs are gone from the provider; only then are the
		// files checked.
		host.waitFor(() -> artists.getCount() == 1);
		assertFalse(new File(host.music, "Beta Quartet/Strings/01 Allegro.wav").exists());
		assertFalse(new File(host.music, "Beta Quartet/Strings/02 Adagio.wav").exists());
	}

	// ------------------------------------------------------------------ helpers (PlaylistTest uses them too)

	/** Clicks the library tab with this title and returns its list once it shows n rows. */
	static AbsListView tab(AppHost host, Activity a, String title, int n) throws Exception {
		// Tabs are found by their title text anywhere in the window, then idled so the page switch
		// is handled.
		clickText(a.getWindow().getDecorView(), title);
		host.idle();
		// A one-element array lets the lambda hand the found list out, since a lambda may only
		// capture effectively final locals.
		final AbsListView[] lv = new AbsListView[1];
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// Waits both for the current page to hold a list and for its loader to fill it to n rows.
		host.waitFor(() -> (lv[0] = shownList(page(pager))) != null && lv[0].getCount() == n);
		return lv[0];
	}

	static boolean clickText(View v, String text) {
		// Depth-first; the first shown TextView whose text equals the given one is clicked, and
		// performClick's result is returned. False when nothing matches.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (clickText(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** The pager's current page (its scroll runs on animation time, which stands still here). */
	static View page(ViewPager pager) {
		// Each page keeps its left edge at position times pager width, e.g. item 2 in a 480-wide
		// pager sits at 960. If no child matches, the pager itself is returned and all pages are
		// searched.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth())
				return pager.getChildAt(i);
		return pager;
	}

	/** The list of the shown page. */
	static AbsListView shownList(View v) {
		// Only shown lists that carry an id count; the first such list in depth-first order is
		// returned.
		if (v instanceof AbsListView && v.isShown() && v.getId() != View.NO_ID)
			return (AbsListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AbsListView lv = shownList(((ViewGroup) v).getChildAt(i));
				if (lv != null)
					return lv;
			}
		return null;
	}

	/** The position of the row showing this text. */
	static int row(AbsListView lv, String text) {
		// Scans every adapter position, not only the visible ones, via rowView; a substring match
		// is enough.
		for (int i = 0; i < lv.getCount(); i++)
			if (texts(rowView(lv, i)).contains(text))
				return i;
		throw new AssertionError(text + " is not in the list");
	}

	/** The texts of a row, shown or scrolled out of sight. */
	static String texts(View v) {
		// Every TextView in the row adds its text and a newline, so row matches on text anywhere
		// in the row.
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static View rowView(AbsListView lv, int i) {
		// A visible row's child index is its position minus the first visible position; for a row
		// scrolled out of sight getChildAt gives null and the adapter builds a fresh view.
		View v = lv.getChildAt(i - lv.getFirstVisiblePosition());
		return v != null ? v : lv.getAdapter().getView(i, null, lv);
	}

	static void click(AppHost host, AbsListView lv, String text) {
		int i = row(lv, text);
		// Calls the item-click path directly with the row's view, position and adapter id.
		lv.performItemClick(rowView(lv, i), i, lv.getItemIdAtPosition(i));
		// the lists act on a tap after a short delay; the main looper's clock moves only when told
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		host.idle();
	}

	static void longPress(AppHost host, AbsListView lv, String text) {
		int i = row(lv, text);
		AdapterView.OnItemLongClickListener l = lv.getOnItemLongClickListener();
		// The long-click listener is called directly, and it must report the press as consumed.
		assertTrue(l.onItemLongClick(lv, rowView(lv, i), i, lv.getItemIdAtPosition(i)));
		host.idle();
	}

	/** Long-presses the row and picks the item of the context menu it opens. */
	static void menu(AppHost host, FragmentActivity a, AbsListView lv, String rowText, String item) {
		longPress(host, lv, rowText);
		pick(host, a, item);
	}

	/** Picks the item of the shown list dialog. */
	static void pick(AppHost host, FragmentActivity a, String item) {
		// Uses the first ContextMenuDialog among the support fragments whose dialog exists and is
		// showing.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof ContextMenuDialog && ((DialogFragment) f).getDialog() != null
					&& ((DialogFragment) f).getDialog().isShowing()) {
				ListView lv = ((MaterialDialog) ((DialogFragment) f).getDialog()).getListView();
				List<String> names = new ArrayList<String>();
				// Items match on DialogItem.Name exactly; names scanned so far are kept for the
				// failure message.
				for (int i = 0; i < lv.getCount(); i++) {
					names.add(((ContextMenuDialog.DialogItem) lv.getItemAtPosition(i)).Name);
					if (names.get(i).equals(item)) {
						// The position is also passed as the item id.
						lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
						host.idle();
						return;
					}
				}
				throw new AssertionError(item + " is not in " + names);
			}
		throw new AssertionError("no menu is shown");
	}

	static MaterialDialog dialog(FragmentActivity a, String tag) {
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		// Fails with the tag in the message when no fragment has that tag or its dialog is not
		// showing.
		assertTrue(tag + " is not shown", f != null && f.getDialog().isShowing());
		return (MaterialDialog) f.getDialog();
	}

	static void button(AppHost host, FragmentActivity a, String tag, DialogAction which) {
		View b = dialog(a, tag).getActionButton(which);
		// Only an enabled button is clicked, as a user could tap only an enabled one.
		assertTrue(b.isEnabled());
		b.performClick();
		host.idle();
	}

	/** Types into the dialog's text fields, in order. */
	static void type(AppHost host, MaterialDialog d, String... texts) {
		// Texts go into the dialog's EditTexts in view-tree order; more texts than fields throws.
		for (int i = 0; i < texts.length; i++)
			fields(d).get(i).setText(texts[i]);
		host.idle();
	}

	/** The shown view below root whose text is text. */
	static View shown(View root, String text) {
		// Unlike row, the whole text must match exactly.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				final View v = shown(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	static List<EditText> fields(MaterialDialog d) {
		List<EditText> fields = new ArrayList<EditText>();
		// Depth-first from the decor view; type relies on this order.
		collect(d.getWindow().getDecorView(), fields);
		return fields;
	}

	private static void collect(View v, List<EditText> out) {
		if (v instanceof EditText)
			out.add((EditText) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The provider's id of the song with this title. */
	static long id(AppHost host, String title) {
		// Takes the first provider row with exactly this title.
		Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "title=?",
				new String[]{title}, null);
		try {
			assertTrue(title, c.moveToFirst());
			return c.getLong(0);
		} finally {
			// The cursor is closed even when the assertion fails.
			c.close();
		}
	}
}
