/*
 * Stand-in for BASSmix, the mixer add-on of the native BASS engine (see BASS for why and how). A
 * mixer is a decoding stream that sums its unpaused sources, each resampled to the mixer's rate and
 * scaled by its volume envelope, volume and pan attributes. A mixer with no source giving data
 * stalls: BASS_ChannelGetData returns 0. A source's syncs fire as the mixer pulls its data.
 */
package com.un4seen.bass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BASSmix {

	public static final int BASS_MIXER_PAUSE = 0x20000;
	public static final int BASS_MIXER_DOWNMIX = 0x400000;
	public static final int BASS_MIXER_ENV_VOL = 2;

	/** pos is in bytes of the mixer's output, counted from when the envelope is set. */
	public static class BASS_MIXER_NODE {
		public long pos;
		public float value;

		public BASS_MIXER_NODE(long pos, float value) {
			this.pos = pos;
			this.value = value;
		}
	}

	public static int BASS_Mixer_GetVersion() {
		return 0x02040b00;
	}

	public static int BASS_Mixer_StreamCreate(int freq, int chans, int flags) {
		synchronized (BASS.class) {
			return BASS.add(new Mix(freq, chans, flags));
		}
	}

	public static boolean BASS_Mixer_StreamAddChannel(int handle, int channel, int flags) {
		synchronized (BASS.class) {
			final BASS.Chan mixer = BASS.chan(handle), source = BASS.chan(channel);
			if (!(mixer instanceof Mix) || source == null) {
				BASS.setError(BASS.BASS_ERROR_HANDLE);
				return false;
			}
			if (source.mixer != null) {
				source.mixer.sources.remove(source);
			}
			source.mixer = (Mix) mixer;
			source.mixFlags = flags;
			source.envelope = null;
			source.phase = 0;
			source.mixer.sources.add(source);
			return true;
		}
	}

	public static boolean BASS_Mixer_ChannelRemove(int handle) {
		synchronized (BASS.class) {
			final BASS.Chan source = source(handle);
			if (source == null) {
				return false;
			}
			source.mixer.sources.remove(source);
			source.mixer = null;
			return true;
		}
	}

	/** Sets the flags in mask to those in flags; returns the source's new flags. */
	public static int BASS_Mixer_ChannelFlags(int handle, int flags, int mask) {
		synchronized (BASS.class) {
			final BASS.Chan source = source(handle);
			if (source == null) {
				return -1;
			}
			source.mixFlags = source.mixFlags & ~mask | flags & mask;
			return source.mixFlags;
		}
	}

	/** Only the volume envelope exists here; no nodes removes it. */
	public static boolean BASS_Mixer_ChannelSetEnvelope(int handle, int type, BASS_MIXER_NODE[] nodes, int count) {
		synchronized (BASS.class) {
			final BASS.Chan source = source(handle);
			if (source == null) {
				return false;
			}
			source.envelope = count > 0 ? Arrays.copyOf(nodes, count) : null;
			source.envelopePos = 0;
			return true;
		}
	}

	/**
	 * Returns the envelope position, or -1 when there is none. The native library also writes the
	 * current volume into value; a java.lang.Float cannot be changed, so here it keeps the caller's.
	 */
	public static long BASS_Mixer_ChannelGetEnvelopePos(int handle, int type, Float value) {
		synchronized (BASS.class) {
			final BASS.Chan source = source(handle);
			if (source == null || source.envelope == null) {
				BASS.setError(source == null ? BASS.BASS_ERROR_HANDLE : BASS.BASS_ERROR_NOTAVAIL);
				return -1;
			}
			return source.envelopePos;
		}
	}

	private static BASS.Chan source(int handle) {
		final BASS.Chan c = BASS.chan(handle);
		if (c == null || c.mixer == null) {
			BASS.setError(BASS.BASS_ERROR_HANDLE);
			return null;
		}
		return c;
	}

	private static float envelope(BASS.Chan source) {
		final BASS_MIXER_NODE[] env = source.envelope;
		if (env == null) {
			return 1f;
		}
		final long at = source.envelopePos;
		if (at <= env[0].pos) {
			return env[0].value;
		}
		for (int i = 1; i < env.length; i++) {
			if (at < env[i].pos) {
				return env[i - 1].value + (env[i].value - env[i - 1].value) * (at - env[i - 1].pos) / (env[i].pos - env[i - 1].pos);
			}
		}
		return env[env.length - 1].value;
	}

	static final class Mix extends BASS.Chan {
		final List<BASS.Chan> sources = new ArrayList<BASS.Chan>();

		Mix(int freq, int chans, int flags) {
			super(freq, chans, flags, 0x10800);
		}

		/**
		 * Each source is read at its own rate (its BASS_ATTRIB_FREQ if set) and picked nearest
		 * sample by sample; its channels map onto the mixer's in turn (mono to both, the rest
		 * downmixed to the first ones). Returns the most frames any source gave.
		 */
		@Override
		int decode(float[] out, int count) {
			Arrays.fill(out, 0, count * chans, 0f);
			int made = 0;
			for (BASS.Chan s : new ArrayList<BASS.Chan>(sources)) {
				if ((s.mixFlags & BASS_MIXER_PAUSE) != 0 || s.ended) {
					continue;
				}
				final double step = s.attrib(BASS.BASS_ATTRIB_FREQ, s.freq) / freq;
				final int need = (int) (s.phase + count * step);
				final float[] in = new float[need * s.chans];
				final int got = BASS.read(s, in, need);
				final float volume = s.attrib(BASS.BASS_ATTRIB_VOL, 1f), pan = s.attrib(BASS.BASS_ATTRIB_PAN, 0f);
				int i = 0;
				for (int k; i < count && (k = (int) (s.phase + i * step)) < got; i++) {
					final float v = volume * envelope(s);
					s.envelopePos += frameBytes();
					for (int ch = 0; ch < chans; ch++) {
						out[i * chans + ch] += in[k * s.chans + ch % s.chans] * v * Math.min(1f, ch == 0 ? 1 - pan : 1 + pan);
					}
				}
				s.phase += i * step - Math.max(got, 0);
				made = Math.max(made, i);
			}
			return made;
		}

		@Override
		void close() {
			for (BASS.Chan s : sources) {
				s.mixer = null;
			}
		}
	}
}
