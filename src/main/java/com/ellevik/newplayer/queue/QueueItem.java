/*
 * Pairs a track id with its playlist index. Equality and hashing use both fields, so two entries
 * for the same id at different positions are distinct.
 */
package com.ellevik.newplayer.queue;

final class QueueItem {
  long id;
  int position;

  public QueueItem(final long id, final int position) {
    this.id = id;
    this.position = position;
  }

  @Override
  public int hashCode() {
    return (int) (id + position);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof QueueItem) {
      QueueItem o = (QueueItem) obj;
      return this.position == o.position && this.id == o.id;
    }
    return false;
  }

  /**
   * Null-tolerant equality: two nulls are equal, and one null is never equal to a non-null item.
   */
  public static boolean checkEquality(QueueItem left, QueueItem right) {
    return left != null && right != null ? left.equals(right) : left == null && right == null;
  }
}
