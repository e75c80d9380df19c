package com.ellevik.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.themes.Themer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start (README: mvn -q test -Dtest=StartApp): the library screen shows its tabs and the folder's rows, in the app's own theme when the chosen one is gone. */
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

	@Test
	public void aChosenThemeThatIsGoneGivesWayToTheAppsOwn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Themer.PACKAGE_NAME, "com.example.uninstalled.theme").commit();
		MusicPlayerActivity activity = new AppHost(null).launch().get();
		assertEquals(activity.getResources().getColor(R.color.text_color_primary),
				activity.getThemer().getColor("text_color_primary"));
	}
}
