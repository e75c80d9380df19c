/*
 * Each test feeds fixed input to an app helper and checks the exact result. The LRC test builds
 * lyrics from UTF-8 bytes through lrc. The click test drives one ClickResolver through a series of
 * presses made by press and key, so each result depends on the presses before it.
 */
package com.ellevik.newplayer;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import com.ellevik.newplayer.classes.ClickResolver;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.lyrics.LrcLyrics;
import com.ellevik.newplayer.lyrics.LyricsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/** Rules on text and key events: LRC lyrics, misread Cyrillic tags, time strings, headset clicks. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

	private static LrcLyrics lrc(String text) throws Exception {
		return LyricsManager.createFromLrc(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}

	@Test
	public void lrcLinesAreSortedShiftedByTheOffsetAndFoundByTime() throws Exception {
		// As the asserts expect, the 500 ms offset moves every stamp earlier: 10.00 s becomes 9500
		// ms, 20.50 s becomes 20000 ms, 30.00 s becomes 29500 ms and 01:00 becomes 59500 ms.
		LrcLyrics l = lrc("[ti:Song]\n[offset:500]\n[00:10.00][00:30.00]Chorus\n[00:20.50]Verse\nno stamp\n[01:00]End\n");
		assertEquals("Song", l.getTags().get("ti"));
		// One line with two stamps gives two entries, sorted by time among the rest, and the line
		// with no stamp gives none.
		assertArrayEquals(new String[] {"Chorus", "Verse", "Chorus", "End"}, l.findAllContents());
		assertNull(l.findSentence(9499));
		assertEquals("Chorus", l.findContent(9500));
		assertEquals("Verse", l.findContent(29499));
		assertEquals("Chorus", l.findContent(29500));
		// The last line stays current up to the largest times.
		assertEquals("End", l.findContent(Long.MAX_VALUE - 1));
		// The range starts at 25000 ms, so it includes Verse, which is already showing then, and
		// not just the lines stamped inside it.
		assertArrayEquals(new String[] {"Verse", "Chorus"}, l.findAllContents(25000, 30000));
		// a file saved with a byte order mark keeps its first line
		assertEquals("First", lrc("\uFEFF[00:01.00]First\n[00:02.00]Second").findContent(1000));
	}

	@Test
	public void misreadCyrillicIsDecodedAndOtherTextKeptAsItIs() throws Exception {
		// The Cyrillic text is encoded as windows-1251 and the bytes are read back as ISO-8859-1,
		// so each letter becomes one Latin-1 character.
		String misread = new String("Привет Мир".getBytes("windows-1251"), Charset.forName("ISO-8859-1"));
		assertEquals("Привет Мир", EncodingUtils.checkAndDecodeIfNeeded(misread, null, null));
		for (String same : new String[] {"Hello", "Mötley Crüe", "Привет", ""})
			assertSame(same, EncodingUtils.checkAndDecodeIfNeeded(same, null, null));
		// The loop above requires the very same instance back for ASCII, accented Latin, real
		// Cyrillic and the empty string; null also comes back as null.
		assertNull(EncodingUtils.checkAndDecodeIfNeeded(null, null, null));
	}

	@Test
	public void timeStringsShowMinutesAndHours() {
		// The argument is in seconds: 3725 is 1 h 2 min 5 s, giving "1:02:05", while 3599 stays in
		// minutes:seconds form.
		assertEquals("0:00", MusicUtils.makeTimeString(null, 0));
		assertEquals("1:05", MusicUtils.makeTimeString(null, 65));
		assertEquals("59:59", MusicUtils.makeTimeString(null, 3599));
		assertEquals("1:02:05", MusicUtils.makeTimeString(null, 3725));
	}

	/**
	 * A repeated down 50 ms after the first gives NOTHING, so only the up event reports the click
	 * type.
	 */
	private static int press(ClickResolver r, long down, long up) {
		assertEquals(ClickResolver.WAITING_FOR_UP, r.resolveClickType(key(KeyEvent.ACTION_DOWN, down, 0)));
		assertEquals(ClickResolver.NOTHING, r.resolveClickType(key(KeyEvent.ACTION_DOWN, down + 50, 1)));
		return r.resolveClickType(key(KeyEvent.ACTION_UP, up, 0));
	}

	private static KeyEvent key(int action, long time, int repeat) {
		return new KeyEvent(time, time, action, KeyEvent.KEYCODE_HEADSETHOOK, repeat);
	}

	@Test
	public void headsetClicksAreSingleDoubleOrLong() {
		// The presses are at fixed gaps. A press 200 ms after the previous up gives DOUBLE, and
		// the press after that starts afresh as SINGLE. A 500 ms gap gives SINGLE, and a key held
		// for 700 ms gives LONG.
		ClickResolver r = new ClickResolver();
		assertEquals(ClickResolver.SINGLE, press(r, 10000, 10100));
		assertEquals(ClickResolver.DOUBLE, press(r, 10300, 10400));
		assertEquals(ClickResolver.SINGLE, press(r, 10500, 10600));
		assertEquals(ClickResolver.SINGLE, press(r, 11100, 11200));
		assertEquals(ClickResolver.LONG, press(r, 12000, 12700));
	}
}
