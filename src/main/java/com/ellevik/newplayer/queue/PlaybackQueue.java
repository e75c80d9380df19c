/*
 * Keeps a playlist of track ids as QueueItem objects, along with a current item, a precomputed
 * next item and a history of played items used for stepping back. Callers load items with open or
 * restoreState, then move with gotoNext, previous or setQueuePosition; each move records the
 * outgoing item in history when shuffle or one-shot mode is on, and recomputes the next item
 * through getNextTrackToPlay. Every item's position field must equal its index in the playlist, so
 * insertions, moves and removals renumber the items they shift. Shuffle and repeat modes are ints
 * where 0 means off, and shuffle behaviour is checked only against the value 1.
 */
package com.ellevik.newplayer.queue;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

//TODO handle history better, maybe manipulate it directly?
//TODO REFACTOR ME!
final class PlaybackQueue {
  /**
   * History length cap outside one-shot mode: once it is reached, the oldest entry is dropped
   * before a new one is added, while one-shot mode lets history grow without limit.
   */
  private final static int MAX_HISTORY_SIZE = 200;
  /**
   * Result codes returned by previous and gotoNext.
   */
  public static final int ENDED = 0;
  public static final int ITEM_CHANGED = 1;
  /**
   * Items in play order; each item's position field must equal its index in this list.
   */
  private final ArrayList<QueueItem> mPlayList = new ArrayList<QueueItem>();
  /**
   * Items already played, oldest first, filled only while shuffle or one-shot mode is on; removing
   * an item from the playlist also removes its entries here.
   */
  private final List<QueueItem> mHistory = new LinkedList<QueueItem>();
  private int mShuffleMode = 0;
  private int mRepeatMode = 0;
  private final Shuffler mShuffler = new Shuffler();
  /**
   * When set, playback never wraps around at either end, ignores repeat mode and never trims
   * history.
   */
  private final boolean mOneShotMode;
  private QueueItem mCurrentItem;
  /**
   * Cached result of getNextTrackToPlay; null means nothing follows or it still has to be
   * computed, which gotoNext then does on demand.
   */
  private QueueItem mNextItem;

  public PlaybackQueue(boolean oneShot) {
    mOneShotMode = oneShot;
  }

  public String getSaveableQueue() {
    return QueueUtils.saveQueue(mPlayList);
  }

  public String getSaveableHistory() {
    return QueueUtils.saveHistory(mHistory);
  }

  /**
   * The queue must be parsed first, because the saved history holds playlist positions that are
   * resolved against the parsed items, so history is skipped when no queue items were read. An
   * out-of-range position discards both: for example, position 5 with 3 parsed items leaves an
   * empty queue.
   */
  public void restoreState(final String q, final String h, final int position, final int shufflemode, final int repeatmode) {
    mShuffleMode = shufflemode;
    mRepeatMode = repeatmode;
    final int len = QueueUtils.parseQueue(mPlayList, q);
    if (len > 0) {
      QueueUtils.parseHistory(mPlayList, mHistory, h);
    }
    if (position < 0 || position >= mPlayList.size()) {
      // bogus position, try to pretend this didn't happen.
      mPlayList.clear();
      mHistory.clear();
    }

    if (!mPlayList.isEmpty()) {
      // set up position for current item.
      setQueuePosition(position);
    }
  }

  public long getCurrentId() {
    return mCurrentItem != null ? mCurrentItem.id : -1;
  }

  public int getQueuePosition() {
    return mCurrentItem != null ? mCurrentItem.position : -1;
  }

  public long getNextId() {
    return mNextItem != null ? mNextItem.id : -1;
  }

  public long getPreviousId() {
    final QueueItem prev = getPreviousTrack();
    return prev != null ? prev.id : -1;
  }

  public long[] getQueue() {
    final int len = mPlayList.size();
    final long[] list = new long[len];
    for (int i = 0; i < len; i++) {
      list[i] = mPlayList.get(i).id;
    }
    return list;
  }

