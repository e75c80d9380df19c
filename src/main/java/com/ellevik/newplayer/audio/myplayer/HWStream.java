/*
 * Feeds a BASS stream from a hardware decoder: each onDecode call makes the decoder push PCM into
 * a decode-only push stream, then reads the requested bytes back out of it. The position is that
 * push stream's byte position plus an offset that resyncPosition takes from the decoder. The same
 * offset shortens the byte duration used by the auto fader. A free sync on the play stream stops
 * and frees the push stream and releases the decoder.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.util.Log;

import com.un4seen.bass.BASS;

import java.io.IOException;
import java.nio.ByteBuffer;

final class HWStream extends Stream {

    private final HwDecoder decoder;
    private final long durationUS;
    private final long durationBytes;
    private final long durationMilis;

    private final int decodeBuffer;
    /**
     * Field initialisers run after the super constructor, so this captures the stream handle the
     * superclass created.
     */
    private final int playSource = super.streamHandle();

    /**
     * Bytes pushed into the push stream but not yet read; onDecode stops decoding once this covers
     * the requested length.
     */
    private long decodedBytesAwailable = 0;
    private long positionOffsetUs = 0;
    private long positionOffsetBytes = 0;

    /**
     * -1 means no auto fade has been set up.
     */
    private double autoFadeDuration = -1;

    /** Releases the decode buffer and the decoder once the play stream is freed **/
    private final BASS.SYNCPROC ReleaseSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.i("OMXStream", "release decoder");
            BASS.BASS_ChannelStop(decodeBuffer);
            BASS.BASS_StreamFree(decodeBuffer);
            decoder.release();
        }
    };

    /**
     * Throws IOException if the push stream cannot be created; the byte duration uses the play
     * stream's format, for example 180000000 us is 180 s.
     */
    HWStream(HwDecoder decoder, StreamParams params, MyPlayer player)
            throws IOException {
        super(decoder.getOutputSampleRate(), decoder.getChannelCount(), params,
                player);
        this.decoder = decoder;
        this.decodeBuffer = BASS.BASS_StreamCreate(decoder.getOutputSampleRate(),
                decoder.getChannelCount(), BASS.BASS_STREAM_DECODE, BASS.STREAMPROC_PUSH, null);
        if (decodeBuffer == 0) {
            throw new IOException("Can not allocate stream, error: "
                    + BASS.BASS_ErrorGetCode());
        }

        durationUS = decoder.getDuration();
        durationBytes = BASS.BASS_ChannelSeconds2Bytes(playSource, durationUS / 1000000d);
        durationMilis = durationUS / 1000;

        BASS.BASS_ChannelSetSync(playSource, BASS.BASS_SYNC_FREE, 0, ReleaseSync, 0);
    }

    @Override
    public long getCurrentPosition() {
        double pos = BASS.BASS_ChannelBytes2Seconds(decodeBuffer, BASS.BASS_ChannelGetPosition(
                decodeBuffer, BASS.BASS_POS_BYTE));
        // Seconds become milliseconds and the microsecond offset is divided by 1000; 2.5 s with a
        // 60000000 us offset gives 62500 ms.
        return (long) (1e3 * pos) + positionOffsetUs / 1000;
    }

    @Override
    public long getDuration() {
        return durationMilis;
    }

    @Override
    protected long getDurationBytes() {
        final long res = durationBytes - positionOffsetBytes;
        return res < 0 ? 0 : res;
    }

    /**
     * The target is clamped to the duration and both channel positions reset to 0, so the position
     * then comes from the offset that resyncPosition sets.
     */
    @Override
    protected void onSeek(long milis) {
        long to = milis * 1000;
        if(to > durationUS) {
            to = durationUS;
        }
        decoder.seek(to);
        decoder.flush();
        BASS.BASS_ChannelSetPosition(playSource, 0, BASS.BASS_POS_BYTE);
        BASS.BASS_ChannelSetPosition(decodeBuffer, 0, BASS.BASS_POS_BYTE);
        decodedBytesAwailable = 0;
    }

    @Override
    public void resyncPosition() {
        // A decoder position of -1 is treated as the end of the stream.
        positionOffsetUs = decoder.getCurrentIOPosition();
        if (positionOffsetUs == -1) {
            positionOffsetUs = durationUS;
        }
        positionOffsetBytes = BASS.BASS_ChannelSeconds2Bytes(playSource, positionOffsetUs / 1000000d);
        // The remaining byte count changed, so any stored auto fade is set up again.
        updateAutoFader();
    }

    /**
     * Calls the decoder up to 10 times. Format changes update both streams' rates and end of input
     * with bytes left drains them. Then up to length bytes are read; for example length 4096 with
     * 1500 bytes per call stops after three calls at 4500, reads 4096 and leaves 404.
     */
    @Override
    protected final int onDecode(int handle, ByteBuffer buffer, int length, Object user) {
        for(int tryCnt = 0; tryCnt < 10; tryCnt++) {
            final int decoded = decoder.decode(decodeBuffer, length);
            switch (decoded) {
            // no more output from the decoder
            case HwDecoder.ENDED:
                if(decodedBytesAwailable > 0) {
                    tryCnt = 10;
                    break;
                }
                decodedBytesAwailable = 0;
                return BASS.BASS_STREAMPROC_END;

            case HwDecoder.ERROR:
                Log.i("OMXStream", "decoder error");
                return BASS.BASS_STREAMPROC_END;

            // output sample rate may have changed
            case HwDecoder.OUTPUTFORMATCHANGED:
                final int samplerate = decoder.getOutputSampleRate();
                BASS.BASS_ChannelSetAttribute(decodeBuffer, BASS.BASS_ATTRIB_FREQ, samplerate);
                BASS.BASS_ChannelSetAttribute(playSource, BASS.BASS_ATTRIB_FREQ, samplerate);
                break;

            default:
                decodedBytesAwailable += decoded;
                if (decodedBytesAwailable >= length) {
                    tryCnt = 10;
                }
                break;
            }
        }

        int ret = BASS.BASS_ChannelGetData(decodeBuffer, buffer, length);
        if(ret == -1) {
            ret = BASS.BASS_STREAMPROC_END;
        } else {
            decodedBytesAwailable -= ret;
        }
        return ret;
    }

    /**
     * The duration is kept so updateAutoFader can set up the fade again after a resync.
     */
    @Override
    public void setUpAutoFader(double durationSecs) {
        this.autoFadeDuration = durationSecs;
        super.setUpAutoFader(durationSecs);
    }

    private void updateAutoFader() {
        if (autoFadeDuration != -1) {
            super.setUpAutoFader(autoFadeDuration);
        }
    }

}
