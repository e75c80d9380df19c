/*
 * Feeds decoded audio into a stereo BASS push stream that exists only for analysis, and reads a
 * 1024-point FFT from it. The handle and the enabled flag live together in an immutable State that
 * is swapped atomically. A byte counter tracks how much audio is queued: pushes that would reach
 * VizualBuffer first discard the queue, and FFT reads subtract what they consume.
 */
package com.ellevik.newplayer.audio.myplayer;

import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class Vizualizer {

	/**
	 * Byte limit for queued visualizer audio; reaching it discards the queue.
	 */
	long VizualBuffer;

	private final int sampleRate;
	private final boolean floatingPoint;

	private final AtomicLong mVizBufAm = new AtomicLong(0);
	private final AtomicReference<State> mState = new AtomicReference<State>(new State(0, false));

	private static final class State {

		State(int buffChan, boolean enabled) {
			VizualizationBuffer = buffChan;
			IsEnabled = enabled;
		}

		final int VizualizationBuffer;
		final boolean IsEnabled;
	}

	private final float[] FFT = new float[512];
	private final ByteBuffer Temp;

	Vizualizer(int buffer, int sampleRate, boolean floatingPoint) {
		VizualBuffer = buffer;
		// 2048 bytes hold the 512 floats that BASS_DATA_FFT1024 returns.
		Temp = ByteBuffer.allocateDirect(2048);
		Temp.order(null);
		this.sampleRate = sampleRate;
		this.floatingPoint = floatingPoint;
	}

	void init() {
		final State state = mState.get();
		if (state.VizualizationBuffer == 0) {
			int flags = (floatingPoint ? BASS.BASS_SAMPLE_FLOAT : 0) | BASS.BASS_STREAM_DECODE;
			// Creates the push stream only when none exists, and keeps the current enabled flag.
			final State NewState = new State(BASS.BASS_StreamCreate(sampleRate, 2, flags, BASS.STREAMPROC_PUSH, null), state.IsEnabled);
			mState.set(NewState);
		}
	}

	void free() {
		// The empty, disabled state is installed first, so readers stop using the old handle
		// before it is freed.
		final State state = mState.getAndSet(new State(0, false));
		final int viz = state.VizualizationBuffer;
		if (viz != 0) {
			BASS.BASS_ChannelStop(viz);
			BASS.BASS_StreamFree(viz);
			mVizBufAm.set(0);
		}
	}

	void flush() {


		// The CAS loop zeroes the counter and discards queued data only if some is counted,
		// retrying when a push changes the counter at the same time.
		int curVisualBuffer = mState.get().VizualizationBuffer;
		if (curVisualBuffer != 0) {
			long buf;
			do {
				buf = mVizBufAm.get();
				if (buf > 0) {
					BASS.BASS_ChannelSetPosition(curVisualBuffer, 0, BASS.BASS_POS_BYTE);
				}
			} while (!mVizBufAm.compareAndSet(buf, 0));
		}
	}

	void setEnabled(boolean enabled) {
		State state;
		do {
			state = mState.get();
			if (state.IsEnabled == enabled) {
				return;
			}
		} while (!mState.compareAndSet(state, new State(state.VizualizationBuffer, enabled)));
		if (!enabled) {
			flush();
		}
	}

	float[] getFFT() {

		final State state = mState.get();
		final int curVisualBuffer = state.VizualizationBuffer;
		if ((curVisualBuffer == 0) || !state.IsEnabled) {
			return null;
		}
		Temp.clear();
		int res = BASS.BASS_ChannelGetData(curVisualBuffer, Temp, BASS.BASS_DATA_FFT1024);
		if (res >= 0) {
			// The counter is reduced by the bytes consumed, but never below 0.
			for (; ; ) {
				long buf = mVizBufAm.get();
				if (buf == 0) break;
				if (mVizBufAm.compareAndSet(buf, Math.max(0, buf - res)))
					break;
			}
			// The same array is cleared and returned on every call, so callers see it overwritten
			// by the next read.
			Arrays.fill(FFT, 0f);
			Temp.asFloatBuffer().get(FFT);
			return FFT;
		}
		return null;
	}

	void updateVizualizer(int res, ByteBuffer data) {

		final State state = mState.get();

		if (state.IsEnabled) {
			final int curVisualBuffer = state.VizualizationBuffer;
			// put it into the visualizer buffer
			long buf;
			long tmp;
			boolean flushed = false;
			do {
				buf = mVizBufAm.get();
				tmp = flushed ? res : (buf + res);
				// Example: with a limit of 8192, 7000 bytes queued and a 2048-byte push, the total
				// 9048 reaches the limit, so the queue is discarded and the counter becomes 2048.
				// A retry after such a discard counts only this push.
				if (tmp >= VizualBuffer) {
					BASS.BASS_ChannelSetPosition(curVisualBuffer, 0, BASS.BASS_POS_BYTE);
					flushed = true;
					tmp = res;
				}
			} while (!mVizBufAm.compareAndSet(buf, tmp));
			BASS.BASS_StreamPutData(curVisualBuffer, data, res);

		}

	}

}
