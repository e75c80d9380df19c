/*
 * Converts the queue and history to strings and back. Each value is written as lowercase hex
 * digits, least significant first, followed by ';'; the queue stores ids and the history stores
 * playlist positions. Parsing walks the characters and hands each finished value to a DataHandler,
 * which either builds QueueItems numbered in order or looks up history positions in an already
 * parsed playlist.
 */
package com.ellevik.newplayer.queue;

import java.util.Collection;
import java.util.List;

//TODO REFACTOR ME!
final class QueueUtils {
  private interface DataHandler {
    void handleData(long data);

    void parsingFailed();
  }

  private static final class IdFetcher implements DataFetcher {

    @Override
    public long fetch(final QueueItem item) {
      return item.id;
    }
  }

  private static final class PositionFetcher implements DataFetcher {

    @Override
    public long fetch(final QueueItem item) {
      return item.position;
    }
  }

  /**
   * Builds playlist items with positions 0, 1, 2 and so on in parse order, and clears the whole
   * collection on bad input.
   */
  private static final class QueueLoadindHandler implements DataHandler {
    private int mPosition = 0;
    private final Collection<QueueItem> mItems;

    QueueLoadindHandler(final Collection<QueueItem> items) {
      mItems = items;
    }

    @Override
    public void handleData(final long data) {
      mItems.add(new QueueItem(data, mPosition));
      mPosition++;
    }

    @Override
    public void parsingFailed() {
      mItems.clear();
    }
  }

  private interface DataFetcher {
    long fetch(QueueItem item);
  }

  /**
   * Resolves each parsed position against the playlist size taken at construction and ignores
   * out-of-range positions.
   */
  private static final class HistoryLoadindHandler implements DataHandler {
    private final Collection<QueueItem> mHistory;
    private final List<QueueItem> mItems;
    private final int mSize;
    
    HistoryLoadindHandler(final List<QueueItem> items, final Collection<QueueItem> history) {
      mHistory = history;
      mItems = items;
      mSize = mItems.size();
    }

    @Override
    public void handleData(final long data) {
      final int pos = (int) data;
      if (pos > -1 && pos < mSize) {
        mHistory.add(mItems.get(pos));
      }
    }

    @Override
    public void parsingFailed() {
      mHistory.clear();
    }
  }

  private static final char[] hexdigits = "0123456789abcdef".toCharArray();

  private QueueUtils() {
  }

  /**
   * Example: 26 (0x1a) is written as "a1;" and 0 as "0;". Negative values are skipped entirely.
   */
  private static String saveQueueItems(final Iterable<QueueItem> items, final DataFetcher fetcher) {
    final StringBuilder q = new StringBuilder();
    for (final QueueItem item : items) {
      long n = fetcher.fetch(item);
      if (n >= 0) {
        if (n == 0) {
          q.append("0;");
        }
        else {
          while (n != 0) {
            final int digit = (int) (n & 0xf);
            n >>>= 4;
            q.append(hexdigits[digit]);
          }
          q.append(";");
        }
      }
    }
    return q.toString();
  }

  /**
   * Reverses the encoding by shifting each digit 4 bits further than the one before, so "a1;"
   * gives 10 + (1 << 4) = 26. Returns the number of values, or 0 for null or one-character input
   * and on any invalid character, which also triggers parsingFailed. Digits after the last ';' are
   * dropped.
   */
  private final static int parseFromString(final String q, final DataHandler resultHandler) {
    final int qlen = q != null ? q.length() : 0;
    int plen = 0;
    if (qlen > 1) {
      long n = 0;
      int shift = 0;
      for (int i = 0; i < qlen; i++) {
        final char c = q.charAt(i);
        if (c == ';') {
          resultHandler.handleData(n);
          plen++;
          n = 0;
          shift = 0;
        }
        else {
          if (c >= '0' && c <= '9') {
            n += ((long) c - '0') << shift;
          }
          else if (c >= 'a' && c <= 'f') {
            n += ((long) c + 10 - 'a') << shift;
          }
          else {
            // bogus data
            resultHandler.parsingFailed();
            plen = 0;
            break;
          }
          shift += 4;
        }
      }
    }
    return plen;
  }

  public static String saveQueue(final Iterable<QueueItem> items) {
    return saveQueueItems(items, new IdFetcher());
  }

  public static String saveHistory(final Iterable<QueueItem> items) {
    return saveQueueItems(items, new PositionFetcher());
  }

  public static int parseQueue(final Collection<QueueItem> queueItems, final String serializedData) {
    return parseFromString(serializedData, new QueueLoadindHandler(queueItems));
  }

  public static int parseHistory(final List<QueueItem> queueItems, final Collection<QueueItem> historyItems,
      final String serializedData) {
    return parseFromString(serializedData, new HistoryLoadindHandler(queueItems, historyItems));
  }

  /**
   * Throws AssertionError at the first item whose position differs from its index.
   */
  public static void assertQueueSanity(final List<QueueItem> items) {
    final int len = items.size();
    for (int i = 0; i < len; i++) {
      final int position = items.get(i).position;
      if (position != i) {
        throw new AssertionError("The queue is inconsistent - item has position: " + position
            + " expected: " + i);
      }
    }
  }

}
