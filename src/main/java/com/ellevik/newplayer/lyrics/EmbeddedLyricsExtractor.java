/*
 * Opens an audio file as a BASS decode-only stream and reads unsynchronised lyrics from its tags.
 * It tries the ID3v2 block first and the Ogg comment list second. Callers create an instance
 * through withSource, call getLyrics, then call release to free the stream handle. The handle in
 * source is shared by every lookup and must not be used after release.
 */
package com.ellevik.newplayer.lyrics;

import com.ellevik.newplayer.mp3agic.AbstractID3v2Tag;
import com.ellevik.newplayer.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.un4seen.bass.BASS;

import java.io.IOException;
import java.nio.ByteBuffer;

class EmbeddedLyricsExtractor {
    private final int source;

    private EmbeddedLyricsExtractor(int source){
        this.source = source;
    }

    public String getLyrics() {
        String res = getFromID3();
        if (res == null) {
            res = getFromOGG();
        }
        return res;
    }

    public void release() {
        BASS.BASS_StreamFree(source);
    }

    private String getFromID3() {
        String s = null;
        // BASS hands back the raw ID3v2 block as a ByteBuffer, or null when the file has none.
        ByteBuffer tags = (ByteBuffer) BASS.BASS_ChannelGetTags(source, BASS.BASS_TAG_ID3V2);
        if (tags != null) {
            AbstractID3v2Tag tag = null;
            try {
                int len = tags.remaining();
                byte[] data = new byte[len];
                tags.get(data);
                tag = ID3v2TagFactory.createTag(data);
            } catch (NoSuchTagException | UnsupportedTagException | InvalidDataException ignored) {
            } catch (OutOfMemoryError e) {
                // If copying a very large tag runs out of memory, tag stays null, so getLyrics
                // moves on to the Ogg comments.
                System.gc();
            }
            if (tag != null) {
                s = tag.getUnsyncLyrics();
            }
        }
        return s;
    }

    private String getFromOGG() {
        String[] ogg = null;
        try {
            // Ogg comments come back as an array of "KEY=value" strings.
            ogg = (String[]) BASS.BASS_ChannelGetTags(source, BASS.BASS_TAG_OGG);
        } catch (Throwable e) {
            System.gc();
        }
        if (ogg != null) {
            for (String oggComment : ogg) {
                int idx = oggComment.indexOf('=');
                // idx > 0 skips entries with no '=' or with an empty key. The key match is
                // case-sensitive, so "LYRICS=La la" yields "La la" while "lyrics=La la" is
                // ignored.
                if (idx > 0 && oggComment.substring(0, idx).equals("LYRICS")) {
                    return oggComment.substring(idx + 1, oggComment.length());
                }
            }
        }
        return null;
    }

    static EmbeddedLyricsExtractor withSource(String path) throws IOException {
        // Offset 0 and length 0 cover the whole file. A decode-only channel is enough because only
        // tags are read. BASS reports failure with handle 0.
        final int chan = BASS.BASS_StreamCreateFile(path, 0, 0, BASS.BASS_STREAM_DECODE);
        if (chan == 0) {
            throw new IOException("Can't open file, error: " + BASS.BASS_ErrorGetCode());
        }
        return new EmbeddedLyricsExtractor(chan);
    }
}
