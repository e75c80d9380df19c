/*
 * Checks what the app keeps in shared preferences and the media store, and how it reads it back.
 * Effect presets are checked for text round trips and for how the old effect settings are
 * converted. Preset names the create dialog accepts are checked too. The radio station list is
 * changed through NetRadioProvider and compared as its stored string. Folder song lists are
 * checked with and without subfolders, and a folder is played through the loader task.
 */
package com.ellevik.newplayer;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.newplayer.audio.AudioEffects;
import com.ellevik.newplayer.classes.FileFolderUtils;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.dialogs.CreatePresetDialog;
import com.ellevik.newplayer.loaders.content.Track;
import com.ellevik.newplayer.musicfold.MusicFolderLoaderTask;
import com.ellevik.newplayer.settings.effects.AdvacedEffectsActivity;
import com.ellevik.newplayer.settings.effects.Preset;
import com.ellevik.newplayer.settings.effects.PresetTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the app stores and finds again: effect presets, radio stations, the songs of a folder. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
	/**
	 * The Robolectric application, shared by the tests that need no running host.
	 */
	private final Context c = RuntimeEnvironment.getApplication();

	@Test
	public void presetsAreSavedLoadedDeletedAndTheOldEffectsBecomeTheCustomOne() {
		List<Preset> list = new ArrayList<Preset>();
		PresetTools.loadDefaultEqPresets(c, list);
		// Each default preset must survive toString then parse unchanged.
		for (Preset p : list)
			assertEquals(p, Preset.parse(p.toString()));
		// the effects saved before presets existed become the custom preset, once
		AudioEffects fx = new AudioEffects(c.getSharedPreferences("AudioEffects", 0));
		// Sets band 3 of the 10-band equalizer to 6 and saves it under the older AudioEffects
		// preferences.
		fx.ajustEffectParam(AudioEffects.ParamEQ10, 3, 6f);
		fx.saveState();
		list.clear();
		// The old settings are read into a custom preset with mode 1 carrying band 3 at 6.
		PresetTools.loadCustomUnsafeEqPreset(c, list);
		Preset custom = list.get(0);
		assertEquals(1, custom.getMode());
		assertEquals(6f, custom.getEQValues()[3], 0);
		// After the old preferences are cleared the same preset still loads, so the conversion was
		// stored elsewhere and is not needed again.
		c.getSharedPreferences("AudioEffects", 0).edit().clear().commit();
		list.clear();
		PresetTools.loadCustomUnsafeEqPreset(c, list);
		assertEquals(custom, list.get(0));

		// a name with commas, as stored before the name rule, still loads
		Preset loud = custom.to("Loud, clear", 2);
		assertEquals(loud, Preset.parse(loud.toString()));
		Preset rock = custom.to("Rock", 2);
		// Rock is saved twice and a mode 4 preset is saved as well, yet only one Rock is loaded
		// back among the custom presets.
		PresetTools.savePreset(c, custom.to("Rock", 2));
		PresetTools.savePreset(c, rock);
		PresetTools.savePreset(c, custom.to("Built in", 4));
		list.clear();
		PresetTools.loadCustomEqPresets(c, list);
		assertEquals(Arrays.asList(rock), list);
		assertTrue(PresetTools.deletePreset(c, rock));
		// The converted custom preset was never saved through savePreset, so deleting it finds
		// nothing and returns false.
		assertFalse(PresetTools.deletePreset(c, custom));
		list.clear();
		PresetTools.loadCustomEqPresets(c, list);
		assertTrue(list.isEmpty());
	}

	@Test
	public void onlyNamesThatCanBeStoredAreOfferedForANewPreset() throws Exception {
		new AppHost(null);
		AdvacedEffectsActivity a = Robolectric.buildActivity(AdvacedEffectsActivity.class).setup().get();
		// The dialog is given the names already taken, here Rock, so a duplicate can be refused.
		CreatePresetDialog d = CreatePresetDialog.newInstance(new ArrayList<String>(Arrays.asList("Rock")));
		d.show(a.getSupportFragmentManager(), "create");
		// Runs the pending show transaction so getDialog returns the built dialog.
		a.getSupportFragmentManager().executePendingTransactions();
		MaterialDialog dialog = (MaterialDialog) d.getDialog();
		EditText name = ContextMenuTest.fields(dialog).get(0);
		View save = dialog.getActionButton(DialogAction.POSITIVE);
		// Each of these names, the empty one and a duplicate included, must leave the save button
		// disabled; a plain new name enables it.
		for (String bad : new String[] {"", "Rock", "a;;;b", "Loud, bright", "Bass/Treble"}) {
			name.setText(bad);
			assertFalse(bad, save.isEnabled());
		}
		name.setText("Loud");
		assertTrue(save.isEnabled());
	}

	@Test
	public void radioStationsAreAddedRemovedAndReadBack() throws Exception {
		// the provider lives as long as the process; each test here starts a new one
		Field instance = NetRadioProvider.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Entries are "name,,url" separated by ";;"; the "broken" entry has no ",," and does not
		// appear in the string stored after the edits.
		c.getSharedPreferences("MyRadio", 0).edit().putString("stations", "Jazz,,http://a/j;;broken;;Rock,,http://b/r;;").commit();
		NetRadioProvider radio = NetRadioProvider.getInstance(c).loadIfNeeded();
		// A one-element array, so the anonymous listener can change the count.
		final int[] changes = {0};
		radio.registerListener(new NetRadioProvider.OnChangedListener() {
			public void onChanged() { changes[0]++; }
		});
		radio.addRadio("Pop", "http://c/p");
		radio.deleteRadio("Jazz", "http://a/j");
		// A name with a different URL matches no station, so only the add and the first delete
		// count as changes, giving 2.
		radio.deleteRadio("Jazz", "http://elsewhere");
		assertEquals(2, changes[0]);
		assertEquals("Rock,,http://b/r;;Pop,,http://c/p;;", c.getSharedPreferences("MyRadio", 0).getString("stations", null));
		List<Track> list = new ArrayList<Track>();
		// load() reads the stations again; the added Pop comes after Rock.
		radio.load().getRadios(list);
		assertEquals(2, list.size());
		assertEquals("Pop", list.get(1).Name);
		assertEquals("http://c/p", list.get(1).FilePath);
	}

	@Test
	public void aFolderGivesItsOwnSongsAndWithSubfoldersNoOtherFolders() throws Exception {
		File music = AppHost.sampleMusic(Files.createTempDirectory("music").toFile());
		// A sibling folder whose name starts with "Alpha Band" checks that a recursive folder list
		// takes only real subfolders, so Alpha Band gives 3 songs, not 4.
		AppHost.writeWav(new File(music, "Alpha Band 2/Live/01 Encore.wav"), 300, 1);
		AppHost host = new AppHost(music);
		Activity a = host.launch().get();
		File alpha = new File(music, "Alpha Band");
		assertArrayEquals(ids(host, "Morning", "Noon"), FileFolderUtils.getSongListForFolder(a, new File(alpha, "First Light"), false));
		// Without subfolders the artist folder gives nothing, since its songs lie in album
		// folders.
		assertEquals(0, FileFolderUtils.getSongListForFolder(a, alpha, false).length);
		assertEquals(3, FileFolderUtils.getSongListForFolder(a, alpha, true).length);

		new MusicFolderLoaderTask((android.support.v4.app.FragmentActivity) a, alpha.getPath(), MusicFolderLoaderTask.PLAY, 0, true).execute();
		host.waitFor(() -> host.service.getQueue().length > 0);
		// Only the queue's contents are compared; sorting a clone leaves the array from getQueue
		// as it was.
		long[] queue = host.service.getQueue().clone();
		Arrays.sort(queue);
		long[] expected = ids(host, "Morning", "Noon", "Evening");
		Arrays.sort(expected);
		assertArrayEquals(expected, queue);
		// a host left playing keeps its engine running, which moves the clock of the tests after it
		host.destroy();
	}

	/**
	 * Looks up each title in the media store and takes the first row's _id; each title must match
	 * a song, or moveToFirst finds no row to read.
	 */
	private static long[] ids(AppHost host, String... titles) {
		long[] res = new long[titles.length];
		for (int i = 0; i < titles.length; i++) {
			android.database.Cursor cur = MusicUtils.query(host.app, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] {"_id"}, "title=?", new String[] {titles[i]}, null);
			cur.moveToFirst();
			res[i] = cur.getLong(0);
			cur.close();
		}
		return res;
	}
}
