/*
 * Builds the lists of equalizer presets shown to the user and stores the custom ones. Built-in
 * presets are made in code. The single custom-unsafe preset is kept as a string in a private
 * SharedPreferences file, and is copied once from per-effect keys of an older AudioEffects
 * preference file when that string is absent. Named custom presets are one file each in a private
 * app directory, holding the preset's toString() form and read back through Preset.parse. Each
 * loader appends to a collection the caller supplies, so the caller sets the order by the sequence
 * of calls, and savePreset picks the store from the preset's mode.
 */
package com.ellevik.newplayer.settings.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.audio.AudioEffects;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collection;

public final class PresetTools {
	
	/**
	 * Name of the private directory for named custom presets; also reused as the SharedPreferences
	 * key under which the custom-unsafe preset string is kept.
	 */
	private static final String DIR = "AdvancedAudioFx";

	/**
	 * SharedPreferences file that holds the custom-unsafe preset string.
	 */
	private static final String ORI_PREF_NAME = "PresetTools";
	
	/**
	 * Appends a zero-gain default preset and then the fixed predefined ones, in declaration order,
	 * creating fresh Preset objects on every call. As the copy in loadCustomUnsafeEqPreset shows,
	 * the constructor arguments run: name, EQ on, ten EQ gains, compressor on, five compressor
	 * values, bass boost on and value, treble boost on and value, mode.
	 */
	public static void loadDefaultEqPresets(Context ctx, Collection<Preset> to) {
		final Preset def = makeZeroPreset(ctx.getString(R.string.item_default), Preset.MODE_DEFAULT);
		to.add(def);
		final Preset classical = new Preset("Classical", true, new float[] {
			0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -7.1f, -7.1f, -7.1f, -9.2f
		}, true, new float[]{
			0,-15,3,100,200
		}, false, 0, 
		false, 0.0f, Preset.MODE_PREDEF);
		to.add(classical);
		
		final Preset pop = new Preset("Pop", true, new float[] {
			-1.8f, 4.8f, 7.3f, 8.0f, 5.6f, 0.0f, -2.7f, -2.7f, -1.5f, -1.5f
		}, true, new float[]{
			0,-15,3,100,200
		}, false, 0, 
		false, 0.0f, Preset.MODE_PREDEF);
		to.add(pop);
		
		
		final Preset softbass = new Preset("Soft bass", true, new float[] {
			3.9f, 4.7f, 4.6f, 1.6f, 0.0f, -0.6f, -3.0f, -3.0f, -2.4f, 0.0f
		}, true, new float[]{
			0,-15,2,28,500
		}, false, 0, 
		false, 0.0f, Preset.MODE_PREDEF);
		to.add(softbass);
		
		
		final Preset softbasstreble = new Preset("Soft bass and treble", true, new float[] {
			3.9f, 4.7f, 4.6f, 1.6f, 0.0f, -0.6f, -3.0f, -3.0f, -1.4f, 7.3f
		}, true, new float[]{
			0,-15,2,28,500
		}, false, 0, 
		false, 0.0f, Preset.MODE_PREDEF);
		to.add(softbasstreble);
		
		
		final Preset club = new Preset("Club", true, new float[] {
			0.0f, 0.0f, 8.3f, 5.6f, 5.5f, 3.2f, 0.0f, 0.0f, 0.0f, 0.0f
		}, true, new float[]{
			0,-15,2,100,560
		}, false, 0, 
		false, 0.0f, Preset.MODE_PREDEF);
		to.add(club);
		
		
		final Preset dance = new Preset("Dance", true, new float[] {
			9.6f, 7.3f, 2.9f, 0.0f, 0.0f, -5.6f, -7.1f, -7.0f, 0.0f, 0.0f
		}, true, new float[]{
			0,-15,2,26,690
		}, false, 0, 
		false, 0.0f, Preset.MODE_PREDEF);
		to.add(dance);
		
		
		// Dark electro and MyPreset5 turn treble boost on while leaving bass boost off.
		final Preset dark = new Preset("Dark electro", true, new float[] {
			1.8f, 4.0f, 6.4f, 4.0f, 1.5f, 0.0f, -2.8f, -5.7f, -3.6f, 8.6f
		}, true, new float[]{
			2,-15,2,227,505
		}, false, 0, 
		true, 4.8f, Preset.MODE_PREDEF);
		to.add(dark);
		
		
		final Preset mypreset5 = new Preset("MyPreset5", true, new float[] {
			0f, 0.0f, 4.6f, 0.2f, 0.0f, 0f, -3.0f, -4.9f, -2.4f, 9.1f
		}, true, new float[]{
			2,-15,2,326,550
		}, false, 0, 
		true, 2.2f, Preset.MODE_PREDEF);
		to.add(mypreset5);
		
		
		final Preset party = new Preset("Party", true, new float[] {
			7.3f, 7.3f, 0.0f, 0.0f, 0f, 0.0f, 0f, 0.0f, 7.3f, 7.3f
		}, true, new float[]{
			0,-15,2,35,545
		}, false, 0, 
		false, 0.0f, Preset.MODE_PREDEF);
		to.add(party);
		
		
		final Preset softrock = new Preset("Soft rock", true, new float[] {
			4.0f, 4.0f, 2.4f, 0.0f, -4.0f, -5.6f, -3.5f, 0.0f, 2.1f, 8.7f
		}, true, new float[]{
			0,-15,3,100,525
		}, false, 0, 
		false, 0.0f, Preset.MODE_PREDEF);
		to.add(softrock);

		// Clear bass turns bass boost on at 4.6; Clear bass and treble also turns treble boost on
		// at 5.
		final Preset clearbass = new Preset("Clear bass", true, new float[] {
			7f, 7.3f, 7.3f, 0f, 0f, -3.7f, -4f, -5.8f, 0f, 0f
		}, true, new float[]{
			0,-15,2,11,640
		}, true, 4.6f, 
		false, 0.0f, Preset.MODE_PREDEF);
		to.add(clearbass);
		
		
		final Preset clearbasst = new Preset("Clear bass and treble", true, new float[] {
			7f, 7.3f, 7.3f, 0f, 0f, -3.7f, -4f, -5.8f, 2.3f, 9.3f
		}, true, new float[]{
			0,-15,2,11,640
		}, true, 4.6f, 
		true, 5f, Preset.MODE_PREDEF);
		to.add(clearbasst);
	}
	
