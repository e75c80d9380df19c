/*
 * Shows a ten-band equalizer as seek bars with gain labels and an on/off check box, and keeps it
 * in step with the ParamEQ10 effect through MusicUtils. The gains and the enabled flag live in
 * mEqBandsGain and mEqEnabled. They are loaded from the effect once the host's service is ready,
 * or restored from saved state, and only then are the views bound. Moving a slider writes that
 * band straight to the effect and asks the host to switch to its custom preset. Presets pushed by
 * the host overwrite the state, apply it to the effect, save it and redraw the views.
 */
package com.ellevik.newplayer.settings.effects;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.audio.AudioEffects;
import com.ellevik.newplayer.audio.ParamEQ10;
import com.ellevik.newplayer.classes.MusicUtils;

public class EqualizerFragment extends Fragment implements AdvacedEffectsActivity.presetClient,
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Set in onAttach, where the cast requires the hosting activity to be an
	 * AdvacedEffectsActivity.
	 */
	private AdvacedEffectsActivity mHost;
	
	private View mEqRoot;

	private CheckBox eqToggle;

	private boolean mEqEnabled = true;

	/**
	 * Gain per band in decibels, with indexes 0 to 9 matching eqBand, eqBandT and eqFreqs.
	 */
	private float[] mEqBandsGain;
	
	private SeekBar[] eqBand = new SeekBar[10];
	private TextView[] eqBandT = new TextView[10];

	/**
	 * True once gains were read from the effect or restored; until then preset changes are ignored
	 * and no gains are saved.
	 */
	private boolean mWasInit;
	
	final int[] eqFreqs = new int[10];
	
	String db, HZ;

	public void onAttach(Activity activity){
		super.onAttach(activity);
		mHost = (AdvacedEffectsActivity) activity;
		// Registers for onPresetChanged calls whenever the host changes the active preset.
		mHost.addPresetConsumer(this);
		db = mHost.getString(R.string.audio_decibels);
		HZ = mHost.getString(R.string.audio_hertz);
	};
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null){
        	mWasInit = savedInstanceState.getBoolean("eq_init", false);
        	mEqEnabled = savedInstanceState.getBoolean("eq_enabled", true);
            mEqBandsGain = savedInstanceState.getFloatArray("eq_bands");
        }
      
        // With no saved array (first start, or state saved before init), all ten bands start at 0
        // dB.
        if (mEqBandsGain == null)
        	mEqBandsGain = new float[10];
        
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.equalizer_fragment, null);
		mEqRoot = fragment.findViewById(R.id.eq_content);
		
		if (mWasInit){
			setUpEq10();
		} else {
			// Without restored state, the views are bound only after the host's service is
			// available, since initValues reads the live effect.
			mHost.runWorkerAfterService(new Runnable(){
				@Override
				public void run() {
					initValues();
					setUpEq10();
				}});
		}
		
		return fragment;
	}
	
	public void onSaveInstanceState(Bundle outcicle){
		super.onSaveInstanceState(outcicle);
		outcicle.putBoolean("eq_init", mWasInit);
		if (mWasInit){
			outcicle.putBoolean("eq_enabled", mEqEnabled);
			outcicle.putFloatArray("eq_bands", mEqBandsGain);
		}
	}
	
	private void slideToCustom(){
		// Posted to the view's queue, so the host switches to its custom preset after the current
		// listener callback has returned.
		mEqRoot.post(new Runnable(){
			public void run(){
				mHost.slideToCustom();
			}
		});
	}
	
	private void initValues(){
		mEqEnabled = MusicUtils.isEffectEnabled(AudioEffects.ParamEQ10);
		for (int i = 0; i < 10;++i)
			mEqBandsGain[i] = MusicUtils.getEffectParamValue(AudioEffects.ParamEQ10, i);
		mWasInit = true;
	}
	
	private void setUpEq10(){
		
		eqBand[0] = (SeekBar) mEqRoot.findViewById(R.id.eq_seek_value0);
		eqBand[1] = (SeekBar) mEqRoot.findViewById(R.id.eq_seek_value1);
		eqBand[2] = (SeekBar) mEqRoot.findViewById(R.id.eq_seek_value2);
		eqBand[3] = (SeekBar) mEqRoot.findViewById(R.id.eq_seek_value3);
		eqBand[4] = (SeekBar) mEqRoot.findViewById(R.id.eq_seek_value4);
		eqBand[5] = (SeekBar) mEqRoot.findViewById(R.id.eq_seek_value5);
		eqBand[6] = (SeekBar) mEqRoot.findViewById(R.id.eq_seek_value6);
		eqBand[7] = (SeekBar) mEqRoot.findViewById(R.id.eq_seek_value7);
		eqBand[8] = (SeekBar) mEqRoot.findViewById(R.id.eq_seek_value8);
		eqBand[9] = (SeekBar) mEqRoot.findViewById(R.id.eq_seek_value9);
		
		eqBandT[0] = (TextView) mEqRoot.findViewById(R.id.eq_text_value0);
		eqBandT[1] = (TextView) mEqRoot.findViewById(R.id.eq_text_value1);
		eqBandT[2] = (TextView) mEqRoot.findViewById(R.id.eq_text_value2);
		eqBandT[3] = (TextView) mEqRoot.findViewById(R.id.eq_text_value3);
		eqBandT[4] = (TextView) mEqRoot.findViewById(R.id.eq_text_value4);
		eqBandT[5] = (TextView) mEqRoot.findViewById(R.id.eq_text_value5);
		eqBandT[6] = (TextView) mEqRoot.findViewById(R.id.eq_text_value6);
		eqBandT[7] = (TextView) mEqRoot.findViewById(R.id.eq_text_value7);
		eqBandT[8] = (TextView) mEqRoot.findViewById(R.id.eq_text_value8);
		eqBandT[9] = (TextView) mEqRoot.findViewById(R.id.eq_text_value9);

		for (int i = 0; i < 10; ++i) {
			eqFreqs[i] = (int) ParamEQ10.getCenterFreq(i);
			eqBandT[i].setText(eqFreqs[i] + " Hz: " + mEqBandsGain[i] + " db");
			eqBand[i].setEnabled(mEqEnabled);
			// Progress 0..300 maps to -15..+15 dB in 0.1 dB steps: a gain of 3.5 gives 150 + 35 =
			// 185.
			eqBand[i].setMax(300);
			eqBand[i].setProgress((int)(150 + mEqBandsGain[i]*10));
			eqBand[i].setOnSeekBarChangeListener(this);
		}
		
		eqToggle = (CheckBox) mEqRoot.findViewById(R.id.eq_toggle);
		eqToggle.setChecked(mEqEnabled);
		eqToggle.setOnCheckedChangeListener(this);
	}
	
	private void UpdateEq10(){
		for (int i = 0; i < 10; ++i){
			eqBandT[i].setText(eqFreqs[i] + " " + HZ + ": " + mEqBandsGain[i] +  " " + db);
			eqBand[i].setEnabled(mEqEnabled);
			// setProgress here reaches onProgressChanged with fromUser false, so the value is not
			// written back to the effect.
			eqBand[i].setProgress((int)(150 + mEqBandsGain[i]*10));
		}
		// The listener is detached so that setting the box from a preset does not run
		// onCheckedChanged, which would call slideToCustom and flip the preset to custom.
		eqToggle.setOnCheckedChangeListener(null);
		eqToggle.setChecked(mEqEnabled);
		eqToggle.setOnCheckedChangeListener(this);
	}

	@Override
	public void onPresetChanged(Preset preset) {
		if (mWasInit){
			// getEQValues returns a copy, so later slider edits do not change the preset's own
			// array.
			mEqBandsGain = preset.getEQValues();
			mEqEnabled = preset.isEQEnabled();
			MusicUtils.setEffectEnabled(AudioEffects.ParamEQ10, mEqEnabled);
			for (int i = 0; i < 10;++i)
				MusicUtils.adjustEffectParam(AudioEffects.ParamEQ10, i ,mEqBandsGain[i]);
			MusicUtils.saveEffectState(AudioEffects.ParamEQ10);
			UpdateEq10();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Inverse of the mapping in setUpEq10: progress 185 gives (185 - 150) / 10 = 3.5 dB.
			float eq = (-150 + progress) / 10f;
			if (eq < -15)
				eq = -15;
			if (eq > 15)
				eq = 15;

			// The band index comes from the seek bar's tag, so each bar's tag must be the string
			// of its index.
			int i = Integer.valueOf((String) seekBar.getTag());
			mEqBandsGain[i] = eq;

			eqBandT[i].setText(eqFreqs[i] + " " + HZ + ": " + mEqBandsGain[i] +  " " + db);
			MusicUtils.adjustEffectParam(AudioEffects.ParamEQ10, i, mEqBandsGain[i]);
			slideToCustom();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mEqEnabled = isChecked;
		// Only the enabled flag reaches the effect here; unlike onPresetChanged, no
		// saveEffectState call follows.
		MusicUtils.setEffectEnabled(AudioEffects.ParamEQ10, mEqEnabled);
		for (SeekBar band : eqBand)
			band.setEnabled(mEqEnabled);
		slideToCustom();
	}

}
