/*
 * ID3v2 version 2.3 tag that reads and writes its three header flags in header byte 5: bit 7 is
 * unsynchronisation, bit 6 is the extended header and bit 5 is experimental.
 */
package com.ellevik.newplayer.mp3agic;

import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

public class ID3v23Tag extends AbstractID3v2Tag {

    public static final String VERSION = "3.0";

    /**
     * Sets only the version string, for building a new tag without parsing a buffer.
     */
    public ID3v23Tag() {
        this.version = VERSION;
    }

    public ID3v23Tag(byte[] buffer) throws NoSuchTagException, UnsupportedTagException, InvalidDataException {
        super(buffer);
    }

    @Override
    protected void unpackFlags(byte[] buffer) {
        this.unsynchronisation = BufferTools.checkBit(buffer[5], 7);
        this.extendedHeader = BufferTools.checkBit(buffer[5], 6);
        this.experimental = BufferTools.checkBit(buffer[5], 5);
    }

    @Override
    protected void packFlags(byte[] bytes, int offset) {
        // offset locates the header inside bytes, so the flag byte sits at offset + 5. Each setBit
        // returns an updated byte, which must be stored back before the next bit is set.
        bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 7, unsynchronisation);
        bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 6, extendedHeader);
        bytes[offset + 5] = BufferTools.setBit(bytes[offset + 5], 5, experimental);
    }
}
