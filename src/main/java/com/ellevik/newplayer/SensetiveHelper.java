/*
 * Turns sensor readings into playback commands for MediaPlaybackService. A shake on the
 * accelerometer skips to the next track while playing, or starts playback otherwise. Turning the
 * device face up and then face down on the orientation sensor pauses playback. setPlayState and
 * onSettingsChanged attach or detach each listener from the PrefsHolder settings and the last play
 * state. The attach flags make repeated attach and detach calls harmless, and reliase removes both
 * listeners.
 */
package com.ellevik.newplayer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ellevik.newplayer.settings.PrefsHolder;

public class SensetiveHelper {

    /**
     * Last play state passed to setPlayState; it decides the shake action and whether the sensors
     * stay attached.
     */
    private boolean mIsPlaying;

    private boolean mIsShakeAttached = false;
    private boolean mIsFlipAttached = false;

    private static final int SHAKE = 0;
    private static final int FLIP = 1;

    private SensorManager mSensorManager;

    private final SensorEventListener mShakeListener = new SensorEventListener() {

        private float[] gravity = new float[3];

        private static final int BUFFER = 5;

        private static final float SENSITIVITY = 16;

        private float sum = 0;

        private int fill = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // A low-pass filter with weight 0.8 tracks gravity, and subtracting it leaves the
            // device's own acceleration on each axis.
            final float alpha = 0.8f;
            for (int i = 0; i < 3; i++) {
                gravity[i] = alpha * gravity[i] + (1 - alpha) * event.values[i];
            }

            final float x = event.values[0] - gravity[0];
            final float y = event.values[1] - gravity[1];
            final float z = event.values[2] - gravity[2];

            // Because fill runs 0 to 5 inclusive, six readings are summed and then divided by
            // BUFFER 5. The seventh event only runs the check and resets, and its own reading is
            // dropped. A shake fires when the sum reaches 80 or more.
            if (fill <= BUFFER) {
                sum += Math.abs(x) + Math.abs(y) + Math.abs(z);
                ++fill;
            } else {
                if (sum / BUFFER >= SENSITIVITY) {
                    handleEvent(SHAKE);
                }
                fill = 0;
                sum = 0;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int acc) {
        }
    };

    private final SensorEventListener mFlipListener = new SensorEventListener() {
        // Limits are in degrees on the orientation sensor's pitch (values[1]) and roll
        // (values[2]).
        private static final int FACE_DOWN_UPPER_LIMIT = 135;
        private static final int FACE_DOWN_LOWER_LIMIT = -135;
        private static final int FACE_UP_UPPER_LIMIT = 45;
        private static final int FACE_UP_LOWER_LIMIT = -45;
        private static final int TILT_UPPER_LIMIT = 45;
        private static final int TILT_LOWER_LIMIT = -45;
        private static final int SENSOR_SAMPLES = 3;
        private final boolean[] mSamples = new boolean[SENSOR_SAMPLES];
        private int mSampleIndex;
        private boolean mWasFaceUp;

        @Override
        public void onSensorChanged(final SensorEvent event) {
            final float y = event.values[1];
            final float z = event.values[2];
            // Roll within ±45 degrees is checked in both phases; in the face-up phase pitch must
            // also lie within ±45.
            final boolean isTilted = y > TILT_LOWER_LIMIT && y < TILT_UPPER_LIMIT && z > TILT_LOWER_LIMIT && z < TILT_UPPER_LIMIT;

            boolean allSamples = true;
            // Two-phase detector. It first waits for the last three readings all face up, then for
            // three all face down, and only then pauses; clearing the samples on each switch means
            // the new phase needs three fresh readings.
            if (!mWasFaceUp) {
                mSamples[mSampleIndex] = isTilted && (y > FACE_UP_LOWER_LIMIT && y < FACE_UP_UPPER_LIMIT);
                for (final boolean sample : mSamples) {
                    allSamples = allSamples && sample;
                }
                if (allSamples) {
                    mWasFaceUp = true;
                    for (int i = 0; i < SENSOR_SAMPLES; i++) {
                        mSamples[i] = false;
                    }
                }
            } else {
                // Face down means pitch beyond ±135 degrees with roll within ±45.
                mSamples[mSampleIndex] = (y > FACE_DOWN_UPPER_LIMIT || y < FACE_DOWN_LOWER_LIMIT) && z > TILT_LOWER_LIMIT && z < TILT_UPPER_LIMIT;
                for (final boolean sample : mSamples) {
                    allSamples = allSamples && sample;
                }
                if (allSamples) {
                    mWasFaceUp = false;
                    for (int i = 0; i < SENSOR_SAMPLES; i++) {
                        mSamples[i] = false;
                    }
                    handleEvent(FLIP);
                }
            }
            // The index advances on every reading in both phases, so mSamples always holds the
            // three most recent results.
            mSampleIndex = (mSampleIndex + 1) % SENSOR_SAMPLES;
        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        }
    };

