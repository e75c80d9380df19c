/*
 * Drives audio playback by pulling PCM from a BASS decode mixer and writing it to an audio track
 * on a dedicated playback thread, while a second handler thread ramps the track volume on play and
 * pause. Sources attach to one mixer: a current source and an optional next source, which a
 * crossfade attaches early and which is swapped into the current slot when the current one ends.
 * Public calls flip isPlaying and post PLAY or PAUSE messages, and the handlers recheck that flag
 * under the shared lock, so the last call wins. setDataSource must come before setDataNextSource,
 * and reset or release tears down the track, sources and mixer.
 */
package com.ellevik.newplayer.audio.player;

import android.app.Application;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.ellevik.newplayer.audio.AudioEffects;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSmix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

class InternalPlayer{
    /**
     * Message codes for PlaybackHandler; RESET, FADE_IN and FADE_OUT are only sent to RampHandler,
     * so equal values across the two groups never meet in one queue.
     */
    private static final int INIT = 0;
    private static final int UPDATE = 1;
    private static final int RESET = 2;
    private static final int PLAY = 2;
    private static final int PAUSE = 3;
    private static final int FADE_IN = 0;
    private static final int FADE_OUT = 1;

    private final AudioEffects mEffects;
    private final PlayerConfigs mConfig;
    /**
     * Closed by resetTrack and opened by the reset runnable on the playback thread, so the caller
     * can wait for the track reset to finish.
     */
    private final ConditionVariable mResetGate = new ConditionVariable();
    /**
     * Lock shared with the owning player; held by the handlers while they act on isPlaying and the
     * track, and by the end-of-source callbacks.
     */
    private final ReentrantLock mGlock;
    private Vizualizer mVisualizer;
    private RampHandler mRampHandler;
    private MyPlayer mPlayBackManager;
    private Handler mPlaybackThreadH;
    private ATrack mTrack;

    private AudioSourceUtils.AudioSource mCurrentSource;
    private AudioSourceUtils.AudioSource mNextSource;
    /**
     * BASS handle of the decode mixer; 0 means none exists, which makes setDataSource create one.
     * Volatile because it is read on the playback thread and written by callers such as reset.
     */
    volatile int mixer;
    /**
     * Track buffer size in bytes: the minimum 16-bit stereo size times the configured multiplier.
     */
    int buff;
    private boolean isPlaying;
    /**
     * Reusable 10000-byte read buffer; after construction it is only touched on the playback
     * thread (update, prepareTrack and the reset runnable).
     */
    private ByteBuffer buf;

