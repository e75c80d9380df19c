/*
 * Reads playback options from the default SharedPreferences of the application context: fade and
 * crossfade switches and lengths, buffer size, priority and decoder choice. String-valued options
 * are parsed with Integer.valueOf, so a stored value that is not a number throws
 * NumberFormatException.
 */
package com.ellevik.newplayer.audio.player;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PlayerConfigs {

    private SharedPreferences mMyPreferences;
    private Context mContext;

    PlayerConfigs(final Application context){
        Initialize(context.getApplicationContext());
    }

    public void Initialize(final Context ctxt){
        mContext=ctxt;
        mMyPreferences=PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public final boolean useExternalSoundFx(){
        return mMyPreferences.getBoolean("use_ext_fx", false);
    }

    /**
     * Maps the stored choice to a multiplier: 1→3, 2→4, 3→5, 4→7, 5→10. 0 and any other value fall
     * back to 5, and the default "3" also gives 5.
     */
    public final int getBufferMultiplier(){
        final int setBuf=Integer.valueOf(mMyPreferences.getString("play_buf", "3"));
        int buf=5;
        switch (setBuf) {
            case 0:
            default:
                break;
            case 1:
                buf=3;
                break;
            case 2:
                buf=4;
                break;
            case 3:
                buf=5;
                break;
            case 4:
                buf=7;
                break;
            case 5:
                buf=10;
                break;
        }
        return buf;
    }

    public final int getPriority(){
        // Stored value is negated, so the default "2" returns -2.
        return 0-(Integer.valueOf(mMyPreferences.getString("play_prio", "2")));
    }

    public final boolean preferHWDecoder(){
        return mMyPreferences.getBoolean("prefer_hw_codec", false);
    }

    public final boolean enableManualCrossfade(){
        // A stored duration of 0 turns the option off even when the switch is on.
        return (mMyPreferences.getBoolean("enable_crossfader_manual", true)&&getManualCrossfadeDuration()!=0);
    }

    public final boolean enablePlayFading(){
        return mMyPreferences.getBoolean("enable_ppfade", true);
    }

    public final boolean enableAutoCrossfade(){
        return (mMyPreferences.getBoolean("enable_crossfader_auto", true)&&getAutoCrossfadeDuration()!=0);
    }

    public final int getManualCrossfadeDuration(){
        return mMyPreferences.getInt("dur_crossfader_manual", 1000);
    }

    public final int getAutoCrossfadeDuration(){
        return mMyPreferences.getInt("dur_crossfader_auto", 3000);
    }
    
    /**
     * Both tracks must be longer than 40000 ms; a 40-second track exactly fails the test.
     */
    public boolean canCrossfade(long DurationFrom,long DurationTo){
        return DurationFrom>40000&&DurationTo>40000;
    }

}
