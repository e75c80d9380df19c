/*
 * Stops playback after a delay by posting a message to a Handler, optionally letting the current
 * track finish first. In play-to-end mode the first message only reschedules itself for the
 * track's remaining time minus three seconds, and the second message stops playback and leaves
 * floating mode. mRealStopTime holds the absolute wall-clock stop time in milliseconds, with 0
 * meaning no timer. save and restoreSleepTimer persist that time so a timer still in the future
 * can be rescheduled.
 */
package com.ellevik.newplayer;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

final class SleepTimer {

    private boolean mPlayToEnd = false;

    /**
     * When false, the next message extends to the end of the track instead of stopping.
     */
    private boolean mReallyStop = true;

    private int mTimeToGoSleep = 0;

    private long mRealStopTime = 0;

    private static final String PlayToTheEnd = "play_till_end";
    private static final String TimeToSleep = "sleep_time";

    /**
     * Created without a Looper argument, so it runs on the Looper of the thread that creates the
     * SleepTimer.
     */
    private Handler mSleepHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mReallyStop) {
                if (mService.isPlaying()) {
                    mService.StopPlayback();
                }
                if (mService.getFloatingMode()) {
                    mService.toggleFloatMode();
                }

                mTimeToGoSleep = 0;
                mRealStopTime = 0;

                // Drops any other pending sleep messages once playback has been stopped.
                removeCallbacksAndMessages(null);
            } else {
                mReallyStop = true;
                // Example: duration 200000 and position 150000 give 47000 ms; with under three
                // seconds left the delay clamps to 0 and the stop message fires at once.
                mTimeToGoSleep = (int) (mService.duration() - mService.position() - 3000);
                mTimeToGoSleep = mTimeToGoSleep > 0 ? mTimeToGoSleep : 0;
                mRealStopTime = System.currentTimeMillis() + mTimeToGoSleep;

                mSleepHandler.removeCallbacksAndMessages(null);

                mSleepHandler.sendMessageDelayed(mSleepHandler.obtainMessage(), mTimeToGoSleep);
            }
        }
    };

    private final MediaPlaybackService mService;

    public SleepTimer(MediaPlaybackService service) {
        mService = service;
    }

    /**
     * Remaining milliseconds until the stop, clamped to 0 when no timer is set or the time has
     * passed.
     */
    public int getSleepTime() {
        long timeToStop = mRealStopTime - System.currentTimeMillis();
        timeToStop = timeToStop < 0 ? 0 : timeToStop;

        return (int) timeToStop;
    }

    public boolean getEndMode() {
        return mPlayToEnd;
    }

    public void SetSlepTimer(int time, boolean tilltheend) {
        // A zero time cancels the timer but still records the end mode.
        if (time == 0) {
            mPlayToEnd = tilltheend;
            mTimeToGoSleep = 0;
            mRealStopTime = 0;
            mReallyStop = true;

            mSleepHandler.removeCallbacksAndMessages(null);
            return;
        }

        mPlayToEnd = tilltheend;
        // In play-to-end mode the first message only reschedules for the track's end.
        mReallyStop = !mPlayToEnd;
        mTimeToGoSleep = time;
        mRealStopTime = System.currentTimeMillis() + mTimeToGoSleep;

        mSleepHandler.removeCallbacksAndMessages(null);

        mSleepHandler.sendMessageDelayed(mSleepHandler.obtainMessage(), mTimeToGoSleep);
    }

    /**
     * Switching modes on a running timer only affects what the next message does.
     */
    public void SetSlepTimerStopMode(boolean tilltheend) {
        mPlayToEnd = tilltheend;
        mReallyStop = !mPlayToEnd;
    }

    public void save(SharedPreferences playPrefs) {
        final SharedPreferences.Editor edit = playPrefs.edit();

        edit.putBoolean(PlayToTheEnd, mPlayToEnd);

        // Saves the absolute stop time, not the remaining delay, so restoring can work out how
        // much is left.
        edit.putLong(TimeToSleep, mRealStopTime);

        edit.commit();
    }

    public void stop() {
        mSleepHandler.removeCallbacksAndMessages(null);
    }

    public void restoreSleepTimer(SharedPreferences playPrefs) {
        mPlayToEnd = playPrefs.getBoolean(PlayToTheEnd, false);

        long timeToSleep = playPrefs
                .getLong(TimeToSleep, 0);

        // No saved timer, or one already past, leaves nothing scheduled.
        if (timeToSleep == 0) {
            mSleepHandler.removeCallbacksAndMessages(null);
            return;
        }

        timeToSleep -= System.currentTimeMillis();

        if (timeToSleep <= 0) {
            mSleepHandler.removeCallbacksAndMessages(null);
            return;
        }

        mTimeToGoSleep = (int) timeToSleep;

        mRealStopTime = System.currentTimeMillis() + mTimeToGoSleep;
        mReallyStop = !mPlayToEnd;
        mSleepHandler.removeCallbacksAndMessages(null);

        mSleepHandler.sendMessageDelayed(mSleepHandler.obtainMessage(), mTimeToGoSleep);
    }
}
