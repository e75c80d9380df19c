/*
 * Picks a decoder component name for an audio MediaFormat. getDecoderForFormat packs the mime
 * type, sample rate and optional bitrate into a FormatInfo and passes it to one search strategy,
 * chosen when the class loads. On Lollipop and later, candidates must also support the sample rate
 * and bitrate, and results are cached per full FormatInfo in a 10-entry LRU cache. On earlier
 * versions, only the mime type is matched, and results are cached per mime in an unbounded map.
 * Both strategies walk the platform codec list in order and take the first accepted component;
 * failures give null and are never cached.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import android.support.v4.util.LruCache;
import com.ellevik.newplayer.classes.Utils;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class DecoderFactory {
    /**
     * The choice is made once, when the class loads, since the platform version does not change at
     * runtime.
     */
    private static final DecoderSearch SEARCH = Utils.hasLollipop() ? new DecoderSearchV21() :
            new BasicDecoderSearch();

    private DecoderFactory() {
    }

    /**
     * Returns the first codec in list order that the filter accepts, or null when none does. The
     * list wrapper follows the same API-level test as SEARCH.
     */
    private static String findDecoderForFormat(FormatInfo format, DecoderFilter filter) throws Exception {
        MediaCodecListCompat list = null;
        if (Utils.hasLollipop())
            list = new MediaCodecListCompatV21();
        else
            list = new MediaCodecListCompatV16();

        int totalDecoders = list.getCodecCount();
        String name = null;
        for (int position = 0; position < totalDecoders; ++position) {
            MediaCodecInfo info = list.getCodecInfoAt(position);
            if (filter.accept(format, info)) {
                name = info.getName();
                break;
            }
        }

        return name;
    }

    /**
     * Being synchronized serialises access to the shared SEARCH and its cache, so one thread's
     * lookup and put are not interleaved with another's.
     */
    public static synchronized String getDecoderForFormat(MediaFormat format) {
        String name = null;
        if (format != null) {
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Formats that are not audio fall through and return a null name.
            if (mime.startsWith("audio/")) {
                // getInteger throws when the key is absent, so an audio format must carry a sample
                // rate.
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // 0 stands for a format that carries no bitrate.
                int bitrate = format.containsKey(MediaFormat.KEY_BIT_RATE) ?
                        format.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
                // For example, audio/mpeg at 44100 Hz with no bitrate becomes
                // FormatInfo("audio/mpeg", 0, 44100); note that the constructor takes bitrate
                // before sample rate.
                name = SEARCH.querryDecoderForFormat(new FormatInfo(mime, bitrate, sampleRate));
            }
        }
        return name;
    }

    private static interface MediaCodecListCompat {
        public int getCodecCount();

        public MediaCodecInfo getCodecInfoAt(int index);
    }

    private final static class MediaCodecListCompatV16 implements MediaCodecListCompat {

        @Override
        public int getCodecCount() {
            return MediaCodecList.getCodecCount();
        }

        @Override
        public MediaCodecInfo getCodecInfoAt(int index) {
            return MediaCodecList.getCodecInfoAt(index);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final static class MediaCodecListCompatV21 implements MediaCodecListCompat {
        private final MediaCodecInfo[] MediaCodecs;

        MediaCodecListCompatV21() {
            // REGULAR_CODECS limits the snapshot to codecs for normal playback. A new snapshot is
            // taken on each findDecoderForFormat call.
            this.MediaCodecs = (new MediaCodecList(MediaCodecList.REGULAR_CODECS)).getCodecInfos();
        }

        @Override
        public int getCodecCount() {
            return MediaCodecs.length;
        }

        @Override
        public MediaCodecInfo getCodecInfoAt(int index) {
            return MediaCodecs[index];
        }
    }

    private static interface DecoderSearch {
        public String querryDecoderForFormat(FormatInfo format);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final static class DecoderSearchV21 implements DecoderSearch {
        /**
         * The key is the whole FormatInfo, so the same mime at a different rate or bitrate is
         * searched separately; least recently used entries are evicted beyond 10.
         */
        private final LruCache<FormatInfo, String> CachedDecoders;
        private final DecoderFilter Filter;

        DecoderSearchV21() {
            this.CachedDecoders = new LruCache<FormatInfo, String>(10);
            Filter = new DecoderFilterV21();
        }

        @Override
        public String querryDecoderForFormat(FormatInfo format) {
            String name = CachedDecoders.get(format);
            if (name == null) {
                try {
                    name = findDecoderForFormat(format, Filter);
                    // Misses are not stored, so a format with no decoder is searched again on
                    // every call.
                    if (name != null) {
                        CachedDecoders.put(format, name);
                    }
                } catch (Exception e) {
                    // Exceptions, for example from capability queries, are printed and leave the
                    // name null.
                    e.printStackTrace();
                }
            }

            return name;
        }
    }

    private final static class BasicDecoderSearch implements DecoderSearch {
        /**
         * Keyed by mime type only, since this filter ignores rate and bitrate; it grows with each
         * distinct mime found.
         */
        private final HashMap<String, String> CachedDecoders = new HashMap<String, String>();
        private final DecoderFilter Filter;

        BasicDecoderSearch() {
            String device = Build.DEVICE;

            // on these devices the qcom mp3 decoder is skipped
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && ("dlxu".equals(device) ||
                    "protou".equals(device) ||
                    "C6602".equals(device) || "C6603".equals(device))) {
                // The workaround applies only on API 16 with the listed device names; everywhere
                // else the plain filter is used.
                Filter = new DecoderFilterQcomWorkAround16();
            } else {
                Filter = new DecoderFilter();
            }
        }

        @Override
        public String querryDecoderForFormat(FormatInfo format) {
            String name = CachedDecoders.get(format.MimeType);
            if (name == null) {
                try {
                    name = findDecoderForFormat(format, Filter);
                    if (name != null) {
                        CachedDecoders.put(format.MimeType, name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return name;
        }

    }

    private final static class FormatInfo {
        final String MimeType;
        final int SampleRate;
        final int Bitrate;

        FormatInfo(String mimeType, int bitrate, int sampleRate) {
            MimeType = mimeType;
            SampleRate = sampleRate;
            Bitrate = bitrate;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + MimeType.hashCode();
            result = prime * result + Bitrate;
            result = prime * result + SampleRate;

            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            // FormatInfo is final, so this exact class check behaves like instanceof.
            if (obj == null || obj.getClass() != FormatInfo.class) {
                return false;
            }

            FormatInfo f = (FormatInfo) obj;
            return MimeType.equals(f.MimeType) && Bitrate == f.Bitrate && SampleRate == f.SampleRate;
        }

    }

    private static class DecoderFilter {
        public boolean accept(FormatInfo format, MediaCodecInfo info) {
            // A codec passes only if it is a decoder whose name starts with "OMX." and whose
            // supported types include the mime, ignoring case, so audio/MPEG matches audio/mpeg.
            boolean isValid = !info.isEncoder() && info.getName().startsWith("OMX.");
            if (isValid) {
                String mime = format.MimeType;
                String types[] = info.getSupportedTypes();
                isValid = false;
                for (String type : types) {
                    if (type.equalsIgnoreCase(mime)) {
                        isValid = true;
                        break;
                    }
                }
            }

            return isValid;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final static class DecoderFilterV21 extends DecoderFilter {
        @Override
        public boolean accept(FormatInfo format, MediaCodecInfo info) {
            boolean accept = super.accept(format, info);
            if (accept) {
                // The capabilities are queried only after super.accept has confirmed that the
                // codec lists this mime type.
                MediaCodecInfo.AudioCapabilities cap = info.getCapabilitiesForType(format.MimeType).getAudioCapabilities();
                // A bitrate of 0 skips the range check; for example, 44100 Hz at 128000 bps needs
                // both values within the codec's ranges.
                return cap.isSampleRateSupported(format.SampleRate) &&
                        (format.Bitrate == 0 || cap.getBitrateRange().contains(format.Bitrate));
            }

            return false;
        }
    }

    private final static class DecoderFilterQcomWorkAround16 extends DecoderFilter {

        @Override
        public boolean accept(FormatInfo format, MediaCodecInfo info) {
            // One named component is rejected by exact match on top of the base checks, so the
            // next matching decoder in the list is chosen instead.
            return super.accept(format, info) && !info.getName().equals("OMX.qcom.audio.decoder.mp3");
        }
    }
}
