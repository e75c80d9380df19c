package com.ellevik.newplayer.lyrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads LRC text. A line starts with one or more [mm:ss.xx] stamps followed by its text, or is an
 * id tag such as [ar:...], [ti:...], [al:...], [by:...] or [offset:...]. [offset:] is in
 * milliseconds; a positive value shows every line that much earlier. Lines come out sorted by
 * time, each lasting until the next one starts; the last one never ends.
 */
public class LyricParser {
    private static final Pattern BRACKET = Pattern.compile("\\[([^\\[\\]]*)\\]");
    private static final Pattern STAMP = Pattern.compile("(\\d+):(\\d+(?:\\.\\d+)?)");

    private final Hashtable<String, String> mTags = new Hashtable<String, String>();
    private final ArrayList<Sentence> mSentences = new ArrayList<Sentence>();

    private LyricParser() {
    }

    public static LyricParser create(BufferedReader reader) throws IOException {
        LyricParser parser = new LyricParser();
        ArrayList<Sentence> lines = new ArrayList<Sentence>();
        String line;
        while ((line = reader.readLine()) != null) {
            // A byte order mark, which some editors write first, is not part of the text.
            line = line.replace("\uFEFF", "").trim();
            ArrayList<Long> stamps = new ArrayList<Long>();
            Matcher bracket = BRACKET.matcher(line);
            while (bracket.lookingAt()) {
                String tag = bracket.group(1);
                Matcher stamp = STAMP.matcher(tag);
                int colon = tag.indexOf(':');
                if (stamp.matches()) {
                    stamps.add(Long.parseLong(stamp.group(1)) * 60000
                            + Math.round(Double.parseDouble(stamp.group(2)) * 1000));
                } else if (colon > 0) {
                    parser.mTags.put(tag.substring(0, colon).trim(), tag.substring(colon + 1).trim());
                }
                bracket.region(bracket.end(), bracket.regionEnd());
            }
            String content = line.substring(bracket.regionStart()).trim();
            for (long time : stamps) {
                lines.add(new Sentence(time, Long.MAX_VALUE, content));
            }
        }
        // The sort is stable, so lines with the same stamp keep their order.
        Collections.sort(lines, new Comparator<Sentence>() {
            @Override
            public int compare(Sentence lhs, Sentence rhs) {
                return lhs.getFromTime() < rhs.getFromTime() ? -1 : (lhs.getFromTime() == rhs.getFromTime() ? 0 : 1);
            }
        });
        long offset = 0;
        String offsetTag = parser.mTags.get("offset");
        if (offsetTag != null) {
            try {
                offset = Long.parseLong(offsetTag);
            } catch (NumberFormatException ignored) {
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            long toTime = i + 1 < lines.size() ? lines.get(i + 1).getFromTime() - offset : Long.MAX_VALUE;
            parser.mSentences.add(new Sentence(lines.get(i).getFromTime() - offset, toTime, lines.get(i).getContent()));
        }
        return parser;
    }

    public Hashtable<String, String> getTags() {
        return mTags;
    }

    public ArrayList<Sentence> getSentences() {
        return mSentences;
    }
}
