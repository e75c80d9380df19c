package com.ellevik.newplayer.mp3agic;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The library's Mp3File (frames, ID3v1 and saving), holding the project's ID3v2 tag classes.
 */
public class Mp3File extends com.mpatric.mp3agic.Mp3File {

    public Mp3File(String filename) throws IOException, NoSuchTagException, UnsupportedTagException, InvalidDataException {
        super(filename);
        if (hasId3v2Tag()) {
            // The library parsed the bytes in front of the first MPEG frame into its own tag; they
            // are parsed again by the project's factory.
            byte[] bytes = new byte[hasXingFrame() ? getXingOffset() : getStartOffset()];
            RandomAccessFile file = new RandomAccessFile(filename, "r");
            try {
                file.readFully(bytes);
            } finally {
                file.close();
            }
            setId3v2Tag(ID3v2TagFactory.createTag(bytes));
        }
    }

    @Override
    public ID3v2 getId3v2Tag() {
        return (ID3v2) super.getId3v2Tag();
    }
}
