/*
 * Robolectric tests of playlists driven through the library screen (dialogs, list context menus
 * and the profile pages opened from the Playlists tab), with outcomes checked against the
 * MediaStore playlist provider and MusicUtils. Each test launches MusicPlayerActivity on a fresh
 * AppHost(null) and destroys it afterwards. The taps, typing and menu picks come from
 * ContextMenuTest helpers; open, list and playlist add starting a profile page, waiting for a row
 * count and finding a playlist id by name. The radio test serves a generated WAV from a local
 * HttpServer and counts the requests it receives to prove a stream was fetched.
 */
package com.ellevik.newplayer;

import static com.ellevik.newplayer.ContextMenuTest.button;
import static com.ellevik.newplayer.ContextMenuTest.click;
import static com.ellevik.newplayer.ContextMenuTest.dialog;
import static com.ellevik.newplayer.ContextMenuTest.fields;
import static com.ellevik.newplayer.ContextMenuTest.id;
import static com.ellevik.newplayer.ContextMenuTest.menu;
import static com.ellevik.newplayer.ContextMenuTest.pick;
import static com.ellevik.newplayer.ContextMenuTest.shownList;
import static com.ellevik.newplayer.ContextMenuTest.tab;
import static com.ellevik.newplayer.ContextMenuTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.AbsListView;

