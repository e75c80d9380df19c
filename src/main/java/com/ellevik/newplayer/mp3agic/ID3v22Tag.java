package com.ellevik.newplayer.mp3agic;

import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * v2.2 tags, which ID3v2TagFactory reads like the library does, so that they too offer the
 * project's additions.
 */
public class ID3v22Tag extends AbstractID3v2Tag {

    public static final String VERSION = "2.0";

    public ID3v22Tag(byte[] buffer) throws NoSuchTagException, UnsupportedTagException, InvalidDataException {
        super(buffer);
    }

    public ID3v22Tag(byte[] buffer, boolean obseleteFormat) throws NoSuchTagException, UnsupportedTagException, InvalidDataException {
        super(buffer, obseleteFormat);
    }

    /**
     * Byte 5: bit 7 is unsynchronisation, bit 6 is compression.
     */
    @Override
    protected void unpackFlags(byte[] buffer) {
        this.unsynchronisation = BufferTools.checkBit(buffer[5], 7);
        this.compression = BufferTools.checkBit(buffer[5], 6);
    }

    @Override
    protected void packFlags(byte[] bytes, int offset) {
        bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 7, unsynchronisation);
        bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 6, compression);
    }
}
