/*
 * Keeps a treble shelf gain and an enabled flag, which is off by default, persists them as one
 * preference string, and mirrors them onto a BASS_FX biquad high-shelf filter on the current
 * channel. apply builds the filter when the channel changes, setEnabled adds or removes it while a
 * channel is set, and ajustParam clamps the gain and rewrites it on the live filter. Channel 0
 * means there is no channel, so the BASS calls are skipped.
 */
package com.ellevik.newplayer.audio;

import android.content.SharedPreferences;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

public final class TrebleBoost implements AudioEffects.AudioEffect {

	private static final String PrefsTag = "TREBLE_BOOSTER";
	private static final int prio = 5;

	public static final int BoostGain = 0;

	private int mCurrentChan;

	/**
	 * Handle of the filter on mCurrentChan, or 0 while none is attached.
	 */
	private int mTrebleBoost = 0;
	private float mGain = 0;

	private boolean isEnabled = false;

	TrebleBoost() {
	}

	public void restoreState(SharedPreferences prefs) {
		String s = prefs.getString(PrefsTag, null);
		if (s != null) {
			String[] pat = s.split(" ");
			// The format is "enabled gain", for example "false 4.5". Any other token count leaves
			// both fields unchanged, and a gain that is not a number throws NumberFormatException.
			if (pat.length == 2) {
				isEnabled = Boolean.valueOf(pat[0]);
				mGain = Float.valueOf(pat[1]);
			}
		}
	}

	public void saveState(SharedPreferences.Editor editor) {
		editor.putString(PrefsTag, isEnabled + " " + mGain);
	}

	public void setEnabled(boolean state) {
		if (isEnabled != state) {
			isEnabled = state;
			if (mCurrentChan != 0) {
				if (isEnabled) {
					setUpFx();
				} else {
					detach();
				}
			}
		}
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void ajustParam(int what, float arg) {
		switch (what) {
		case BoostGain:
			// Clamped to -15..15, so -18 becomes -15. An unchanged value skips the BASS call.
			if (arg < -15f)
				arg = -15f;
			if (arg > 15f)
				arg = 15f;
			if (mGain != arg) {
				mGain = arg;
				ajustGain();
			}
			break;
		}
	}

	public float getParamValue(int what) {
		switch (what) {
		case BoostGain:
			return mGain;
		default:
			return 0f;
		}
	}

	public void apply(int chan) {
		if (mCurrentChan != chan) {
			mCurrentChan = chan;
			if (isEnabled)
				setUpFx();
		}
	}

	private void setUpFx() {
		if (mCurrentChan == 0) {
			mTrebleBoost = 0;
		} else {
			mTrebleBoost = BASS.BASS_ChannelSetFX(mCurrentChan,BASS_FX.BASS_FX_BFX_BQF, prio);
			BASS_FX.BASS_BFX_BQF params = new BASS_FX.BASS_BFX_BQF();
			// A high shelf at 12500 Hz with slope 0.5 on all channels, so mGain raises or cuts
			// only the range above the corner.
			params.lFilter = BASS_FX.BASS_BFX_BQF_HIGHSHELF;
			params.fCenter = 12500f;
			params.fGain = mGain;
			params.fS = 0.5f;
			params.lChannel = BASS_FX.BASS_BFX_CHANALL;
			BASS.BASS_FXSetParameters(mTrebleBoost, params);
		}
	}

	private void detach() {
		if (mCurrentChan != 0)
			BASS.BASS_ChannelRemoveFX(mCurrentChan, mTrebleBoost);
		mTrebleBoost = 0;
	}

	private void ajustGain() {
		if (mCurrentChan != 0 && isEnabled) {
			BASS_FX.BASS_BFX_BQF params = new BASS_FX.BASS_BFX_BQF();
			// Reads the live parameters and writes back only the gain. If the read fails, the
			// stored gain is used the next time setUpFx runs.
			if (BASS.BASS_FXGetParameters(mTrebleBoost, params)) {
				if (params.fGain != mGain) {
					params.fGain = mGain;
					BASS.BASS_FXSetParameters(mTrebleBoost, params);
				}
			}
		}
	}
}
