/*
 * Reads and writes playback settings in the default SharedPreferences of the application context,
 * supplying a default for each key. List-style settings are stored as strings and parsed with
 * Integer.valueOf, so a non-numeric stored value throws NumberFormatException. Some getters
 * combine settings, for example disabling a crossfade whose duration is 0.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ellevik.newplayer.classes.Utils;

public class PlayerConfigs {

	private SharedPreferences mMyPreferences;
	private Context mContext;
	
	PlayerConfigs(Application context) {
		Initialize(context.getApplicationContext());
	}
	
	public void Initialize (Context instance) {		
		mContext = instance;
		mMyPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}	
	
	public final boolean useExternalSoundFx() {
		return mMyPreferences.getBoolean("use_ext_fx", false);
	}
	
	/**
	 * Maps the stored choice "1" to "5" onto 3, 4, 5, 7 and 10; any other number gives 5.
	 */
	public final int getBufferMultiplier() {
		
		final int setBuf = Integer.valueOf(mMyPreferences.getString("play_buf", "3"));
		
		int mult;
		switch(setBuf) {
		case 1:
			mult = 3;
			break;
		case 2:
			mult = 4;
			break;
		case 3:
			// default
			mult = 5;
			break;
		case 4:
			mult = 7;
			break;
		case 5:
			mult = 10;
			break;
		default:
			mult = 5;
		}
		
		
		return mult;
	}
	
	public final int getPriority() {
		// Negates the stored value, e.g. "2" gives -2.
		return 0 - Integer.valueOf(mMyPreferences.getString("play_prio", "2"));
	}
	
	public final boolean preferHWDecoder() {
		return mMyPreferences.getBoolean("prefer_hw_codec", false);
	}
	
	/**
	 * Also false when the configured duration is 0, even if the switch is on.
	 */
	public final boolean enableManualCrossfade() {
		return mMyPreferences.getBoolean("enable_crossfader_manual", true) 
				&& getManualCrossfadeDuration() != 0;
				
	}
	
	public final boolean enablePlayFading() {
		return mMyPreferences.getBoolean("enable_ppfade", true);
	}
	
	public final boolean enableAutoCrossfade() {
		return mMyPreferences.getBoolean("enable_crossfader_auto", true) 
				&& getAutoCrossfadeDuration() != 0;
	}
	
	public final int getManualCrossfadeDuration() {
		return mMyPreferences.getInt("dur_crossfader_manual", 1000);
	}
	
	public final int getAutoCrossfadeDuration() {
		return mMyPreferences.getInt("dur_crossfader_auto", 3000);
	}
	
	/**
	 * Both durations must exceed 10000; equal to 10000 is not enough.
	 */
	public boolean canCrossfade(long DurationFrom, long DurationTo) {
		return DurationFrom > 10000 && DurationTo > 10000;
	}
	
	public int getResamplerQuality() {
		return Integer.valueOf(mMyPreferences.getString("play_rscq", "1"));
	}
	
	public boolean isFloatingPointOutputEnabled() {
		// Always false before Lollipop, whatever is stored, matching OutputDeviceFactory, which
		// only uses float samples on its Lollipop path.
		return !Utils.hasLollipop()
					? false 
					: mMyPreferences.getBoolean("play_fp_out", true);
	}
	
	public void setBalancingEnabled(boolean enabled) {
		// commit writes synchronously, so the new value is readable as soon as this returns.
		mMyPreferences.edit().putBoolean("use_play_balance", enabled).commit();
	}
	
	public boolean isBalancingEnabled() {
		// Turning on external sound effects overrides the stored balancing switch.
		return mMyPreferences.getBoolean("use_play_balance", false)
				&& !useExternalSoundFx();
	}
	
	public float getBalance() {
		return mMyPreferences.getFloat("play_balance", 0.0f);
	}
	
	public void setBalance(float balance) {
		mMyPreferences.edit().putFloat("play_balance", balance).commit();
	}
	
	public boolean enableReplayGain() {
		return mMyPreferences.getBoolean("rpg_status", false);
	}
	
	public int getReplayGainSource() {
		return Integer.valueOf(mMyPreferences.getString("rpg_src", "1"));
	}
	
	public boolean enablePeakClipPrevention() {
		return mMyPreferences.getBoolean("rpg_clpp", true);
	}
	
	public int getReplayGainDefaultTrackGain() {
		return mMyPreferences.getInt("rpg_defval", 0);
	}
	
	public int getReplayGainPreamp() {
		return mMyPreferences.getInt("rpg_pmp", 0);
	}
}
