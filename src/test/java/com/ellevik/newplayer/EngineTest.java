/*
 * Tests drive the playback engine directly: each test builds players from one MyPlaybackServer
 * made on a fresh AppHost's application, writes WAV files into the host's music folder and hands
 * them over as file URIs. The players' listeners log named events into a shared list, and the
 * tests wait on those names through host.waitFor instead of sleeping. tearDown releases the server
 * and then destroys the host. The last test goes through MediaPlaybackService instead of the
 * engine classes.
 */
package com.ellevik.newplayer;

import static org.junit.Assert.*;

import com.ellevik.newplayer.audio.myplayer.MyPlaybackServer;
import com.ellevik.newplayer.audio.myplayer.MyPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The engine (MyPlaybackServer, MyPlayer) on WAV files: prepare, play to the end, seek, gapless next, bad files. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	private AppHost host;
	private MyPlaybackServer server;
	/**
	 * Synchronized because listeners add from the engine's threads while waitFor reads it on the
	 * test thread; tests that wait twice for the same name clear it in between, or the second wait
	 * would pass at once.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		host = new AppHost(null);
		server = new MyPlaybackServer(host.app);
	}

	@After
	public void tearDown() {
		server.release();
		host.destroy();
	}

	/** A player preparing uri; its events are logged as "name prepared|error|completed|seeked". */
	private MyPlayer player(final String name, String uri) {
		final MyPlayer mp = server.newMyPlayer();
		mp.setOnPreparedListener(new MyPlayer.OnPreparedListener() {
			public void onPrepared(MyPlayer p) { events.add(name + " prepared"); }
			public void onIOError(MyPlayer p, IOException e) { events.add(name + " error"); }
		});
		mp.setOnCompletionListener(new MyPlayer.OnCompletionListener() {
			public void onCompletion(MyPlayer p) { events.add(name + " completed"); }
		});
		mp.setOnSeekCompletedListener(new MyPlayer.OnSeekCompletedListener() {
			public void OnSeekCompleted(MyPlayer p) { events.add(name + " seeked"); }
		});
		mp.setDataSource(new PathUriDataSource(uri, null, true));
		// Preparation finishes later and is reported only as a "prepared" or "error" event, so
		// callers await one of them before using the player.
		mp.prepareAsync();
		return mp;
	}

	private String wav(String name, int seconds) throws IOException {
		File f = new File(host.music, name);
		AppHost.writeWav(f, 440, seconds);
		// A file: URI, the form player() passes on to its data source.
		return f.toURI().toString();
	}

	private void await(final String event) throws Exception {
		host.waitFor(() -> events.contains(event));
	}

	@Test
	public void preparedPlayerPlaysToTheEndAndCompletes() throws Exception {
		// asked for before any engine runs, the visualization still reaches the engine that starts
		server.setRecordVisualization(true);
		MyPlayer a = player("a", wav("a.wav", 2));
		await("a prepared");
		assertTrue(a.isPrepared());
		// Durations are in milliseconds: the two-second file gives 2000.
		assertEquals(2000, a.getDuration());
		a.play();
		assertTrue(a.isPlaying());
		// An FFT only appears once an engine plays with recording on, so this shows that the
		// setRecordVisualization call made before any player existed still reached it.
		host.waitFor(() -> server.getFFT() != null);
		await("a completed");
		assertFalse(a.isPlaying());
		// After completion the position rests at the end, equal to the duration.
		assertEquals(2000, a.getCurrentPosition());
	}

	@Test
	public void seekIsClampedIntoTheTrack() throws Exception {
		MyPlayer a = player("a", wav("a.wav", 3));
		await("a prepared");
		a.seek(1500);
		await("a seeked");
		assertEquals(1500, a.getCurrentPosition());
		// Cleared so the next await waits for a new "a seeked" event.
		events.clear();
		// Out-of-range targets are clamped: 99999 on the 3000 ms track lands on 3000, and -500
		// below lands on 0.
		a.seek(99999);
		await("a seeked");
		assertEquals(3000, a.getCurrentPosition());
		events.clear();
		a.seek(-500);
		await("a seeked");
		assertEquals(0, a.getCurrentPosition());
	}

	@Test
	public void nextPlayerStartsGaplesslyAtTheEndAndOnSkip() throws Exception {
		final MyPlayer a = player("a", wav("a.wav", 1)), b = player("b", wav("b.wav", 20));
		final MyPlayer c = player("c", wav("c.wav", 1));
		await("a prepared");
		await("b prepared");
		await("c prepared");
		a.setNextPlayer(b);
		// Replaces the logging listener so the event carries b's state at the moment a completes;
		// "true" shows b had taken over before a's completion fired.
		a.setOnCompletionListener(new MyPlayer.OnCompletionListener() {
			public void onCompletion(MyPlayer p) { events.add("a completed, b playing " + b.isPlaying()); }
		});
		a.play();
		await("a completed, b playing true");
		// a skip while b plays hands over to c at once
		b.setNextPlayer(c);
		// True because b has a next player and hands over at once; c ends with none, so its own
		// gotoNext gives false.
		assertTrue(b.gotoNext());
		assertTrue(c.isPlaying());
		assertFalse(b.isPlaying());
		await("b completed");
		await("c completed");
		// without a next player there is nothing to skip to
		assertFalse(c.gotoNext());
	}

	@Test
	public void aPausedPlayerStaysPausedWhileAnotherPlays() throws Exception {
		MyPlayer a = player("a", wav("a.wav", 5)), b = player("b", wav("b.wav", 5));
		await("a prepared");
		await("b prepared");
		a.play();
		host.waitFor(() -> a.getCurrentPosition() > 300);
		a.pause();
		// Gives the paused player time in which its position could move.
		Thread.sleep(300);
		b.play();
		// Read after b starts, so any movement of a caused by b's playback shows in the final
		// comparison.
		long pausedAt = a.getCurrentPosition();
		host.waitFor(() -> b.getCurrentPosition() > 500);
		assertEquals(pausedAt, a.getCurrentPosition());
	}

	private File notAudio() throws IOException {
		File text = new File(host.music, "notes.mp3");
		FileWriter w = new FileWriter(text);
		w.write("not audio at all");
		w.close();
		return text;
	}

	@Test
	public void undecodableOrUnknownSourcesReportAnError() throws Exception {
		File text = notAudio();
		MyPlayer bad = player("bad", text.toURI().toString());
		// A content URI instead of a file; the test expects it to fail just as the text file does.
		MyPlayer gone = player("gone", "content://media/external/audio/media/9999");
		await("bad error");
		await("gone error");
		assertFalse(bad.isPrepared());
		assertFalse(gone.isPrepared());
	}

	@Test
	public void theServiceStopsOnAFileItCannotPlayAndPlaysTheNextOne() throws Exception {
		final MediaPlaybackService service = host.service;
		// The service reports playing at once and stops only when loading the text file fails,
		// which leaves the duration at 0.
		service.openUrl(notAudio().getPath());
		assertTrue(service.isPlaying());
		host.waitFor(() -> !service.isPlaying());
		assertEquals(0, service.duration());
		service.open(com.ellevik.newplayer.classes.MusicUtils.getAllSongs(host.app), 0);
		// A duration of 3000 ms shows a real song loaded after the failure.
		host.waitFor(() -> service.duration() == 3000);
		assertTrue(service.isPlaying());
	}
}
