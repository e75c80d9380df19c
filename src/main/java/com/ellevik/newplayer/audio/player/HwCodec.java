/*
 * Decodes the first track of a file with MediaExtractor and MediaCodec and pushes the PCM into a
 * BASS push stream. create reads the format and picks a decoder name, while the codec itself is
 * built lazily by ensureDecoder on the first decode. Each decode feeds at most one compressed
 * sample and takes at most one output buffer. flush discards the codec and its end-of-stream
 * state, so the next decode starts a fresh one after a seek. Failures latch in Error, after which
 * decode returns ERROR.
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
class HwCodec {
	String decoderName;
	int SampleRate, Channels;
	long Duration;
	MediaFormat Format;
	String MimeType;
	private boolean Error;
	private MediaExtractor Extractor;
	private MediaCodec Codec;
	long presentationTimeUs = 0;
	/**
	 * MediaCodec dequeue timeouts are in microseconds, so each wait lasts up to 1 ms.
	 */
	private final long TimeOut = 1000;
	private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private boolean ExtractorEOS = false;
	private boolean Ended, DecoderEOS = false;
	private int noOutputCounter = 0;
	/**
	 * noOutputCounter rises on every doDecode and resets only on output with data; after eleven
	 * calls in a row without data, the next one returns ENDED.
	 */
	private int noOutputCounterLimit = 10;
	private ByteBuffer[] codecInputBuffers = null;
	private ByteBuffer[] codecOutputBuffers = null;

	/**
	 * Sentinels kept apart from byte counts: ERROR is MIN_VALUE+1, ENDED is MIN_VALUE.
	 */
	public static final int ERROR = -Integer.MAX_VALUE;
	public static final int ENDED = Integer.MIN_VALUE;
	private int expCnt;

	private HwCodec(MediaExtractor extractor, String decoderName,
			int SampleRate, int Channels, long duration, MediaFormat Format,
			String MimeType) {
		this.Extractor = extractor;
		this.decoderName = decoderName;
		this.SampleRate = SampleRate;
		this.Channels = Channels;
		this.Duration = duration;
		this.Format = Format;
		this.MimeType = MimeType;
	}

	/**
	 * Lands on the nearest sync sample, so decoding may resume slightly off the requested time.
	 */
	public void seek(long pos) {
		Extractor.seekTo(pos, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
	}

	public long getPosition() {
		return presentationTimeUs;
	}

	public void release() {
		Extractor.release();
		if (Codec != null)
			Codec.release();
	}

	/**
	 * Releases the codec instead of calling MediaCodec.flush, and drops the buffer arrays because
	 * they belong to that codec.
	 */
	public void flush() {
		if (this.Codec != null)
			relaxDecoder();
		codecInputBuffers = null;
		codecOutputBuffers = null;
		Ended = false;
		noOutputCounter = 0;
		DecoderEOS = false;
		ExtractorEOS = false;
		info = new MediaCodec.BufferInfo();
	}

	/**
	 * Error makes ERROR sticky. expCnt is never reset, so the first two IllegalStateExceptions
	 * return 0 and the third latches Error.
	 */
	public int decode(int buffer) {
		int res = ERROR;
		if (Error)
			return res;
		if (!ensureDecoder()) {
			Error = true;
			return res;
		}
		try {
			res = doDecode(buffer);
		} catch (IllegalStateException ex) {
			if (++expCnt < 3)
				return res = 0;
			Error = true;
		}
		return res;
	}

	private int doDecode(int buffer) throws IllegalStateException {
		ByteBuffer buf;
		int inputBufIndex, res = 0;
		// Once set, Ended keeps returning ENDED until flush.
		if (Ended || DecoderEOS || noOutputCounter > noOutputCounterLimit) {
			Ended = true;
			return res = ENDED;
		}
		
		if (codecInputBuffers == null)
			codecInputBuffers = Codec.getInputBuffers();
		if (codecOutputBuffers == null)
			codecOutputBuffers = Codec.getOutputBuffers();
		noOutputCounter++;

		if (!ExtractorEOS) {
			inputBufIndex = Codec.dequeueInputBuffer(TimeOut);
			if (inputBufIndex >= 0) {
				buf = codecInputBuffers[inputBufIndex];
				int sampleSize = Extractor.readSampleData(buf, 0);
				// A negative size means no samples remain; an empty buffer flagged end-of-stream
				// is queued so the codec drains.
				if (sampleSize < 0) {
					ExtractorEOS = true;
					sampleSize = 0;
				} else {
					// Position follows the input side, so getPosition reports the last sample fed
					// in.
					presentationTimeUs = Extractor.getSampleTime();
				}
				Codec.queueInputBuffer(inputBufIndex, 0, sampleSize,
						presentationTimeUs,
						ExtractorEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM
								: 0);

				if (!ExtractorEOS)
					Extractor.advance();
			}
		}
		int outputBufIndex = Codec.dequeueOutputBuffer(info, TimeOut);
		if (outputBufIndex >= 0) {
			if (info.size > 0)
				noOutputCounter = 0;
			buf = codecOutputBuffers[outputBufIndex];
			res = info.size;

			// The END flag is ORed only into the length passed to StreamPutData so BASS marks the
			// push stream ended; the caller gets the plain size.
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				res |= BASS.BASS_STREAMPROC_END;
				DecoderEOS = true;
			}
			BASS.BASS_StreamPutData(buffer, buf, res);
			buf.clear();
			Codec.releaseOutputBuffer(outputBufIndex, false);
			return res = info.size;

		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			codecOutputBuffers = Codec.getOutputBuffers();
			res = 0;
			Log.i("HwCodec", "output buffers have changed.");
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			MediaFormat format = Codec.getOutputFormat();
			res = 0;
			Log.i("HwCodec", "output format has changed to " + format);
		} else {
			res = 0;
			Log.w("HwCodec", "dequeueOutputBuffer has returned "
					+ outputBufIndex);
		}
		return res;
	}

	/**
	 * Codec is nulled first so ensureDecoder builds a new one even when stop or release throws;
	 * such a failure sets Error.
	 */
	private void relaxDecoder() {
		MediaCodec decoder = Codec;
		Codec = null;
		try {
			decoder.stop();
			decoder.release();
		} catch (Exception cex) {
			Log.e("HwCodec", "Failed to relax decoder, aborting " + cex);
			Error = true;
		}
	}

	/**
	 * Returns false if the codec cannot be created, configured or started, and decode then latches
	 * Error.
	 */
	private boolean ensureDecoder() {
		MediaCodec decoder;
		if (Codec == null) {
			try {
				decoder = MediaCodec.createByCodecName(decoderName);
				if (decoder == null)
					return false;
			} catch (Throwable tex) {
				Log.e("HwCodec",
						"Failed to initialize decoder " + tex.getMessage()
								+ " , aborting");
				return false;
			}
			try {
				decoder.configure(Format, null, null, 0);
				decoder.start();
				Codec = decoder;
			} catch (Exception ex) {
				Log.e("HwCodec", "Failed to configure decoder, aborting");
				decoder.release();
				return false;
			}
		}
		return true;
	}

	/**
	 * Only track 0 is used. Returns null, after releasing the extractor, if the file cannot be
	 * opened, a format key is missing, the mime type is not audio, or no decoder is found.
	 */
	public static HwCodec create(String path) {
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(path);
		} catch (Exception ex) {
			Log.e("HwCodec", "exception:" + ex.getMessage());
			extractor.release();
			return null;
		}
		MediaFormat format;
		String mime, decoderName;
		int sampleRate, channels;
		long duration;
		try {
			format = extractor.getTrackFormat(0);
			mime = format.getString(MediaFormat.KEY_MIME);
			sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			duration = format.getLong(MediaFormat.KEY_DURATION);

			extractor.selectTrack(0);
		} catch (Exception e) {
			Log.e("HwCodec", "exception:" + e.getMessage());
			extractor.release();
			return null;
		}
		if (format != null && mime.startsWith("audio/")) {
			decoderName = DecoderUtils.getDecoderForMimeType(mime);
			if (decoderName == null) {
				Log.e("HwCodec", "No decoder found, aborting");
				extractor.release();
				return null;
			}
		} else {
			Log.e("HwCodec", "Unsupported type: " + mime);
			extractor.release();
			return null;
		}
		return new HwCodec(extractor, decoderName, sampleRate, channels,
				duration, format, mime);
	}
}
