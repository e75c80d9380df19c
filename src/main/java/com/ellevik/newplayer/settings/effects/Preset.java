/*
 * Immutable set of audio effect settings with a name and a mode, convertible to and from one
 * comma-separated text line. toString writes the name, then the equalizer, compressor, bass boost
 * and treble boost sections, each as an on flag followed by space-separated values, and finally
 * the mode. parse reads that layout back, and equals and hashCode both compare that text. The
 * array getters return copies.
 */
package com.ellevik.newplayer.settings.effects;

import java.util.Arrays;

public final class Preset {

	private final String Name;
	private final boolean eq;
	private final float[] EqValues;
	private final boolean Compressor;
	private final float[] CompressValues;
	private final boolean BassBoost;
	private final float BassBoostValue;
	private final boolean TrebleBoost;
	private final float TrebleBoostValue;
	private final int Mode;
	
	public static final int 
	MODE_DEFAULT 		= 0,
	MODE_CUSTOM_UNSAFE 	= 1,
	MODE_CUSTOM			= 2,
	MODE_PREDEF			= 4;

	
	public Preset(String name,boolean eq,float[] param_eq,
			boolean compressor,float[] compress_args,
			boolean bassBoost,float BassBoostVal,
			boolean trebleBoost, float trebleBoostVal, int mode){
		Name = name;
		this.eq = eq;
		EqValues = param_eq;
		Compressor = compressor;
		CompressValues = compress_args;
		BassBoost = bassBoost;
		BassBoostValue = BassBoostVal;
		TrebleBoost = trebleBoost;
		TrebleBoostValue = trebleBoostVal;
		Mode = mode;
	}
	
	public String getName(){
		return Name;
	}
	
	public int getMode(){
		return Mode;
	}
	
	public boolean isEQEnabled(){
		return eq;
	}
	
	public float[] getEQValues(){
		return Arrays.copyOf(EqValues, EqValues.length);
	}
	
	public boolean isCompressorEnabled(){
		return Compressor;
	}
	
	public float[] getCompressorValues(){
		return Arrays.copyOf(CompressValues, CompressValues.length);
	}
	
	public boolean isBassBoostEnabled(){
		return BassBoost;
	}
	
	public float getBassBoostValue(){
		return BassBoostValue;
	}
	
	public boolean isTrebleBoostEnabled(){
		return TrebleBoost;
	}
	
	public float getTrebleBoostValue(){
		return TrebleBoostValue;
	}
	
	/**
	 * Shape: "Name,true g1 ... g10,false c1 ... c5,true 5.0,false 0.0,2". Only the first ten
	 * equalizer values are written, while every compressor value is written, and parse accepts
	 * exactly five.
	 */
	public String toString(){
		StringBuilder save = new StringBuilder();
		
		save.append(Name);save.append(",");

		save.append(eq);
		for (int i = 0; i < 10; ++i){
			save.append(" "); save.append(EqValues[i]);
		}save.append(",");

		save.append(Compressor);
		for (float j : CompressValues){
			save.append(" "); save.append(j);
		}save.append(",");

		save.append(BassBoost);
		save.append(" "); save.append(BassBoostValue); save.append(",");
		
		save.append(TrebleBoost);
		save.append(" "); save.append(TrebleBoostValue); save.append(",");
		
		save.append(Mode);
		return save.toString();
	}
	
	public int hashCode(){
		return toString().hashCode();
	}
	
	/**
	 * Two presets are equal when their toString text matches, so the name, the mode and each float
	 * as printed all count.
	 */
	public boolean equals(Object other){
		if (other == null || other.getClass() != Preset.class)
			return false;
		if (other == this)
			return true;
		return this.toString().equals(other.toString());
	}
	
	/**
	 * Copies the settings under a new name and mode; both presets share the same arrays, while the
	 * getters still hand out copies.
	 */
	public Preset to(String name, int mode){
		return new Preset(name, eq, EqValues, Compressor, CompressValues, BassBoost, BassBoostValue, TrebleBoost, TrebleBoostValue, mode);
	}

	public static Preset parse(String pString) throws IllegalArgumentException{
		// The name may itself hold commas, so the five settings sections are taken from the end.
		int cut = pString.length();
		// Each pass finds the comma before the previous one, so after five passes cut points at
		// the comma ending the name. For "A,B,eq,comp,bass,treb,2" it lands on the comma after
		// "A,B".
		for (int k = 0; k < 5; ++k)
			cut = pString.lastIndexOf(',', cut - 1);
		// With fewer than five commas, lastIndexOf yields -1; clamping to 0 makes the whole string
		// the sections, which then fails the count check below.
		cut = Math.max(cut, 0);
		// The leading comma gives an empty first element, so a well-formed line splits into six
		// parts with the sections at indexes 1 to 5.
		String[] parts = pString.substring(cut).split(",");
		if (parts.length != 6)
			throw new IllegalArgumentException("bad_parts " + parts.length);

		String name = pString.substring(0, cut);
		String[] Params;
		int i;

		Params = parts[1].split(" ");
		// The equalizer section is a flag plus ten gains, so eleven tokens.
		if (Params.length != 11)
			throw new IllegalArgumentException("bad_parts_eq " + Params.length);
		// Boolean.valueOf gives false for any text other than "true", ignoring case.
		boolean isEqOn = Boolean.valueOf (Params[0]);
		float[] eqValues = new float[10];
		for(i = 1; i < 11;++i){
			// Float.valueOf throws NumberFormatException, itself an IllegalArgumentException, on a
			// malformed number.
			eqValues[i-1] = Float.valueOf(Params[i]);
		}

		Params = parts[2].split(" ");
		if (Params.length != 6)
			throw new IllegalArgumentException("bad_parts_compressor " + Params.length);
		boolean isCompressorOn = Boolean.valueOf (Params[0]);
		float[] CompressValues = new float[5];
		for (i = 1; i < 6;++i){
			CompressValues[i-1] = Float.valueOf(Params[i]);
		}

		Params = parts[3].split(" ");
		if (Params.length != 2)
			throw new IllegalArgumentException("bad_parts_BassBoost " + Params.length);
		boolean isBassBoostOn = Boolean.valueOf (Params[0]);
		float BassBoostVal = Float.valueOf(Params[1]);

		Params = parts[4].split(" ");
		if (Params.length != 2)
			throw new IllegalArgumentException("bad_parts_TrebleBoost " + Params.length);
		boolean isTrebleBoostOn = Boolean.valueOf (Params[0]);
		float TrebleBoostVal = Float.valueOf(Params[1]);

		// A malformed mode likewise throws NumberFormatException.
		int mode = Integer.valueOf(parts[5]);

		return new Preset(name, isEqOn, eqValues, isCompressorOn, 
				CompressValues, isBassBoostOn, BassBoostVal, isTrebleBoostOn, TrebleBoostVal, mode);
	}

}