	/**
	 * Adds exactly one custom-unsafe preset. It first tries the string under key DIR in
	 * ORI_PREF_NAME. Only if that key is absent does it try the older AudioEffects keys, and
	 * otherwise it uses a zero preset. If the stored string exists but fails to parse, the older
	 * keys are not tried and the zero preset is used.
	 */
	public static void loadCustomUnsafeEqPreset(Context ctx, Collection<Preset> to) {
		final SharedPreferences ori = ctx.getSharedPreferences(ORI_PREF_NAME, Context.MODE_PRIVATE);
		final String oriPresetData = ori.getString(DIR, null);
		final Preset legacy;
		if (oriPresetData != null) {
			try {
				// The parsed preset is rebuilt rather than added as is, so its name comes from the
				// current string resource and its mode is forced to MODE_CUSTOM_UNSAFE whatever
				// the stored string says.
				legacy = Preset.parse(oriPresetData);
				to.add(new Preset(ctx.getString(R.string.effectspanel_custom_prst), legacy.isEQEnabled(), legacy.getEQValues(), 
						legacy.isCompressorEnabled(), legacy.getCompressorValues(), legacy.isBassBoostEnabled(), 
						legacy.getBassBoostValue(), legacy.isTrebleBoostEnabled(), legacy.getTrebleBoostValue(), Preset.MODE_CUSTOM_UNSAFE));
				return;
			} catch (Exception ex) {
				Log.d("PresetTools", ORI_PREF_NAME + ex.toString());
			}
		} else {
			Preset parsed = null;
			try {
				parsed = parseLegacy(ctx);
			} catch (NumberFormatException ex) {
				Log.d("PresetTools", ORI_PREF_NAME + ex.toString());
			}
			legacy = parsed;
			if (legacy != null) {
				// The preset's mode is custom-unsafe, so saving writes it under key DIR in
				// ORI_PREF_NAME, and later calls take the first branch instead of reading the old
				// keys again.
				savePreset(ctx, legacy);
				to.add(legacy);
				return;
			}
		}
		
		// Nothing usable was stored: fall back to an empty custom preset
		final Preset dummy = makeZeroPreset(ctx.getString(R.string.effectspanel_custom_prst), Preset.MODE_CUSTOM_UNSAFE);
		to.add(dummy);
	}

