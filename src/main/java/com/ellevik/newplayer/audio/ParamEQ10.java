/*
 * Runs a ten-band parametric equalizer as ten separate BASS DX8 param-EQ effects on one channel,
 * one per band. The gains per band index and an enabled flag are persisted as one preference
 * string. apply and setEnabled create all ten effects, or remove them, and record their handles in
 * mEqBands. ajustParam then changes a single band through the handle stored for it. With channel
 * 0, no effect exists and only the stored gains change.
 */
package com.ellevik.newplayer.audio;

import android.content.SharedPreferences;

import com.un4seen.bass.BASS;

import java.util.Arrays;

public final class ParamEQ10 implements AudioEffects.AudioEffect {

	private static final String PrefsTag = "ParametricEq10";
	private static final int prio = 4;
	/**
	 * The bandwidth given to every band when its effect is created.
	 */
	private static final float bandWidth = 12f;

	public static final int EqBandGain32Hz = 0;
	public static final int EqBandGain64Hz = 1;
	public static final int EqBandGain128Hz = 2;
	public static final int EqBandGain256Hz = 3;
	public static final int EqBandGain512Hz = 4;
	public static final int EqBandGain1000Hz = 5;
	public static final int EqBandGain2000Hz = 6;
	public static final int EqBandGain4000Hz = 7;
	public static final int EqBandGain8000Hz = 8;
	public static final int EqBandGain16000Hz = 9;

	/**
	 * Maps band index 0..9 to its center frequency in Hz, doubling at each step up to 512 and then
	 * from 1000. Any other index gives 0.
	 */
	public static final float getCenterFreq(int band) {
		switch (band) {
		case EqBandGain32Hz:
			return 32f;
		case EqBandGain64Hz:
			return 64f;
		case EqBandGain128Hz:
			return 128f;
		case EqBandGain256Hz:
			return 256f;
		case EqBandGain512Hz:
			return 512f;
		case EqBandGain1000Hz:
			return 1000f;
		case EqBandGain2000Hz:
			return 2000f;
		case EqBandGain4000Hz:
			return 4000f;
		case EqBandGain8000Hz:
			return 8000f;
		case EqBandGain16000Hz:
			return 16000f;
		default:
			return 0f;
		}
	}

	private int mCurrentChan;

	/**
	 * One effect handle per band index, 0 while no effect exists. It is filled only by setUpFx and
	 * zeroed by detach.
	 */
	private final int[] mEqBands = new int[10];
	private final float[] mEqBandsGain = new float[10];

	private boolean isEnabled = true;

	ParamEQ10() {
	}

	public void restoreState(SharedPreferences prefs) {
		String s = prefs.getString(PrefsTag, null);
		if (s != null) {
			String[] pat = s.split(" ");
			// Needs eleven tokens: the flag, then ten gains in band order. Other counts are
			// ignored, and a bad number throws NumberFormatException after the earlier bands have
			// been set.
			if (pat.length == 11) {
				isEnabled = Boolean.valueOf(pat[0]);
				for(int i = 1; i < 11; ++i) {
					mEqBandsGain[i-1] = Float.valueOf(pat[i]);			
				}
			}
		}
	}

