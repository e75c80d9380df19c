/*
 * Decodes the first track of a media file that has a hardware decoder and pushes the decoded audio
 * into a BASS push stream. create opens the file with MediaExtractor, picks a track and keeps its
 * format; the MediaCodec itself is built lazily on the first decode call and rebuilt after flush.
 * Each decode call fills as many free codec input buffers as it can from the extractor, then waits
 * briefly for one output buffer and hands it to BASS_StreamPutData. The Ended, Error and
 * end-of-stream flags persist between calls, so once a terminal state is reached later calls
 * report it at once.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.un4seen.bass.BASS;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(16)
final class HwDecoder {
    /**
     * Sentinel results sit at the very bottom of the int range, away from the zero and data
     * amounts decode returns otherwise.
     */
    public static final int ENDED = Integer.MIN_VALUE;
    public static final int ERROR = Integer.MIN_VALUE + 1;
    public static final int OUTPUTFORMATCHANGED = Integer.MIN_VALUE + 2;
    private static final String LOG_TAG = "OMXDecoder";
    /**
     * MediaCodec takes the dequeueOutputBuffer timeout in microseconds, so each decode call waits
     * at most 5 ms for output.
     */
    private final long TimeOut = 5000;
    private boolean Ended;
    private boolean Error;

    private MediaExtractor Extractor;

    private MediaFormat inFormat, outFormat;

    private MediaCodec Codec;
    private String decoderName;

    private long presentationTimeUs = 0;
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private boolean ExtractorEOS = false;
    private boolean DecoderEOS = false;
    /**
     * Counts IllegalStateExceptions from doDecode over the object's life.
     */
    private int expCnt;
    /**
     * Consecutive doDecode calls since an output buffer last carried data; above
     * noOutputCounterLimit the stream is treated as ended.
     */
    private int noOutputCounter = 0;
    private int noOutputCounterLimit = 200;
    /**
     * These arrays belong to the current codec instance; doDecode fetches them lazily and they
     * must be dropped whenever the codec is replaced.
     */
    private ByteBuffer[] codecInputBuffers = null;
    private ByteBuffer[] codecOutputBuffers = null;

    private HwDecoder(MediaExtractor Extractor, String decoderName, MediaFormat inFormat) {
        this.Extractor = Extractor;
        this.decoderName = decoderName;
        this.inFormat = inFormat;
        this.outFormat = inFormat;
    }

    /**
     * Returns null when the path cannot be opened, reading track formats throws, or no track has a
     * decoder; each of those paths releases the extractor, otherwise the returned object owns it
     * until release.
     */
    public static HwDecoder create(String inpath) {
        HwDecoder result = null;
        MediaExtractor Extractor = new MediaExtractor();
        try {
            Extractor.setDataSource(inpath);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "exception: " + ex);
            Extractor.release();
            return result;
        }
        MediaFormat inFormat = null;
        String decoderName = null;
        try {
            int numTracks = Extractor.getTrackCount();
            // use the first track a decoder is available for
            for (int i = 0; i < numTracks; i++) {
                inFormat = Extractor.getTrackFormat(i);
                decoderName = DecoderFactory.getDecoderForFormat(inFormat);
                if (decoderName != null) {
                    Extractor.selectTrack(i);
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "exception: " + ex);
            Extractor.release();
            return result;
        }

        if (decoderName == null) {
            Log.i(LOG_TAG, "No decoder found, aborting");
            Extractor.release();
        } else {
            result = new HwDecoder(Extractor, decoderName, inFormat);
        }
        return result;
    }

    public long getDuration() {
        return inFormat.getLong(MediaFormat.KEY_DURATION);
    }

    public int getChannelCount() {
        return inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    /**
     * Until the codec reports a different sample rate, outFormat is the track's input format, so
     * this reads the container's rate.
     */
    public int getOutputSampleRate() {
        return outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    /**
     * pos is in microseconds; SEEK_TO_CLOSEST_SYNC lands on the nearest sync sample, which may lie
     * before or after pos.
     */
    public void seek(long pos) {
        Extractor.seekTo(pos, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    /**
     * Time of the next sample the extractor will read, which runs ahead of the decoded audio.
     */
    public long getCurrentIOPosition() {
        return Extractor.getSampleTime();
    }

    /**
     * Timestamp of the last sample queued into the codec input, not of audio already output.
     */
    public long getPosition() {
        return presentationTimeUs;
    }

    public void release() {

        Extractor.release();

        if (Codec != null) relaxDecoder(); // ensure decoder has been stopped
    }

    /**
     * The buffer arrays are dropped because they belong to the stopped codec; the next decode
     * builds a fresh one. Error and expCnt are left untouched, so a failed decoder stays failed.
     */
    public void flush() {
        if (Codec != null) relaxDecoder(); // ensure decoder has been stopped

        codecInputBuffers = null;
        codecOutputBuffers = null;
        Ended = false;
        noOutputCounter = 0;
        DecoderEOS = false;
        ExtractorEOS = false;
        info = new MediaCodec.BufferInfo();

    }

    /**
     * Creates the codec on first use; once Error is set every call returns ERROR without touching
     * the codec.
     */
    public int decode(int channel, int bytesRequested) {
        if (Error)
            return ERROR;

        if (!ensureDecoder()) {
            Error = true;
            return ERROR;
        }

        int result = ERROR;

        try {
            result = doDecode(channel);
        } catch (IllegalStateException ex) {

            // The first two exceptions yield 0 so the caller tries again; the third sets Error,
            // leaves result at ERROR, and all later calls fail at once.
            if (++expCnt < 3) {
                // tolerate a few failures before giving up
                result = 0;
            } else {
                Error = true;
            }
        }

        return result;
    }

    private int doDecode(int channel) throws IllegalStateException {

        // Example: with the limit at 200, after 201 calls in a row with no data-bearing output the
        // counter is 201 and the next call returns ENDED.
        if (Ended || DecoderEOS || noOutputCounter > noOutputCounterLimit) {
            // previous call signaled end of stream
            Ended = true;
            return ENDED;
        }

        if (codecInputBuffers == null)
            codecInputBuffers = Codec.getInputBuffers();

        if (codecOutputBuffers == null)
            codecOutputBuffers = Codec.getOutputBuffers();

        noOutputCounter++;

        // read 'all' input first
        if (!ExtractorEOS) {
            // Bounded by the number of input buffers; dequeueInputBuffer(0) does not wait, so the
            // loop stops as soon as the codec has no free buffer.
            for (int preFillBufCnt = codecInputBuffers.length, i = 0; i < preFillBufCnt; i++) {

                // try to buffer as much as we can

                int index = Codec.dequeueInputBuffer(0);

                if (index < 0)
                    break; // pre-fill: run out of input buffers

                ByteBuffer dstBuf = codecInputBuffers[index];

                dstBuf.clear();

                int sampleSize = Extractor.readSampleData(dstBuf, 0);

                // The end-of-stream buffer is queued empty with the previous sample's timestamp,
                // and advance is skipped since nothing is left to read.
                if (sampleSize < 0) {
                    ExtractorEOS = true;
                    // signal the end of stream to the decoder
                    sampleSize = 0;
                } else {
                    presentationTimeUs = Extractor.getSampleTime();
                }

                Codec.queueInputBuffer(index, 0, sampleSize,
                        presentationTimeUs,
                        ExtractorEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                if (ExtractorEOS)
                    break; // pre-fill: run out of input data

                Extractor.advance();
            }
        }

        // Only one output buffer is handled per call; negative status codes are handled in the
        // branches below.
        int res = Codec.dequeueOutputBuffer(info, TimeOut);

        if (res >= 0) {

            int outputBufIndex = res;

            if (info.size > 0)
                noOutputCounter = 0;

            ByteBuffer buf = codecOutputBuffers[outputBufIndex];

            int flags = 0;

            // BASS takes the byte count and BASS_STREAMPROC_END in one value, so the size is ORed
            // with the end flag on the codec's final buffer.
            flags |= info.size;
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // signal eof to caller
                flags |= BASS.BASS_STREAMPROC_END;
                DecoderEOS = true;
            }

            res = BASS.BASS_StreamPutData(channel, buf, flags);

            // Resets position and limit before the buffer goes back to the codec.
            buf.clear();

            Codec.releaseOutputBuffer(outputBufIndex, false);

            // -1 means BASS refused the data; BASS_ERROR_ENDED is reported as ENDED rather than as
            // an error.
            if (res == -1) {
                int err = BASS.BASS_ErrorGetCode();
                switch (err) {
                    case BASS.BASS_ERROR_ENDED:
                        res = ENDED;
                        Ended = true;
                        break;
                    default:
                        // any other error is fatal
                        Log.e(LOG_TAG, "buffering error, code: " + err);
                        res = ERROR;
                        Error = true;
                        break;
                }
            }
        } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Indexes returned after this refer to the new array, so the cached one must be
            // replaced.
            codecOutputBuffers = Codec.getOutputBuffers();
            Log.i(LOG_TAG, "output buffers have changed.");
            res = 0;
        } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = Codec.getOutputFormat();
            // Only a sample-rate change reaches the caller: going from 44100 to 48000 returns
            // OUTPUTFORMATCHANGED and getOutputSampleRate then reports 48000; other changes leave
            // outFormat as it was and return 0.
            if (outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    != format.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
                Log.i(LOG_TAG, "output format has changed to " + format);
                outFormat = format;
                return OUTPUTFORMATCHANGED;
            }
            res = 0;
        } else {
            // Covers INFO_TRY_AGAIN_LATER when no output arrived within TimeOut; 0 tells the
            // caller nothing was produced this time.
            res = 0;
        }
        return res;
    }

    /**
     * stop and release are tried separately so release still runs if stop throws; either failure
     * sets Error, which makes decode return ERROR from then on.
     */
    private void relaxDecoder() {
        MediaCodec oldCodec = Codec;
        Codec = null; // always clear
        try {
            oldCodec.stop();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to relax decoder, aborting " + ex);
            Error = true;
        }
        try {
            oldCodec.release();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to relax decoder, aborting " + ex);
            Error = true;
        }
    }

    /**
     * Configures with no surface, no crypto and flags 0 for decoding; if configure or start
     * throws, the new codec is released and Codec stays null, so decode sets Error.
     */
    private boolean ensureDecoder() {
        if (Codec != null) {
            return true;
        }

        MediaCodec newDecoder;
        try {
            newDecoder = MediaCodec.createByCodecName(decoderName);
            if (newDecoder == null)
                return false;
        } catch (Throwable te) {
            Log.e(LOG_TAG, "Failed to initialize decoder " + te + " , aborting");
            return false;
        }
        try {
            newDecoder.configure(inFormat, null, null, 0);
            newDecoder.start();
            Codec = newDecoder; // here, the decoder should be primed and ready
            return true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to configure decoder, aborting");
            newDecoder.release();
            return false;
        }
    }

}