	/**
	 * Preset with EQ and compressor enabled, all ten gains 0 from the fresh float array, the same
	 * compressor values as Classical, and both boosts off.
	 */
	private static Preset makeZeroPreset(String name, int mode) {
		return new Preset(name, true, new float[10], true, new float[]{
			0,-15,3,100,200
		}, false, 0, 
			false, 0.0f, mode);
	}
	
	/**
	 * Reads four space-separated strings from the AudioEffects preference file. Returns null if
	 * any key is missing or has the wrong token count, and a non-numeric token throws
	 * NumberFormatException, which the caller catches. Example: "true 1 0 0 0 0 0 0 0 0 -2" splits
	 * into 11 tokens, giving EQ on and gains 1 through -2.
	 */
	private static Preset parseLegacy(Context context) {
		
	    final SharedPreferences sp = context.getSharedPreferences(AudioEffects.class.getSimpleName(), Context.MODE_PRIVATE);
	   
	    String data;
	    
	    if ((data = sp.getString("ParametricEq10", null)) == null) {
	     return null;
	    }
	    String[] savedState = data.split(" ");
	    if (savedState.length != 11) return null;
	    // Boolean.valueOf gives true only for "true" in any letter case; any other token, such as
	    // "1", reads as false and never throws.
	    boolean eqenabled = Boolean.valueOf(savedState[0]);
	    float[] eqGains = new float[10];
	    for (int i = 1; i < 11; ++i) {
	      eqGains[i - 1] = Float.valueOf(savedState[i]);
	    }
	    float[] compressParams;
	    if ((data = sp.getString("COMPRESSOR2", null)) == null) {
	     return null;
	    }
	    savedState = data.split(" ");
	    // The compressor string is an enabled flag plus five values, six tokens in all.
	    if (savedState.length != 6) return null;
	    boolean compressor = Boolean.valueOf(savedState[0]);
	    compressParams = new float[5];
	    for (int i = 1; i < 6; ++i) {
	      compressParams[i - 1] = Float.valueOf(savedState[i]);
	    }
	    boolean bassBoostEnable;
	    float bassBoostVal;
	    if ((data = sp.getString("BASS_BOOSTER", null)) == null) {
	      return null;
	    }
	    savedState = data.split(" ");
	    // Each booster string is an enabled flag and one value.
	    if (savedState.length != 2) return null;
	    bassBoostEnable = Boolean.valueOf(savedState[0]);
	    bassBoostVal = Float.valueOf(savedState[1]);
	    boolean trebleBoostEnable;
	    float trebleBoostVal;
	    if ((data = sp.getString("TREBLE_BOOSTER", null)) == null) {
	     return null;
	    }
	    savedState = data.split(" ");
	    if (savedState.length != 2) return null;
	    trebleBoostEnable = Boolean.valueOf(savedState[0]);
	    trebleBoostVal = Float.valueOf(savedState[1]);
	    
	    return new Preset(context.getString(R.string.effectspanel_custom_prst), eqenabled, eqGains, compressor, compressParams, 
	    		bassBoostEnable, bassBoostVal, trebleBoostEnable, trebleBoostVal, Preset.MODE_CUSTOM_UNSAFE);
	  }
	
