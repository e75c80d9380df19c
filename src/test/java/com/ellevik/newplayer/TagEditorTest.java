/*
 * Writes MP3 files with mp3agic into the host's library folder, adds them to the media store by
 * hand, and opens the tag editor the way a user does, through the track info dialog's edit button.
 * Saving is checked by reading the file back with mp3agic after the app's scan request for it has
 * been broadcast. Other tests cover genre filing after the rescan, charset re-decoding in the
 * editor, and ReplayGain read from TXXX frames through reflection.
 */
package com.ellevik.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.dialogs.TrackInfoDialog;
import com.ellevik.newplayer.loaders.GenresLoader;
import com.ellevik.newplayer.loaders.content.Genre;
import com.ellevik.newplayer.mp3tags.TagEditActivity;
import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Frame;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The tag editor for MP3 files (and the ReplayGain it reads), on files written with the mp3agic library. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {
	private AppHost host;
	private MusicPlayerActivity activity;

	@Before
	public void start() throws Exception {
		// Each test gets its own host and library screen, so files and media store rows added by
		// one test are not seen by the next.
		host = new AppHost(null);
		activity = host.launch().get();
	}

	@Test
	public void editsTheTagsOfAnMp3FromItsTrackInfo() throws Exception {
		// Id 1 is a WAV song from the generated library; its info dialog has no edit button.
		assertNull("a WAV song offers no tag editing", info("1").getActionButton(DialogAction.NEGATIVE));
		File mp3 = mp3("01 Song.mp3", tag("Old Title"), null);
		// The inserted row's id is what the info dialog and the editor are opened with.
		String id = insert(mp3);
		TagEditActivity editor = openEditor(id);
		assertEquals("Old Title", text(editor, R.id.new_track_name));
		assertEquals("Gamma", text(editor, R.id.new_artist_name));
		assertEquals("Old Album", text(editor, R.id.new_album_name));
		((EditText) editor.findViewById(R.id.new_track_name)).setText("New Title");
		((EditText) editor.findViewById(R.id.new_album_name)).setText("New Album");
		((EditText) editor.findViewById(R.id.new_lyrc_async)).setText("La la la");
		// Only title, album and lyrics are edited; the artist and the ReplayGain TXXX frames must
		// come through the save unchanged.
		Mp3File saved = save(editor, mp3);
		assertEquals("New Title", saved.getId3v2Tag().getTitle());
		assertEquals("New Album", saved.getId3v2Tag().getAlbum());
		assertEquals("Gamma", saved.getId3v2Tag().getArtist());
		assertTrue(saved.getId3v2Tag().getFrameSets().containsKey("TXXX"));
		// A new editor on the same id reads the lyrics back from the saved file.
		assertEquals("La la la", text(openEditor(id), R.id.new_lyrc_async));
	}

	@Test
	public void savingAFileWithOnlyAnId3v1TagMovesItsTagsToId3v2() throws Exception {
		ID3v1Tag v1 = new ID3v1Tag();
		v1.setTitle("Old Song");
		v1.setArtist("Delta");
		v1.setYear("1999");
		// ID3v1 stores the genre as a number; the editor shows 17 as "Rock".
		v1.setGenre(17);
		File mp3 = mp3("02 Old Song.mp3", null, v1);
		String id = insert(mp3);
		TagEditActivity editor = openEditor(id);
		assertEquals("Old Song", text(editor, R.id.new_track_name));
		assertEquals("Rock", text(editor, R.id.new_genre));
		((EditText) editor.findViewById(R.id.new_genre)).setText("Chillwave");
		Mp3File saved = save(editor, mp3);
		// After saving, the ID3v1 tag is gone and its title, artist and year are kept in the ID3v2
		// tag with the new genre.
		assertFalse(saved.hasId3v1Tag());
		assertEquals("Old Song", saved.getId3v2Tag().getTitle());
		assertEquals("Delta", saved.getId3v2Tag().getArtist());
		assertEquals("1999", saved.getId3v2Tag().getYear());
		assertEquals("Chillwave", saved.getId3v2Tag().getGenreDescription());
		// the device's scanner reads the saved file again: the library files its song under the new genre
		host.waitFor(() -> {
			List<Genre> genres = new GenresLoader(host.app).loadInBackground(); // null for none
			for (Genre genre : genres == null ? Collections.<Genre>emptyList() : genres)
				if (genre.Name.equals("Chillwave"))
					return Arrays.equals(new long[] {Long.parseLong(id)}, MusicUtils.getSongListForGenre(host.app, genre.Id));
			return false;
		});
	}

	@Test
	public void aChosenCharsetDecodesTheStoredBytes() throws Exception {
		String privet = "\u041f\u0440\u0438\u0432\u0435\u0442";
		// The text's windows-1251 bytes read as ISO-8859-1 give the wrongly decoded string that is
		// stored as the title.
		String misread = new String(privet.getBytes("windows-1251"), "ISO-8859-1");
		TagEditActivity editor = openEditor(insert(mp3("03 Privet.mp3", tag(misread), null)));
		assertEquals(misread, text(editor, R.id.new_track_name));
		Spinner encodings = (Spinner) editor.findViewById(R.id.edit_enc_spin);
		// Picking windows-1251 in the spinner makes the editor decode the stored bytes again; idle
		// lets the selection listener run first.
		encodings.setSelection(((ArrayAdapter<String>) encodings.getAdapter()).getPosition("windows-1251"));
		host.idle();
		assertEquals(privet, text(editor, R.id.new_track_name));
	}

	@Test
	public void replayGainIsReadFromTheTagsTxxxFrames() throws Exception {
		// The engine gives a WAV file's "id3 " chunk as its ID3v2 tag (the BASS stand-in opens no MP3).
		byte[] id3 = tag("Gain").toBytes();
		// A WAV file under the library folder, given the tag's bytes as its "id3 " chunk.
		File wav = new File(host.music, "Gamma/Gain/01 Gain.wav");
		AppHost.writeWav(wav, 440, 1);
		AppHost.addId3(wav, id3);
		// ReplayGainManager is found by name and its method made accessible, so the test can call
		// it from its own package.
		Method get = Class.forName("com.ellevik.newplayer.audio.myplayer.ReplayGainManager")
				.getMethod("getReplayGainForFile", String.class);
		get.setAccessible(true);
		// The method is static, so no receiver is passed.
		Object gain = get.invoke(null, wav.getPath());
		Method value = gain.getClass().getMethod("getValue", int.class);
		// The tag writes the gain key in lower case and the peak key in upper case, so both must
		// be found whatever their case.
		assertEquals(-6.5f, (Float) value.invoke(gain, 0), 1e-4f); // REPLAYGAIN_TRACK_GAIN
		assertEquals(0.98f, (Float) value.invoke(gain, 1), 1e-4f); // REPLAYGAIN_TRACK_PEAK
	}

	/** Artist Gamma, album Old Album, and two ReplayGain TXXX frames. */
	private static ID3v24Tag tag(String title) throws Exception {
		ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle(title);
		tag.setArtist("Gamma");
		tag.setAlbum("Old Album");
		ID3v2FrameSet txxx = new ID3v2FrameSet("TXXX");
		for (String[] f : new String[][] {{"replaygain_track_gain", "-6.50 dB"}, {"REPLAYGAIN_TRACK_PEAK", "0.980000"}})
			txxx.addFrame(new ID3v24Frame("TXXX", ("\0" + f[0] + "\0" + f[1]).getBytes("ISO-8859-1")));
		tag.getFrameSets().put("TXXX", txxx);
		return tag;
	}

	private File mp3(String name, ID3v24Tag v2, ID3v1Tag v1) throws Exception {
		File mp3 = new File(host.music, name);
		// A null v2 or v1 writes the file without that tag.
		AppHost.writeMp3(mp3, v2, v1);
		return mp3;
	}

	private String insert(File mp3) {
		ContentValues v = new ContentValues();
		// The minimal media store row the app needs: path, name, size, MIME type, and the file
		// name as title.
		v.put("_data", mp3.getAbsolutePath());
		v.put("_display_name", mp3.getName());
		v.put("_size", mp3.length());
		v.put("mime_type", "audio/mpeg");
		v.put("title", mp3.getName());
		// The new row's URI ends in its id.
		return host.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v).getLastPathSegment();
	}

	/** The track info dialog, as a song's context menu item "Details" shows it. */
	private MaterialDialog info(String id) {
		// The tag carries the id so findFragmentByTag gets this dialog and not one shown earlier
		// for another song.
		TrackInfoDialog.newInstance(id).show(activity.getSupportFragmentManager(), "info" + id);
		host.idle();
		return (MaterialDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("info" + id)).getDialog();
	}

	/** The tag editor, opened with the track info dialog's edit button. */
	private TagEditActivity openEditor(String id) {
		// The dialog's negative button is the one that starts the tag editor.
		info(id).getActionButton(DialogAction.NEGATIVE).performClick();
		host.idle();
		// Robolectric only records the started intent; it is used to build the editor.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(TagEditActivity.class, intent).setup().get();
	}

	/** Saves and waits until the app's request to the media scanner to read the rewritten file has been delivered. */
	private Mp3File save(TagEditActivity editor, File mp3) throws Exception {
		List<Uri> scanned = new ArrayList<Uri>();
		IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// An intent filter with no data scheme does not match intents that carry a URI, so the
		// file scheme is needed to catch the scan request.
		scan.addDataScheme("file");
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				scanned.add(intent.getData());
			}
		}, scan);
		editor.findViewById(R.id.save_button).performClick();
		// The broadcast is sent after the file is rewritten, so once it arrives the file on disk
		// holds the new tags.
		host.waitFor(() -> scanned.contains(Uri.fromFile(mp3)));
		return new Mp3File(mp3.getPath());
	}

	private static String text(TagEditActivity editor, int id) {
		return ((EditText) editor.findViewById(id)).getText().toString();
	}
}
