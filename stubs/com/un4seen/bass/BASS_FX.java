/*
 * Stand-in for BASS_FX, the effects add-on of the native BASS engine (see BASS for why). It names the
 * effect types and parameter structs the project sets; BASS keeps their parameters and reads them
 * back, it does not apply them.
 */
package com.un4seen.bass;

public class BASS_FX {

	public static final int BASS_FX_BFX_VOLUME = 0x10003;
	public static final int BASS_FX_BFX_COMPRESSOR2 = 0x10011;
	public static final int BASS_FX_BFX_BQF = 0x10013;

	public static final int BASS_BFX_BQF_LOWSHELF = 7;
	public static final int BASS_BFX_BQF_HIGHSHELF = 8;
	public static final int BASS_BFX_CHANALL = -1;

	public static class BASS_BFX_VOLUME {
		public int lChannel;
		public float fVolume;
	}

	public static class BASS_BFX_BQF {
		public int lFilter;
		public float fCenter, fGain, fS;
		public int lChannel;
	}

	public static class BASS_BFX_COMPRESSOR2 {
		public float fGain, fThreshold, fRatio, fAttack, fRelease;
	}

	public static int BASS_FX_GetVersion() {
		return 0x02040c00;
	}
}
