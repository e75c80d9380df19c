package com.ellevik.newplayer.mp3agic;

import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v2CommentFrameData;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tag mechanics are the library's (com.mpatric.mp3agic). This adds what the player reads and
 * writes beyond them: unsynchronised lyrics (USLT), genre text outside the ID3v1 list, the raw
 * bytes of text fields (so they can be decoded with a chosen charset) and the user-defined TXXX
 * frames.
 */
public abstract class AbstractID3v2Tag extends com.mpatric.mp3agic.AbstractID3v2Tag implements ID3v2 {

    private static final String ID_LYRICS = "USLT";
    private static final String ID_USER_TEXT = "TXXX";
    private static final String ID_LYRICS_OBSELETE = "ULT";
    private static final String ID_USER_TEXT_OBSELETE = "TXX";

    public AbstractID3v2Tag() {
    }

    public AbstractID3v2Tag(byte[] bytes) throws NoSuchTagException, UnsupportedTagException, InvalidDataException {
        super(bytes);
    }

    public AbstractID3v2Tag(byte[] bytes, boolean obseleteFormat) throws NoSuchTagException, UnsupportedTagException, InvalidDataException {
        super(bytes, obseleteFormat);
    }

    @Override
    public String getUnsyncLyrics() {
        ID3v2CommentFrameData frameData = getFirstCommentFrameData(ID_LYRICS, ID_LYRICS_OBSELETE);
        return frameData != null ? frameData.getComment().toString() : null;
    }

    /**
     * Replaces the USLT frame. The empty description takes the text's encoding, so its terminator
     * has the width a reader expects.
     */
    public void setUnsyncLyrics(String lyrics, String lang) {
        invalidateDataLength();
        EncodedText text = new EncodedText(lyrics);
        LyricsFrameData frameData = new LyricsFrameData(useFrameUnsynchronisation(), lang,
                new EncodedText(text.getTextEncoding(), ""), text);
        addFrame(createFrame(ID_LYRICS, frameData.toBytes()), true);
    }

    /**
     * Returns false when the text is not a genre of the ID3v1 list, which the library refuses.
     */
    public boolean setGenreDescriptionCorrect(String text) {
        try {
            setGenreDescription(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Stores the genre as plain text in TCON, whatever it is.
     */
    public void setGenreDescriptionAnyway(String text) {
        invalidateDataLength();
        TextFrameData frameData = new TextFrameData(useFrameUnsynchronisation(), new EncodedText(text));
        addFrame(createFrame(ID_GENRE, frameData.toBytes()), true);
    }

    public byte[] getTitleBinnary() {
        return getTextBinnary(ID_TITLE, ID_TITLE_OBSELETE);
    }

    public byte[] getAlbumBinnary() {
        return getTextBinnary(ID_ALBUM, ID_ALBUM_OBSELETE);
    }

    public byte[] getArtistBinnary() {
        return getTextBinnary(ID_ARTIST, ID_ARTIST_OBSELETE);
    }

    public byte[] getAlbumArtistBinnary() {
        return getTextBinnary(ID_ALBUM_ARTIST, ID_ALBUM_ARTIST_OBSELETE);
    }

    public byte[] getComposerBinnary() {
        return getTextBinnary(ID_COMPOSER, ID_COMPOSER_OBSELETE);
    }

    public byte[] getCommentBinnary() {
        ID3v2CommentFrameData frameData = getFirstCommentFrameData(ID_COMMENT, ID_COMMENT_OBSELETE);
        return frameData != null ? frameData.getComment().toBytes() : null;
    }

    /**
     * Every TXXX frame (description and value), in tag order; empty when there is none.
     */
    public Set<ID3v2TXXXFrameData> geUserDefinedInformation() {
        Set<ID3v2TXXXFrameData> res = new LinkedHashSet<ID3v2TXXXFrameData>();
        ID3v2FrameSet frameSet = getFrameSets().get(getObseleteFormat() ? ID_USER_TEXT_OBSELETE : ID_USER_TEXT);
        if (frameSet != null) {
            for (ID3v2Frame frame : frameSet.getFrames()) {
                res.add(new ID3v2TXXXFrameData(useFrameUnsynchronisation(), frame.getData()));
            }
        }
        return res;
    }

    /**
     * The text bytes of the field as stored, without encoding byte, BOM or terminator.
     */
    private byte[] getTextBinnary(String id, String obseleteId) {
        ID3v2TextFrameData frameData = extractTextFrameData(getObseleteFormat() ? obseleteId : id);
        return frameData != null && frameData.getText() != null ? frameData.getText().toBytes() : null;
    }

    /**
     * COMM and USLT share one layout: encoding, language, description, text. The first frame wins.
     */
    private ID3v2CommentFrameData getFirstCommentFrameData(String id, String obseleteId) {
        ID3v2FrameSet frameSet = getFrameSets().get(getObseleteFormat() ? obseleteId : id);
        if (frameSet != null) {
            try {
                return new ID3v2CommentFrameData(useFrameUnsynchronisation(), frameSet.getFrames().get(0).getData());
            } catch (InvalidDataException ignored) {
            }
        }
        return null;
    }

    // The library keeps the frame data's toBytes protected; these open it to this package.
    private static class LyricsFrameData extends ID3v2CommentFrameData {
        LyricsFrameData(boolean unsynchronisation, String language, EncodedText description, EncodedText text) {
            super(unsynchronisation, language, description, text);
        }

        @Override
        protected byte[] toBytes() {
            return super.toBytes();
        }
    }

    private static class TextFrameData extends ID3v2TextFrameData {
        TextFrameData(boolean unsynchronisation, EncodedText text) {
            super(unsynchronisation, text);
        }

        @Override
        protected byte[] toBytes() {
            return super.toBytes();
        }
    }
}
