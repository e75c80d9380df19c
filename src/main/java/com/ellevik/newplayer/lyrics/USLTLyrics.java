/*
 * Wraps one block of unsynchronised lyrics text as a Lyrics object. Content queries return the
 * whole text whatever the time. Sentence, time and tag lookups return null, matching isTimeSync
 * being false.
 */
package com.ellevik.newplayer.lyrics;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class USLTLyrics extends Lyrics {

    private String Lyrics;

    public USLTLyrics(String lrc) {
        Lyrics = lrc;
    }


    @Override
    public String[] findAllContents(long fromTime, long toTime) {
        // fromTime and toTime are ignored, so every range gets the full text as a single element.
        return new String[]{Lyrics};
    }

    @Override
    public String[] findAllContents() {
        return new String[]{Lyrics};
    }

    @Override
    public String getAllText() {
        return Lyrics;
    }

    @Override
    public Sentence findSentence(long time) {
        return null;
    }

    @Override
    public String findContent(long time) {
        return null;
    }

    @Override
    public ArrayList<Sentence> findAllSentences(long fromTime, long toTime) {
        return null;
    }

    @Override
    public ArrayList<Sentence> getSentences() {
        return null;
    }

    @Override
    public Hashtable<String, String> getTags() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        // Null text and empty text both count as empty.
        return TextUtils.isEmpty(Lyrics);
    }

    @Override
    public boolean isTimeSync() {
        return false;
    }
}
