/*
 * Builds Lyrics objects in two ways: by parsing LRC text from a stream into tags and timed
 * sentences, or by reading lyrics embedded in an audio file's tags.
 */
package com.ellevik.newplayer.lyrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LyricsManager {
    private LyricsManager() {
    }

    public static LrcLyrics createFromLrc(InputStream in) throws IOException {
        LyricParser parser = LyricParser.create(new BufferedReader(new InputStreamReader(in)));
        return new LrcLyrics(parser.getTags(), parser.getSentences());
    }

    /**
     * Returns null when the file cannot be opened or holds no embedded lyrics, because every
     * exception is swallowed.
     */
    public static Lyrics createFromFile(String filename) {
        Lyrics res = null;
        try {
            EmbeddedLyricsExtractor extractor = EmbeddedLyricsExtractor.withSource(filename);
            String lrc = extractor.getLyrics();
            extractor.release();
            if(lrc != null) {
                res = new USLTLyrics(lrc);
            }
        } catch (Exception ignore) {
        }
        return res;
    }
}
