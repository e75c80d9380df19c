/*
 * Opens the library screen, taps its search menu item and builds SearchActivity from the intent
 * the library started, since Robolectric only records started activities. Each test types a query
 * into the screen's first EditText, lets the main looper run, and reads the first ListView's rows
 * as text through AppHost.screen. Taps go through performItemClick with the row's view, position
 * and id, and the test then waits on the service or on the next started intent.
 */
package com.ellevik.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.musiclibrary.profile.MusicLibraryProfileActivity;
import com.ellevik.newplayer.search.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Search, opened from the library's menu, finds what is typed; a tap plays a song or folder, or opens an album. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private AppHost host;
	private SearchActivity search;
	private ListView results;

	@Before
	public void openSearch() throws Exception {
		host = new AppHost(null);
		MusicPlayerActivity main = host.launch().get();
		assertTrue(shadowOf(main).clickMenuItem(R.id.search));
		// Robolectric does not launch started activities; the recorded intent is used to build and
		// set up the search screen.
		search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The results list is looked up once and kept, since type and tap both read it.
		results = find(search.getWindow().getDecorView(), ListView.class);
	}

	@After
	public void tearDown() {
		host.destroy();
	}

	@Test
	public void searchFindsASongAndATapPlaysIt() throws Exception {
		// "even" matches the song Evening; its row reads title, then kind and artist, each line
		// ending in a newline.
		assertEquals("Evening\nSong - Alpha Band\n", type("even"));
		tap(0);
		// Playback starts asynchronously, so the test polls the service instead of checking right
		// after the tap.
		host.waitFor(() -> "Evening".equals(host.service.getTrackName()));
	}

	@Test
	public void searchFindsAlbumsAndFolders() throws Exception {
		// "string" matches both an album and a folder named Strings; the folder row shows its path
		// under the library folder.
		assertEquals("Strings\nAlbum - Beta Quartet\nStrings\nFolder - " + host.music + "/Beta Quartet\n", type("string"));
		tap(0);
		// An album tap opens a profile screen instead of playing, named through the "profilename"
		// extra.
		Intent album = shadowOf(search).getNextStartedActivity();
		assertEquals(MusicLibraryProfileActivity.class.getName(), album.getComponent().getClassName());
		assertEquals("Strings", album.getStringExtra("profilename"));
		// the folder's songs are played
		tap(1);
		host.waitFor(() -> host.service.getQueue().length == 2);
		// Either of the folder's two songs is accepted as the one playing.
		assertTrue(Arrays.asList("Allegro", "Adagio").contains(host.service.getTrackName()));
	}

	private String type(String query) {
		// Setting the text is what runs the search; idle lets its work on the main looper finish
		// before the rows are read.
		find(search.getWindow().getDecorView(), EditText.class).setText(query);
		host.idle();
		return AppHost.screen(results);
	}

	private void tap(int pos) {
		results.performItemClick(results.getChildAt(pos), pos, results.getItemIdAtPosition(pos));
		host.idle();
	}

	/** The first view of that class below v. */
	static <T> T find(View v, Class<T> cls) {
		// Depth-first and pre-order, so the root itself wins if it matches; null when nothing
		// below v is of that class.
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}
}