import com.afollestad.materialdialogs.DialogAction;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.musiclibrary.profile.MusicLibraryProfileActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** Playlists, the recently added list, net-radio stations and stream URLs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	AppHost host;
	MusicPlayerActivity activity;

	@Before
	public void start() throws Exception {
		host = new AppHost(null);
		activity = host.launch().get();
	}

	@After
	public void stop() {
		host.destroy();
	}

	@Test
	public void createAddToRenameAndDeleteAPlaylist() throws Exception {
		AbsListView songs = tab(host, activity, "Songs", 5);
		menu(host, activity, songs, "Morning", "Add to playlist");
		// Choosing "New playlist" opens the create dialog, whose save button starts out disabled.
		pick(host, activity, "New playlist");
		// no name, no playlist
		assertFalse(dialog(activity, "fragment_create_playlist").getActionButton(DialogAction.POSITIVE).isEnabled());
		type(host, dialog(activity, "fragment_create_playlist"), "Road");
		button(host, activity, "fragment_create_playlist", DialogAction.POSITIVE);
		menu(host, activity, songs, "Allegro", "Add to playlist");
		pick(host, activity, "Road");
		// The id is looked up by name; Allegro was added through the picker, which now lists Road.
		long road = playlist("Road");
		// The members come back in the order they were added.
		assertArrayEquals(new long[]{id(host, "Morning"), id(host, "Allegro")},
				MusicUtils.getSongListForPlaylist(activity, road));

		AbsListView lists = tab(host, activity, "Playlists", 2);
		assertTrue(AppHost.screen(lists).contains("Road"));
		menu(host, activity, lists, "Road", "Rename");
		assertEquals("Road", fields(dialog(activity, "fragment_rename_playlist")).get(0).getText().toString());
		// Clearing the name disables saving, as in the create dialog.
		type(host, dialog(activity, "fragment_rename_playlist"), "");
		assertFalse(dialog(activity, "fragment_rename_playlist").getActionButton(DialogAction.POSITIVE).isEnabled());
		type(host, dialog(activity, "fragment_rename_playlist"), "Trip");
		button(host, activity, "fragment_rename_playlist", DialogAction.POSITIVE);
		host.waitFor(() -> AppHost.screen(lists).contains("Trip"));
		// Renaming keeps the same row, so the id found under the new name matches the old one.
		assertEquals(road, playlist("Trip"));

		menu(host, activity, lists, "Trip", "Delete");
		// Deleting leaves a single row on the Playlists tab, and no playlist is found by the old
		// name.
		host.waitFor(() -> lists.getCount() == 1);
		assertEquals(-1, playlist("Trip"));
	}

	@Test
	public void playlistPageRemovesAMember() throws Exception {
		ContentValues v = new ContentValues();
		v.put("name", "Mix");
		// Inserted straight into the provider; the new id is the last path segment of the returned
		// URI.
		long mix = Long.parseLong(host.app.getContentResolver()
				.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v).getLastPathSegment());
		MusicUtils.addToPlaylist(activity, new long[]{id(host, "Noon"), id(host, "Adagio")}, mix);
		MusicLibraryProfileActivity page = open(tab(host, activity, "Playlists", 2), "Mix");
		// Three rows: the header plus Noon and Adagio; after the removal, two.
		AbsListView members = list(page, 3);
		menu(host, page, members, "Noon", "Remove from playlist");
		host.waitFor(() -> members.getCount() == 2);
		assertFalse(AppHost.screen(members).contains("Noon"));
		assertArrayEquals(new long[]{id(host, "Adagio")}, MusicUtils.getSongListForPlaylist(activity, mix));
	}

	@Test
	public void recentlyAddedFollowsTheChosenWeeks() throws Exception {
		ContentValues v = new ContentValues();
		// date_added is in seconds, moved back three weeks: 3 × 7 × 24 × 3600 = 1,814,400 s.
		v.put("date_added", System.currentTimeMillis() / 1000 - 3 * 7 * 24 * 3600);
		host.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "title=?",
				new String[]{"Evening"});
		AbsListView lists = tab(host, activity, "Playlists", 1);
		// two weeks at first: the song added three weeks ago is not listed
		AbsListView recent = list(open(lists, "Recently added"), 5);
		assertFalse(AppHost.screen(recent).contains("Evening"));

		menu(host, activity, lists, "Recently added", "Edit");
		pick(host, activity, "4 weeks");
		// With four weeks chosen, the page holds six rows, so Evening is listed again.
		list(open(lists, "Recently added"), 6);
	}

	@Test
	public void netRadioStationsAndStreamUrls() throws Exception {
		File wav = new File(host.music, "stream.wav");
		AppHost.writeWav(wav, 440, 1);
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back for the URL; each request is
		// counted and answered with 200 and the whole WAV.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			requests.incrementAndGet();
			byte[] body = Files.readAllBytes(wav.toPath());
			x.getResponseHeaders().set("Content-Type", "audio/x-wav");
			x.sendResponseHeaders(200, body.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.wav";
		try {
			// open a stream URL from the library's menu
			shadowOf(activity).clickMenuItem(R.id.open_url);
			host.idle();
			// With no URL typed, the OK button is disabled.
			assertFalse(dialog(activity, "URLDIAL").getActionButton(DialogAction.POSITIVE).isEnabled());
			type(host, dialog(activity, "URLDIAL"), url);
			button(host, activity, "URLDIAL", DialogAction.POSITIVE);
			host.waitFor(() -> requests.get() > 0);
			assertEquals(url, host.service.getData());
			// The service's data is the URL itself and its queue holds just that one entry.
			assertEquals(1, host.service.getQueue().length);

			// a station: its name and URL may not hold the separators the stations are saved with
			shadowOf(activity).clickMenuItem(R.id.add_radio);
			host.idle();
			// Two values fill the name and URL fields in turn; the name holding ",," keeps the
			// button disabled.
			type(host, dialog(activity, "URLSDIAL"), "Local,,FM", url);
			assertFalse(dialog(activity, "URLSDIAL").getActionButton(DialogAction.POSITIVE).isEnabled());
			type(host, dialog(activity, "URLSDIAL"), "Local FM", url);
			button(host, activity, "URLSDIAL", DialogAction.POSITIVE);
			AbsListView lists = tab(host, activity, "Playlists", 2);
			MusicLibraryProfileActivity page = open(lists, "Internet radio");
			AbsListView stations = list(page, 2);
			// The count is taken before the tap, so only a fetch caused by the station raises it.
			int before = requests.get();
			click(host, stations, "Local FM");
			host.waitFor(() -> requests.get() > before);

			// removing the last station takes the radio list away
			menu(host, page, stations, "Local FM", "Remove from playlist");
			host.waitFor(() -> lists.getCount() == 1);
		} finally {
			server.stop(0);
		}
	}

	/** Taps the row and starts the profile page it asks for. */
	private MusicLibraryProfileActivity open(AbsListView lv, String row) {
		click(host, lv, row);
		// Robolectric only records the started intent, so the page is built from that intent and
		// set up here.
		MusicLibraryProfileActivity a = Robolectric.buildActivity(MusicLibraryProfileActivity.class,
				shadowOf(host.app).getNextStartedActivity()).setup().get();
		host.idle();
		return a;
	}

	/** The page's list once it holds n rows (its header row included). */
	private AbsListView list(MusicLibraryProfileActivity page, int n) throws Exception {
		AbsListView[] lv = new AbsListView[1];
		// The lambda stores the list through a one-element array; shownList may give null before
		// the page lays out.
		host.waitFor(() -> (lv[0] = shownList(page.getWindow().getDecorView())) != null && lv[0].getCount() == n);
		return lv[0];
	}

	/** The id of the playlist with this name, -1 for none. */
	private long playlist(String name) {
		Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[]{"_id"}, "name=?", new String[]{name}, null);
		try {
			// moveToFirst is false when no row has the name, hence -1; the cursor is closed in
			// either case.
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}
}
