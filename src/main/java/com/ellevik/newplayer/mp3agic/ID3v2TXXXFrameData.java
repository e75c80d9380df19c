/*
 * Splits the body of a TXXX frame into a description and a value, both decoded with the encoding
 * named by the first byte. Unsynchronised bytes are restored first, so the terminator search sees
 * the real data.
 */
package com.ellevik.newplayer.mp3agic;

import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.EncodedText;

/**
 * A user-defined text frame (TXXX): encoding byte, description ended by a terminator, value.
 * ReplayGain values are stored this way.
 */
public class ID3v2TXXXFrameData {

    private final EncodedText description;
    private final EncodedText content;

    public ID3v2TXXXFrameData(boolean unsynchronisation, byte[] bytes) {
        if (unsynchronisation && BufferTools.sizeSynchronisationWouldSubtract(bytes) > 0) {
            bytes = BufferTools.synchroniseBuffer(bytes);
        }
        int marker = BufferTools.indexOfTerminatorForEncoding(bytes, 1, bytes[0]);
        if (marker >= 1) {
            description = new EncodedText(bytes[0], BufferTools.copyBuffer(bytes, 1, marker - 1));
            // With ISO-8859-1 and the bytes 0,'A',0,'x', the terminator is at 2, the description
            // is "A" and the value starts at 3, which is "x".
            marker += description.getTerminator().length;
        } else {
            description = new EncodedText(bytes[0], "");
            marker = 1;
        }
        content = new EncodedText(bytes[0], BufferTools.copyBuffer(bytes, marker, bytes.length - marker));
    }

    public EncodedText getDescription() {
        return description;
    }

    public EncodedText getContent() {
        return content;
    }
}
