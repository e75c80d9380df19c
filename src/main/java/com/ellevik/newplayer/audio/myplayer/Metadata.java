/*
 * Holds a title, artist and album read from the tags BASS exposes on a stream, any of which may be
 * null. readFromStream tries Shoutcast metadata, then OGG comments, then an ID3v2 tag, and keeps
 * the first reader that returns non-null. When all three return null it hands back the shared
 * DUMMY instance, which is the only one isEmpty reports as empty.
 */
package com.ellevik.newplayer.audio.myplayer;

import com.ellevik.newplayer.mp3agic.AbstractID3v2Tag;
import com.ellevik.newplayer.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;

public class Metadata {

    /**
     * isEmpty compares identity, so a Metadata built elsewhere with all-null fields still reports
     * not empty.
     */
    private final static Metadata DUMMY = new Metadata(null, null, null);

    private final String title;
    private final String artist;
    private final String album;

    private Metadata(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public boolean isEmpty() {
        return this == DUMMY;
    }

    /**
     * Never returns null; falls back to DUMMY when no reader finds anything.
     */
    static Metadata readFromStream(int stream) {
        Metadata res = Metadata.readShoutcast(stream);
        if (res == null) {
            res = Metadata.readICYOGG(stream);
            if (res == null) {
                res = Metadata.readID3V2(stream);
                res = (res != null) ? res : DUMMY;
            }
        }
        return res;
    }

    private static Metadata readShoutcast(int stream) {
        String meta = (String) BASS.BASS_ChannelGetTags(stream, BASS.BASS_TAG_META);
        if (meta == null) {
            return null;
        }
        // 13 is the length of "StreamTitle='"; a missing closing "';" returns null so the next
        // reader is tried.
        int ti = meta.indexOf("StreamTitle='");
        if (ti >= 0) {
            int te = meta.indexOf("';", ti + 13);
            if (te < 0) {
                return null;
            }
            String title = meta.substring(ti + 13, te).trim();
            if (title.length() > 0) {
                // parse full title into artist and title
                int firstSepar = title.indexOf("-");
                int lastSepar = title.lastIndexOf("-");

                // Example: "Artist - Song" has one dash at index 7, giving artist "Artist" and
                // title "Song"; "A - B - C" has differing first and last dashes and stays whole as
                // the title.
                if (firstSepar == lastSepar && firstSepar > 0 && firstSepar < title.length() - 1) {
                    // ignore if first and last separators differ
                    return new Metadata(title.substring(firstSepar + 1).trim(),
                            title.substring(0, firstSepar).trim(),
                            null);
                }
            } else {
                // An empty title yields a Metadata with all fields null, which is not DUMMY.
                title = null;
            }
            return new Metadata(title, null, null);
        }
        // no shoutcast info
        return null;
    }

    private static Metadata readICYOGG(int stream) {
        String[] meta = (String[]) BASS.BASS_ChannelGetTags(stream, BASS.BASS_TAG_OGG);
        String title = null, artist = null;
        if (meta == null) {
            return null;
        }
        // Prefixes match case-insensitively, and a later tag with the same key overwrites an
        // earlier one.
        for (String tag : meta) {
            if (tag.regionMatches(true, 0, "artist=", 0, 7))
                artist = tag.substring(7);
            else if (tag.regionMatches(true, 0, "title=", 0, 6))
                title = tag.substring(6);
        }
        // An artist without a title does not count, so readFromStream falls through to ID3v2.
        if (title != null) {
            return new Metadata(title, artist, null);
        }

        return null;
    }

    private static Metadata readID3V2(int stream) {
        // try ID3v2 if previous tags not found
        ByteBuffer buf = (ByteBuffer) BASS.BASS_ChannelGetTags(stream, BASS.BASS_TAG_ID3V2);
        if (buf != null) {
            try {
                // Copies the remaining bytes, advancing the buffer's position.
                byte[] data = new byte[buf.remaining()];

                buf.get(data);

                // Parse failures and running out of memory both end in null, so readFromStream
                // falls back to DUMMY.
                AbstractID3v2Tag id3v2tag = ID3v2TagFactory.createTag(data);
                return new Metadata(id3v2tag.getTitle(), id3v2tag.getArtist(), id3v2tag.getAlbum());
            } catch (NoSuchTagException | UnsupportedTagException | InvalidDataException ex) {
            } catch (OutOfMemoryError ex) {
                System.gc();
            }
        }
        return null;
    }

}
