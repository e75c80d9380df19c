/*
 * Builds Stream objects from a DataSource, either synchronously or on a lazily created pool of
 * three threads. Each build resolves the source and checks that its path is not empty. It tries a
 * hardware decoder only when hardware is preferred, the device passes the Jelly Bean check and the
 * source is local. Any failure there falls back to a BASS software stream. Between steps, the
 * build checks a cancellation status and frees anything it has allocated before returning null.
 * Asynchronous builds report their stream or error to the player through sourcePrepared, unless
 * they were cancelled.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.content.Context;
import android.text.TextUtils;

import com.ellevik.newplayer.audio.myplayer.Stream.StreamParams;
import com.ellevik.newplayer.classes.MusicUtils;
import com.un4seen.bass.BASS;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class StreamFactory {

	/**
	 * Used for synchronous builds, which can never be cancelled, so createStream returns null only
	 * if a step below does.
	 */
	private static final CancelationStatus DUMMY = new CancelationStatus() {
		@Override
		boolean isCancelled() {
			return false;
		}
	};

	private final Context mContext;
	private ExecutorService mPrepareExecutor;

	StreamFactory(Context context) {
		mContext = context;
	}

	protected Stream createStream(DataSource source, MyPlayer player, boolean preferHardware, boolean scanGain) throws IOException {

		return createStreamNow(mContext, DUMMY, source, player, preferHardware && MusicUtils.hasJellyBean(), scanGain);
	}

	protected Future<?> createStreamAsync(DataSource source, MyPlayer player, boolean preferHardware, boolean scanGain) {
		synchronized (this) {
			if (mPrepareExecutor == null) {
				// Created on first use and shared by every later async request; three builds can
				// run at once.
				mPrepareExecutor = Executors.newFixedThreadPool(3);
			}
			return mPrepareExecutor.submit(new PrepareTask(mContext, source, player, preferHardware && MusicUtils.hasJellyBean(), scanGain));
		}
	}

	protected void release() {
		synchronized (this) {
			if (mPrepareExecutor != null) {
				// shutdownNow interrupts running tasks, and each task's ThreadCancelationStatus
				// then sees itself cancelled.
				mPrepareExecutor.shutdownNow();
			}
		}
	}


	private static final Stream createStreamNow(Context context, CancelationStatus status, DataSource source, MyPlayer player, boolean preferHardware, boolean scanReplayGain) throws IOException {

		source.resolve(context);

		if (status.isCancelled()) {
			return null;
		}

		if (TextUtils.isEmpty(source.getPath())) {
			throw new IOException(source + " prepare error: bad path");
		}

		//If supported and forced uses the Hardware Decoded stream
		if (preferHardware && source.isLocal()) {
			try {
				// Every exception is swallowed here, including the IOException for a failed
				// hardware decoder, so the software path gets a try.
				return createStreamHard(status, source, player, scanReplayGain);
			} catch (Exception e1) {
				// fall back to the software decoded stream
			}
		}


		return createStreamSoft(status, source, player, scanReplayGain);
	}

	private static final Stream createStreamSoft(CancelationStatus status, DataSource source, MyPlayer player, boolean scanReplayGain) throws IOException {

		final String path = source.getPath();
		final boolean isLocal = source.isLocal();

		int chan;

		if (status.isCancelled()) {
			return null;
		}

		// Decode-only flags keep the channel out of direct output. Float samples are requested
		// only when the playback server supports them.
		int flags = MyPlaybackServer.hasFloatSupport() ? BASS.BASS_STREAM_DECODE | BASS.BASS_SAMPLE_FLOAT : BASS.BASS_STREAM_DECODE;

		if (isLocal) {
			chan = BASS.BASS_StreamCreateFile(path, 0, 0, flags);
		} else {
			// Remote paths go through UrlUserProcCompat, which picks between Java networking and
			// BASS's own URL streaming.
			chan = UrlUserProcCompat.createUrlUserCompat(path, flags);
		}

		if (chan == 0) {

			throw new IOException("prepare error: " + BASS.BASS_ErrorGetCode() + " file: " + path);
		}

		// Each cancellation check after the channel exists frees it, so a cancelled build leaves
		// no BASS stream behind.
		if (status.isCancelled()) {
			BASS.BASS_StreamFree(chan);
			return null;
		}


		final StreamParams params = new StreamParams();
		params.handle = chan;
		params.isLocal = isLocal;

		// Replay gain is read only for local files, using the open channel.
		if (params.isLocal && scanReplayGain) {
			params.gain = ReplayGainManager.getReplayGainForFile(path, chan);
		}

		if (status.isCancelled()) {
			BASS.BASS_StreamFree(chan);
			return null;
		}


		return new SWStream(params, player);
	}

	private static final Stream createStreamHard(CancelationStatus status, DataSource source, MyPlayer player, boolean scanReplayGain) throws IOException {

		final String path = source.getPath();

		if (status.isCancelled()) {
			return null;
		}

		final HwDecoder hwDecoder = HwDecoder.create(path);
		// A null decoder becomes an IOException, which createStreamNow catches before falling back
		// to software decoding.
		if (hwDecoder == null) {
			throw new IOException();
		}

		if (status.isCancelled()) {
			hwDecoder.release();
			return null;
		}

		final StreamParams params = new StreamParams();

		params.isLocal = source.isLocal();
		if (params.isLocal && scanReplayGain) {
			params.gain = ReplayGainManager.getReplayGainForFile(path);
		}

		if (status.isCancelled()) {
			hwDecoder.release();
			return null;
		}
		
		return new HWStream(hwDecoder, params, player);
	}

	private static final class PrepareTask implements Runnable {

		public PrepareTask(Context context, DataSource source, MyPlayer player, boolean preferHardware, boolean scanReplayGain) {
			this.context = context;
			this.data = source;
			this.player = player;
			this.preferHardware = preferHardware;
			this.scanReplayGain = scanReplayGain;
		}

		@Override
		public void run() {

			Stream stream = null;
			IOException error = null;

			//using actual thread
			final CancelationStatus status = new ThreadCancelationStatus(Thread.currentThread());

			try {
				stream = createStreamNow(context, status, data, player, preferHardware, scanReplayGain);
			} catch (IOException e) {
				error = e;
			}

			// Cancellation is checked once more after the build. A stream finished just as the
			// task was interrupted is freed synchronously, and the player hears nothing.
			if (status.isCancelled()) {
				if (stream != null) {
					stream.free(false);
				}
			} else {
				player.sourcePrepared(data, stream, error);
			}
		}

		private final Context context;
		private final DataSource data;
		private final MyPlayer player;
		private final boolean preferHardware;
		private final boolean scanReplayGain;

	}

	private static class CancelationStatus {
		boolean isCancelled() {
			return false;
		}
	}

	private static class ThreadCancelationStatus extends CancelationStatus {

		private final Thread statusThread;

		ThreadCancelationStatus(Thread t) {
			statusThread = t;
		}

		@Override
		boolean isCancelled() {
			return statusThread.isInterrupted();
		}

	}


}
