/*
 * Keeps a preamp volume between 0 and 1 (default 0.5) and an enabled flag, persisted as "enabled
 * volume", and writes the volume into a BASS_FX volume effect. setEnabled adds or removes the
 * effect only while mCurrentChan is nonzero, and ajustParam clamps the value and updates the live
 * effect. While mCurrentChan is 0, only the stored values change.
 */
package com.ellevik.newplayer.audio;

import android.content.SharedPreferences;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

public final class Preamp implements AudioEffects.AudioEffect {

	private static final String PrefsTag = "ManualPreampVol";
	private static final int prio = 6;

	public static final int PreampGain = 0;

	private int mCurrentChan;

	/**
	 * Handle of the volume effect, or 0 when none is attached.
	 */
	private int mPreamp = 0;
	private float mGain = 0.5f;

	private boolean isEnabled = true;

	Preamp() {
	}

	public void restoreState(SharedPreferences prefs) {
		String s = prefs.getString(PrefsTag, null);
		if (s != null) {
			String[] pat = s.split(" ");
			// Exactly two tokens are needed, for example "true 0.5". Other counts leave the fields
			// unchanged.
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
		case PreampGain:
			// Clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0. An unchanged value skips the
			// update.
			if (arg < 0f)
				arg = 0f;
			if (arg > 1f)
				arg = 1f;
			if (mGain != arg) {
				mGain = arg;
				ajustGain();
			}
			break;
		}
	}

	public float getParamValue(int what) {
		switch (what) {
		case PreampGain:
			return mGain;
		default:
			return 0f;
		}
	}

	public void apply(int chan) {
	}

	private void setUpFx() {
		if (mCurrentChan == 0) {
			mPreamp = 0;
		} else {
			mPreamp = BASS.BASS_ChannelSetFX(mCurrentChan,BASS_FX.BASS_FX_BFX_VOLUME, prio);
			BASS_FX.BASS_BFX_VOLUME pv = new BASS_FX.BASS_BFX_VOLUME();
			pv.lChannel = 0;
			pv.fVolume = mGain;
			BASS.BASS_FXSetParameters(mPreamp, pv);
		}
	}

	private void detach() {
		// Removes the effect only when a channel is set, then clears the handle in every case.
		if (mCurrentChan != 0) {
			BASS.BASS_ChannelRemoveFX(mCurrentChan, mPreamp);
		}
		mPreamp = 0;
	}

	private void ajustGain() {
		if (mCurrentChan != 0 && isEnabled) {
			BASS_FX.BASS_BFX_VOLUME pv = new BASS_FX.BASS_BFX_VOLUME();
			// Reads the live volume and writes it back only when it differs from mGain. A failed
			// read leaves the effect untouched.
			if (BASS.BASS_FXGetParameters(mPreamp, pv)) {
				if (pv.fVolume != mGain) {
					pv.fVolume = mGain;
					BASS.BASS_FXSetParameters(mPreamp, pv);
				}
			}
		}
	}
}
