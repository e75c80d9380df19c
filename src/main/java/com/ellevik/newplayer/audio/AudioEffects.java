/*
 * Holds one instance of each audio effect and passes calls on to them. restoreState and saveState
 * move every effect's settings to and from one SharedPreferences store. The index-based methods
 * send a request to a single effect, and apply hands the playback channel to all effects in array
 * order. Call restoreState before apply, because restoring only changes stored values and does not
 * reach an effect already attached to a channel.
 */
package com.ellevik.newplayer.audio;

import android.content.SharedPreferences;

public final class AudioEffects {

	/**
	 * These constants index mEffects directly, so they must match the order of the array built in
	 * the constructor.
	 */
	public static final int ParamEQ10 = 0;
	public static final int Preamp = 1;
	public static final int Compressor = 2;
	public static final int BassBoost = 3;
	public static final int TrebleBoost = 4;
	public static final int Balance = 5;
	
	public interface AudioEffect {

		public void restoreState(SharedPreferences prefs);
		public void saveState(SharedPreferences.Editor editor);

		public void setEnabled(boolean state);
		public boolean isEnabled();
		public void ajustParam(int what, float arg);
		public float getParamValue(int what);

		public void apply(int chan);
	}

	private final SharedPreferences mEffectsPrefs;
	private final AudioEffect[] mEffects;

	public AudioEffects(SharedPreferences prefs) {
		mEffectsPrefs = prefs;
		mEffects = new AudioEffect[] { new ParamEQ10(), new Preamp(), new Compressor(), new BassBoost(), new TrebleBoost() };
	}

	public void restoreState() {
		for(AudioEffect effect : mEffects) {
			effect.restoreState(mEffectsPrefs);
		}
	}
	
	public void saveState() {
		SharedPreferences.Editor editor = mEffectsPrefs.edit();
		for(AudioEffect effect : mEffects) {
			effect.saveState(editor);
		}
		// commit writes the entries of all effects together in one synchronous write.
		editor.commit();
	}
	
	public void setEffectEnabled(int effect, boolean state) {
		mEffects[effect].setEnabled(state);
	}
	
	public void saveEffectState(int effect) {
		SharedPreferences.Editor editor = mEffectsPrefs.edit();
		mEffects[effect].saveState(editor);
		editor.commit();
	}
	
	public boolean isEffectEnabled(int effect) {
		return mEffects[effect].isEnabled();
	}
	
	public void ajustEffectParam(int effect, int what, float arg) {
		mEffects[effect].ajustParam(what, arg);
	}
	
	public float getEffectParamValue(int effect, int what) {
		return mEffects[effect].getParamValue(what);
	}
		
	public void apply(int chan) {
		for(AudioEffect effect : mEffects) {
			effect.apply(chan);
		}
	}
	
}
