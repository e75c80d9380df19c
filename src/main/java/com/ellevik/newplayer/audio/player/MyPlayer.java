/*
 * Wraps an InternalPlayer and adds the pieces around it: a partial wake lock, completion and pause
 * callbacks, and a shared BASS native setup. Public calls are forwarded to InternalPlayer.
 * InternalPlayer reports back through doTrackEnded, doPaused and setHandlingCrossfade. While a
 * crossfade is running, calls that replace the next track, reset or seek first finish it with
 * OnTrackEnded(false). Every instance counts up a static counter when built. Only the first one
 * sets up BASS and only the last release frees it.
 */
package com.ellevik.newplayer.audio.player;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.ellevik.newplayer.audio.AudioEffects;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;
import com.un4seen.bass.BASSmix;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class MyPlayer {

    /**
     * Native output sample rate of the music stream, read once per process; BASS_Init and the
     * visualizer push stream both use it, so all of them run at this one rate.
     */
    static final int NativeSamleRate=AudioTrack
            .getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
    /**
     * Number of live players sharing the BASS setup; guarded by the MyPlayer class lock in
     * initNatives and releaseNatives.
     */
    private static int refcnt=0;

    private final InternalPlayer mImplPlayer;
    /**
     * Set from InternalPlayer through setHandlingCrossfade; true while two tracks overlap.
     */
    private boolean mHandlingCrossade;
    private OnCompletionListener completionListener;
    private CallbackWrapper mCallbacks;
    private final AtomicBoolean isReleased;

    private final PowerManager.WakeLock mPlayerWakeLock;


    public MyPlayer(final Application app,final ReentrantLock Synchronizer){
        initNatives(app);
        isReleased=new AtomicBoolean(false);
        mImplPlayer=new InternalPlayer(app,this,Synchronizer);
        final PowerManager pm=(PowerManager)app.getSystemService(Context.POWER_SERVICE);
        mPlayerWakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
        // Not reference counted, so one release call drops the lock however many times start
        // acquired it; a pause after several starts still lets the device sleep.
        mPlayerWakeLock.setReferenceCounted(false);
    }
    
    public void setDataSource(final String path) throws IOException{
        mImplPlayer.setDataSource(path);
    }
    public void setDataNextSource(final String path) throws IOException{
        // The listener is cleared around OnTrackEnded so that any doTrackEnded it triggers finds
        // no listener and reports no completion while the next source is being swapped.
        if(mHandlingCrossade){
            final OnCompletionListener l=completionListener;
            completionListener=null;
            mImplPlayer.OnTrackEnded(false);
            completionListener=l;
        }
        mImplPlayer.setDataNextSource(path);
    }

    public boolean hasNext(){
        return mImplPlayer.hasNext();
    }

    public void gotoNext(){
        // During a crossfade the next track is already playing, so the fade is ended instead of
        // starting another jump.
        if(mHandlingCrossade){
            mImplPlayer.OnTrackEnded(false);
        }else{
            mImplPlayer.gotoNext();
        }
    }

    public void forceNext(){
        mImplPlayer.skiptoNext();
    }

    public void start(){
        mPlayerWakeLock.acquire();
        mImplPlayer.start();
    }

    public void pause(){
        mImplPlayer.pause();
        mPlayerWakeLock.release();
    }

    public long getCurrentPosition(){
        return mImplPlayer.getCurrentPosition();
    }
    public long getDuration(){
        return mImplPlayer.getDuration();
    }
    public void seek(final long milis){
        // Here the listener stays set, so ending the crossfade may still report completion before
        // the seek is applied.
        if(mHandlingCrossade)
            mImplPlayer.OnTrackEnded(false);
        mImplPlayer.seek(milis);
    }
    public void setVolume(final float volume){
        mImplPlayer.setVolume(volume);
    }

    public void release(){
        // The flag is set first so finalize will not call release a second time.
        isReleased.set(true);
        mImplPlayer.release();
        completionListener=null;
        releaseNatives();
        mPlayerWakeLock.release();
    }

    public void reset(){
        if(mHandlingCrossade){
            final OnCompletionListener l=completionListener;
            completionListener=null;
            mImplPlayer.OnTrackEnded(false);
            completionListener=l;
        }
        mImplPlayer.reset();
        // Cleared by hand after reset, so later calls do not treat a stale crossfade as still
        // running.
        mHandlingCrossade=false;
        mPlayerWakeLock.release();
    }

    public void setVisualizer(final boolean enabled){
        mImplPlayer.setVisualizer(enabled);
    }

    public float[] getFFT(){
        return mImplPlayer.getFFT();
    }

    public void setOnCompletetion(final OnCompletionListener listener){
        completionListener=listener;
    }

    /**
     * A false wentToNext means playback stopped, so the wake lock is dropped; a true value keeps
     * it held for the following track.
     */
    void doTrackEnded(final boolean wentToNext){
        if(completionListener!=null){
            completionListener.onCompletion(wentToNext);
        }
        if(!wentToNext)
            mPlayerWakeLock.release();
    }
    void doPaused(){
        if(mCallbacks!=null){
            mCallbacks.callCallbackPause();
        }
    }

    void setHandlingCrossfade(final boolean handling){
        mHandlingCrossade=handling;
    }

    public void setCallback(final Handler handler,final PlayerCallback callback){
        if(callback!=null)
            mCallbacks=new CallbackWrapper(callback, handler);
        else
            mCallbacks=null;
    }

    public AudioEffects getAudioEffects(){
        return mImplPlayer.getAudioEffects();
    }

    public int getAudioSessionId(){
        return mImplPlayer.getAudioSessionID();
    }

    public boolean isPlaying(){
        return mImplPlayer.isPlaying();
    }

    public String getDataSource(){
        return mImplPlayer.getDataSource();
    }

    public String getNextDataSource(){
        return mImplPlayer.getNextDataSource();
    }

    public boolean isHandlingCrossfade(){
        return mHandlingCrossade;
    }

    public static int getSampleRate(){
        return NativeSamleRate;
    }

    static final class CallbackWrapper{
        PlayerCallback mCallback;
        private Handler mTargetThread;

        CallbackWrapper(final PlayerCallback callback,final Handler TargetThread){
            mTargetThread=TargetThread;
            mCallback=callback;
        }
        void callCallbackPause(){
            // Runs onPaused at once when there is no handler or the caller is already on the
            // handler's looper, and otherwise posts it to that looper's thread.
            if(mTargetThread==null||Looper.myLooper()==mTargetThread.getLooper()){
                mCallback.onPaused();
            }else{
                mTargetThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onPaused();
                    }
                });
            }
        }
    }


    /**
     * Interface definition for a callback to be invoked when playback of
     * a media source has completed.
     */
    public interface OnCompletionListener{
        void onCompletion(final boolean wentToNext);
    }

    public interface PlayerCallback{
        void onPaused();
    }


    @Override
    protected void finalize(){
        // Backup path that frees the player if release was never called; it also drops one count
        // of the shared BASS setup.
        if(!isReleased.get()){
            Log.w(MyPlayer.class.getSimpleName(), "The player being finalized without prior release");
            release();
        }
    }


    private static void initNatives(final Application app){
        synchronized (MyPlayer.class){
            // Only the first live player sets up BASS. Later ones just raise the count, so the
            // config calls below run once per setup cycle.
            if(refcnt==0){
                BASS.BASS_SetConfig(BASS.BASS_CONFIG_FLOATDSP, 32);
                BASS.BASS_SetConfig(BASS.BASS_CONFIG_UPDATEPERIOD, 0);
                BASS.BASS_SetConfig(BASS.BASS_CONFIG_UPDATETHREADS,0);
                // Device 0 is BASS's no-sound device, so BASS sends nothing to the speakers itself
                // and audio has to be pulled from decoding channels.
                BASS.BASS_Init(0, NativeSamleRate, 0);

                final ApplicationInfo info=app.getApplicationInfo();
                final String path=info.nativeLibraryDir;
                // Every file in the app's native library folder is offered to BASS as a plugin;
                // return values are not checked, so files that are not plugins are simply skipped.
                final String[] libs=new File(path).list();
                if(libs!=null)
                for(final String s:libs){
                    BASS.BASS_PluginLoad(new StringBuilder(path).append("/").append(s).toString(), 0);
                }

                // touch the add-on libraries so they are loaded up front
                BASS_FX.BASS_FX_GetVersion();
                BASSmix.BASS_Mixer_GetVersion();
            }
            refcnt++;
        }
    }

    private static void releaseNatives(){
        synchronized (MyPlayer.class){
            refcnt--;
            // The last player to release frees the plugins and BASS; the next new MyPlayer then
            // runs the full setup again.
            if(refcnt==0){
                BASS.BASS_PluginFree(0);
                BASS.BASS_Free();
            }
        }
    }

}
