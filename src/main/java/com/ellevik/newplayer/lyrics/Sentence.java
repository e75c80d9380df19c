package com.ellevik.newplayer.lyrics;

/**
 * One timed line of lyrics, shown from fromTime until toTime (milliseconds, toTime excluded).
 */
public class Sentence {
    private final long fromTime;
    private final long toTime;
    private final String content;

    public Sentence(long fromTime, long toTime, String content) {
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.content = content;
    }

    public long getFromTime() {
        return fromTime;
    }

    public long getToTime() {
        return toTime;
    }

    public String getContent() {
        return content;
    }

    public boolean isInTime(long time) {
        return time >= fromTime && time < toTime;
    }
}
