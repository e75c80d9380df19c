package com.ellevik.newplayer;

import static org.junit.Assert.assertTrue;

import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (README: mvn -q test -Dtest=StartApp): the library screen shows its tabs and the folder's rows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void theLibraryScreenShowsTheTabsAndTheFoldersArtists() throws Exception {
		AppHost host = new AppHost(null);
		MusicPlayerActivity activity = host.launch().get();
		host.waitFor(() -> AppHost.screen(activity).contains("Beta Quartet\n"));
		String screen = AppHost.screen(activity);
		assertTrue(screen, screen.contains("Artists\nAlbums\nSongs\n"));
		assertTrue(screen, screen.contains("Alpha Band\nBeta Quartet\n"));
	}
}
