/*
 * Keeps five compressor settings and an enabled flag, persists them as one space-separated
 * preference string, and copies them onto a BASS_FX compressor on the current channel. apply
 * builds the effect when the channel changes and the compressor is enabled. setEnabled adds or
 * removes the effect while a channel is set, and ajustParam clamps one setting and then pushes all
 * five to the live effect. With channel 0, only the stored values change.
 */
package com.ellevik.newplayer.audio;

import android.content.SharedPreferences;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

public final class Compressor implements AudioEffects.AudioEffect {

	private static final String PrefsTag = "COMPRESSOR2";
	private static final int prio = 3;
	
	public static final int Gain = 0;
	public static final int Threshold = 1;// -15f
	public static final int Ratio = 2;// 3f
	public static final int Attack = 3;// 100f
	public static final int Release = 4;// 200f

	private int mCurrentChan;

	private int mCompressor = 0;
	/**
	 * Indexed by the constants Gain to Release. The defaults are 0, -15, 3, 100 and 200, and they
	 * are saved in this order after the enabled flag.
	 */
	private float[] mParams = { 0f, -15f, 3f, 100f, 200f };
	
	private boolean isEnabled = true;

	Compressor() {
	}

	public void restoreState(SharedPreferences prefs) {
		String s = prefs.getString(PrefsTag, null);
		if (s != null) {
			String[] pat = s.split(" ");
			// Needs exactly six tokens: the flag, then the five settings, for example "true 0.0
			// -15.0 3.0 100.0 200.0". Other token counts are ignored. A bad number throws after
			// the fields before it have already been set.
			if (pat.length == 6) {
				isEnabled = Boolean.valueOf(pat[0]);
				for(int i = 1; i < 6; ++i)
					mParams[i-1] = Float.valueOf(pat[i]);
			}
		}
	}

	public void saveState(SharedPreferences.Editor editor) {
		StringBuilder sb = new StringBuilder();
		sb.append(isEnabled);
		for(float f : mParams) {
			sb.append(" ");
			sb.append(f);
		}
		editor.putString(PrefsTag, sb.toString());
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
		case Gain:
			// The ranges are gain -10..10, threshold -60..0, ratio 1..10, and attack and release
			// 1..1000 each. Only a value that changes after clamping triggers UpdateCompressor.
			if (arg > 10f)
				arg = 10f;
			if (arg < -10f)
				arg = -10f;
			if (mParams[Gain] != arg) {
				mParams[Gain] = arg;
				UpdateCompressor();
			}
			break;
		case Threshold:
			if (arg > 0f)
				arg = 0f;
			if (arg < -60f)
				arg = -60f;
			if (mParams[Threshold] != arg) {
				mParams[Threshold] = arg;
				UpdateCompressor();
			}
			break;
		case Ratio:
			if (arg > 10f)
				arg = 10f;
			if (arg < 1f)
				arg = 1f;
			if (mParams[Ratio] != arg) {
				mParams[Ratio] = arg;
				UpdateCompressor();
			}
			break;
		case Attack:
			if (arg > 1000f)
				arg = 1000f;
			if (arg < 1f)
				arg = 1f;
			if (mParams[Attack] != arg) {
				mParams[Attack] = arg;
				UpdateCompressor();
			}
			break;
		case Release:
			if (arg > 1000f)
				arg = 1000f;
			if (arg < 1f)
				arg = 1f;
			if (mParams[Release] != arg) {
				mParams[Release] = arg;
				UpdateCompressor();
			}
			break;
		}
	}

	public float getParamValue(int what) {
		switch (what) {
		case Gain:
			return mParams[Gain];
		case Threshold:
			return mParams[Threshold];
		case Ratio:
			return mParams[Ratio];
		case Attack:
			return mParams[Attack];
		case Release:
			return mParams[Release];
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
			mCompressor = 0;
		} else {
			mCompressor = BASS.BASS_ChannelSetFX(mCurrentChan,BASS_FX.BASS_FX_BFX_COMPRESSOR2,prio);

			BASS_FX.BASS_BFX_COMPRESSOR2 c = new BASS_FX.BASS_BFX_COMPRESSOR2();
			// Starts from the effect's current parameters, so fields not set here keep their
			// values. If the read fails, the new effect keeps its own defaults instead of mParams.
			if (BASS.BASS_FXGetParameters(mCompressor, c)) {
				c.fGain = mParams[Gain];
				c.fThreshold = mParams[Threshold];
				c.fRatio = mParams[Ratio];
				c.fAttack = mParams[Attack];
				c.fRelease = mParams[Release];
				BASS.BASS_FXSetParameters(mCompressor, c);
			}
		}
	}

	private void detach() {
		if (mCurrentChan != 0) {
			BASS.BASS_ChannelRemoveFX(mCurrentChan, mCompressor);
		}
		mCompressor = 0;
	}

	private void UpdateCompressor() {
		// Does nothing without a channel or while disabled. The values wait in mParams until
		// setUpFx runs.
		if (mCurrentChan != 0 && isEnabled) {
			BASS_FX.BASS_BFX_COMPRESSOR2 c = new BASS_FX.BASS_BFX_COMPRESSOR2();
			if (BASS.BASS_FXGetParameters(mCompressor, c)) {
				c.fGain = mParams[Gain];
				c.fThreshold = mParams[Threshold];
				c.fRatio = mParams[Ratio];
				c.fAttack = mParams[Attack];
				c.fRelease = mParams[Release];
				BASS.BASS_FXSetParameters(mCompressor, c);
			}
		}
	}
}
