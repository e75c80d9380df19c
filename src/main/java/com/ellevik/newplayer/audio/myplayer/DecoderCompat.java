/*
 * Wraps a MediaCodec created by component name and caches its input and output buffer arrays, so
 * callers can fetch buffers by index. start must come before getInputBuffer or getOutputBuffer,
 * because the caches are filled only there. stop clears the caches before stopping the codec, so
 * index-based access after stop throws NullPointerException. dequeueOutputBuffer reloads the
 * output cache whenever the codec reports that its buffers changed. Most other methods pass
 * straight through to the codec.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

final class DecoderCompat {
    private final MediaCodec decoder;
    private ByteBuffer[] codecInputBuffers = null;
    private ByteBuffer[] codecOutputBuffers = null;

    private DecoderCompat(String name) throws IOException {
        decoder = MediaCodec.createByCodecName(name);
        // A null codec becomes an IOException, so callers handle it the same way as a failed
        // creation.
        if (decoder == null) {
            throw new IOException("System has returned null component - your ROM is buggy!");
        }
    }

    static final DecoderCompat createComponent(String name) throws IOException {
        return new DecoderCompat(name);
    }

    final void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        decoder.configure(format, surface, crypto, flags);
    }

    final void start() {
        decoder.start();
        // The buffer arrays are read only after start, because the codec provides them once it is
        // running.
        codecInputBuffers = decoder.getInputBuffers();
        codecOutputBuffers = decoder.getOutputBuffers();
    }

    final void stop() {
        // The caches are cleared first, so any later indexed access fails fast rather than
        // touching buffers the stopped codec no longer owns.
        codecInputBuffers = null;
        codecOutputBuffers = null;
        decoder.stop();
    }

    final void release() {
        decoder.release();
    }

    final MediaFormat getOutputFormat() {
        return decoder.getOutputFormat();
    }

    final void releaseOutputBuffer(int index, boolean render) {
        decoder.releaseOutputBuffer(index, render);
    }

    final void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        decoder.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    final boolean flush() {
        return false;
    }

    final int dequeueInputBuffer(long timeoutUs) {
        return decoder.dequeueInputBuffer(timeoutUs);
    }

    final int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int res = decoder.dequeueOutputBuffer(info, timeoutUs);
        if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // refresh the cached output buffers and try again
            codecOutputBuffers = decoder.getOutputBuffers();
            // The call repeats until the codec returns something other than
            // INFO_OUTPUT_BUFFERS_CHANGED, such as a buffer index, INFO_TRY_AGAIN_LATER or
            // INFO_OUTPUT_FORMAT_CHANGED.
            res = dequeueOutputBuffer(info, timeoutUs);
        }

        return res;
    }

    final ByteBuffer getInputBuffer(int index) {
        ByteBuffer buffer = codecInputBuffers[index];
        // clear sets position to 0 and limit to capacity, so the caller writes the next sample
        // from the start of the buffer.
        buffer.clear();
        return buffer;
    }

    final ByteBuffer getOutputBuffer(int index) {
        // The index must be a non-negative result of dequeueOutputBuffer, since the negative INFO_
        // codes would go out of the array's bounds.
        return codecOutputBuffers[index];
    }

    @Deprecated
    final ByteBuffer[] getInputBuffers() {
        // Returns a fresh array from the codec rather than the cached one.
        return decoder.getInputBuffers();
    }

    @Deprecated
    final ByteBuffer[] getOutputBuffers() {
        return decoder.getOutputBuffers();
    }
}
