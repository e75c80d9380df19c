package com.ellevik.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.widget.ListView;

import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.settings.MusLibPrefs;
import com.ellevik.newplayer.settings.NotyPrefs;
import com.ellevik.newplayer.settings.Preferences;
import com.ellevik.newplayer.settings.SearchPrefs;
import com.ellevik.newplayer.settings.SnsrsPrefs;
import com.ellevik.newplayer.themes.ThemeChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: the settings screen, reached from the library's menu, opens its four sections and the theme chooser. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void settingsOpenTheirSectionsAndTheThemeChooser() throws Exception {
		LibraryTest.freshProcess();
		AppHost host = new AppHost(null);
		MusicPlayerActivity main = host.launch().get();
		assertTrue(shadowOf(main).clickMenuItem(R.id.settings));
		Preferences prefs = Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView headers = prefs.getListView();
		assertEquals(5, headers.getCount());
		Class<?>[] sections = {MusLibPrefs.class, NotyPrefs.class, SnsrsPrefs.class, SearchPrefs.class};
		String[] shows = {"Library tabs", "Notification style", "Shake for next song", ""};
		for (int i = 0; i < sections.length; i++) {
			headers.performItemClick(headers.getChildAt(i), i, i);
			host.idle();
			java.util.List<Fragment> shown = prefs.getFragmentManager().getFragments();
			assertEquals(sections[i], shown.get(shown.size() - 1).getClass());
			assertTrue(AppHost.screen(prefs).contains(shows[i]));
			prefs.onBackPressed();
			assertTrue(headers.isShown());
		}
		// the last header's intent opens the theme chooser, which lists the app's own theme; picking it restarts the library
		headers.performItemClick(headers.getChildAt(4), 4, 4);
		Intent chooser = shadowOf(prefs).getNextStartedActivity();
		ThemeChooserActivity themes = Robolectric.buildActivity(ThemeChooserActivity.class, chooser).setup().get();
		ListView list = (ListView) themes.findViewById(R.id.lvPage);
		assertEquals("Default\n", AppHost.screen(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(MusicPlayerActivity.class.getName(), shadowOf(themes).getNextStartedActivity().getComponent().getClassName());
		assertTrue(themes.isFinishing());
		host.destroy();
	}

	@Test
	public void aTabTurnedOffInTheSettingsLeavesTheLibrary() throws Exception {
		LibraryTest.freshProcess();
		AppHost host = new AppHost(null);
		ActivityController<MusicPlayerActivity> main = host.launch();
		shadowOf(main.get()).clickMenuItem(R.id.settings);
		ActivityController<Preferences> prefs = Robolectric.buildActivity(Preferences.class,
				shadowOf(main.get()).getNextStartedActivity());
		main.pause();
		prefs.setup();
		ListView headers = prefs.get().getListView();
		headers.performItemClick(headers.getChildAt(0), 0, 0);
		host.idle();
		// the "Library tabs" row opens a dialog of checkable tabs: untick Genres, then OK
		java.util.List<Fragment> shown = prefs.get().getFragmentManager().getFragments();
		ListView section = (ListView) shown.get(shown.size() - 1).getView().findViewById(android.R.id.list);
		for (int i = 0; i < section.getChildCount(); i++)
			if (AppHost.screen(section.getChildAt(i)).startsWith("Library tabs\n"))
				section.performItemClick(section.getChildAt(i), i, i);
		host.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView tabs = dialog.getListView();
		for (int i = 0; i < tabs.getCount(); i++)
			if ("Genres".contentEquals((CharSequence) tabs.getItemAtPosition(i)))
				tabs.performItemClick(tabs.getChildAt(i), i, i);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		prefs.pause().stop();
		main.resume();
		host.idle();
		String strip = AppHost.screen(main.get().findViewById(R.id.tabs));
		assertTrue(strip, strip.contains("Playlists") && !strip.contains("Genres"));
		host.destroy();
	}
}