  /**
   * Keeps the existing playlist and history when list has the same ids in the same order,
   * otherwise rebuilds them; a negative position picks a random start item. Returns whether the
   * list was replaced.
   */
  public boolean open(final long[] list, final int position) {
    boolean newlist = true;
    final int listlength = list.length;
    if (mPlayList.size() == listlength) {
      // possible match, check if playlist is the same
      newlist = false;
      for (int i = 0; i < listlength; i++) {
        if (list[i] != mPlayList.get(i).id) {
          newlist = true;
          break;
        }
      }
    }

    if (newlist) {
      // The old current and next items belong to the replaced list, and clearing them makes
      // addToPlayList start from an empty state.
      mCurrentItem = null;
      mNextItem = null;
      mHistory.clear();
      addToPlayList(list, -1);
    }

    if (mPlayList.isEmpty()) {
      mCurrentItem = null;
      mNextItem = null;
    }
    else {
      final int playPos;
      if (position >= 0) {
        playPos = position;
      }
      else {
        playPos = mShuffler.nextInt(mPlayList.size());
      }
      mCurrentItem = mPlayList.get(playPos);
      // Computed only after the current item is set, because the next item is derived from the
      // current position.
      mNextItem = getNextTrackToPlay(false);
    }
    return newlist;
  }

  /**
   * Steps back one item and caches the old current item as the next one, so a following gotoNext
   * returns to it.
   */
  public int previous() {
    final QueueItem prev = getPreviousTrack();
    if (prev == null) {
      return ENDED;
    }
    // In the modes that record history, stepping back drops the newest entry; in shuffle mode that
    // entry is the item just returned.
    if ((mShuffleMode != 0 || mOneShotMode) && !mHistory.isEmpty()) {
      mHistory.remove(mHistory.size() - 1);
    }
    mNextItem = mCurrentItem;
    mCurrentItem = prev;
    return ITEM_CHANGED;
  }

  /**
   * force lets getNextTrackToPlay wrap around or restart shuffling with repeat off, but only when
   * no next item is already cached. Returns ENDED without changing any state when nothing follows.
   */
  public int gotoNext(final boolean force) {
    if (mNextItem == null) {
      mNextItem = getNextTrackToPlay(force);
      if (mNextItem == null) {
        return ENDED;
      }
    }
    if (mCurrentItem != null) {
      if (mShuffleMode != 0 || mOneShotMode) {
        if (mHistory.size() >= MAX_HISTORY_SIZE && !mOneShotMode) {
          mHistory.remove(0);
        }
        mHistory.add(mCurrentItem);
      }
    }
    mCurrentItem = mNextItem;
    mNextItem = null;
    // Prefetched with force false, so the cached next item follows repeat mode.
    mNextItem = getNextTrackToPlay(false);
    return ITEM_CHANGED;
  }

  public void updateNext() {
    mNextItem = getNextTrackToPlay(false);
  }

  /**
   * Inserts list at position and shifts later items. A negative position replaces the whole
   * playlist, and a position past the end appends. Example: with 4 items, inserting 2 at position
   * 1 renumbers the items at 3, 2 and 1 to 5, 4 and 3, then adds the new items with positions 1
   * and 2.
   */
  private void addToPlayList(final long[] list, int position) {
    final int addlen = list.length;
    int playListLen = mPlayList.size();
    if (position < 0) {
      mPlayList.clear();
      position = 0;
      playListLen = 0;
    }
    mPlayList.ensureCapacity(playListLen + addlen);
    if (position > playListLen) {
      position = playListLen;
    }

    final int tailsize = playListLen - position;
    // Renumbering happens before the insert, while the tail items are still at their old indices.
    for (int i = tailsize - 1; i >= 0; i--) {
      mPlayList.get(position + i).position = position + i + addlen;
    }

    for (int i = 0; i < addlen; i++) {
      mPlayList.add(position + i, new QueueItem(list[i], position + i));
    }

    // A next item is filled in only when none is cached.
    if (mNextItem == null) {
      updateNext();
    }
  }

  /**
   * Action 2 inserts right after the current item when one follows it; any other action appends.
   * With no current item, playPos is -1, so action 2 inserts at index 0 of a non-empty list.
   */
  public void enqueue(final long[] list, final int action) {
    final int playPos;
    playPos = mCurrentItem != null ? mCurrentItem.position : -1;
    final int playListLen = mPlayList.size();
    if (action == 2 && playPos + 1 < playListLen) {
      addToPlayList(list, playPos + 1);
    }
    else {
      addToPlayList(list, Integer.MAX_VALUE);
      if (action == 1) {
        final int newPos = playListLen - list.length;
      }
    }
  }

