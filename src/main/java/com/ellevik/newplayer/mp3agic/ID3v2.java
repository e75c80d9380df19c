package com.ellevik.newplayer.mp3agic;

/**
 * The library's ID3v2 interface plus the unsynchronised lyrics (USLT) that the player reads.
 */
public interface ID3v2 extends com.mpatric.mp3agic.ID3v2 {

    String getUnsyncLyrics();
}
