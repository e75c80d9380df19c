package com.ellevik.newplayer;

import static com.ellevik.newplayer.ContextMenuTest.shown;
import static com.ellevik.newplayer.CoverArtTest.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.settings.MusLibPrefs;
import com.ellevik.newplayer.settings.NotyPrefs;
import com.ellevik.newplayer.settings.Preferences;
import com.ellevik.newplayer.settings.SearchPrefs;
import com.ellevik.newplayer.settings.SnsrsPrefs;
import com.ellevik.newplayer.themes.ThemeChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.List;

/** The settings screen, reached from the library's menu, opens its four sections and the theme chooser. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppHost host;
	private ActivityController<MusicPlayerActivity> main;
	private ActivityController<Preferences> prefs;
	private ListView headers;

	@Before
	public void openSettings() throws Exception {
		host = new AppHost(null);
		main = host.launch();
		assertTrue(shadowOf(main.get()).clickMenuItem(R.id.settings));
		prefs = Robolectric.buildActivity(Preferences.class, shadowOf(main.get()).getNextStartedActivity());
		main.pause();
		prefs.setup();
		headers = prefs.get().getListView();
	}

	@After
	public void tearDown() {
		host.destroy();
	}

	@Test
	public void settingsOpenTheirSectionsAndTheThemeChooser() throws Exception {
		assertEquals(5, headers.getCount());
		Class<?>[] sections = {MusLibPrefs.class, NotyPrefs.class, SnsrsPrefs.class, SearchPrefs.class};
		String[] shows = {"Library tabs", "Notification style", "Shake for next song", ""};
		for (int i = 0; i < sections.length; i++) {
			section(i);
			List<Fragment> shown = prefs.get().getFragmentManager().getFragments();
			assertEquals(sections[i], shown.get(shown.size() - 1).getClass());
			assertTrue(AppHost.screen(prefs.get()).contains(shows[i]));
			prefs.get().onBackPressed();
			assertTrue(headers.isShown());
		}
		// the last header's intent opens the theme chooser, which lists the app's own theme; picking it restarts the library
		headers.performItemClick(headers.getChildAt(4), 4, 4);
		ThemeChooserActivity themes = Robolectric.buildActivity(ThemeChooserActivity.class,
				shadowOf(prefs.get()).getNextStartedActivity()).setup().get();
		ListView list = (ListView) themes.findViewById(R.id.lvPage);
		assertEquals("Default\n", AppHost.screen(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(MusicPlayerActivity.class.getName(), shadowOf(themes).getNextStartedActivity().getComponent().getClassName());
		assertTrue(themes.isFinishing());
	}

	@Test
	public void aTabTurnedOffInTheSettingsLeavesTheLibrary() throws Exception {
		// the "Library tabs" row opens a dialog of checkable tabs: untick Genres, then OK
		ListView section = section(0);
		tap(section, "Library tabs");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView tabs = dialog.getListView();
		for (int i = 0; i < tabs.getCount(); i++)
			if ("Genres".contentEquals((CharSequence) tabs.getItemAtPosition(i)))
				tabs.performItemClick(tabs.getChildAt(i), i, i);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		// a later edit that unticks every tab is refused, and the tabs stay as they were
		tap(section, "Library tabs");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		tabs = dialog.getListView();
		for (int i = 0; i < tabs.getCount(); i++)
			if (tabs.isItemChecked(i))
				tabs.performItemClick(tabs.getChildAt(i), i, i);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		prefs.pause().stop();
		main.resume();
		host.idle();
		String strip = AppHost.screen(main.get().findViewById(R.id.tabs));
		assertTrue(strip, strip.contains("Playlists") && !strip.contains("Genres"));
		// the settings unbound from the service when they stopped; a song tapped now still plays
		View screen = main.get().getWindow().getDecorView();
		shown(screen, "Songs").performClick();
		host.waitFor(() -> shown(screen, "Noon") != null);
		clickRow(screen, "Noon");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		host.waitFor(() -> host.service.isPlaying() && "Noon".equals(host.service.getTrackName()));
	}

	@Test
	public void shakeTurnedOnInTheSettingsMakesTheServiceListen() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		ListView section = section(2);
		// "Shake also starts playback" (a stopped player listens for shakes only then) waits for "Shake for next song"
		tap(section, "Shake also starts playback");
		assertTrue(sensors.getListeners().isEmpty());
		tap(section, "Shake for next song");
		tap(section, "Shake also starts playback");
		assertFalse(sensors.getListeners().isEmpty());
		assertTrue(sensors.hasListener(sensors.getListeners().get(0), accelerometer));
	}

	/** Opens the settings section of the header at that position and gives its list. */
	private ListView section(int header) {
		headers.performItemClick(headers.getChildAt(header), header, header);
		host.idle();
		List<Fragment> shown = prefs.get().getFragmentManager().getFragments();
		return (ListView) shown.get(shown.size() - 1).getView().findViewById(android.R.id.list);
	}

	/** Taps the setting of that title. */
	private void tap(ListView section, String title) {
		for (int i = 0; i < section.getChildCount(); i++)
			if (AppHost.screen(section.getChildAt(i)).startsWith(title + "\n"))
				section.performItemClick(section.getChildAt(i), i, i);
		host.idle();
	}
}
