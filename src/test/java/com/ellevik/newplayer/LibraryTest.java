/*
 * The library screens, tested through their views: setUp writes a music folder from AppHost's
 * sample plus extra files and switches every tab on, and each test launches MusicPlayerActivity
 * before using the helpers. The helpers chain: page() taps a tab and gives its fragment's view,
 * rows() waits for the first list under a view to show rows and gives their text, click() waits
 * for a row and performs a tap on it, and open() turns the activity that tap starts into a built
 * profile screen. page() and open() read main, so launch() must run first. Song ids come from
 * MediaStore queries by title.
 */
package com.ellevik.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.musiclibrary.profile.MusicLibraryProfileActivity;
import com.mpatric.mp3agic.ID3v24Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The library tabs list the music folder, and the profile screens opened from them list their content. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class LibraryTest {
	private AppHost host;
	/**
	 * Set by launch(), or directly by the one test that keeps the controller; null until then.
	 */
	private MusicPlayerActivity main;

	@Before
	public void setUp() throws Exception {
		// the sample library, plus an album of another artist under a title Alpha Band uses too, an artist whose
		// name starts with "The", and two Jazz songs: an MP3 whose tag names it otherwise than its file, and a WAV
		File music = AppHost.sampleMusic(Files.createTempDirectory("music").toFile());
		// Gives "First Light" a second artist, so album rows have to be told apart by their artist
		// line, as in "First Light\nAlpha Band".
		AppHost.writeWav(new File(music, "Beta Quartet/First Light/01 Rondo.wav"), 330, 1);
		AppHost.writeWav(new File(music, "The Aardvarks/Debut/01 Intro.wav"), 440, 1);
		ID3v24Tag jazz = new ID3v24Tag();
		jazz.setGenreDescription("Jazz");
		// The ID3 tag written into the WAV gives Evening the Jazz genre.
		AppHost.addId3(new File(music, "Alpha Band/Second Wind/01 Evening.wav"), jazz.toBytes());
		jazz.setTitle("Scherzo");
		jazz.setArtist("Beta Quartet");
		jazz.setAlbum("Strings");
		// The tag object is reused, so this MP3 keeps the Jazz genre as well as the new title,
		// artist and album; its file name, track03, differs from the title Scherzo it is listed
		// under.
		AppHost.writeMp3(new File(music, "Beta Quartet/Strings/track03.mp3"), jazz, null);
		host = new AppHost(music);
		// every tab, the album artists one ("6", off by default) included
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putStringSet("user_uses_tabs",
				new HashSet<String>(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7"))).commit();
	}

	@After
	public void tearDown() {
		host.destroy();
	}


	@Test
	public void tabsListTheMusicFolder() throws Exception {
		launch();
		// The album artists tab sorts "The Aardvarks" under T, unlike the Artists tab below.
		assertEquals("Alpha Band\nBeta Quartet\nThe Aardvarks\n", tab("Album artists"));
		// sorted by name as MediaStore's keys sort, a leading "The" left out
		assertEquals("The Aardvarks\nAlpha Band\nBeta Quartet\n", tab("Artists"));
		String albums = tab("Albums");
		// Only containment is checked, since the order of albums is not asserted.
		assertTrue(albums, albums.contains("First Light\nAlpha Band") && albums.contains("First Light\nBeta Quartet")
				&& albums.contains("Second Wind") && albums.contains("Strings"));
		String songs = tab("Songs");
		for (String s : new String[]{"Morning", "Noon", "Evening", "Allegro", "Adagio", "Scherzo"})
			assertTrue(songs, songs.contains(s));
		// a tap plays the MP3
		click(page("Songs"), "Scherzo");
		// Both the title and a position above 0 are needed, so playback must actually have moved
		// forward.
		host.waitFor(() -> "Scherzo".equals(host.service.getTrackName()) && host.service.position() > 0);
		assertTrue(tab("Playlists").contains("Recently added"));
		View folders = page("Music folders");
		String shown = rows(folders);
		assertTrue(shown, shown.contains("First Light") && shown.contains("Second Wind") && shown.contains("Strings"));
		click(folders, "Second Wind");
		// The tapped folder's songs replace the folder list inside the same page view.
		host.waitFor(() -> AppHost.screen(folders).contains("Evening"));
		// the folder tree opens folder by folder from the root down to an album's songs
		View tree = page("Folders");
		ArrayList<String> path = new ArrayList<String>();
		// Builds the path from the root down by walking up through the parents and inserting each
		// name at the front. The filesystem root has no parent, so it is left out. For example,
		// /tmp/m1/Alpha Band/First Light gives [tmp, m1, Alpha Band, First Light].
		for (File f = new File(host.music, "Alpha Band/First Light"); f.getParentFile() != null; f = f.getParentFile())
			path.add(0, f.getName());
		for (String name : path)
			click(tree, name);
		host.waitFor(() -> AppHost.screen(tree).contains("Morning"));
		shown = rows(tree);
		// Evening lies in Second Wind, so its absence shows that only First Light's songs are
		// listed.
		assertTrue(shown, shown.contains("Morning") && shown.contains("Noon") && !shown.contains("Evening"));
		// its button plays the folder
		View play = tree.findViewById(R.id.fab);
		host.waitFor(play::isShown);
		play.performClick();
		host.waitFor(() -> host.service.getQueue().length == 2);
		// The queue's order is not asserted, so both sides are sorted before they are compared.
		assertEquals(sorted(songId("Morning"), songId("Noon")), sorted(host.service.getQueue()));
	}

	@Test
	public void backClimbsOutOfAFolderAndTheLibraryReopensOnItsLastTab() throws Exception {
		// With this preference on, back climbs out of a folder before it leaves the screen.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("back_folders_nav", true).commit();
		ActivityController<MusicPlayerActivity> first = host.launch();
		main = first.get();
		View folders = page("Music folders");
		click(folders, "Second Wind");
		host.waitFor(() -> AppHost.screen(folders).contains("Evening"));
		main.onBackPressed();
		// The first back returns to the parent listing, which shows Strings again, and the
		// activity stays open.
		host.waitFor(() -> AppHost.screen(folders).contains("Strings"));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		// The activity is fully destroyed before launch() builds a new one, so the tab it opens on
		// cannot come from the first instance's views.
		first.pause().stop().destroy();
		launch();
		assertEquals("Music folders", ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getPageTitle(
				((ViewPager) main.findViewById(R.id.pager)).getCurrentItem()));
	}

	@Test
	public void albumPageListsItsSongsAndATapPlaysOne() throws Exception {
		launch();
		Activity album = open(page("Albums"), "First Light\nAlpha Band");
		String songs = rows(album.findViewById(R.id.pager));
		// Rondo is Beta Quartet's "First Light", so leaving it out shows that the album was
		// matched by its artist as well as its title.
		assertTrue(songs, songs.contains("Morning\nAlpha Band") && songs.contains("Noon") && !songs.contains("Evening") && !songs.contains("Rondo"));
		click(album.findViewById(R.id.pager), "Morning");
		host.waitFor(() -> "Morning".equals(host.service.getTrackName()) && host.service.isPlaying());
		// The queue is exactly the album's songs, in track order, Morning before Noon.
		assertEquals(Arrays.toString(new long[]{songId("Morning"), songId("Noon")}), Arrays.toString(host.service.getQueue()));
	}

	@Test
	public void artistPagesListTheirAlbums() throws Exception {
		launch();
		for (String tab : new String[]{"Artists", "Album artists"}) {
			// page(tab) taps the tab again on each pass, so the view handed to open() belongs to
			// that tab.
			String albums = rows(open(page(tab), "Beta Quartet").findViewById(R.id.pager));
			assertTrue(tab + ": " + albums, albums.contains("First Light") && albums.contains("Strings") && !albums.contains("Second Wind"));
			albums = rows(open(page(tab), "Alpha Band").findViewById(R.id.pager));
			assertTrue(tab + ": " + albums, albums.contains("First Light") && albums.contains("Second Wind") && !albums.contains("Strings"));
		}
	}

	@Test
	public void genrePageListsTheAlbumsOfItsSongs() throws Exception {
		launch();
		assertEquals("Jazz\n", tab("Genres"));
		Activity jazz = open(page("Genres"), "Jazz");
		String albums = rows(jazz.findViewById(R.id.pager));
		// Second Wind holds Evening and Strings holds Scherzo, the two Jazz songs; First Light has
		// none.
		assertTrue(albums, albums.contains("Strings") && albums.contains("Second Wind") && !albums.contains("First Light"));
		// its menu's "shuffle all" plays the genre's songs
		assertTrue(shadowOf(jazz).clickMenuItem(R.id.shuffle_all));
		// Shuffled, so the order is random and both sides are sorted.
		assertEquals(sorted(songId("Evening"), songId("Scherzo")), sorted(host.service.getQueue()));
	}

	@Test
	public void playlistPageListsItsSongsInOrder() throws Exception {
		Uri playlist = host.app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values("name", "Mix"));
		// The new playlist's id is the last path segment of the URI that insert returned.
		Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlist.getLastPathSegment()));
		String[] titles = {"Adagio", "Noon"};
		for (int i = 0; i < titles.length; i++) {
			ContentValues v = values("audio_id", songId(titles[i]));
			// play_order is 1 for Adagio and 0 for Noon, so Noon must come first although it was
			// inserted second.
			v.put("play_order", 1 - i);
			host.app.getContentResolver().insert(members, v);
		}
		launch();
		String songs = rows(open(page("Playlists"), "Mix").findViewById(R.id.pager));
		// The page has to open with Noon's row (title, artist and length) followed by Adagio.
		assertTrue(songs, songs.startsWith("Noon\nAlpha Band\n0:03\nAdagio\n") && !songs.contains("Morning"));
	}

	private static ContentValues values(String key, Object value) {
		ContentValues v = new ContentValues();
		// Every value is stored as a string, long ids included.
		v.put(key, String.valueOf(value));
		return v;
	}

	private static String sorted(long... ids) {
		Arrays.sort(ids);
		return Arrays.toString(ids);
	}

	private long songId(String title) {
		android.database.Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{"_id"}, "title=?", new String[]{title}, null);
		// The title must match a song, or getLong fails on an empty cursor.
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/** Taps the row showing that text, then builds the profile screen the app starts from it. */
	private Activity open(View page, String text) throws Exception {
		click(page, text);
		// getNextStartedActivity consumes the intent, so each open() sees only the activity its
		// own tap started.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(MusicLibraryProfileActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric does not launch started activities, so the profile screen is built by hand
		// from the intent.
		Activity a = Robolectric.buildActivity(MusicLibraryProfileActivity.class, started).setup().get();
		// Lets the new screen's loaders deliver before its views are read.
		host.idle();
		return a;
	}

	private void launch() {
		main = host.launch().get();
	}

	/** Clicks the tab strip's tab of that title and gives the texts its page shows once its loader has delivered. */
	private String tab(String title) throws Exception {
		return rows(page(title));
	}

	/** Clicks the tab strip's tab of that title and gives its page's view. */
	private View page(String title) throws Exception {
		// The tab strip's first child holds one TextView for each tab.
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
		int pos = -1;
		for (int i = 0; i < strip.getChildCount(); i++)
			if (title.contentEquals(((android.widget.TextView) strip.getChildAt(i)).getText()))
				pos = i;
		// If no title matches, pos stays -1, getChildAt gives null and performClick throws.
		strip.getChildAt(pos).performClick();
		assertEquals(pos, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		host.idle();
		// FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the
		// position, so the page's fragment is found by that tag.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos).getView();
	}

	/** Waits until the list below the view shows rows and gives their texts. */
	private String rows(View root) throws Exception {
		// Waits until the list shows rows, since loaders fill it asynchronously.
		host.waitFor(() -> !AppHost.screen(list(root)).isEmpty());
		return AppHost.screen(list(root));
	}

	/** Waits for a row showing that text and clicks it as a tap does. */
	private void click(View root, final String text) throws Exception {
		final View[] row = new View[1];
		host.waitFor(() -> {
			AbsListView l = list(root);
			for (int i = 0; i < l.getChildCount(); i++)
				if (AppHost.screen(l.getChildAt(i)).startsWith(text + "\n"))
					row[0] = l.getChildAt(i);
			return row[0] != null;
		});
		AbsListView l = list(root);
		int pos = l.getPositionForView(row[0]);
		l.performItemClick(row[0], pos, l.getItemIdAtPosition(pos));
		// some lists act on a tap a moment later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.idle();
	}

	/**
	 * A depth-first search that gives the first AbsListView found, or null when there is none.
	 */
	private static AbsListView list(View v) {
		if (v instanceof AbsListView)
			return (AbsListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AbsListView l = list(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}
}
