/*
 * Answers time queries over a list of Sentences supplied by the caller, and each lookup scans the
 * whole list in order, so results keep the list's order. The given list and tag table are kept as
 * they are, and getSentences and getTags return those same instances, so a change made through one
 * reference shows through the other.
 */
package com.ellevik.newplayer.lyrics;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Timed lyrics read from LRC: the sentences sorted by time and the id tags.
 */
public class LrcLyrics extends Lyrics {

    private final Hashtable<String, String> mTags;
    private final ArrayList<Sentence> mSentences;

    public LrcLyrics(Hashtable<String, String> tags, ArrayList<Sentence> sentences) {
        mTags = tags;
        mSentences = sentences;
    }

    @Override
    public boolean isTimeSync() {
        return true;
    }

    @Override
    public String[] findAllContents() {
        return contentsOf(mSentences);
    }

    @Override
    public String[] findAllContents(long fromTime, long toTime) {
        return contentsOf(findAllSentences(fromTime, toTime));
    }

    @Override
    public String getAllText() {
        return TextUtils.join("\n", findAllContents());
    }

    /**
     * The line shown at time, or null before the first one.
     */
    @Override
    public Sentence findSentence(long time) {
        for (Sentence sentence : mSentences) {
            // The first sentence whose range holds time wins, so if ranges overlap, the earlier
            // one in the list is returned.
            if (sentence.isInTime(time)) {
                return sentence;
            }
        }
        return null;
    }

    @Override
    public String findContent(long time) {
        Sentence sentence = findSentence(time);
        return sentence != null ? sentence.getContent() : null;
    }

    /**
     * The lines shown at any moment between fromTime and toTime.
     */
    @Override
    public ArrayList<Sentence> findAllSentences(long fromTime, long toTime) {
        ArrayList<Sentence> res = new ArrayList<Sentence>();
        for (Sentence sentence : mSentences) {
            // Keeps lines whose half-open range touches the closed window: a line from 1000 to
            // 3000 is kept for 500..1000 because 1000 <= 1000, but not for 3000..4000 because 3000
            // > 3000 fails.
            if (sentence.getFromTime() <= toTime && sentence.getToTime() > fromTime) {
                res.add(sentence);
            }
        }
        return res;
    }

    @Override
    public ArrayList<Sentence> getSentences() {
        return mSentences;
    }

    @Override
    public Hashtable<String, String> getTags() {
        return mTags;
    }

    @Override
    public boolean isEmpty() {
        return mSentences.isEmpty();
    }

    /**
     * The output has the same count and order as the input, and a null content stays null.
     */
    private static String[] contentsOf(ArrayList<Sentence> sentences) {
        String[] res = new String[sentences.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = sentences.get(i).getContent();
        }
        return res;
    }
}
