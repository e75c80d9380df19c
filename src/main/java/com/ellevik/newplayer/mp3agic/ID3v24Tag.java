/*
 * Adapts the project's ID3v2 tag to version 2.4. The overridden hooks read and write the four
 * header flag bits, build ID3v24Frame objects both from parsed bytes and from an id with data, and
 * let any genre text through. The buffer constructor hands the raw bytes to AbstractID3v2Tag,
 * while the empty constructor only records the version string.
 */
package com.ellevik.newplayer.mp3agic;

import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.ID3v24Frame;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

public class ID3v24Tag extends AbstractID3v2Tag {

    public static final String VERSION = "4.0";

    public ID3v24Tag() {
        this.version = VERSION;
    }

    public ID3v24Tag(byte[] buffer) throws NoSuchTagException, UnsupportedTagException, InvalidDataException {
        super(buffer);
    }

    /**
     * As in v2.3, plus bit 4 of byte 5: a footer follows the frames.
     */
    @Override
    protected void unpackFlags(byte[] buffer) {
        // Byte 5 of an ID3v2 header is the flags byte, after the three "ID3" bytes and the two
        // version bytes; bit 7 is the highest.
        this.unsynchronisation = BufferTools.checkBit(buffer[5], 7);
        this.extendedHeader = BufferTools.checkBit(buffer[5], 6);
        this.experimental = BufferTools.checkBit(buffer[5], 5);
        this.footer = BufferTools.checkBit(buffer[5], 4);
    }

    @Override
    protected void packFlags(byte[] bytes, int offset) {
        // setBit returns the changed byte, so each line stores it back and the later bits build on
        // the earlier ones.
        bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 7, unsynchronisation);
        bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 6, extendedHeader);
        bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 5, experimental);
        bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 4, footer);
    }

    /**
     * v2.4 unsynchronises frame by frame.
     */
    @Override
    protected boolean useFrameUnsynchronisation() {
        return unsynchronisation;
    }

    /**
     * v2.4 frame sizes are synchsafe integers.
     */
    @Override
    protected ID3v2Frame createFrame(byte[] buffer, int currentOffset) throws InvalidDataException {
        return new ID3v24Frame(buffer, currentOffset);
    }

    @Override
    protected ID3v2Frame createFrame(String id, byte[] data) {
        return new ID3v24Frame(id, data);
    }

    /**
     * v2.4 keeps the genre as text, so every description is accepted.
     */
    @Override
    public void setGenreDescription(String text) {
        setGenreDescriptionAnyway(text);
    }
}