	public void saveState(SharedPreferences.Editor editor) {
		StringBuilder sb = new StringBuilder();
		sb.append(isEnabled);
		for(float f : mEqBandsGain) {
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

	/**
	 * Clamped once for every band, so -20 becomes -15. Unlike the other effects, the gain is
	 * stored and sent even when it has not changed. An unknown band index stores nothing.
	 */
	public void ajustParam(int what, float arg) {
		if (arg < -15f)
			arg = -15f;
		if (arg > 15f)
			arg = 15f;
		int bandFx;

		switch (what) {
		case EqBandGain32Hz: {
			mEqBandsGain[EqBandGain32Hz] = arg;
			bandFx = mEqBands[EqBandGain32Hz];
			ajustGain(bandFx, arg);
			break;
		}
		case EqBandGain64Hz: {
			mEqBandsGain[EqBandGain64Hz] = arg;
			bandFx = mEqBands[EqBandGain64Hz];
			ajustGain(bandFx, arg);
			break;
		}
		case EqBandGain128Hz: {
			mEqBandsGain[EqBandGain128Hz] = arg;
			bandFx = mEqBands[EqBandGain128Hz];
			ajustGain(bandFx, arg);
			break;
		}
		case EqBandGain256Hz: {
			mEqBandsGain[EqBandGain256Hz] = arg;
			bandFx = mEqBands[EqBandGain256Hz];
			ajustGain(bandFx, arg);
			break;
		}
		case EqBandGain512Hz: {
			mEqBandsGain[EqBandGain512Hz] = arg;
			bandFx = mEqBands[EqBandGain512Hz];
			ajustGain(bandFx, arg);
			break;
		}
		case EqBandGain1000Hz: {
			mEqBandsGain[EqBandGain1000Hz] = arg;
			bandFx = mEqBands[EqBandGain1000Hz];
			ajustGain(bandFx, arg);
			break;
		}
		case EqBandGain2000Hz: {
			mEqBandsGain[EqBandGain2000Hz] = arg;
			bandFx = mEqBands[EqBandGain2000Hz];
			ajustGain(bandFx, arg);
			break;
		}
		case EqBandGain4000Hz: {
			mEqBandsGain[EqBandGain4000Hz] = arg;
			bandFx = mEqBands[EqBandGain4000Hz];
			ajustGain(bandFx, arg);
			break;
		}
		case EqBandGain8000Hz: {
			mEqBandsGain[EqBandGain8000Hz] = arg;
			bandFx = mEqBands[EqBandGain8000Hz];
			ajustGain(bandFx, arg);
			break;
		}
		case EqBandGain16000Hz: {
			mEqBandsGain[EqBandGain16000Hz] = arg;
			bandFx = mEqBands[EqBandGain16000Hz];
			ajustGain(bandFx, arg);
			break;
		}
		}

	}

	public float getParamValue(int what) {
		switch (what) {
		case EqBandGain32Hz:
			return mEqBandsGain[EqBandGain32Hz];
		case EqBandGain64Hz:
			return mEqBandsGain[EqBandGain64Hz];
		case EqBandGain128Hz:
			return mEqBandsGain[EqBandGain128Hz];
		case EqBandGain256Hz:
			return mEqBandsGain[EqBandGain256Hz];
		case EqBandGain512Hz:
			return mEqBandsGain[EqBandGain512Hz];
		case EqBandGain1000Hz:
			return mEqBandsGain[EqBandGain1000Hz];
		case EqBandGain2000Hz:
			return mEqBandsGain[EqBandGain2000Hz];
		case EqBandGain4000Hz:
			return mEqBandsGain[EqBandGain4000Hz];
		case EqBandGain8000Hz:
			return mEqBandsGain[EqBandGain8000Hz];
		case EqBandGain16000Hz:
			return mEqBandsGain[EqBandGain16000Hz];
		default:
			return 0f;
		}
	}

	public void apply(int chan) {
		if (mCurrentChan != chan) {
			mCurrentChan = chan;
			if (isEnabled) {
				setUpFx();
			}
		}
	}

	private void setUpFx() {
		if (mCurrentChan == 0) {
			Arrays.fill(mEqBands, 0);
		} else {
			BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
			p.fBandwidth = bandWidth;
			// Each pass adds a new effect at the same priority. For example, i = 5 gets a 1000 Hz
			// center with gain mEqBandsGain[5].
			for (int i = 0; i < 10; i++) {
				mEqBands[i] = BASS.BASS_ChannelSetFX(mCurrentChan, BASS.BASS_FX_DX8_PARAMEQ, prio);
				p.fCenter = getCenterFreq(i);
				p.fGain = mEqBandsGain[i];
				BASS.BASS_FXSetParameters(mEqBands[i], p);
			}
		}
	}

	private void detach() {
		if (mCurrentChan != 0) {
			// Removes every band's handle from the channel. The array is then zeroed, even with no
			// channel, so handles never outlive detach.
			for (int i = 0; i < 10; ++i) {
				BASS.BASS_ChannelRemoveFX(mCurrentChan, mEqBands[i]);
			}
		}
		Arrays.fill(mEqBands, 0);
	}

	/**
	 * handle comes from mEqBands. When that band has no live effect, the read fails and nothing is
	 * sent.
	 */
	private void ajustGain(int handle, float value) {
		if (mCurrentChan != 0 && isEnabled) {
			BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
			if (BASS.BASS_FXGetParameters(handle, p)) {
				if (p.fGain != value) {
					p.fGain = value;
					BASS.BASS_FXSetParameters(handle, p);
				}
			}
		}
	}
}
