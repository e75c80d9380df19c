/*
 * Creates AudioTrack-backed OutputDevice objects for stereo PCM playback and sizes the buffers
 * used with them. The constructor picks one of two strategies by API level. Before Lollipop,
 * tracks are 16-bit and built with the legacy stream-type constructor. From Lollipop on, tracks
 * are built from AudioAttributes and AudioFormat with 16-bit or float samples. The device buffer
 * size is fixed at construction as the minimum buffer size times bufferSizeFactor.
 * allocateWriteBuffer derives a smaller direct buffer from it, and each newOutputDevice call
 * creates a fresh track, returning null when the track cannot be set up.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ellevik.newplayer.classes.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

final class OutputDeviceFactory {
	
	/**
	 * Chosen once in the constructor; every public method delegates to it.
	 */
	private final OutputDeviceFactoryIMPL factoryIMPL;

	/**
	 * floatingPoint only takes effect on the Lollipop path; the older path always uses 16-bit
	 * samples.
	 */
	OutputDeviceFactory(int sampleRate, boolean floatingPoint, int bufferSizeFactor) {
		if (Utils.hasLollipop())
			factoryIMPL = new OutputDeviceFactoryIMPL21(sampleRate, bufferSizeFactor, floatingPoint);
		else
			factoryIMPL = new OutputDeviceFactoryIMPL15(sampleRate, bufferSizeFactor);
	}
	
	
	public final OutputDevice newOutputDevice() {
		return factoryIMPL.newOutputDevice();
	}
	
	public final ByteBuffer allocateWriteBuffer() {
		return factoryIMPL.allocateWriteBuffer();
	}
	
	public final int getDeviceBufferSizeInBytes() {
		return factoryIMPL.getDeviceBufferSizeInBytes();
	}
	
	/**
	 * Sizes the write buffer as a tenth of the device buffer in whole frames. Its floor is the
	 * smaller of a quarter of the device buffer and about 10000 bytes, and it is capped by limit
	 * when limit is positive. Example: 40000 bytes with 4-byte frames is 10000 frames, floor
	 * min(2500, 2500) = 2500, max(1000, 2500) = 2500 frames = 10000 bytes. With 400000 bytes it is
	 * 10000 frames = 40000 bytes, cut to 20000 by a limit of 20000.
	 */
	private final static int calculateWriteBufferSize(final int deviceBufferSizeBytes, 
									final int frameSizeBytes,
									final int limit) {
		
		final int deviceBufferSizeFrames = deviceBufferSizeBytes / frameSizeBytes;
		final int minSizeFrames = Math.min(deviceBufferSizeFrames / 4, 10000 / frameSizeBytes);
		
		int capacity = Math.max(deviceBufferSizeFrames / 10, minSizeFrames);
		capacity *= frameSizeBytes;
		
		if (limit > 0) {
			capacity = Math.min(capacity, limit);
		}
		
		return capacity;
	}
	
	/**
	 * Releases a track that failed to initialize, so callers can return null without leaving it
	 * allocated.
	 */
	private static final boolean checkAudioTrack(AudioTrack track) {
		boolean res = true;
		
		if (track.getState() != AudioTrack.STATE_INITIALIZED) {
			releaseTrackSilently(track);
			res = false;
		}
		
		return res;
	}
	
	private static final void releaseTrackSilently(final AudioTrack track) {
		// Any exception from release is ignored; the caller only needs the false result.
		try {
			track.release();
		} catch (Exception ignored) {}
	}
	

	private interface OutputDeviceFactoryIMPL {
		public OutputDevice newOutputDevice();
		public ByteBuffer allocateWriteBuffer();
		public int getDeviceBufferSizeInBytes();

	}
	
	private final static class OutputDeviceFactoryIMPL15 implements OutputDeviceFactoryIMPL {

		private final int sampleRate;
		private final int bufferSizeBytes;
		
		OutputDeviceFactoryIMPL15(final int sampleRate,
							final int bufferSizeFactor) {
			
			this.sampleRate = sampleRate;
			
			final int minBufferSizeBytes = AudioTrack.getMinBufferSize(sampleRate, 
																	AudioFormat.CHANNEL_OUT_STEREO, 
																	AudioFormat.ENCODING_PCM_16BIT);
			
			// Minimum size for 16-bit stereo times the factor, e.g. a 3528-byte minimum and factor
			// 5 give 17640 bytes.
			bufferSizeBytes = minBufferSizeBytes * bufferSizeFactor;
		}
		
		@Override
		public OutputDevice newOutputDevice() {
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 
												sampleRate, 
												AudioFormat.CHANNEL_OUT_STEREO, 
												AudioFormat.ENCODING_PCM_16BIT, 
												bufferSizeBytes, 
												AudioTrack.MODE_STREAM);
			
			// The last argument is the frame size: 2 channels of 2-byte samples.
			return !checkAudioTrack(track) ? null 
										   : new OutputDevice(track, bufferSizeBytes, sampleRate, 4);
			
		}

		@Override
		public ByteBuffer allocateWriteBuffer() {
			// Frames are 4 bytes here and the buffer is capped at 20000 bytes; the Lollipop path
			// passes no cap.
			final int size = calculateWriteBufferSize(bufferSizeBytes, 4, 20000);
			return ByteBuffer.allocateDirect(size);
		}

		@Override
		public int getDeviceBufferSizeInBytes() {
			return bufferSizeBytes;
		}
		
	}
	
	@TargetApi(21)
	private final static class OutputDeviceFactoryIMPL21 implements OutputDeviceFactoryIMPL {
		
        private final static int MIN_SAFE_SAMPLE_RATE = 48000;
		
		// this implementation always outputs 2 channels (stereo), so the frame size
		// is twice the sample size.
		private final int frameSizeInBytes;
		private final int sampleFormat;
		private final int sampleRate;
		private final int bufferSizeInBytes;
		
		private static final int MAX_TRACK_HARCODED_RATE;
		private static final int SAFE_SAMPLE_RATE;
		
		private final static Method GET_BUFFER_SIZE_DIRECT;
		
		static {
			// Reads the private AudioTrack constant SAMPLE_RATE_HZ_MAX by reflection; if it is
			// missing or inaccessible the value stays -1. MAX_TRACK_HARCODED_RATE is then at least
			// 48000 and SAFE_SAMPLE_RATE at most 192000, e.g. a field of 96000 gives 96000 for
			// both, and no field gives 48000 for both.
			int audioTrackHardcodedMaxRate = -1;
			
			try {
				final Field maxRate = AudioTrack.class.getDeclaredField("SAMPLE_RATE_HZ_MAX");
				maxRate.setAccessible(true);
				audioTrackHardcodedMaxRate = maxRate.getInt(null);
			} 
			catch (Throwable ignored) {}
			
			MAX_TRACK_HARCODED_RATE = Math.max(audioTrackHardcodedMaxRate, MIN_SAFE_SAMPLE_RATE);
			SAFE_SAMPLE_RATE = Math.min(MAX_TRACK_HARCODED_RATE, 192000);
			
			// Looks up a private static native method; it stays null if absent, which makes
			// getMinBufferSizeDirectly fail inside its catch and return -1.
			Method native_get_min_buff_size = null;
			
			try {
				native_get_min_buff_size = AudioTrack.class.getDeclaredMethod("native_get_min_buff_size", 
													new Class[] { int.class, int.class, int.class } );
			} 
			catch (Throwable ignored) {}
			
			GET_BUFFER_SIZE_DIRECT = native_get_min_buff_size;
		}
		
		OutputDeviceFactoryIMPL21(final int sampleRate, 
							final int bufferSizeFactor, 
							final boolean useFloatingPoint) {
			
			this.sampleRate = sampleRate;
			
			sampleFormat = useFloatingPoint ? AudioFormat.ENCODING_PCM_FLOAT 
											: AudioFormat.ENCODING_PCM_16BIT;
			
			final int bytesPerSample = useFloatingPoint ? 4 : 2;
			
			frameSizeInBytes = bytesPerSample * 2; // 2 channels (stereo)
			
			final int minBufferSizeBytes = getMinBufferSize();
			
			bufferSizeInBytes = minBufferSizeBytes * bufferSizeFactor;
		}

		@Override
		public OutputDevice newOutputDevice() {
			
			// Tracks are never created above SAFE_SAMPLE_RATE; e.g. with SAFE_SAMPLE_RATE 48000, a
			// 96000 Hz request is created at 48000 and switched further down.
			final int initialRate = sampleRate > SAFE_SAMPLE_RATE ? SAFE_SAMPLE_RATE 
																   : sampleRate;
			
			final AudioAttributes.Builder attribBuilder = new AudioAttributes.Builder();		
			attribBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
			attribBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
			attribBuilder.setUsage(AudioAttributes.USAGE_MEDIA);

			final AudioFormat.Builder afBuilder = new AudioFormat.Builder();
			afBuilder.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO);
			afBuilder.setEncoding(sampleFormat);
		    afBuilder.setSampleRate(initialRate);
			
			final int mode = AudioTrack.MODE_STREAM;
			final int session = AudioManager.AUDIO_SESSION_ID_GENERATE;
			
			final AudioTrack track = new AudioTrack(attribBuilder.build(), 
												afBuilder.build(), 
												bufferSizeInBytes, 
												mode, 
												session);
			
			if (!checkAudioTrack(track))
				return null;
			
			// rates above the safe rate are set after creation
			if (initialRate != sampleRate && track.setPlaybackRate(sampleRate) != 0) {
				// A non-zero result from setPlaybackRate means the rate was refused, so the track
				// is released and no device is returned.
				releaseTrackSilently(track);
				return null;
			}
			
			// The device reports the requested sampleRate, not the rate the track was created
			// with.
			return new OutputDevice(track, bufferSizeInBytes, sampleRate, frameSizeInBytes);
		}


		@Override
		public ByteBuffer allocateWriteBuffer() {
			final int size = calculateWriteBufferSize(bufferSizeInBytes, frameSizeInBytes, 0);
			return ByteBuffer.allocateDirect(size);
		}

		@Override
		public int getDeviceBufferSizeInBytes() {
			return bufferSizeInBytes;
		}

		
		/**
		 * Tries the public API, then the reflected native call, then a scaled fallback; the first
		 * two results are rounded up to whole frames here, the fallback rounds its own.
		 */
		private final int getMinBufferSize() {
			int res = getMinBufferSize(sampleRate);
			
			res = res != -1 ? checkBufferSize(res)
							: (res = getMinBufferSizeDirectly()) != -1 
								? checkBufferSize(res)
								: getMinBufferSizeFallback();

			return res;
			
		}
		
		private final int getMinBufferSizeDirectly() {			
			int res = -1;
			
			try {
				GET_BUFFER_SIZE_DIRECT.setAccessible(true);
				// the native method takes the channel count
				res = (Integer) GET_BUFFER_SIZE_DIRECT.invoke(null, sampleRate,
						2, sampleFormat);
			} 
			catch (Throwable ignored) {}
			
			// Zero or negative results, and the -1 left by a failed call, all become -1.
			if (res < 1)
				res = -1;
			
			return res;
		}
		
		/**
		 * Takes the minimum size at MAX_TRACK_HARCODED_RATE and scales it linearly to sampleRate,
		 * e.g. 7680 bytes at 48000 Hz becomes 15360 at 96000 Hz, then rounds to whole frames.
		 */
		private final int getMinBufferSizeFallback() {

			int minBufferSizeBytes = getMinBufferSize(MAX_TRACK_HARCODED_RATE);
			
			final double scaleFactor = (double) sampleRate / (double) MAX_TRACK_HARCODED_RATE;
			minBufferSizeBytes = (int) Math.ceil(minBufferSizeBytes * scaleFactor);

			return checkBufferSize(minBufferSizeBytes);
		}

		/**
		 * Maps any result below 1, which covers the API's negative error codes, to -1, so callers
		 * test a single value.
		 */
		private int getMinBufferSize(int sampleRateInHz) {
			
			int res = AudioTrack.getMinBufferSize(sampleRateInHz, 
												AudioFormat.CHANNEL_IN_STEREO, 
												sampleFormat);
			
			if (res < 1)
				res = -1;
			
			return res;
		}
		
		private int checkBufferSize(int sizeInBytes) {
			// buffer size has to be multiple of frames size.
			
			int res;
			
			if (sizeInBytes % frameSizeInBytes != 0) {
				// Rounds up to the next whole frame, e.g. 1001 bytes with 8-byte frames gives 126
				// frames, 1008 bytes.
				final int supposedNumFrames = (sizeInBytes / frameSizeInBytes) + 1;
				res = supposedNumFrames * frameSizeInBytes;
			}
			else
				res = sizeInBytes;
			
			
			return res;
			
		}
	}
}
