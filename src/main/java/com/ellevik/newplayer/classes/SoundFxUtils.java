/*
 * Holds the player's audio effects (equalizer, virtualizer, bass boost, preset reverb) as static
 * state shared app-wide. Settings are stored in static fields even before the effects exist, and
 * `initEqualizer` builds all four effects on the player's audio session and replays the stored
 * settings through `init`. Every accessor catches any exception and calls `releaseEqualizer`. That
 * clears `Initialised`, so later calls become no-ops until `initEqualizer` runs again. Queries
 * report false, -1, 0 or null while the effects are missing or the equalizer is disabled.
 */
package com.ellevik.newplayer.classes;

import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

public class SoundFxUtils {

    /**
     * Band levels to restore on init. `setBandLevel` updates it, so it tracks the last values
     * applied.
     */
    private static Equalizer sEqualizer=null;
    private static short[] sValues=null;
    /**
     * Preset index to apply on init; -1 means use `sValues` instead.
     */
    private static short sDefPreset=-1;
    private static boolean Initialised = false;
    private static boolean EqualizerEnabled = true;

    private static Virtualizer sVirtualizer = null;
    private static boolean VirtualizerEnabled = false;
    private static short VirtualizerStrength = 0;

    private static BassBoost sBassBoost = null;
    private static boolean BassBoostEnabled = false;
    private static short BassBoostStrength = 0;

    private static PresetReverb sReverb = null;
    private static boolean ReverbEnabled = false;
    private static short ReverbPreset = 0;

    /**
     * Session the current effects were built on; compared in `initEqualizer` to decide whether to
     * rebuild them.
     */
    private static int AudioSessionId = 99999;

    /**
     * Always records the choice, so it is applied by the next `init` even if the effects do not
     * exist yet.
     */
    public static void setEnabled(boolean eq) {

        try {
            EqualizerEnabled = eq;
            if (Initialised) {

                sEqualizer.setEnabled(eq);

            }
        } catch(Exception e) {

            releaseEqualizer();
        }

    }

    /**
     * Reads the live equalizer state, not `EqualizerEnabled`. Most equalizer queries below act
     * only when this returns true.
     */
    public static boolean getEnabled() {

        try {
            if (Initialised) {
                return sEqualizer.getEnabled();
            }
        } catch (Exception e) {

            releaseEqualizer();
        }
        return false;
    }

    public static boolean getVirtualEnabled() {

        try {
            if (Initialised) {
                return sVirtualizer.getEnabled();
            }
        } catch (Exception e) {

            releaseEqualizer();
        }
        return false;
    }

    public static boolean getBassEnabled() {

        try {
            if (Initialised) {
                return sBassBoost.getEnabled();
            }
        } catch (Exception e) {

            releaseEqualizer();
        }
        return false;
    }

    public static boolean getReverbEnabled() {

        try {
            if (Initialised) {
                return  sReverb.getEnabled();
            }
        } catch (Exception e) {

            releaseEqualizer();
        }
        return false;
    }

    public static void setReverb(boolean enable) {

        try {
            ReverbEnabled = enable;

            if (Initialised) {
                sReverb.setEnabled(ReverbEnabled);
            }
        } catch (Exception e) {

            releaseEqualizer();
        }

    }

    /**
     * The preset is pushed to the effect only while reverb is enabled. Otherwise it waits in
     * `ReverbPreset` until `init` replays it.
     */
    public static void setReverbPreset(short preset) {

        try {
            ReverbPreset= preset;
            if (getReverbEnabled()) {
                sReverb.setPreset(ReverbPreset);
            }
        } catch (Exception e) {
            releaseEqualizer();
        }

    }

    public static void setBass(boolean enable) {
        try {
            BassBoostEnabled = enable;

            if (Initialised) {
                sBassBoost.setEnabled(BassBoostEnabled);
            }
        } catch (Exception e){

            releaseEqualizer();
        }

    }

    public static void setBassStrength(short strength) {

        try {
            BassBoostStrength = strength;
            if (getBassEnabled()) {
                sBassBoost.setStrength(BassBoostStrength);

            }
        } catch (Exception e) {
            releaseEqualizer();
        }

    }

    public static void setVirtualizer(boolean enable) {

        try {
            VirtualizerEnabled = enable;

            if (Initialised) {
                sVirtualizer.setEnabled(VirtualizerEnabled);
            }
        } catch (Exception e) {

            releaseEqualizer();
        }
    }

    public static void setVirtualizerStrength(short strength) {
        try {
            VirtualizerStrength = strength;
            if (getVirtualEnabled()) {
                sVirtualizer.setStrength(VirtualizerStrength);
            }
        } catch(Exception e) {

            releaseEqualizer();
        }

    }

    /**
     * Returns -1 when the effects are not initialised or the equalizer is disabled.
     */
    public static short getnumberofbands(){
        try {
            if (getEnabled()){
                return  sEqualizer.getNumberOfBands();
            }
        } catch (Exception e) {

            releaseEqualizer();
        }
        return -1;
    }

    public static short getNumberOfPresets() {
        try {
            if (getEnabled()) {
                return sEqualizer.getNumberOfPresets();
            }
        } catch (Exception e) {

            releaseEqualizer();
        }
        return -1;
    }

