package com.ellevik.newplayer.queue;

import java.util.Random;

/**
 * Random picks for PlaybackQueue: a random start position and the next shuffled track.
 */
final class Shuffler {
  private final Random mRandom = new Random();

  /**
   * A value in [0, interval).
   */
  int nextInt(final int interval) {
    return mRandom.nextInt(interval);
  }
}