	/**
	 * Appends one preset per file, in whatever order listFiles returns them. Returns without
	 * change when the directory is empty or cannot be listed.
	 */
	public static void loadCustomEqPresets(Context ctx, Collection<Preset> to) {
		final File presetDir = ctx.getDir(DIR, Context.MODE_PRIVATE);
		final File[] presets = presetDir.listFiles();
		if (presets == null || presets.length == 0) {
			return;
		}
		for (int i = 0, n = presets.length; i < n; i++) {
			final File presetFile = presets[i];
			final String pString = readFromFile(ctx, presetFile.getAbsolutePath());
			// An empty file is deleted. readFromFile also returns an empty string when a read
			// fails, so an unreadable file is deleted too.
			if (TextUtils.isEmpty(pString)) {
				presetFile.delete();
			} else {
				try {
					// A file whose content fails to parse stays on disk and is left out of the
					// list.
					final Preset preset = Preset.parse(pString);
					to.add(preset);
				} catch (Exception ex) {
					// unparseable presets are skipped
				}
				
			}
			
		}
	}
	
	/**
	 * MODE_CUSTOM_UNSAFE goes to SharedPreferences with a synchronous commit, and MODE_CUSTOM goes
	 * to a file named after the preset. Any other mode, such as default or predefined, matches no
	 * case and is not stored.
	 */
	public static void savePreset(Context ctx, Preset preset) {
		switch (preset.getMode()) {
		case Preset.MODE_CUSTOM_UNSAFE: {
			final SharedPreferences ori = ctx.getSharedPreferences(ORI_PREF_NAME, Context.MODE_PRIVATE);
			ori.edit().putString(DIR, preset.toString()).commit();
			break;
		}
		case Preset.MODE_CUSTOM: {
			final File presetDir = ctx.getDir(DIR, Context.MODE_PRIVATE);
			// The preset name is the file name, so two custom presets with the same name overwrite
			// each other, and deletePreset finds the file by that same name.
			final File presetFile = new File(presetDir, preset.getName());
			if (presetFile.exists()) {
				presetFile.delete();
			}
			writeToFile(ctx, preset.toString(), presetFile.getAbsolutePath());
			break;
		}
		}
	}
	
	/**
	 * Returns true only if a file named after the preset existed and was deleted. The
	 * custom-unsafe preset in SharedPreferences is never touched here.
	 */
	public static boolean deletePreset(Context ctx, Preset preset) {
		final File presetDir = ctx.getDir(DIR, Context.MODE_PRIVATE);
		final File presetFile = new File(presetDir, preset.getName());
		if (presetFile.exists()) {
			return presetFile.delete();
		}
		return false;
	}
	/**
	 * Writes with the platform default charset, and failures are only logged, so callers get no
	 * signal.
	 */
	private static void writeToFile(Context ctx, String data, String path) {
		try {
			final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(path));
			try {
				outputStreamWriter.write(data);
			} finally {
				outputStreamWriter.close();
			}
		}
		catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		} 
	}

	/**
	 * Joins all lines with no separators, so line breaks in the stored text are dropped. Returns
	 * an empty string when the file is missing or a read fails.
	 */
	private static String readFromFile(Context ctx, String path) {
		String ret = "";
		try {
			final InputStream inputStream = new FileInputStream(path);
			
			if ( inputStream != null ) {
				final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				
				final StringBuilder stringBuilder = new StringBuilder();
				String receiveString = "";
				
				try {
					while ( (receiveString = bufferedReader.readLine()) != null ) {
						stringBuilder.append(receiveString);
					}
				} finally {
					// Closing in finally releases the file even when readLine throws.
					inputStream.close();
				}
				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			Log.e("PresetTools", "File not found: " + e.toString());
		}
		catch (IOException e) {
			Log.e("PresetTools", "Can not read file: " + e.toString());
		}
		return ret;
	}
	
	
}