    public InternalPlayer(Application app, MyPlayer playManager, ReentrantLock Synchronizer) {
        mGlock = Synchronizer;
        mPlayBackManager = playManager;
        mConfig = new PlayerConfigs(app);

        Log.d(this.getClass().getSimpleName(), "sampleRate:" + MyPlayer.NativeSamleRate + " hz");
        buff = AudioTrack.getMinBufferSize(MyPlayer.NativeSamleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        buff *= mConfig.getBufferMultiplier();
        Log.d(this.getClass().getSimpleName(), "initBuffer:" + buff + " b");

        // Buffer length in ms at 4 bytes per 16-bit stereo frame, so 17640 bytes at 44100 Hz give
        // 4410 frames, exactly 100 ms.
        int bufms = (int) Math
                .ceil(buff / 4f * 1000f / (float) MyPlayer.NativeSamleRate);
        Log.d(this.getClass().getSimpleName(), "initBuffer:" + bufms + " ms");

        int prio = mConfig.getPriority();

        HandlerThread playbackThread = new HandlerThread("PlayerThread", prio);
        playbackThread.start();
        mPlaybackThreadH = new PlaybackHandler(playbackThread.getLooper());
        // INIT reapplies the priority from inside the thread and logs the priority the thread
        // actually has.
        mPlaybackThreadH.obtainMessage(INIT, prio, prio).sendToTarget();

        mEffects = new AudioEffects(app.getSharedPreferences(
                AudioEffects.class.getSimpleName(), Context.MODE_PRIVATE));
        mEffects.restoreState();

        buf = ByteBuffer.allocate(10000);
        buf.order(null);
        mVisualizer = new Vizualizer(buff);
        mTrack = new ATrack(buff);


        // Volume ramps run on their own thread, so their timed steps don't wait behind the
        // playback thread's queue.
        HandlerThread rampThread = new HandlerThread("Volume", Process.THREAD_PRIORITY_DEFAULT);
        rampThread.start();
        mRampHandler = new RampHandler(rampThread.getLooper());
    }

    /**
     * Replaces any loaded source through reset, which frees the mixer and zeroes it, so a fresh
     * mixer is created below. Effects go on the mixer unless an external effect chain is
     * configured, and the visualizer and track are readied before the source is attached.
     */
    public void setDataSource(String path) throws IOException {
        if(mCurrentSource != null){
            reset();
        }

        mCurrentSource = AudioSourceUtils.create(path, this, mConfig.preferHWDecoder());

        if (mixer == 0) {
            mixer = BASSmix.BASS_Mixer_StreamCreate(MyPlayer.NativeSamleRate,
                    2,
                    BASS.BASS_STREAM_DECODE);
        }

        if(!mConfig.useExternalSoundFx()){
            mEffects.apply(mixer);
        }
        mVisualizer.init();
        mTrack.initTrack();

        mCurrentSource.attach(mixer);
    }


    /**
     * Drops any previous next source, detaching it first if a crossfade had attached it. When auto
     * crossfade is on and both durations allow it, the current source gets an auto fader; the
     * configured duration is divided by 1000, so 5000 becomes 5.0.
     */
    public void setDataNextSource(String path) throws IOException {
        if(mNextSource != null){
            if(mNextSource.isAttached()){
                mNextSource.detach();
            }
            mNextSource.free(false);
            mNextSource = null;
        }

        // Throws rather than continuing, since the crossfade check below reads the current
        // source's duration.
        if(mCurrentSource == null){
            throw new IOException("prepare error must set current before next");
        }

        mNextSource = AudioSourceUtils.create(path,this, mConfig.preferHWDecoder());
        if(mConfig.enableAutoCrossfade()
        && mConfig.canCrossfade(mCurrentSource.getDuration(), mNextSource.getDuration())){
            mCurrentSource.setUpAutoFader(mConfig.getAutoCrossfadeDuration() / 1000.0);
        }
    }

    public boolean hasNext(){
        return mNextSource != null;
    }

    /**
     * Skip while playing: crossfades when manual crossfade is enabled, otherwise switches at once.
     */
    public void gotoNext() {
        if(mConfig.enableManualCrossfade()){
            fadeToNext(false);
        }else{
            //dont fade just goto next source
            OnTrackEnded(true);
        }
    }

    /**
     * Only acts while paused: drops queued audio, rewinds the mixer to byte 0 and switches
     * sources, so playback resumes with the new one. mNextSource is used without a null check, so
     * hasNext() must be true.
     */
    public void skiptoNext() {
        if(!isPlaying){
            resetTrack(false);
            BASS.BASS_ChannelSetPosition(mixer,0, BASS.BASS_POS_BYTE);
            if(!mNextSource.isAttached()){
                mNextSource.attach(mixer);
            }
            if(mConfig.enableManualCrossfade()){
                mNextSource.fadeIn(mConfig.getManualCrossfadeDuration() / 1000.0);
            }
            OnTrackEnded(false);
        }
    }

    /**
     * auto is true when the current source's auto fader asked to fade, false for a user skip. Both
     * paths attach the next source if needed, fade it in and fade the current one away, and
     * setHandlingCrossfade(true) marks the crossfade until OnTrackEnded clears it. A manual skip
     * whose durations can't crossfade switches at once instead.
     */
    void fadeToNext(boolean auto){
        if(mNextSource != null) {

            if (auto) {
                mPlayBackManager.setHandlingCrossfade(true);
                if (!mNextSource.isAttached()) {
                    mNextSource.attach(mixer);
                }
                double fadelen = mConfig.getAutoCrossfadeDuration() / 1000d;
                mNextSource.fadeIn(fadelen);
                mCurrentSource.fadeAway(fadelen, false);
            } else {
                // if we cant crossfade go to next song
                if(!mConfig.canCrossfade(mCurrentSource.getDuration(), mNextSource.getDuration())){
                    OnTrackEnded(true);
                }else {
                    mPlayBackManager.setHandlingCrossfade(true);
                    // else fade and crossfade
                    if (!mNextSource.isAttached()) {
                        mNextSource.attach(mixer);
                    }
                    double fadelen = mConfig.getManualCrossfadeDuration() / 1000d;
                    mNextSource.fadeIn(fadelen);
                    mCurrentSource.fadeAway(fadelen, true);
                }
            }

        }
    }

    /**
     * Sets the flag first, so a still-queued PAUSE is removed and the PLAY handler sees playing.
     * The sources resume before the track is primed.
     */
    public void start(){
        if(!isPlaying) {
            isPlaying = true;
            mPlaybackThreadH.removeMessages(PAUSE);
            if (mCurrentSource != null) {
                mCurrentSource.play();
            }
            if (mNextSource != null && mNextSource.isAttached()) {
                mNextSource.play();
            }
            mPlaybackThreadH.sendEmptyMessage(PLAY);
        }
    }

    /**
     * Runs on the playback thread; all track writes and mixer reads for playback happen here.
     */
    private final class PlaybackHandler extends Handler{

        public PlaybackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){

                case INIT:{
                    Process.setThreadPriority(msg.arg1);
                    Log.d(this.getClass().getSimpleName(),
                            "Init playback thread prio: " +
                                    Math.abs(Process.getThreadPriority(Process.myTid())));
                    break;
                }

                case UPDATE:{
                    update();
                    break;
                }

                case PLAY:{
                    mGlock.lock();
                    try {
                        // Rechecked under the lock because pause may have run after PLAY was
                        // posted.
                        if(isPlaying) {
                            // Prefills the track so it starts with buffered audio.
                            prepareTrack();
                            if(mConfig.enablePlayFading()){
                                // Starts silent and lets the ramp thread raise the volume over
                                // 1200 ms.
                                mTrack.setIVolume(0f);
                                mRampHandler.fadeIn();
                            }else{
                                mTrack.setIVolume(1f);
                            }
                            mTrack.play();
                            // Starts the self-reposting UPDATE loop that keeps feeding the track.
                            sendEmptyMessage(UPDATE);
                        }
                    }finally{
                        mGlock.unlock();
                    }
                    break;
                }

                case PAUSE:{
                    mGlock.lock();
                    try {
                        // Skipped if start ran after the pause was posted.
                        if(!isPlaying) {
                            removeMessages(UPDATE);
                            doPause();
                        }
                    }finally {
                        mGlock.unlock();
                    }
                    break;
                }

            }

        }
    }

    /**
     * Flushes buffered audio so a later play doesn't replay stale samples, pauses both sources,
     * stops the feed loop and notifies the manager. Runs on the playback thread under the lock.
     */
    private void doPause(){
        mTrack.flush();
        mVisualizer.flush();
        if(mCurrentSource != null){
            mCurrentSource.pause();
        }
        if(mNextSource != null && mNextSource.isAttached()){
            mNextSource.pause();
        }

        mPlaybackThreadH.removeMessages(UPDATE);
        mPlayBackManager.doPaused();
    }

    /**
     * Linear volume ramps on the volume thread; each message applies one step and reschedules
     * itself until the ramp is done.
     */
    private final class RampHandler extends Handler{

        /**
         * Uptime when the current ramp began; 0 means no ramp is in progress, so the next step
         * records its start.
         */
        private long StartFadeInTime = 0L;
        private long StartFadeOutTime = 0L;

        public RampHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){
                case FADE_IN:
                    mGlock.lock();
                    try {
                        // A queued fade out or reset replaces this fade in, and a stop in the
                        // meantime also ends it.
                        if(hasMessages(FADE_OUT)){
                            removeMessages(FADE_IN);
                            StartFadeInTime = 0L;
                            return;
                        }
                        if(hasMessages(RESET)){
                            removeMessages(FADE_IN);
                            StartFadeInTime = 0L;
                            return;
                        }
                        if(!isPlaying){
                            removeMessages(FADE_IN);
                            StartFadeInTime = 0L;
                            return;
                        }

                        long now = SystemClock.uptimeMillis();
                        if(StartFadeInTime == 0){
                            StartFadeInTime = now;
                        }
                        // Ramp fraction over 1200 ms: after 600 ms the volume is 0.5, and from
                        // 1200 ms on it stays at 1.
                        float normalized = (float) (SystemClock.uptimeMillis() - StartFadeInTime);
                        normalized = Math.min(normalized/1200F, 1f);
                        mTrack.setIVolume(normalized);

                        if(normalized == 1f){
                            //finished
                            StartFadeInTime = 0;
                            removeMessages(FADE_IN);
                        }else {
                            // Next step about 20 ms later.
                            sendEmptyMessageDelayed(FADE_IN, 20L);
                        }

                    }finally{
                        mGlock.unlock();
                    }
                    break;

                case FADE_OUT:
                    mGlock.lock();
                    try {
                        // Aborts if a fade in is queued, a reset is pending or playback restarted,
                        // since then the pause must not go ahead.
                        if(hasMessages(FADE_IN)){
                            removeMessages(FADE_OUT);
                            StartFadeOutTime = 0L;
                            return;
                        }
                        if(hasMessages(RESET)){
                            removeMessages(FADE_OUT);
                            StartFadeOutTime = 0L;
                            return;
                        }else if(isPlaying){
                            removeMessages(FADE_OUT);
                            StartFadeOutTime = 0L;
                            return;
                        }

                        long now = SystemClock.uptimeMillis();
                        if(StartFadeOutTime == 0){
                            StartFadeOutTime = now;
                        }
                        // Falls over 800 ms: at 200 ms the volume is 0.75, at 800 ms or later it
                        // is 0.
                        float passedTime = (float) (SystemClock.uptimeMillis() - StartFadeOutTime);
                        float normalized = passedTime/800f;
                        normalized = Math.max(1f - normalized, 0f);
                        mTrack.setIVolume(normalized);


                        if(normalized == 0f){
                            //finished
                            StartFadeOutTime = 0;
                            removeMessages(FADE_OUT);
                            // The track is silent now, so queued audio is dropped and the actual
                            // pause runs on the playback thread.
                            mTrack.flush();
                            mPlaybackThreadH.sendEmptyMessage(PAUSE);
                        }else {
                            sendEmptyMessageDelayed(FADE_OUT, 10L);
                        }

                    }finally{
                        mGlock.unlock();
                    }
                    break;

                // Clears all ramp state; reset() sends this after purging the queue.
                case RESET:
                    mGlock.lock();
                    try {
                        removeMessages(FADE_IN);
                        StartFadeInTime = 0L;
                        removeMessages(FADE_OUT);
                        StartFadeOutTime = 0L;
                        removeMessages(RESET);
                    }finally{
                        mGlock.unlock();
                    }
                    break;
            }

        }

        /**
         * Each of these purges all queued ramp messages first, so the new request replaces any
         * pending ramp step.
         */
        void reset(){
            removeMessages(FADE_IN);
            removeMessages(FADE_OUT);
            removeMessages(RESET);
            sendEmptyMessage(RESET);
        }

        void fadeIn(){
            removeMessages(FADE_IN);
            removeMessages(FADE_OUT);
            removeMessages(RESET);
            sendEmptyMessage(FADE_IN);
        }

        void fadeOut(){
            removeMessages(FADE_IN);
            removeMessages(FADE_OUT);
            removeMessages(RESET);
            sendEmptyMessage(FADE_OUT);
        }

    }

    /**
     * Clears the flag and drops a pending PLAY. With fading, the ramp thread lowers the volume and
     * then posts PAUSE; otherwise the track is muted and PAUSE is posted at once.
     */
    public void pause(){
        if(isPlaying) {
            isPlaying = false;
            mPlaybackThreadH.removeMessages(PLAY);
            if(mConfig.enablePlayFading()){
                mRampHandler.fadeOut();
            }else {
                mTrack.setIVolume(0f);
                mPlaybackThreadH.removeMessages(UPDATE);
                mPlaybackThreadH.sendEmptyMessage(PAUSE);
            }
        }
    }

    /**
     * While a next source is attached, as during a crossfade, its position and duration are
     * reported instead of the current one's.
     */
    public long getCurrentPosition() {
        if(mNextSource != null && mNextSource.isAttached()){
            return mNextSource.getCurrentPosition();
        }else if(mCurrentSource != null){
            return mCurrentSource.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        if(mNextSource != null && mNextSource.isAttached()){
            return mNextSource.getDuration();
        }else if(mCurrentSource != null){
            return mCurrentSource.getDuration();
        }
        return 0;
    }

    /**
     * Seeks only the current source.
     */
    public void seek(long milis) {
        if(mCurrentSource != null) {
            mCurrentSource.seek(milis);
        }
    }

    public void setVolume(float volume) {
        mTrack.setVolume(volume);
    }

    public boolean isPlaying(){
        return isPlaying;
    }

    public int getAudioSessionID() {
        return mTrack.getAudioSessionId();
    }

    public String getDataSource() {
        return  mCurrentSource != null? mCurrentSource.getPath() : null;
    }

    public String getNextDataSource() {
        return mNextSource != null ? mNextSource.getPath() : null;
    }

    /**
     * Quitting the ramp looper first stops any further ramp step. resetTrack(true) waits up to 900
     * ms for the track reset without reinit, and only then is the playback queue cleared and its
     * looper quit.
     */
    public void release() {
        mRampHandler.getLooper().quit();
        resetTrack(true);
        mPlaybackThreadH.removeCallbacksAndMessages(null);
        mPlaybackThreadH.getLooper().quit();
        mEffects.saveState();
        BASS.BASS_ChannelStop(mixer);
        BASS.BASS_StreamFree(mixer);
        mVisualizer.free();
        if (mCurrentSource != null) {
            mCurrentSource.free(false);
            mCurrentSource = null;
        }
        if (mNextSource != null) {
            mNextSource.free(false);
            mNextSource = null;
        }
    }

    /**
     * Returns to an empty state ready for setDataSource: cancels ramps and queued playback work,
     * reinitializes the track, frees both sources and the mixer, and zeroes mixer so the next
     * setDataSource creates a new one.
     */
    public void reset() {
        mRampHandler.reset();
        isPlaying = false;
        mPlaybackThreadH.removeCallbacksAndMessages(null);
        resetTrack(false);
        mVisualizer.flush();
        if (mCurrentSource != null) {
            mCurrentSource.free(false);
            mCurrentSource = null;
        }
        if (mNextSource != null) {
            mNextSource.free(false);
            mNextSource = null;
        }
        BASS.BASS_ChannelStop(mixer);
        BASS.BASS_StreamFree(mixer);
        mixer = 0;
    }

    public void setVisualizer(boolean enabled) {
        mVisualizer.setEnabled(enabled);
    }

    public float[] getFFT(){
        return mVisualizer.getFFT();
    }

    public AudioEffects getAudioEffects() {
        return mEffects;
    }

    /**
     * With a next source queued, attaches it if no crossfade did, frees the finished current
     * source, posts an UPDATE and tells the manager that another track followed. With none, the
     * playing flag is cleared and the manager is told nothing follows.
     */
    void OnTrackEnded(boolean auto) {
        mPlayBackManager.setHandlingCrossfade(false);
        if (mNextSource != null) {
            if(!mNextSource.isAttached()){
                mNextSource.attach(mixer);
            }
            mCurrentSource.detach();
            mCurrentSource.free(true);
            mCurrentSource = mNextSource;
            mNextSource = null;
            mPlaybackThreadH.sendEmptyMessage(UPDATE);
            mPlayBackManager.doTrackEnded(true);
        } else {
            isPlaying = false;
            mPlayBackManager.doTrackEnded(false);
        }
    }

    /**
     * Callback for a source reaching its end. If the lock is free, the switch happens on the
     * calling thread. Otherwise a new thread waits for the lock and rechecks, because the source
     * may have been replaced meanwhile; if it is no longer current, it is freed instead.
     */
    void OnSourceEnded(final AudioSourceUtils.AudioSource src) {
        if(mGlock.tryLock()) {
            try {
                OnTrackEnded(true);
            } finally {
                mGlock.unlock();
            }
        }else{
            new Thread(){
                @Override
                public void run(){
                    mGlock.lock();
                    try{
                        if(src == mCurrentSource) {
                            OnTrackEnded(true);
                        }else if(!src.isReleased()){
                            src.free(false);
                        }
                    }finally {
                        mGlock.unlock();
                    }
                }
            }.start();
        }
    }

    /**
     * Same pattern as OnSourceEnded, but starts the automatic crossfade.
     */
    void OnSourceWantsFadeAway(final AudioSourceUtils.AudioSource src) {
        if(mGlock.tryLock()){
            try {
                fadeToNext(true);
            } finally {
                mGlock.unlock();
            }
        }else{
            new Thread(){
                @Override
                public void run(){
                    mGlock.lock();
                    try{
                        if(src == mCurrentSource) {
                            fadeToNext(true);
                        }else if(!src.isReleased()){
                            src.free(false);
                        }
                    }finally {
                        mGlock.unlock();
                    }
                }
            }.start();
        }

    }


    /**
     * One feed step: reads up to 10000 bytes from the mixer, passes them to the visualizer and the
     * track, and reposts itself. A result of 0 still reposts; only -1, the BASS error value, ends
     * the loop.
     */
    private void update() {
        int res;
        buf.clear();
        res = BASS.BASS_ChannelGetData(mixer, buf, buf.capacity());
        if (res > 0) {
            mVisualizer.updateVizualizer(res,buf);
            mTrack.write(buf.array(), res);
        }
        if(res != -1 ){
            mPlaybackThreadH.sendEmptyMessage(UPDATE);
        }
    }

    /**
     * Prefills the track with up to half its buffer size before play. Reads stop at that limit,
     * when the track isn't initialized, on a -1 result, or after more than 10 empty or failed
     * reads in total. If one read pushes the total to the full buffer size, the track is started
     * muted and filling stops.
     */
    private void prepareTrack() {
        int limit = buff / 2;
        int prefetch = 0;
        int chunk;
        int errCnt = 0;
        boolean isFull = false;

        while (prefetch < limit) {
            buf.clear();
            if(!mTrack.isInitialized()){
                break;
            }
            chunk = BASS.BASS_ChannelGetData(mixer, buf, buf.capacity());
            if (chunk > 0) {
                prefetch += chunk;
                if(prefetch >= buff){
                    mTrack.setIVolume(0f);
                    mTrack.play();
                    isFull = true;
                }
                mTrack.write(buf.array(), chunk);
                mVisualizer.updateVizualizer(chunk, buf);
                if(isFull){
                    break;
                }
            }else{
                errCnt ++ ;
                if(chunk == -1 || errCnt > 10){
                    break;
                }
            }
        }
    }

    /**
     * Flushes the track, then resets it on the playback thread and reinitializes it unless release
     * is true. The caller waits on the gate for up to 900 ms; a call from the playback thread
     * itself would wait the full time, since the posted work can't run until that call returns.
     */
    private void resetTrack(final boolean release) {
        if(mTrack != null){
            mResetGate.close();
            mTrack.flush();
            // Stops the feed loop so no write lands between the flush and the reset.
            mPlaybackThreadH.removeMessages(UPDATE);
            mPlaybackThreadH.post(new Runnable() {
                @Override
                public void run() {
                    mTrack.resetTrack();
                    mPlaybackThreadH.removeMessages(UPDATE);
                    buf.clear();
                    if(!release){
                        mTrack.initTrack();
                    }
                    mResetGate.open();
                }
            });
            mResetGate.block(900);
        }
    }

}