    private final MediaPlaybackService mService;

    private PrefsHolder mSettings;

    public SensetiveHelper(MediaPlaybackService service) {
        mService = service;
        mSettings = PrefsHolder.getInstance(mService);
        mSensorManager = (SensorManager) mService.getSystemService(Context.SENSOR_SERVICE);

        // Play state starts false, so only the shake-when-not-playing setting attaches the shake
        // sensor at construction.
        if (mSettings.enableShake() && mSettings.enableShakeWhenNotPlaying())
           onAttachShakeSensor();
    }

    public void setPlayState(boolean isPlaying) {
        mIsPlaying = isPlaying;
        if (mIsPlaying) {
            if (mSettings.enableShake()) onAttachShakeSensor();
            if (mSettings.enableFlipToPause()) onAttachFlipSensor();
        } else {
            // On stop, shake stays attached only if it is allowed when not playing; flip is always
            // removed, since pausing only matters while playing.
            if (! mSettings.enableShakeWhenNotPlaying()) onDeAttachShakeSensor();
            onDeAttachFlipSensor();
        }
    }

    public void onSettingsChanged() {
        if (mSettings.enableShake()) {
            if (mSettings.enableShakeWhenNotPlaying()) {
                onAttachShakeSensor();
            } else {
                if (mIsPlaying)
                    onAttachShakeSensor();
                else
                    onDeAttachShakeSensor();
            }
        } else {
            onDeAttachShakeSensor();
        }

        if (mSettings.enableFlipToPause()) {
            // With flip enabled but nothing playing, attaching waits for setPlayState(true).
            if (mIsPlaying)
                onAttachFlipSensor();
        } else {
            onDeAttachFlipSensor();
        }
    }

    public void reliase() {
        onDeAttachShakeSensor();
        onDeAttachFlipSensor();
    }

    private void onAttachShakeSensor() {
        if (! mIsShakeAttached) {
            mSensorManager.registerListener(mShakeListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            mIsShakeAttached = true;
        }
    }

    private void onDeAttachShakeSensor() {
        if (mIsShakeAttached) {
            mSensorManager.unregisterListener(mShakeListener);
            mIsShakeAttached = false;
        }
    }

    private void onAttachFlipSensor() {
        if (! mIsFlipAttached) {
            mSensorManager.registerListener(mFlipListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_NORMAL);
            mIsFlipAttached = true;
        }
    }

    private void onDeAttachFlipSensor() {
        if (mIsFlipAttached) {
            mSensorManager.unregisterListener(mFlipListener);
            mIsFlipAttached = false;
        }
    }

    /**
     * FLIP always pauses; SHAKE skips to the next track while playing and starts playback
     * otherwise.
     */
    private void handleEvent(int event) {
        switch (event) {
            case FLIP:
                mService.pause();
                break;
            case SHAKE:
                if (mIsPlaying)
                    mService.gotoNext(true);
                else
                    mService.play();
                break;
        }
    }
}