  /**
   * Clamps index into range: -3 becomes 0, and 10 with 4 items becomes 3. A current item that is
   * replaced by a different one goes into history when history is in use, and the next item is
   * then recomputed.
   */
  public void setQueuePosition(final int index) {
    if (!mPlayList.isEmpty()) {
      int pos = index;
      if (pos < 0) {
        pos = 0;
      }
      if (pos >= mPlayList.size()) {
        pos = mPlayList.size() - 1;
      }
      if (mCurrentItem != null && mCurrentItem.position != pos) {
        if (mShuffleMode != 0 || mOneShotMode) {
          if (mHistory.size() >= MAX_HISTORY_SIZE && !mOneShotMode) {
            mHistory.remove(0);
          }
          mHistory.add(mCurrentItem);
        }
      }
      mCurrentItem = mPlayList.get(pos);
      updateNext();
    }
  }

  /**
   * Indices past the end are clamped to the last item. Example: moving index 1 to index 3 shifts
   * the items formerly at 2 and 3 down to indices 1 and 2, so their positions are decremented to
   * match.
   */
  public boolean moveQueueItem(int idx1, int idx2) {
    final int playListLen = mPlayList.size();
    if (idx1 >= playListLen) {
      idx1 = playListLen - 1;
    }
    if (idx2 >= playListLen) {
      idx2 = playListLen - 1;
    }
    boolean changed = false;
    if (idx2 == idx1) {
      // noop
    }
    else {
      changed = true;
      final QueueItem tmp = mPlayList.remove(idx1);
      tmp.position = idx2;
      mPlayList.add(idx2, tmp);

      // Only the items between the two indices moved, by one slot in the direction opposite to the
      // moved item.
      if (idx1 < idx2) {
        for (int i = idx1; i < idx2; i++) {
          mPlayList.get(i).position--;
        }
      }
      else {
        for (int i = idx1; i > idx2; i--) {
          mPlayList.get(i).position++;
        }
      }
    }

    return changed;
  }

  public int removeTracks(final int first, final int last) {
    return removeTracksInternal(first, last);
  }

  /**
   * Removes every item with this id; the index steps back after each removal so the item that slid
   * into slot i is checked as well.
   */
  public int removeTrack(final long id) {
    int numremoved = 0;
    int playListLen = mPlayList.size();
    for (int i = 0; i < playListLen; i++) {
      if (mPlayList.get(i).id == id) {
        numremoved += removeTracksInternal(i, i);
        playListLen--;
        i--;
      }
    }
    return numremoved;
  }

  /**
   * Clamps the range to the playlist and renumbers the tail before removing: removing 2..3 from 6
   * items subtracts 2 from the items at 4 and 5. An empty range (last < first) removes nothing and
   * returns 0. A removed current or next item is set to null, and the next item is not recomputed
   * here.
   */
  private int removeTracksInternal(int first, int last) {
    final int playListLen = mPlayList.size();
    int numremoved = 0;
    if (first < 0) {
      first = 0;
    }
    if (last >= playListLen) {
      last = playListLen - 1;
    }
    if (last >= first) {
      for (int i = last + 1; i < playListLen; i++) {
        mPlayList.get(i).position -= last - first + 1;
      }
      numremoved = last - first + 1;
      for (int i = 0; i < numremoved; i++) {
        QueueItem removed = mPlayList.remove(first);
        // Removes every history copy of the item, not just the first one.
        mHistory.removeAll(Collections.singleton(removed));
        if (removed.equals(mCurrentItem)) {
          mCurrentItem = null;
        }
        if (removed.equals(mNextItem)) {
          mNextItem = null;
        }
      }
      Log.d("Queue", "removed from: " + first + " to: " + last + " size: " + mPlayList.size());
    }
    return numremoved;
  }

