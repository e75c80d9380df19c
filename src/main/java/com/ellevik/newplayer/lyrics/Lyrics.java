/*
 * Common contract for lyrics, whether they are time-synchronised sentences with tags or one plain
 * block of text. isTimeSync tells callers whether the time-based lookups can return meaningful
 * results.
 */
package com.ellevik.newplayer.lyrics;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class Lyrics {
    public abstract boolean isTimeSync();

    public abstract String[] findAllContents();

    public abstract String[] findAllContents(long fromTime, long toTime);

    public abstract String getAllText();

    public abstract Sentence findSentence(long time);

    /**
     * 找出指定时间对应的歌词
     *
     * @param time 指定时间
     * @return 对应的歌词
     */
    public abstract String findContent(long time);

    public abstract ArrayList<Sentence> findAllSentences(long fromTime, long toTime);

    public abstract ArrayList<Sentence> getSentences();

    public abstract Hashtable<String, String> getTags();

    public abstract boolean isEmpty();
}
