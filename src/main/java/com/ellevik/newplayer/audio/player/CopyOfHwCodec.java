/*
 * Decodes the first track of an audio file with Android's MediaExtractor and MediaCodec and pushes
 * the raw decoded output into a BASS push stream. create() opens the file, reads the track header,
 * and starts a decoder; it returns null on any failure. decode() is then called repeatedly with a
 * BASS stream handle. Each call feeds at most one compressed sample to the codec and drains at
 * most one output buffer. End-of-stream flags and a no-output counter are shared between calls, so
 * after seek() the caller needs flush() to clear them and the codec's queued buffers before
 * decoding resumes.
 */
package com.ellevik.newplayer.audio.player;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class CopyOfHwCodec {

    /**
     * Taken from the track format at creation and not updated when the decoder reports an output
     * format change.
     */
    int SampleRate;
    int Channels;
    long Duration;
    MediaFormat Format;
    String MimeType;

    /**
     * Timeout passed to dequeueInputBuffer and dequeueOutputBuffer, in microseconds, so each wait
     * lasts at most 1 ms.
     */
    private final long TimeOut = 1000;
    private MediaExtractor Extractor;
    private MediaCodec Codec;
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Timestamp of the last sample read from the extractor, not of the last decoded output;
     * getPosition reports it.
     */
    long  presentationTimeUs = 0;
    private boolean ExtractorEOS = false;
    private boolean DecoderEOS = false;
    private boolean Ended;
    /**
     * Counts consecutive decode calls that produced no non-empty output; once it exceeds the limit
     * of 10, decoding is treated as ended.
     */
    private int noOutputCounter = 0;
    private int noOutputCounterLimit = 10;
    private ByteBuffer[] codecInputBuffers  = null;
    private ByteBuffer[] codecOutputBuffers = null;

    private CopyOfHwCodec(android.media.MediaExtractor extractor,
                      android.media.MediaCodec codec,
                      int rate,
                      int channels,
                      long duration,
                      android.media.MediaFormat format,
                      String mime)
    {
        Extractor = extractor;
        Codec = codec;
        SampleRate = rate;
        Channels = channels;
        Duration = duration;
        Format = format;
        MimeType =mime;
    }

    public void seek(long pos)
    {
        // Moves only the extractor; buffers already inside the codec still come out unless flush()
        // is called.
        Extractor.seekTo(pos,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    public long getPosition()
    {
        return presentationTimeUs;
    }

    public void release()
    {
        Extractor.release();;
        Codec.release();
    }

    public void flush()
    {
        // Clearing the cached buffer arrays makes the next decode fetch them again, and resetting
        // the flags lets a stream that had ended decode again after a seek.
        Codec.flush();
        codecInputBuffers  = null;
        codecOutputBuffers = null;
        Ended = false;
        noOutputCounter = 0;
        DecoderEOS = false;
        ExtractorEOS =false;
        info = new MediaCodec.BufferInfo();
    }

    public int decode(int buffer)
    {
        // Integer.MIN_VALUE tells the caller decoding is over; otherwise the method returns the
        // byte count pushed, or 0.
        int result = Integer.MIN_VALUE;
            // Example: after 11 calls with no data the counter is 11, so the 12th call sees 11 >
            // 10 and ends the stream.
            if(Ended || DecoderEOS || noOutputCounter > noOutputCounterLimit)
            {
                Ended = true;
                return result;
            }
            if(codecInputBuffers == null)
            {
               codecInputBuffers = Codec.getInputBuffers();
            }

            if(codecOutputBuffers == null)
            {
                codecOutputBuffers = Codec.getOutputBuffers();
            }

            result = 0;
            // Counted before feeding, and reset below only when a non-empty buffer comes out.
            noOutputCounter++;
            // read a buffer before feeding it to the decoder
            if(!ExtractorEOS)
            {
                int inputBufIndex = Codec.dequeueInputBuffer(TimeOut);

                if (inputBufIndex >= 0)
                {
                    ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                    // A negative size means the extractor has no more data; an empty buffer is
                    // then queued carrying the end-of-stream flag.
                    int sampleSize = Extractor.readSampleData(dstBuf, 0);
                    if (sampleSize < 0)
                    {
                        Log.d("HwCodec", "Extractor reached EOS");
                        ExtractorEOS = true;
                        sampleSize = 0;
                    } else
                    {
                        // On end of stream the previous timestamp is kept and reused for the empty
                        // buffer.
                        presentationTimeUs = Extractor.getSampleTime();
                    }

                    Codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs,ExtractorEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    if (!ExtractorEOS)
                    {
                        Extractor.advance();
                    }
                } else
                {
                    // A negative index here means no input buffer became free within the timeout;
                    // the sample stays unread and is retried on the next call.
                    Log.e("HwCodec", "inputBufIndex is" +inputBufIndex);
                }
            }

            // fetch decoded data and hand it to the BASS stream
            int res = Codec.dequeueOutputBuffer(info, TimeOut);
            if (res >= 0)
            {
                if (info.size > 0)
                    noOutputCounter = 0;

                int outputBufIndex = res;
                ByteBuffer buf = codecOutputBuffers[outputBufIndex];
                int len = info.size;
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)!= 0)
                {
                    Log.d("HwCodec", "Decoder reached EOS.");
                    // mark the last chunk as the end of the stream
                    len |=  BASS.BASS_STREAMPROC_END;
                    DecoderEOS = true;
                }
                BASS.BASS_StreamPutData(buffer,buf,len);
                // Resets position and limit before the buffer goes back to the codec.
                buf.clear();
                Codec.releaseOutputBuffer(outputBufIndex, false);
                // info.size is returned instead of len, because len may carry the end flag bits.
                result = info.size;
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
                // The old array no longer matches the codec's output indices, so it is fetched
                // again.
                codecOutputBuffers = Codec.getOutputBuffers();
                Log.i("HwCodec", "output buffers have changed.");
                result = 0;
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The new format is only logged; SampleRate and Channels keep their original
                // values.
                MediaFormat format = Codec.getOutputFormat();
                Log.i("HwCodec", "output format has changed to " + format);
                result = 0;
            } else
            {
                // Other negative codes, such as no output yet within the timeout, leave result at
                // 0.
                Log.w("HwCodec", "dequeueOutputBuffer has returned " + res);
            }
        return result;
    }
    public static CopyOfHwCodec create(String file)
    {
        // Stays null on every failure path; each path releases whatever was created before
        // returning.
        CopyOfHwCodec result = null;
        // extractor gets information about the stream
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        // try to set the source, this might fail
        try
        {
            extractor.setDataSource(file);
        }
        catch (Exception e)
        {
            Log.e("HwCodec", "exception:" + e.getMessage());
            extractor.release();
            return result;
        }

        // Read track header
        android.media.MediaFormat format = null;
        String mime =null;
        int rate = -1, channels = -1;
        long duration = -1;

        // try to get information from the MediaFormat
        try
        {
            // Only track 0 is used. A missing rate, channel count, or duration key throws and is
            // handled by the catch below.
            format = extractor.getTrackFormat(0);
            mime = format.getString(android.media.MediaFormat.KEY_MIME);
            rate = format.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
            duration = format.getLong(android.media.MediaFormat.KEY_DURATION);
        }
        catch (Exception e)
        {
            Log.e("HwCodec", "exception:" + e.getMessage());
            extractor.release();
            return result;
        }

        // check if we got everything
        if ((format == null) || (mime.startsWith("audio/") == false))
        {
            Log.e("HwCodec", "Unsupported type: " + mime);
            extractor.release();
            return result;
        }
        android.media.MediaCodec codec = null;

        // create the actual decoder, using the mime to select
        try
        {
            // Any exception is swallowed, so codec stays null and the null check below handles it.
            codec = android.media.MediaCodec.createDecoderByType(mime);
        }
        catch(Exception e)
        {
        }

        if(codec == null)
        {
            Log.e("HwCodec","No decoder found, aborting");
            extractor.release();
            return result;
        }
        else
        {
            // check if we can configure the decoder with this format
            try
            {
                codec.configure(format,null,null,0);
                codec.start();
                // The extractor returns no samples until a track is selected, so this must succeed
                // before the object is built.
                extractor.selectTrack(0);
            }
            catch(Exception e)
            {
                Log.e("HwCodec","Failed to configure decoder, aborting");
                extractor.release();
                codec.release();
                return result;
            }
            result = new CopyOfHwCodec(extractor,codec,rate,channels,duration,format,mime);
            return result;
        }
    }
}