  /**
   * In shuffle mode 1 this returns the newest history entry, or null when history is empty.
   * Otherwise it returns the item before the current one, treating no current item as position 0,
   * and wraps to the last item only when repeat is on and one-shot mode is off.
   */
  private QueueItem getPreviousTrack() {
    QueueItem previous = null;
    if (!isEmpty()) {
      if (mShuffleMode == 1) {
        // Go to previously-played track
        final int histsize = mHistory.size();
        if (histsize == 0) {
          // prevent wrap-around
          previous = null;
        }
        else {
          previous = mHistory.get(histsize - 1);
        }
      }
      else {
        final int pos;
        if (mCurrentItem != null) {
          pos = mCurrentItem.position;
        }
        else {
          pos = 0;
        }
        if (pos > 0) {
          previous = mPlayList.get(pos - 1);
        }
        else {
          if (mRepeatMode == 0 || mOneShotMode) {
            return null;
          }
          previous = mPlayList.get(mPlayList.size() - 1);
        }
      }
    }
    return previous;
  }

  /**
   * foreward acts like repeat for this call only. Without shuffle, this returns the item after the
   * current one (item 0 when there is no current item); at the end of the list it returns the
   * first item when wrapping is allowed. With shuffle, it picks randomly among items that are
   * neither current nor in history, and when none remain it picks from the whole playlist if
   * repeat or foreward allows it.
   */
  private QueueItem getNextTrackToPlay(final boolean foreward) {
    final int pos;
    QueueItem n = null;
    if (!mPlayList.isEmpty()) {
      if (mCurrentItem == null) {
        pos = -1;
      }
      else {
        pos = mCurrentItem.position;
      }
      if (mShuffleMode == 1) {
        // collect the songs that may still be played
        Collection<QueueItem> availableSongs = new HashSet<QueueItem>(mPlayList);
        // don't play the current song
        if (mCurrentItem != null) {
          availableSongs.remove(mCurrentItem);
        }
        // don't play previously played songs
        availableSongs.removeAll(mHistory);
        if (availableSongs.isEmpty()) {
          // Reads as: (repeat off and not forced) or one-shot mode.
          if (mRepeatMode == 0 && !foreward || mOneShotMode) {
            // all songs played
            return null;
          }
          // all songs played. Repeat mode enabled.
          availableSongs = mPlayList;
        }
        // Walks numToSkip items in the set's iteration order: for 3 available items and a draw of
        // 2, the third item visited is chosen.
        int numToSkip = mShuffler.nextInt(availableSongs.size());
        // get random song
        for (final QueueItem item : availableSongs) {
          n = item;
          if (numToSkip < 1) {
            break;
          }
          numToSkip--;
        }
      }
      else {
        if (pos >= mPlayList.size() - 1) {
          if ((mRepeatMode != 0 || foreward) && !mOneShotMode) {
            n = mPlayList.get(0);
          }
        }
        else {
          n = mPlayList.get(pos + 1);
        }
      }
    }
    return n;
  }

  /**
   * Any value other than 1 is stored as 0, yet the result reports whether the input differed from
   * the stored mode. For example, stored 0 and input 2 returns true but leaves the mode at 0.
   */
  public boolean setShuffleMode(final int shufflemode) {
    boolean changed = false;
    if (mShuffleMode != shufflemode) {
      changed = true;
      mShuffleMode = shufflemode;
      if (mShuffleMode != 1) {
        mShuffleMode = 0;
      }
      updateNext();
    }
    return changed;
  }

  public int getShuffleMode() {
    return mShuffleMode;
  }

  /**
   * The next item is recomputed only when its presence can change: when repeat is turned on with
   * no next item, or turned off while a next item (possibly a wrapped one) is cached.
   */
  public boolean setRepeatMode(final int repeatmode) {
    boolean changed;
    if (mRepeatMode == repeatmode) {
      changed = false;
    }
    else {
      changed = true;
      mRepeatMode = repeatmode;
      if (mRepeatMode != 0 && mNextItem == null || mRepeatMode == 0 && mNextItem != null) {
        updateNext();
      }
    }
    return changed;
  }

  public int getRepeatMode() {
    return mRepeatMode;
  }

  /**
   * Overrides the cached next item; an out-of-range pos leaves it unchanged and returns false.
   */
  public boolean setNextPosition(final int pos) {
    if (pos >= 0 && pos < size()) {
      mNextItem = mPlayList.get(pos);
      return true;
    }
    return false;
  }

  public int size() {
    return mPlayList.size();
  }

  public boolean isEmpty() {
    return mPlayList.isEmpty();
  }
}
