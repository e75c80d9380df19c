/*
 * Pulls audio from a BASS mixer channel and writes it to an output device on a dedicated playback
 * looper, while a second looper ramps an internal gain for play and pause fades. Public methods
 * lock the shared State, set the target state and post a message to PlaybackHandler, which
 * re-checks that state under the same lock before acting, so messages made stale by a later call
 * do nothing. init() must run first: PLAY, PAUSE and STOP use the device that INIT creates.
 * Playback is an UPDATE message that reposts itself after each read and write, and shutdown()
 * clears the queue and puts RELEASE at its front to tear the device down.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.un4seen.bass.BASS;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class Engine {
    /**
     * Values of State.state; State starts at STATE_TERMINATED, so until init() runs, isShutdown()
     * is true and play, pause and seek do nothing.
     */
    static final int STATE_PAUSED = 0;
    static final int STATE_PLAYING = 1;
    static final int STATE_SEEKING = 2;
    static final int STATE_STOPING = 3;
    static final int STATE_SHUTDOWN = 4;
    static final int STATE_TERMINATED = 5;

    private static final String LOGTAG = "Engine";
    private final OutputDeviceFactory mDeviceFactory;
    private final Vizualizer mVisualizer;
    /**
     * Lock shared by callers and both handler threads; every read or write of its fields happens
     * while holding it.
     */
    private final State mState = new State();
    private final Handler mPlaybackThread;
    private final RampHandler mRampHandler;
    private final EngineCallback mCallback;

    /**
     * BASS handle read by playbackLoop; a value of 0 makes init() return false without starting
     * anything.
     */
    private final int mixer;

    /**
     * Only sizes buffers and builds the handlers here; the output device itself is created later
     * on the playback looper when INIT is handled.
     */
    Engine(Looper playbackLooper, Looper rampLooper, EngineCallback callback,
            int inputMix, int bufferMultiplier, int sampleRate,
            boolean floatingPoint) {
        mCallback = callback;
        mDeviceFactory = new OutputDeviceFactory(sampleRate, floatingPoint, bufferMultiplier);

        final int buffersize = mDeviceFactory.getDeviceBufferSizeInBytes();
        Log.i(LOGTAG, "device reported rate: " + sampleRate + " Hz");
        Log.i(LOGTAG, "device buffer is: " + buffersize + " bytes");
        Log.i(LOGTAG, "outptut is floating: " + floatingPoint);

        mixer = inputMix;

        mPlaybackThread = new PlaybackHandler(playbackLooper);

        mVisualizer = new Vizualizer(buffersize, sampleRate, floatingPoint);

        mRampHandler = new RampHandler(rampLooper);
    }

    /**
     * State is set to paused before INIT is posted so that the handler's isShutdown() check passes
     * when INIT runs.
     */
    boolean init() {
        if (mixer != 0) {
            synchronized (mState) {
                mState.state = STATE_PAUSED;
                mPlaybackThread.sendEmptyMessage(PlaybackHandler.INIT);
            }
            return true;
        }

        return false;
    }

    /**
     * Removing a queued PAUSE means a quick pause then play leaves only PLAY to run; the handler
     * still checks that the state is playing.
     */
    void play() {
        synchronized (mState) {
            if (!isShutdown()) {
                mState.state = STATE_PLAYING;

                mPlaybackThread.removeMessages(PlaybackHandler.PAUSE);
                mPlaybackThread.sendEmptyMessage(PlaybackHandler.PLAY);
            }
        }
    }

    void pause() {
        synchronized (mState) {
            if (!isShutdown()) {
                mState.state = STATE_PAUSED;

                mPlaybackThread.removeMessages(PlaybackHandler.PLAY);
                mPlaybackThread.sendEmptyMessage(PlaybackHandler.PAUSE);
            }
        }
    }

    /**
     * Only the newest request is kept in State; doSeek notices if it was replaced while seeking
     * and runs again.
     */
    void seek(int source, long to) {
        synchronized (mState) {
            if (!isShutdown()) {
                mState.seekRequest = new SeekRequest(source, to);
                mPlaybackThread.sendEmptyMessage(PlaybackHandler.SEEK);
            }
        }
    }

    float[] getFFT() {
        return mVisualizer.getFFT();
    }

    void setVisualizer(boolean b) {
        mVisualizer.setEnabled(b);
    }

    /**
     * The clipped value is stored as well as applied, so INIT can apply it to a device created
     * later; for example 1.5 becomes 1.
     */
    void setVolume(float vol) {
        vol = Engine.clipVolume(vol);
        synchronized (mState) {
            mState.volume = vol;
            if (mState.device != null) {
                mState.device.setVolume(vol);
            }
        }
    }

    void setPlayPauseFading(boolean b) {
        synchronized (mState) {
            mState.playPauseFading = b;
        }
    }

    /**
     * Returns 0 while no device is published, before INIT or after RELEASE.
     */
    int getAudioSessionId() {
        synchronized (mState) {
            return mState.device != null ? mState.device.getAudioSessionId() : 0;
        }
    }

    /**
     * Done under the lock so no other caller can post between clearing the queue and queuing
     * RELEASE; RELEASE goes to the front so nothing queued later runs before it.
     */
    void shutdown() {
        synchronized (mState) {
            if (!isShutdown()) {
                mState.state = STATE_SHUTDOWN;

                mPlaybackThread.removeCallbacksAndMessages(null); // Remove everything! 
                mPlaybackThread.sendMessageAtFrontOfQueue(mPlaybackThread
                        .obtainMessage(PlaybackHandler.RELEASE)); // ...except release command!
                mRampHandler.reset();
            }
        }
    }

    /**
     * Posted only while paused; the handler checks the state again since play may be called before
     * FLUSH runs.
     */
    void flush() {
        synchronized (mState) {
            if (mState.state == STATE_PAUSED) {
                mPlaybackThread.sendEmptyMessage(PlaybackHandler.FLUSH);
            }
        }
    }

    /**
     * Allowed only from the playing state and returns false otherwise; STOP then waits out what
     * the device still holds before FINISH reports the stream.
     */
    boolean finishStream(int stream) {
        synchronized (mState) {
            if (mState.state == STATE_PLAYING) {
                mState.state = STATE_STOPING;
                mState.stoppingStream = stream;
                mPlaybackThread.sendEmptyMessage(PlaybackHandler.STOP);
                return true;
            }

            return false;
        }
    }

    boolean isShutdown() {
        synchronized (mState) {
            return mState.state == STATE_TERMINATED || mState.state == STATE_SHUTDOWN;
        }
    }

    int getState() {
        synchronized (mState) {
            return mState.state;
        }
    }

    /**
     * Runs on the playback looper and owns the device and the read buffer; the device is also
     * published in mState.device so other threads can set volume or read the session id.
     */
    private final class PlaybackHandler extends Handler {
        private static final int INIT = 0;
        private static final int UPDATE = 1;
        private static final int PLAY = 2;
        private static final int PAUSE = 3;
        private static final int SEEK = 4;
        private static final int RELEASE = 5;
        private static final int FLUSH = 6;
        private static final int PREBUF_START = 7;
        private static final int STOP = 8;
        private static final int FINISH = 9;

        private OutputDevice device;
        private ByteBuffer temp;
        private int tempBufferSize;

        public PlaybackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            // If the factory returns null, the error is reported and the engine shuts down, so no
            // device is ever published.
            case INIT: {
                if (!isShutdown()) {
                    device = mDeviceFactory.newOutputDevice();
                    if (device == null) {
                        mCallback.onError(new RuntimeException("Failed to allocate output device"));
                        shutdown();
                        break;
                    }

                    synchronized (mState) {
                        // Stored gains are applied before the device is published, so a volume set
                        // before init takes effect.
                        device.setIVolume(mState.iVolume);
                        device.setVolume(mState.volume);
                        mState.device = device;
                    }

                    // The buffer's capacity sets how many bytes each playbackLoop call asks the
                    // mixer for.
                    temp = mDeviceFactory.allocateWriteBuffer();
                    tempBufferSize = temp.capacity();

                    mVisualizer.init();
                    mCallback.onAudioSessionIdChanged(device.getAudioSessionId());
                }

                break;
            }

            case UPDATE:
                playbackLoop();
                break;

            // UPDATE is removed so play never starts a second read loop; an empty device is
            // prebuffered first.
            case PLAY: {
                synchronized (mState) {
                    if (mState.state == STATE_PLAYING) {
                        removeMessages(UPDATE);
                        if (device.isEmpty()) {
                            sendEmptyMessage(PREBUF_START);
                        } else {
                            playLoked();
                        }
                    }
                }
                break;
            }

            // A pending seek makes this step repost itself at the back of the queue, so the queued
            // SEEK runs first and prebuffering reads post-seek data.
            case PREBUF_START: {
                synchronized (mState) {
                    if (mState.state != STATE_PLAYING) {
                        break;
                    } else if (mState.seekRequest != null) {
                        removeMessages(PREBUF_START);
                        sendEmptyMessage(PREBUF_START);
                        break;
                    }
                }

                // Runs without the lock, since it may block on several mixer reads.
                preparePlayback();

                // The state may have changed while prebuffering; if it is no longer playing, the
                // device is paused and the buffered data flushed.
                synchronized (mState) {
                    if (mState.state == STATE_PLAYING) {
                        playLoked();
                    } else if (device != null) {
                        if (device.isPlaying()) {
                            device.pause();

                        }
                        device.flush();
                    }
                }
                break;

            }
            // With fading on and gain above 0, a fade-out starts and this case ends early; the
            // ramp posts PAUSE again at gain 0, and then the device is paused directly.
            case PAUSE: {
                synchronized (mState) {
                    if (mState.state != STATE_PAUSED) {
                        break;
                    } else if (device.isPlaying()) {
                        if (mState.playPauseFading && mState.iVolume != 0) {
                            mRampHandler.fadeOut();
                            break;
                        } else {
                            device.pause();
                        }
                    }
                    removeMessages(UPDATE);
                }
                mCallback.onPlaybackPaused();
                break;
            }

            case SEEK: {
                doSeek();
                break;
            }

            // Clears every queued message, marks the engine terminated, and if no device was ever
            // published it stops here without calling onEngineShutdown.
            case RELEASE: {
                removeCallbacksAndMessages(null);

                mVisualizer.free();
                synchronized (mState) {
                    mState.state = STATE_TERMINATED;
                    if (mState.device == null) {
                        break;
                    }
                    mState.device = null;
                }

                mRampHandler.reset();

                if (device.isPlaying()) {
                    device.pause();
                    device.flush();
                    SystemClock.sleep(60);
                }
                device.release();
                device = null;
                mCallback.onEngineShutdown(Engine.this);
                removeCallbacksAndMessages(null);
                break;
            }

            // The state is re-checked under the lock because play may have been requested after
            // flush() posted this.
            case FLUSH: {
                if (device != null) {
                    synchronized (mState) {
                        if (mState.state != STATE_PAUSED) {
                            break;
                        }
                        mVisualizer.flush();

                        if (device.isPlaying()) {
                            device.pause();
                        }
                        device.flush();
                    }

                    SystemClock.sleep(60);
                }
                break;
            }

            // Stops the read loop and schedules FINISH after the device's remaining playback time,
            // carrying the stream in arg1; for example 250 ms remaining posts FINISH 250 ms later.
            case STOP: {
                synchronized (mState) {
                    if (mState.state != STATE_STOPING) {
                        break;
                    } else if (mState.stoppingStream == 0) {
                        break;
                    }

                    removeMessages(UPDATE);

                    long time = device.getRemainingPlaybackTimeMillis();
                    removeMessages(FINISH);
                    Log.i(LOGTAG, "Remaining time: " + time + " ms");
                    sendMessageDelayed(obtainMessage(FINISH, mState.stoppingStream,
                            mState.stoppingStream), time);
                }

                break;
            }

            // Ignored if a seek put the engine back to playing or another stream is now stopping;
            // otherwise returns to paused and reports the stream.
            case FINISH: {
                int stream;
                synchronized (mState) {
                    if (mState.state != STATE_STOPING) {
                        break;
                    }
                    stream = mState.stoppingStream;
                    if (stream == 0 || stream != msg.arg1) {
                        break;
                    }

                    mState.state = STATE_PAUSED;
                    mState.stoppingStream = 0;
                }
                mCallback.onStreamFinished(stream);
                break;

            }

            }
        }

        /**
         * Caller must hold the mState lock. A stopped device starts at internal gain 0 when fading
         * is on, else 1, and the fade-in then ramps it toward 1; the fade-in is posted even when
         * the device is already playing, which replaces a running fade-out.
         */
        private void playLoked() {
            if (!device.isPlaying()) {
                mState.iVolume = mState.playPauseFading ? 0 : 1;
                device.setIVolume(mState.iVolume);
                device.play();
            }

            mRampHandler.fadeIn();
            sendEmptyMessage(UPDATE);
        }

        /**
         * Returns the bytes read. A positive count is written and a zero count sleeps 10 ms, and
         * both repost UPDATE. BASS_ERROR_ENDED keeps polling. A handle error after shutdown stops
         * quietly, and any other error reports and shuts down.
         */
        private int playbackLoop() {
            int bytesRead;
            if (device == null) {
                // we are already released
                bytesRead = -1;
            } else {
                ((Buffer) temp).clear();
                bytesRead = BASS.BASS_ChannelGetData(mixer, temp, tempBufferSize);
                if (bytesRead > 0) {
                    mVisualizer.updateVizualizer(bytesRead, temp);
                    int bytesWritten = device.write(temp, bytesRead);
                    if (bytesWritten < 0) {
                        mCallback.onError(new RuntimeException(
                                "Failed to write output, error: " + bytesWritten));
                        shutdown();
                        return bytesWritten;
                    }
                } else if (bytesRead != 0) {
                    int code = BASS.BASS_ErrorGetCode();
                    switch (code) {
                    case BASS.BASS_ERROR_HANDLE:
                        if (isShutdown()) {
                            return bytesRead;
                        }
                        break;

                    case BASS.BASS_ERROR_ENDED:
                        sendEmptyMessage(UPDATE);
                        return bytesRead;
                    }

                    mCallback.onError(new RuntimeException("Failed to decode data, error: " + code));
                    shutdown();
                    return bytesRead;
                } else {
                    SystemClock.sleep(10);
                }

                sendEmptyMessage(UPDATE);
            }

            return bytesRead;
        }

        /**
         * Fills the device to half its buffer before playback starts, skipping a read that would
         * pass 1.5 times that target; for example a 16384-byte buffer with 4096-byte reads stops
         * after two reads at 8192 bytes. Six empty reads in a row end it early, and a negative
         * read returns.
         */
        private void preparePlayback() {
            if (device != null) {
                if (!device.isEmpty()) {
                    return;
                }

                final int bufTarget = (int) (device.getBufferSizeBytes() / 2);
                int total = 0;
                int noOutputCount = 0;

                while (total < bufTarget) {
                    if (total + tempBufferSize > bufTarget * 1.5) {
                        break;
                    }

                    int res = playbackLoop();
                    if (res > 0) {
                        total += res;
                    } else if (res == 0) {
                        noOutputCount++;
                        if (noOutputCount > 5) {
                            break;
                        }
                    } else {
                        return;
                    }
                }

                // Each playbackLoop call above posted an UPDATE; they are removed so that
                // playLoked starts exactly one loop.
                removeMessages(UPDATE);
            }
        }

        /**
         * Takes the current request under the lock. If it targets the stream being finished, that
         * stream is revived: the state goes back to playing, FINISH is cancelled and the read loop
         * restarts.
         */
        private void doSeek() {
            SeekRequest seekRequest;
            synchronized (mState) {
                seekRequest = mState.seekRequest;
                if (seekRequest == null) {
                    return;
                }

                if (isShutdown()) {
                    return;
                }

                if (mState.state == STATE_STOPING
                        && mState.stoppingStream == seekRequest.handle) {
                    mState.state = STATE_PLAYING;
                    mState.stoppingStream = 0;
                    removeMessages(FINISH);
                    sendEmptyMessage(UPDATE);
                }
            }

            // We could perform seek for long time, so unlock outside synchronized block
            mCallback.onSeek(seekRequest.handle, seekRequest.whereToSeek);

            // After the seek, if the request is still current it is cleared, and a device that is
            // not playing is flushed with the visualizer so audio from before the seek is not
            // played.
            synchronized (mState) {
                if (isShutdown()) {
                    return;
                }

                if (mState.seekRequest == seekRequest) {
                    mState.seekRequest = null;
                    if (!device.isPlaying()) {
                        device.flush();
                        mVisualizer.flush();
                    }
                    return;
                }
            }

            // Seek() has been called again while we performed seek,
            // perform that seek too
            doSeek();
        }

    }

    /**
     * Runs on the ramp looper and moves mState.iVolume by 0.01 per step: fade-in every 15 ms,
     * about 1.5 s from 0 to 1; fade-out every 8 ms, about 0.8 s from 1 to 0.
     */
    private final class RampHandler extends Handler {
        private static final int FADE_IN = 0;
        private static final int FADE_OUT = 1;
        private static final int RESET = 2;

        public RampHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FADE_IN:
                synchronized (mState) {
                    if (mState.device == null) {
                        removeMessages(FADE_IN);
                        break;
                    }
                    // A queued fade-out takes priority, so this fade-in step is dropped.
                    if (hasMessages(RampHandler.FADE_OUT)) {
                        removeMessages(FADE_IN);
                        break;
                    }

                    // A pending reset drops other queued fade-in steps; the RESET message later
                    // removes anything this step schedules.
                    if (hasMessages(RampHandler.RESET)) {
                        removeMessages(RampHandler.FADE_IN);
                    }

                    float vol = mState.iVolume;
                    vol = Math.min(vol + 0.01f, 1f);
                    mState.iVolume = vol;
                    mState.device.setIVolume(vol);

                    // An exact comparison works because Math.min clamps the value to exactly 1f.
                    if (vol == 1) {
                        removeMessages(RampHandler.FADE_IN);
                    } else {
                        sendEmptyMessageDelayed(FADE_IN, 15);
                    }
                    break;
                }

            case FADE_OUT:
                synchronized (mState) {
                    if (mState.device == null) {
                        removeMessages(FADE_OUT);
                        break;
                    }
                    if (hasMessages(RampHandler.FADE_IN)) {
                        removeMessages(FADE_OUT);
                        break;
                    }

                    if (hasMessages(RESET)) {
                        removeMessages(RampHandler.FADE_OUT);
                    }

                    float vol = mState.iVolume;
                    vol = Math.max(vol - 0.01f, 0);
                    mState.iVolume = vol;
                    mState.device.setIVolume(vol);

                    // At gain 0 the playback handler gets PAUSE again, and since iVolume is now 0
                    // it pauses the device instead of fading.
                    if (vol == 0) {
                        removeMessages(RampHandler.FADE_OUT);
                        mPlaybackThread.sendEmptyMessage(PlaybackHandler.PAUSE);
                    } else {
                        sendEmptyMessageDelayed(FADE_OUT, 8);
                    }
                    break;
                }

            case RESET:
                synchronized (mState) {
                    removeMessages(RampHandler.FADE_IN);
                    removeMessages(RampHandler.FADE_OUT);
                    removeMessages(RampHandler.RESET);
                }
                break;
            }

        }

        /**
         * The posted RESET runs after any step already executing and removes whatever that step
         * rescheduled.
         */
        void reset() {
            removeMessages(RampHandler.FADE_IN);
            removeMessages(RampHandler.FADE_OUT);
            removeMessages(RampHandler.RESET);
            sendEmptyMessage(RESET);
        }

        /**
         * The ramp continues from the current iVolume, so reversing a half-done fade-out fades
         * back up from where it was.
         */
        void fadeIn() {
            removeMessages(FADE_IN);
            removeMessages(RampHandler.FADE_OUT);
            removeMessages(RampHandler.RESET);
            sendEmptyMessage(FADE_IN);
        }

        void fadeOut() {
            removeMessages(FADE_IN);
            removeMessages(FADE_OUT);
            removeMessages(RampHandler.RESET);
            sendEmptyMessage(FADE_OUT);
        }
    }

    /**
     * Clamps to the range 0 to 1; NaN fails both comparisons and is returned unchanged.
     */
    private static final float clipVolume(float volume) {
        if (volume < 0) {
            volume = 0;
        } else if (volume > 1) {
            volume = 1;
        }
        return volume;
    }

    /**
     * doSeek compares instances by identity to detect whether a newer request replaced this one.
     */
    private static final class SeekRequest {
        final int handle;
        final long whereToSeek;

        SeekRequest(int handle, long whereToSeek) {
            this.handle = handle;
            this.whereToSeek = whereToSeek;
        }
    }

    /**
     * Guarded by the lock on the instance; volume is the user level and iVolume the fade gain,
     * both set on the device, and a stoppingStream of 0 means no stream is finishing.
     */
    private static final class State {
        int state = STATE_TERMINATED;
        float volume = 1;
        float iVolume = 1;
        boolean playPauseFading = true;

        OutputDevice device = null;
        SeekRequest seekRequest = null;
        int stoppingStream = 0;
    }

    /**
     * The methods called from this class run on the playback looper; onSeek is called without
     * holding the state lock.
     */
    interface EngineCallback {
        void onAudioSessionIdChanged(int audioSessionId);
        void onError(Exception ex);
        void onStreamFinished(int stream);
        boolean waitOnDataNotAvailable();
        void onPlaybackPaused();
        void onSeek(int handle, long whereToSeek);
        boolean shouldPrebufferBeforeStart();
        void onEngineShutdown(Engine engine);
    }
}
