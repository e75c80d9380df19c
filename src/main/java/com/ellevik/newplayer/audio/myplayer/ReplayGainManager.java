/*
 * Reads ReplayGain track and album gain and peak values from a file's tags through BASS and turns
 * them into a channel volume. A lookup first checks a per-path LRU cache. On a miss it reads the
 * tags of an open channel, using Vorbis-style comments for OGG and FLAC streams and ID3v2 TXXX
 * frames for other streams. Files without usable values get a shared default instance, which is
 * cached too. getGainControlConfiguration builds a GainController from PlayerConfigs, and its
 * apply method sets the BASS volume attribute from a ReplayGain.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.support.v4.util.SparseArrayCompat;
import android.util.Log;

import android.support.v4.util.LruCache;
import com.ellevik.newplayer.mp3agic.AbstractID3v2Tag;
import com.ellevik.newplayer.mp3agic.ID3v2TXXXFrameData;
import com.ellevik.newplayer.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.un4seen.bass.BASS;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Set;

final class ReplayGainManager {

	private ReplayGainManager() {
	}

	/**
	 * Keyed by file path with room for 10 entries; failures are cached as defaultGAin, so a file
	 * without tags is not reopened until it is evicted.
	 */
	private static final LruCache<String, ReplayGain> CachedGains = new LruCache<String, ReplayGain>(10);

	public static final class ReplayGain {
		public static final int REPLAYGAIN_TRACK_GAIN = 0;
		public static final int REPLAYGAIN_TRACK_PEAK = 1;
		public static final int REPLAYGAIN_ALBUM_GAIN = 2;
		public static final int REPLAYGAIN_ALBUM_PEAK = 3;
		/**
		 * Marks a missing value; readers compare against it with ==.
		 */
		public static final float REPLAYGAIN_UNSPECIFIED = Float.MIN_VALUE;

		/**
		 * Indexed by the four constants above.
		 */
		private final float[] gains;

		ReplayGain(float[] v) {
			this.gains = v;
		}

		public float getValue(int which) {
			return gains[which];
		}

		/**
		 * True only for the shared default instance; a result built from tags with some values
		 * missing is not empty.
		 */
		public boolean isEmpty() {
			return this == defaultGAin;
		}
	}

	private static final ReplayGain defaultGAin = new ReplayGain(new float[] { ReplayGain.REPLAYGAIN_UNSPECIFIED,
			ReplayGain.REPLAYGAIN_UNSPECIFIED, ReplayGain.REPLAYGAIN_UNSPECIFIED, ReplayGain.REPLAYGAIN_UNSPECIFIED });

	/**
	 * Opens a decode-only stream just to read its tags and frees it afterwards; a file BASS cannot
	 * open gets the default.
	 */
	public static final ReplayGain getReplayGainForFile(String file) {

		ReplayGain res = CachedGains.get(file);

		if (res == null) {
			final int chan = BASS.BASS_StreamCreateFile(file, 0, 0, BASS.BASS_STREAM_DECODE);
			if (chan != 0) {
				res = extractReplayGain(chan);
				BASS.BASS_StreamFree(chan);
			} else {
				res = defaultGAin;
			}

			CachedGains.put(file, res);
		}

		return res;
	}

	/**
	 * The caller owns chan and it is not freed here; on a cache hit chan is not read at all.
	 */
	public static final ReplayGain getReplayGainForFile(String file, int chan) {

		ReplayGain res = CachedGains.get(file);

		if (res == null) {
			res = extractReplayGain(chan);
			CachedGains.put(file, res);
		}

		return res;
	}

	private static final ReplayGain extractReplayGain(int chan) {

		ReplayGain res;

		final BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();

		if (!BASS.BASS_ChannelGetInfo(chan, info))
			res = defaultGAin;
		else {
			// OGG and FLAC types carry Vorbis-style comments; every other type is tried as ID3v2.
			switch (info.ctype) {
			case BASS.BASS_CTYPE_STREAM_OGG:
			case 0x10900: // FLAC
			case 0x10901: // OGG FLAC
				res = extractReplayGainOGG(chan);
				break;
			default:
				res = extractReplayGainID3V2(chan);
				break;
			}
		}

		return res;
	}

	private static final ReplayGain extractReplayGainID3V2(int chan) {
		final ReplayGain res;

		ByteBuffer tags = (ByteBuffer) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_ID3V2);

		if (tags == null)
			res = defaultGAin;
		else {
			AbstractID3v2Tag tag = null;
			try {
				byte[] data = new byte[tags.remaining()];
				tags.get(data);

				tag = ID3v2TagFactory.createTag(data);
				Log.d("ReplayGainManager", "tag: " + tag.getClass().getSimpleName());
			} catch (NoSuchTagException | UnsupportedTagException | InvalidDataException ignored) {
			} catch (OutOfMemoryError error) {
				System.gc();
			}

			if (tag == null)
				res = defaultGAin;
			else {
				final Set<ID3v2TXXXFrameData> GainCandidateFrames = tag.geUserDefinedInformation();

				if (GainCandidateFrames == null || GainCandidateFrames.isEmpty())
					res = defaultGAin;
				else {
					int numFrames = 0;
					final SparseArrayCompat<ID3v2TXXXFrameData> GainFrames = new SparseArrayCompat<ID3v2TXXXFrameData>(
							4);

					for (ID3v2TXXXFrameData frame : GainCandidateFrames) {
						final String descr = frame.getDescription().toString();
						if (descr != null) {
							final int key = keyForGain(descr);
							if (key != -1) {
								GainFrames.append(key, frame);
								numFrames++;
							}
						}
					}

					if (numFrames == 0)
						res = defaultGAin;
					else {
						// Each index equals a ReplayGain constant; a key with no frame yields
						// null, which parseGain turns into REPLAYGAIN_UNSPECIFIED.
						float[] gains = new float[4];

						StringBuilder gainss = new StringBuilder();
						for (int i = 0; i < gains.length; i++) {
							gains[i] = parseGain(GainFrames.get(i));
							gainss.append("  ").append(gains[i]);
						}

						Log.d("ReplayGainManager", "Replay gain found! " + gainss.toString());

						res = new ReplayGain(gains);
					}
				}
			}
		}

		return res;
	}

	private static final ReplayGain extractReplayGainOGG(final int chan) {

		final ReplayGain res;
		String[] ogg = null;

		try {
			ogg = (String[]) BASS.BASS_ChannelGetTags(chan, BASS.BASS_TAG_OGG);
		} catch (Throwable e) {
			System.gc();
		}

		if (ogg == null)
			res = defaultGAin;
		else {
			int cnt = 0;
			float[] gains = new float[] { ReplayGain.REPLAYGAIN_UNSPECIFIED, ReplayGain.REPLAYGAIN_UNSPECIFIED,
					ReplayGain.REPLAYGAIN_UNSPECIFIED, ReplayGain.REPLAYGAIN_UNSPECIFIED };

			// Each comment has the form KEY=value; idx > 0 skips entries with an empty key, and a
			// repeated key overwrites the earlier value. Example: "REPLAYGAIN_TRACK_GAIN=-6.5 dB"
			// sets index 0 to -6.5.
			for (String oggComment : ogg) {
				final int idx = oggComment.indexOf('=');
				if (idx > 0) {
					final String Key = oggComment.substring(0, idx);
					final int rpgKey = keyForGain(Key);
					if (rpgKey != -1) {
						gains[rpgKey] = parseGain(oggComment.substring(idx + 1, oggComment.length()));
						cnt++;
					}
				}
			}

			res = cnt == 0 ? defaultGAin : new ReplayGain(gains);
		}
		return res;
	}

	private static final int keyForGain(String key) {
		final int res;

		// Matches case-insensitively with the root locale, so lower-case keys are found too;
		// unknown keys give -1.
		switch (key.toUpperCase(Locale.ROOT)) {
		case "REPLAYGAIN_TRACK_PEAK":
			res = ReplayGain.REPLAYGAIN_TRACK_PEAK;
			break;
		case "REPLAYGAIN_TRACK_GAIN":
			res = ReplayGain.REPLAYGAIN_TRACK_GAIN;
			break;
		case "REPLAYGAIN_ALBUM_PEAK":
			res = ReplayGain.REPLAYGAIN_ALBUM_PEAK;
			break;
		case "REPLAYGAIN_ALBUM_GAIN":
			res = ReplayGain.REPLAYGAIN_ALBUM_GAIN;
			break;
		default:
			res = -1;
		}

		return res;
	}

	private static final float parseGain(final ID3v2TXXXFrameData frame) {

		float res;

		if (frame == null)
			res = ReplayGain.REPLAYGAIN_UNSPECIFIED;
		else {
			final String rawValue = frame.getContent().toString();

			if (rawValue == null)
				res = ReplayGain.REPLAYGAIN_UNSPECIFIED;
			else {
				try {
					// Keeps only digits, dots and minus signs, e.g. "+3.20 dB" becomes "3.20";
					// text that still cannot be parsed gives REPLAYGAIN_UNSPECIFIED.
					final String value = rawValue.replaceAll("[^0-9.-]", "");
					res = Float.parseFloat(value);
				} catch (Exception e) {
					Log.d("ReplayGainManager", "error parsing gain:  " + e);
					res = ReplayGain.REPLAYGAIN_UNSPECIFIED;
				}
			}
		}

		return res;
	}

	/**
	 * Same stripping and parsing rule as the frame overload, used for OGG comment values.
	 */
	private static final float parseGain(String rawValue) {

		float res;
		try {
			final String value = rawValue.replaceAll("[^0-9.-]", "");
			res = Float.parseFloat(value);
		} catch (Exception e) {
			Log.d("ReplayGainManager", "error parsing gain:  " + e);
			res = ReplayGain.REPLAYGAIN_UNSPECIFIED;
		}

		return res;
	}

	/**
	 * Returns null when ReplayGain is disabled, so callers must check before applying.
	 */
	public static GainController getGainControlConfiguration(final PlayerConfigs config) {

		final GainController controller;

		if (!config.enableReplayGain())
			controller = null;
		else {
			final int GainPointer;
			final int fallBackGainPointer;
			final int PeakPointer;
			final int fallbackPeakPointer;

			// Every source setting currently selects track gain and track peak, with fallbacks
			// equal to the primaries.
			switch (config.getReplayGainSource()) {
			default:
				GainPointer = ReplayGain.REPLAYGAIN_TRACK_GAIN;
				fallBackGainPointer = ReplayGain.REPLAYGAIN_TRACK_GAIN;
				PeakPointer = ReplayGain.REPLAYGAIN_TRACK_PEAK;
				fallbackPeakPointer = ReplayGain.REPLAYGAIN_TRACK_PEAK;
				break;
			}

			controller = new GainController(GainPointer, fallBackGainPointer, PeakPointer, fallbackPeakPointer,
					config.enablePeakClipPrevention(), config.getReplayGainDefaultTrackGain(),
					config.getReplayGainPreamp());
		}

		return controller;

	}

	public static final class GainController {

		private final int GainPointer;
		private final int fallbackGainPointer;

		private final int PeakPointer;
		private final int fallbackPeakPointer;

		private final boolean PreventCliping;
		private final int defaultGain;
		private final int Preamp;

		GainController(int GainPointer, int fallbackGainPointer, int PeakPointer, int fallbackPeakPointer,
				boolean PreventCliping, int deafultGain, int Preamp) {
			this.GainPointer = GainPointer;
			this.fallbackGainPointer = fallbackGainPointer;
			this.PeakPointer = PeakPointer;
			this.fallbackPeakPointer = fallbackPeakPointer;
			this.PreventCliping = PreventCliping;
			this.defaultGain = deafultGain;
			this.Preamp = Preamp;
		}

		/**
		 * The gain comes from the primary index, then the fallback, then defaultGain, and Preamp
		 * is added in dB. Example: -6 dB with preamp 0 gives 10^(-6/20) ≈ 0.501. +6 dB gives
		 * 1.995, which clip prevention with a peak of 0.9 caps at 1/0.9 ≈ 1.111.
		 */
		public void apply(ReplayGain gain, int channel) {
			float srcGain = gain.getValue(GainPointer);

			if (srcGain == ReplayGain.REPLAYGAIN_UNSPECIFIED) {
				srcGain = gain.getValue(fallbackGainPointer);

				if (srcGain == ReplayGain.REPLAYGAIN_UNSPECIFIED)
					srcGain = defaultGain;
			}

			float totalGain = srcGain + Preamp;

			// 0 dB means unity volume, so the conversion is skipped.
			if (totalGain == 0)
				BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_VOL, 1.0f);
			else {
				// dB to linear volume
				totalGain = (float) Math.pow(10, totalGain / 20);

				if (PreventCliping) {
					float peak = gain.getValue(PeakPointer);

					if (peak == ReplayGain.REPLAYGAIN_UNSPECIFIED) {
						peak = gain.getValue(fallbackPeakPointer);
						if (peak == ReplayGain.REPLAYGAIN_UNSPECIFIED)
							peak = 1.0f;
					}

					// Caps the volume so peak times volume does not exceed 1.0; a missing peak
					// counts as 1.0, which caps the volume at unity.
					totalGain = Math.min(totalGain, 1.0f / peak);
				}

				BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_VOL, totalGain);
			}
		}

	}

}
