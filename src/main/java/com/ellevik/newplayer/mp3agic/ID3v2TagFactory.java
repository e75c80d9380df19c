package com.ellevik.newplayer.mp3agic;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * Parses a tag like the library's factory, into the project's tag classes.
 */
public class ID3v2TagFactory {

    public static AbstractID3v2Tag createTag(byte[] bytes) throws NoSuchTagException, UnsupportedTagException, InvalidDataException {
        // Throws unless the buffer starts with an ID3 header of version 2.2, 2.3 or 2.4.
        com.mpatric.mp3agic.ID3v2TagFactory.sanityCheckTag(bytes);
        switch (bytes[3]) {
            case 2:
                // Some v2.2 tags carry four-letter frame ids; when none is found they are read
                // again with the three-letter ids of the standard.
                AbstractID3v2Tag tag = new ID3v22Tag(bytes);
                return tag.getFrameSets().size() == 0 ? new ID3v22Tag(bytes, true) : tag;
            case 3:
                return new ID3v23Tag(bytes);
            default:
                return new ID3v24Tag(bytes);
        }
    }
}