    public static String getPresetName(short index) {
        try {
            if (getEnabled()) {
                return  sEqualizer.getPresetName(index);
            }
        } catch (Exception e) {

            releaseEqualizer();
        }
        return  null;
    }

    /**
     * Stored even when the equalizer is off. A value of -1 clears the preset choice, so that
     * `init` falls back to band values.
     */
    public  static void applyPreset(short Preset) {

        try {
            sDefPreset = Preset;
            if (getEnabled() && sDefPreset!=-1) {
                sEqualizer.usePreset(sDefPreset);
            }
        } catch (Exception e) {
            releaseEqualizer();
        }
    }

    public static void setValues(short[] values) {
        sValues = values;
    }

    /**
     * Replays `sValues` band by band. Band indexes are shorts starting at 0.
     */
    public static void applyValues() {
        try {
            if (getEnabled() && sValues!=null) {

                for(short i=0;i<sValues.length;i++){
                    setBandLevel(i, sValues[i]);
                }
            }
        } catch (Exception e) {

            releaseEqualizer();
        }

    }



    public static short [] getBandLevelRange() {
        try {

            if (getEnabled()) {
                return sEqualizer.getBandLevelRange();
            }
        } catch (Exception e) {

            releaseEqualizer();
        }
        return null;
    }
    public static int getCenterFreq(short band) {
        try {
            if (getEnabled())
                return sEqualizer.getCenterFreq(band);
        } catch (Exception e) {

            releaseEqualizer();
        }
        return 0;
    }
    public static short getBandLevel(short Band) {
        try {
            if (getEnabled())
                return sEqualizer.getBandLevel(Band);
        } catch (Exception e) {

            releaseEqualizer();
        }
        return 0;
    }
    /**
     * Updates the stored copy first, so the value survives even when the equalizer is disabled and
     * the live call is skipped.
     */
    public static void setBandLevel(short band,short value){
        try{
            if (sValues!=null)
                sValues[band]=value;
            if (getEnabled())
                sEqualizer.setBandLevel(band, value);
        } catch (Exception e) {

            releaseEqualizer();
        }

    }

    /**
     * Tears down all four effects together. Any single failure elsewhere resets the whole set, and
     * the stored settings are kept for the next init.
     */
    public static void releaseEqualizer() {
        Initialised = false;

        if (sEqualizer!=null) {
            sEqualizer.release();
            sEqualizer = null;
        }
        if (sBassBoost!=null) {
            sBassBoost.release();
            sBassBoost  = null;
        }

        if (sVirtualizer!=null) {
            sVirtualizer.release();
            sVirtualizer = null;
        }

        if (sReverb != null) {
            sReverb.release();
            sReverb = null;
        }
    }

    /**
     * Rebuilds the effects only when they are missing or the player's session has changed.
     * Repeated calls for the same session keep the existing effects and their state.
     */
    public static void initEqualizer(MediaPlayer player) {
        int auid = 0;

        if (player!=null) {
           auid = player.getAudioSessionId();
        }

        // A null player or a zero session id falls back to the fixed id 99999.
        if (auid == 0) {
            auid = 99999;
        }

        if (!Initialised || auid!= AudioSessionId) {

            AudioSessionId = auid;
            releaseEqualizer();

            try {
                sEqualizer = new Equalizer(1,AudioSessionId);
                sVirtualizer = new Virtualizer(1,AudioSessionId);
                sBassBoost = new BassBoost(1,AudioSessionId);
                sReverb = new PresetReverb(1,AudioSessionId);
                // Set before `init` because `init` reaches `setBandLevel`, whose `getEnabled`
                // check returns false while `Initialised` is false.
                Initialised = true;
                init();
            } catch (Exception e) {

                releaseEqualizer();
                Initialised = false;

            }

        }

    }

    private static void init() {

        // Enabled temporarily so that the `getEnabled` checks inside the band setup pass. The
        // user's real choice is applied on the last line.
        sEqualizer.setEnabled(true);

        // A stored preset takes priority over stored band values. With neither, flat default
        // values are created.
        if (sDefPreset!=-1)
            sEqualizer.usePreset(sDefPreset);

        else if (sValues!=null) {
            for (short i = 0;i<sValues.length; i++) {
                setBandLevel(i, sValues[i]);
            }
        } else {
            initValues();
        }

        sBassBoost.setEnabled(BassBoostEnabled);
        if (BassBoostEnabled)
            sBassBoost.setStrength(BassBoostStrength);


        sVirtualizer.setEnabled(VirtualizerEnabled);
        if (VirtualizerEnabled)
            sVirtualizer.setStrength(VirtualizerStrength);

        sReverb.setEnabled(ReverbEnabled);
        if (ReverbEnabled)
            sReverb.setPreset(ReverbPreset);

        // Only now is the stored on/off choice applied, after the bands and presets have been set.
        sEqualizer.setEnabled(EqualizerEnabled);
    }

    public static void initValues() {
        short bands = getnumberofbands();
        short[] range = getBandLevelRange();
        sValues = new short[bands];
        for(short i = 0;i<sValues.length;i++){
            // Sums the minimum and maximum level. For a symmetric range such as {-1500, 1500} this
            // gives 0, a flat band.
            sValues[i] = (short) (range[0] + range[1]);
        }

    }
}
