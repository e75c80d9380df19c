/*
 * Drives ServiceQueue directly, or in the last test through the service that AppHost runs, and
 * after each step checks the queue's position, ids and return codes. The steps cover opening at a
 * given or random start, stepping with repeat and shuffle, enqueue modes 2 and 3, and scheduled
 * lists that take over from the queue and hand back to it. They also cover removing and moving
 * items with the current song kept, and saving and reloading keyed by a card id.
 */
package com.ellevik.newplayer;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.queue.ServiceQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The play queue's rules: start, next/previous with repeat and shuffle, enqueue, scheduled queues, edits, saving. */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {
	/**
	 * JUnit makes a new test instance for each method, so each test starts from its own queue
	 * object.
	 */
	private final ServiceQueue q = new ServiceQueue();

	/**
	 * Returns the varargs array itself, so a test can write ids(1, 2, 3) where a long[] is
	 * expected.
	 */
	private static long[] ids(long... ids) {
		return ids;
	}

	@Test
	public void openStartsWhereAskedOrAtRandomAndEndsOrWrapsAsRepeatSays() {
		// With start -1 the start song is picked at random, so several rounds check that the
		// current id matches queue[position] whichever start is drawn.
		for (int i = 0; i < 20; i++) {
			q.open(ids(1, 2, 3, 4, 5), -1);
			assertEquals(q.getQueue()[q.getQueuePosition()], q.getCurrentId());
		}
		// open returns true when the queue or position changes; the same list opened again at the
		// same position gives false.
		assertTrue(q.open(ids(1, 2, 3), 2));
		assertFalse(q.open(ids(1, 2, 3), 2));
		// Position 2 is the last song, so without force or repeat the queue ends and stays on id
		// 3.
		assertEquals(ServiceQueue.ENDED, q.gotoNext(false));
		assertEquals(3, q.getCurrentId());
		// Forcing the step wraps from the last song back to the first.
		q.gotoNext(true);
		assertEquals(1, q.getCurrentId());
		assertEquals(ServiceQueue.ENDED, q.previous());
		// With repeat mode 2 the queue wraps both ways: from id 1 the previous song is the last,
		// 3, and from 3 the next is 1 again.
		q.setRepeatMode(2);
		assertEquals(3, q.getPreviousId());
		q.previous();
		assertEquals(3, q.getCurrentId());
		assertEquals(1, q.getNextId());
	}

	@Test
	public void shufflePlaysEachSongOnceAndPreviousRetracesIt() {
		// Shuffle is set before open, so the shuffled order applies from the first song.
		q.setShuffleMode(1);
		q.open(ids(1, 2, 3, 4, 5), 0);
		List<Long> played = new ArrayList<Long>();
		played.add(q.getCurrentId());
		while (q.gotoNext(false) != ServiceQueue.ENDED)
			played.add(q.getCurrentId());
		assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L, 3L, 4L, 5L)), new HashSet<Long>(played));
		assertEquals(5, played.size());
		// The current song is played[4]; each previous should step back one place in the play
		// history, down to played[0].
		for (int i = 3; i >= 0; i--) {
			q.previous();
			assertEquals((long) played.get(i), q.getCurrentId());
		}
		// From the first song played there is no history left, so previous ends.
		assertEquals(ServiceQueue.ENDED, q.previous());
	}

	@Test
	public void enqueueInsertsAfterTheCurrentSongOrAppends() {
		q.open(ids(1, 2, 3), 0);
		// Mode 2 inserts after the current song at index 0 and mode 3 appends: [1,2,3] becomes
		// [1,9,2,3] and then [1,9,2,3,8].
		q.enqueue(ids(9), 2);
		q.enqueue(ids(8), 3);
		assertArrayEquals(ids(1, 9, 2, 3, 8), q.getQueue());
		// Index 2 now holds id 2, and the next step goes to index 3, id 3, so the inserted songs
		// shift positions but not the order after them.
		q.setQueuePosition(2);
		assertEquals(2, q.getCurrentId());
		q.gotoNext(false);
		assertEquals(3, q.getCurrentId());
		assertEquals(3, q.getQueuePosition());
	}

	@Test
	public void scheduledSongsPlayNextThenTheQueueGoesOn() {
		q.open(ids(1, 2, 3), 0);
		q.sheduleQueue(ids(7, 8));
		// A second scheduled list is added after the first, giving one list 7, 8, 9.
		q.sheduleQueue(ids(9));
		assertEquals(7, q.getNextId());
		// Scheduling only queues the list up: the next id already points at it, but the queue is
		// not overridden until a step is taken.
		assertFalse(q.isQueueOverriden());
		q.gotoNext(false);
		assertTrue(q.isQueueOverriden());
		assertArrayEquals(ids(7, 8, 9), q.getQueue());
		assertEquals(7, q.getCurrentId());
		// previous from the first scheduled song returns to the queue's song
		q.previous();
		assertFalse(q.isQueueOverriden());
		assertEquals(1, q.getCurrentId());

		// The current queue song is 1, so after 7 and 8 the scheduled list runs out and the queue
		// goes on with 2.
		q.sheduleQueue(ids(7, 8));
		q.gotoNext(false);
		q.gotoNext(false);
		assertEquals(8, q.getCurrentId());
		q.gotoNext(false);
		assertFalse(q.isQueueOverriden());
		assertEquals(2, q.getCurrentId());

		q.sheduleQueue(ids(7, 8));
		q.gotoNext(false);
		// skipEnqueued drops the rest of the scheduled list and moves to the queue's next song, 3;
		// with no scheduled list a second call returns false.
		assertTrue(q.skipEnqueued());
		assertFalse(q.isQueueOverriden());
		assertEquals(3, q.getCurrentId());
		assertFalse(q.skipEnqueued());

		// a song picked in the scheduled list moves that list only; the queue goes on where it was
		q.open(ids(1, 2, 3, 4), 0);
		q.sheduleQueue(ids(7, 8, 9));
		q.gotoNext(false);
		// Position 2 is taken within the scheduled list, giving id 9; when that list ends the
		// queue resumes after its own song 1, with 2.
		q.setQueuePosition(2);
		assertEquals(9, q.getCurrentId());
		q.gotoNext(false);
		assertEquals(2, q.getCurrentId());
	}

	@Test
	public void removingAndMovingKeepTheCurrentSong() {
		// Id 3 appears twice: the start is index 2, and the copy at index 5 is used later by
		// removeTrack.
		q.open(ids(1, 2, 3, 4, 5, 3), 2);
		// Removing index 0 shifts everything left: [2,3,4,5,3], so the current song moves from
		// position 2 to 1.
		q.removeTracks(0, 0);
		assertEquals(3, q.getCurrentId());
		assertEquals(1, q.getQueuePosition());
		// Moving id 5 from index 3 to the front gives [5,2,3,4,3] and pushes the current song to
		// position 2.
		q.moveQueueItem(3, 0);
		assertArrayEquals(ids(5, 2, 3, 4, 3), q.getQueue());
		assertEquals(2, q.getQueuePosition());
		// Moving the current item itself from 2 to 4 gives [5,2,4,3,3], and the position follows
		// it to 4.
		q.moveQueueItem(2, 4);
		assertEquals(4, q.getQueuePosition());
		// removeTrack drops every copy of the id and returns how many it removed, here 2; the
		// current song is among them, so no id is current.
		assertEquals(2, q.removeTrack(3));
		assertEquals(-1, q.getCurrentId());
		assertArrayEquals(ids(5, 2, 4), q.getQueue());
		// An end index past the queue's size is accepted and clears the whole queue.
		q.removeTracks(0, Integer.MAX_VALUE);
		assertTrue(q.isEmpty());
		// two songs taken out before the current one move it back by two
		q.open(ids(1, 2, 3, 4, 5), 4);
		// Removing indices 0 to 1 leaves [3,4,5], so position 4 becomes 2 and the previous id is
		// 4.
		q.removeTracks(0, 1);
		assertEquals(2, q.getQueuePosition());
		assertEquals(4, q.getPreviousId());
	}

	@Test
	public void savedQueuesComeBackOnlyForTheSameCard() {
		q.setRepeatMode(2);
		q.setShuffleMode(1);
		q.open(ids(10, 20, 30, 300), 1);
		// With shuffle on, the song after 20 is random, so its id is kept for the checks after
		// reload.
		q.gotoNext(false);
		long current = q.getCurrentId();
		q.sheduleQueue(ids(40));
		q.gotoNext(false);
		q.sheduleQueue(ids(50));
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("q", 0);
		SharedPreferences.Editor ed = prefs.edit();
		// The card id passed to save is the one reload must be given to get the queue back; the
		// test stores the same value under "cardid" itself.
		q.save(ed, true, 7);
		ed.putInt("cardid", 7).commit();

		ServiceQueue back = new ServiceQueue();
		back.reload(prefs, 7);
		assertEquals(2, back.getRepeatMode());
		assertEquals(1, back.getShuffleMode());
		assertTrue(back.isQueueOverriden());
		assertEquals(40, back.getCurrentId());
		// Both scheduled lists came back as one list: 40 playing and 50 next.
		assertEquals(50, back.getNextId());
		back.gotoNext(false);
		back.gotoNext(false);
		assertFalse(back.isQueueOverriden());
		assertArrayEquals(ids(10, 20, 30, 300), back.getQueue());
		// The two songs already played in shuffle, 20 and the one kept in current, are not picked
		// again after the reload.
		assertNotEquals(20, back.getCurrentId());
		assertNotEquals(current, back.getCurrentId());
		// the songs already played in shuffle are remembered
		back.previous();
		assertEquals(current, back.getCurrentId());
		back.previous();
		assertEquals(20, back.getCurrentId());

		ServiceQueue other = new ServiceQueue();
		// A different card id gives back nothing from the same preferences.
		other.reload(prefs, 8);
		assertTrue(other.isEmpty());
	}

	@Test
	public void playNextMakesTheSongTheNextOne() throws Exception {
		// A null folder makes AppHost use its generated library, which must hold at least five
		// songs for songs[4].
		AppHost host = new AppHost(null);
		long[] songs = MusicUtils.getAllSongs(host.app);
		host.service.open(Arrays.copyOf(songs, 3), 0);
		// Mode 2 puts the song right after the current one at index 0, so pollNext reports it and
		// the forced step plays it.
		host.service.enqueue(ids(songs[4]), 2);
		assertEquals(songs[4], host.service.getQueue()[1]);
		assertEquals(songs[4], host.service.pollNext());
		host.service.gotoNext(true);
		assertEquals(songs[4], host.service.getAudioId());
		host.destroy();
	}
}
