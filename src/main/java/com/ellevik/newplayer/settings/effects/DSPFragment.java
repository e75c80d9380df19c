/*
 * A settings screen for four audio effects: a five-parameter compressor, bass boost, treble boost
 * and balance. Field values mirror each effect's state and are filled from a saved Bundle, from
 * MusicUtils in init, or from a Preset. Once the host activity signals readiness, the controls are
 * built from these values. Each slider turns its progress into an effect value, clamps it, updates
 * its label and field, sends it with MusicUtils.adjustEffectParam and usually posts the host's
 * slideToCustom. onPresetChanged overwrites the fields, rebuilds the controls and pushes every
 * value back to the effects.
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
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.audio.AudioEffects;
import com.ellevik.newplayer.classes.MusicUtils;

/**
 * Registered with the host as a preset consumer, so the host can call onPresetChanged on it at any
 * point after onAttach.
 */
public class DSPFragment extends Fragment implements AdvacedEffectsActivity.presetClient{
	/**
	 * The attached activity; it supplies strings, the deferred start-up hook, slideToCustom and
	 * preset delivery.
	 */
	private AdvacedEffectsActivity mHost;
	/**
	 * True once the fields hold real effect state, either read by init or restored from a Bundle.
	 * Saving the values and applying presets both check it first.
	 */
	private boolean mWasInit;
	
	private boolean mCompEnabled=true;
    /**
     * Compressor values in the order gain, threshold, ratio, attack and release, matching the
     * effect's parameter indices 0 to 4. The listeners read this field rather than a captured
     * copy, so they keep working after onPresetChanged swaps in the preset's array.
     */
    private float[] mCompParams;
    
    private boolean mBBREnabled=false;
    private float mBBRVal=0;
    

    private boolean mTBREnabled=false;
    private float mTBRVal=0;
    
    private boolean mBalanceEnabled=false;
    private float mBalancePan=0;
 
    /**
     * Labels resolved once in onAttach and joined with the numbers each time a slider moves.
     */
    private String db,ms,BassBoostT,TrebleBoostT,CompressorG,CompressorTr,CompressorR,CompressorA,CompressorRl,Balance;
    
    /**
     * The dsp_content subtree set in onCreateView; every control lookup and the slideToCustom post
     * go through it, so setUpDsp can only run after onCreateView.
     */
    private View mEqRoot;
     
	@Override 
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The cast requires the host to be an AdvacedEffectsActivity; any other activity throws
		// ClassCastException here.
		mHost=(AdvacedEffectsActivity)activity;
		mHost.addPresetConsumer(this);
		db=mHost.getString(R.string.audio_decibels);
		ms=mHost.getString(R.string.audio_milliseconds);	
		
		BassBoostT=mHost.getString(R.string.audio_bbr_title);
		TrebleBoostT=mHost.getString(R.string.audio_tbr_title);
		CompressorG=mHost.getString(R.string.audio_compressor_gain);
		CompressorTr=mHost.getString(R.string.audio_compressor_tresh);
		CompressorR=mHost.getString(R.string.audio_compressor_ratio);
		CompressorA=mHost.getString(R.string.audio_compressor_attack);
		CompressorRl=mHost.getString(R.string.audio_compressor_release);
		Balance=mHost.getString(R.string.audio_balance_title);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
		// The Bundle is non-null only when the fragment is recreated, so a first start keeps the
		// field defaults.
		if(savedInstanceState!=null){
			mWasInit=savedInstanceState.getBoolean("dsp_init",false);
			mCompEnabled=savedInstanceState.getBoolean("cmp_enabled",true);
			// Null when the key is absent, which happens when the state was saved before init ran,
			// because onSaveInstanceState writes the values only when mWasInit is set.
			mCompParams=savedInstanceState.getFloatArray("cmp_prms");
			
			mBBREnabled=savedInstanceState.getBoolean("bb_enabled",false);
			mBBRVal=savedInstanceState.getFloat("bb_val",0);
			
			mTBREnabled=savedInstanceState.getBoolean("tb_enabled",false);
			mTBRVal=savedInstanceState.getFloat("tb_val",0);
			
			mBalanceEnabled=savedInstanceState.getBoolean("bl_enabled",false);
			mBalancePan=savedInstanceState.getFloat("bl_pan",0);
		}
		
		// Fallback compressor values: 0 dB gain, -15 dB threshold, 3:1 ratio, 100 ms attack and
		// 200 ms release.
		if(mCompParams==null)
			mCompParams=new float[]{0,-15,3,100,200};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,
			Bundle savedInstanceState){
		View view= inflater.inflate(R.layout.dsp_fragment,null);
		mEqRoot=view.findViewById(R.id.dsp_content);
		
		// With restored or already read state the controls are built at once. Otherwise the work
		// is handed to the host's runWorkerAfterService, and init reads the live effect state
		// before setUpDsp shows it.
		if(mWasInit){
			setUpDsp();
		}else{
		mHost.runWorkerAfterService(new Runnable(){
    				public void run(){
						init();
						setUpDsp();
    				}
    			});
		}
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outcicle){
		super.onSaveInstanceState(outcicle);
		// The flag is always written. A restore that finds it false skips the value keys and falls
		// back to the defaults.
		outcicle.putBoolean("dsp_init",mWasInit);
		
		if(mWasInit){
			outcicle.putBoolean("cmp_enabled",mCompEnabled);
			outcicle.putFloatArray("cmp_prms",mCompParams);
			
			outcicle.putBoolean("bb_enabled",mBBREnabled);
			outcicle.putFloat("bb_val",mBBRVal);
			
			outcicle.putBoolean("tb_enabled",mTBREnabled);
			outcicle.putFloat("tb_val",mTBRVal);
			
			outcicle.putBoolean("bl_enabled",mBalanceEnabled);
			outcicle.putFloat("bl_pan",mBalancePan);
		}
	}
	
    //sync activity and dsp
	private void init(){
	  
		// Each effect's enabled flag and parameters are read by index; compressor indices 0 to 4
		// fill mCompParams in place. mWasInit is set only after every read.
		mCompEnabled=MusicUtils.isEffectEnabled(AudioEffects.Compressor);
		mCompParams[0]=MusicUtils.getEffectParamValue(AudioEffects.Compressor,0);
		mCompParams[1]=MusicUtils.getEffectParamValue(AudioEffects.Compressor,1);
		mCompParams[2]=MusicUtils.getEffectParamValue(AudioEffects.Compressor,2);
		mCompParams[3]=MusicUtils.getEffectParamValue(AudioEffects.Compressor,3);
		mCompParams[4]=MusicUtils.getEffectParamValue(AudioEffects.Compressor,4);
		
		mBBREnabled=MusicUtils.isEffectEnabled(AudioEffects.BassBoost);
		mBBRVal=MusicUtils.getEffectParamValue(AudioEffects.BassBoost,0);
		
		mTBREnabled=MusicUtils.isEffectEnabled(AudioEffects.TrebleBoost);
		mTBRVal=MusicUtils.getEffectParamValue(AudioEffects.TrebleBoost,0);
		
		mBalanceEnabled=MusicUtils.isEffectEnabled(AudioEffects.Balance);
		mBalancePan=MusicUtils.getEffectParamValue(AudioEffects.Balance,0);
		
		mWasInit=true;
	}
	
	//posts the host's slideToCustom to the view's message queue
	private void slideToCustom(){
		// Posting to the view's queue makes the host's slide run after the current listener
		// callback returns, not inside it.
		mEqRoot.post(new Runnable(){
    				public void run(){
						mHost.slideToCustom();
    				}
    	});
	}
	
	/**
	 * Each step finds its views again and replaces their listeners. Calling this again, as
	 * onPresetChanged does, rebinds the controls instead of adding more listeners.
	 */
	private void setUpDsp(){
		setCompressor();
		setBassBoost();
		setTrebleBoost();
		setBalance();
	}
	
	private void setCompressor(){
		// The local arrays are captured by the listeners: the checkbox listener enables or
		// disables all five sliders through CompPrms, and each slider updates its own label
		// through CompPrmsT.
		SeekBar CompPrms[]=new SeekBar[5]; //0==gain,1==tresh,2==ratio,3==attack,4==release
		TextView CompPrmsT[]=new TextView[5];
		
		TextView GainBarT=(TextView)mEqRoot.findViewById(R.id.comp_gain);
		GainBarT.setText(CompressorG + ": "+mCompParams[0]+" "+db);
		CompPrmsT[0]=GainBarT;
        SeekBar GainBar=(SeekBar)mEqRoot.findViewById(R.id.comp_seek_gain);
        CompPrms[0]=GainBar;
        GainBar.setMax(200);
        GainBar.setEnabled(mCompEnabled);
        // Maps gain to progress as 100 + gain * 10, so 0 dB gives 100, -10 dB gives 0 and +10 dB
        // gives the maximum of 200.
        GainBar.setProgress((int)( 100f + +mCompParams[0] *10f));
    	GainBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
		@Override
       	public void onStopTrackingTouch(SeekBar seekBar){}
       	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar){}
		
		@Override  //-10db to +10db
      	 public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
        		if(fromUser){
        			// Inverse of the mapping above: progress 135 gives (135 - 100) / 10 = 3.5 dB.
        			// The clamps bound the result to ±10 dB.
        			float gain=((progress-100f)/10f);
        			if(gain<-10f) gain=-10f;
        			if(gain>10f) gain=10f;
        				mCompParams[0]=gain;
						CompPrmsT[0].setText(CompressorG + ": "+mCompParams[0]+" "+db);
        				MusicUtils.adjustEffectParam(AudioEffects.Compressor,0,gain);
						slideToCustom();
        			}
      		}
    	});
    	
    	TextView TrahsBarT=(TextView)mEqRoot.findViewById(R.id.comp_trash);
		TrahsBarT.setText(CompressorTr + ": "+mCompParams[1]+" "+db);
		CompPrmsT[1]=TrahsBarT;
        SeekBar TrahsBar=(SeekBar)mEqRoot.findViewById(R.id.comp_seek_trash);
        CompPrms[1]=TrahsBar;
        TrahsBar.setMax(60);
        TrahsBar.setEnabled(mCompEnabled);
        // The threshold is stored as a negative number and shown as its magnitude, so -15 dB sits
        // at progress 15.
        TrahsBar.setProgress((int)Math.abs(mCompParams[1]));
    	TrahsBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
		@Override
       	public void onStopTrackingTouch(SeekBar seekBar){}
       	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar){}
		
		@Override  //-60db to 0db
      	 public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
        		if(fromUser){
        			// Progress 15 becomes -15 dB. The clamps keep the result between -60 and 0 dB.
        			float Threshold=(float)-progress;
        			if(Threshold<-60f) Threshold=-60f;
        			if(Threshold>0) Threshold=0;
					mCompParams[1]=Threshold;
					CompPrmsT[1].setText(CompressorTr + ": "+mCompParams[1]+" "+db);
    				MusicUtils.adjustEffectParam(AudioEffects.Compressor,1,Threshold);
					slideToCustom();
        		}
      		}
    	});
    	
    	TextView RatioBarT=(TextView)mEqRoot.findViewById(R.id.comp_ratio);
		RatioBarT.setText(CompressorR + ": "+(int)mCompParams[2]+":1");
		CompPrmsT[2]=RatioBarT;
        SeekBar RatioBar=(SeekBar)mEqRoot.findViewById(R.id.comp_seek_ratio);
        CompPrms[2]=RatioBar;
        RatioBar.setMax(10);
        RatioBar.setEnabled(mCompEnabled);
        // Progress is the ratio minus one, so 3:1 sits at progress 2. Progress runs from 0 to 10,
        // and the listener clamps 10 + 1 down to 10.
        RatioBar.setProgress((int)mCompParams[2] - 1);
    	RatioBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
		@Override
       	public void onStopTrackingTouch(SeekBar seekBar){}
       	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar){}
		
		@Override  //1:1 to 10:1
      	 public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
        		if(fromUser){
        			float Ratio=progress+1;
        			if(Ratio<1) Ratio=1;
        			if(Ratio>10) Ratio=10;
					mCompParams[2]=Ratio;
					CompPrmsT[2].setText(CompressorR+ ": "+(int)mCompParams[2]+":1");
    				MusicUtils.adjustEffectParam(AudioEffects.Compressor,2,Ratio);
					slideToCustom();
        		}
      		}
    	});
    	
    	TextView AttackBarT=(TextView)mEqRoot.findViewById(R.id.comp_attack);
		AttackBarT.setText(CompressorA + ": "+(int)mCompParams[3]+" "+ms);
		CompPrmsT[3]=AttackBarT;
        SeekBar AttackBar=(SeekBar)mEqRoot.findViewById(R.id.comp_seek_attack);
        CompPrms[3]=AttackBar;
        AttackBar.setMax(1000);
        AttackBar.setEnabled(mCompEnabled);
        // Progress equals milliseconds one for one. Progress 0 is raised to 1 ms by the listener's
        // clamp.
        AttackBar.setProgress((int)mCompParams[3]);
    	AttackBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
		@Override
       	public void onStopTrackingTouch(SeekBar seekBar){}
       	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar){}
		
		@Override  //1ms to 1000ms
      	 public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
        		if(fromUser){
        			float Attack=(float)progress;
        			if(Attack<1f) Attack=1f;
        			if(Attack>1000f) Attack=1000f;
					mCompParams[3]=Attack;
					CompPrmsT[3].setText(CompressorA + ": "+(int)mCompParams[3]+" "+ms);
    				MusicUtils.adjustEffectParam(AudioEffects.Compressor,3,Attack);
					slideToCustom();
        		}
      		}
    	});
    	
    	TextView ReleaseBarT=(TextView)mEqRoot.findViewById(R.id.comp_release);
		ReleaseBarT.setText(CompressorRl+ ": "+(int)mCompParams[4]+" "+ms);
		CompPrmsT[4]=ReleaseBarT;
        SeekBar ReleaseBar=(SeekBar)mEqRoot.findViewById(R.id.comp_seek_release);
        CompPrms[4]=ReleaseBar;
        ReleaseBar.setMax(1000);
        ReleaseBar.setEnabled(mCompEnabled);
        // Same one-to-one millisecond mapping as attack, with the same clamp to 1 to 1000 ms.
        ReleaseBar.setProgress((int)mCompParams[4]);
    	ReleaseBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
		@Override
       	public void onStopTrackingTouch(SeekBar seekBar){}
       	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar){}
		
		@Override  //1ms to 1000ms
      	 public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
        		if(fromUser){
        			float Release=(float)progress;
        			if(Release<1f) Release=1f;
        			if(Release>1000f) Release=1000f;
					mCompParams[4]=Release;
					CompPrmsT[4].setText(CompressorRl + ": "+(int)mCompParams[4]+" "+ms);
    				MusicUtils.adjustEffectParam(AudioEffects.Compressor,4,Release);
					slideToCustom();
        		}
      		}
    	});
    	
    	// The listener is removed before setChecked so that showing the stored state does not fire
    	// onCheckedChanged. If it fired, it would write to the effect and post slideToCustom.
    	CheckBox compressorToggle=(CheckBox)mEqRoot.findViewById(R.id.compressor_toggle);
        compressorToggle.setOnCheckedChangeListener(null);
        compressorToggle.setChecked(mCompEnabled);
        compressorToggle.setOnCheckedChangeListener(new OnCheckedChangeListener(){
        		public void onCheckedChanged(CompoundButton Checkbox,boolean isChecked){
					mCompEnabled=isChecked;
    				MusicUtils.setEffectEnabled(AudioEffects.Compressor,mCompEnabled);
    				// slideToCustom sits inside the loop, so one toggle posts it once for each of
    				// the five sliders.
    				for(SeekBar param:CompPrms){
        				param.setEnabled(mCompEnabled);
						slideToCustom();
    				}
        		}
        });
	}
	
	private void setBassBoost(){
		final TextView BBTitle=(TextView)mEqRoot.findViewById(R.id.bassBoost_gain);
		BBTitle.setText(BassBoostT + ": "+mBBRVal+" "+db);
		
		final SeekBar BBR=(SeekBar)mEqRoot.findViewById(R.id.bassBoost_seek_gain);
		BBR.setMax(240);
		// Maps the boost to progress as 120 + value * 10, so 0 dB gives 120 and the range 0 to 240
		// covers -12 to +12 dB.
		BBR.setProgress((int)( 120f + mBBRVal  * 10f));
		BBR.setEnabled(mBBREnabled);
    	BBR.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
		@Override
       	public void onStopTrackingTouch(SeekBar seekBar){}
       	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar){}
		
		@Override  //-12db to +12db
      	 public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
        		if(fromUser){
        			// Progress 150 gives (150 - 100 - 20) / 10 = 3 dB, and progress 0 gives -12
        			// dB.
        			float gain=((progress-100f-20f)/10f);
        			if(gain<-12f) gain=-12f;
        			if(gain>12f) gain=12f;
					mBBRVal=gain;
					BBTitle.setText(BassBoostT + ": "+mBBRVal+" "+db);
					MusicUtils.adjustEffectParam(AudioEffects.BassBoost,0,gain);
					slideToCustom();
        			}
      		}
    	});
		CheckBox bassBoostToggle=(CheckBox)mEqRoot.findViewById(R.id.bassBoost_toggle);
        bassBoostToggle.setOnCheckedChangeListener(null);
        // As with the compressor toggle, the listener is cleared first so restoring the checked
        // state does not reach MusicUtils.
        bassBoostToggle.setChecked(mBBREnabled);
        bassBoostToggle.setOnCheckedChangeListener(new OnCheckedChangeListener(){
        		public void onCheckedChanged(CompoundButton Checkbox,boolean isChecked){
					mBBREnabled=isChecked;
    				MusicUtils.setEffectEnabled(AudioEffects.BassBoost,mBBREnabled);
    				BBR.setEnabled(mBBREnabled);
					slideToCustom();
        		}
        });
	}
	
	private void setTrebleBoost(){
		final TextView TBTitle=(TextView)mEqRoot.findViewById(R.id.trebleBoost_gain);
		TBTitle.setText(TrebleBoostT + ": "+mTBRVal+"  "+db);
		
		final SeekBar TBR=(SeekBar)mEqRoot.findViewById(R.id.trebleBoost_seek_gain);
		TBR.setMax(240);
		// Same mapping as bass boost: 120 + value * 10, with 120 meaning 0 dB.
		TBR.setProgress((int)( 120f + mTBRVal* 10f));
		TBR.setEnabled(mTBREnabled);
    	TBR.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
		@Override
       	public void onStopTrackingTouch(SeekBar seekBar){}
       	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar){}
		
		@Override  //-12db to +12db
      	 public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
        		if(fromUser){
        			// Progress 90 gives (90 - 120) / 10 = -3 dB. The clamps hold the result to ±12
        			// dB.
        			float gain=((progress-100f-20f)/10f);
        			if(gain<-12f) gain=-12f;
        			if(gain>12f) gain=12f;
					mTBRVal=gain;
					TBTitle.setText(TrebleBoostT + ": "+mTBRVal+"  "+db);
					MusicUtils.adjustEffectParam(AudioEffects.TrebleBoost,0,gain);
					slideToCustom();
        			}
      		}
    	});
		CheckBox trebleBoostToggle=(CheckBox)mEqRoot.findViewById(R.id.trebleBoost_toggle);
        trebleBoostToggle.setOnCheckedChangeListener(null);
        trebleBoostToggle.setChecked(mTBREnabled);
        trebleBoostToggle.setOnCheckedChangeListener(new OnCheckedChangeListener(){
        		public void onCheckedChanged(CompoundButton Checkbox,boolean isChecked){
					mTBREnabled=isChecked;
					
					MusicUtils.setEffectEnabled(AudioEffects.TrebleBoost,mTBREnabled);
    				TBR.setEnabled(mTBREnabled);
					slideToCustom();
        		}
        });
        
    	
	}
	
	private void setBalance(){
		final TextView bTitle=(TextView)mEqRoot.findViewById(R.id.balance_pan);
		bTitle.setText(Balance + ": "+mBalancePan);
		
		final SeekBar BP=(SeekBar)mEqRoot.findViewById(R.id.balance_seek_pan);
		BP.setMax(20); // -10  10
		// Maps pan from -1 to 1 onto progress 0 to 20, so a centred pan of 0 gives 10.
		BP.setProgress((int)((mBalancePan  * 10f)+10f));
		BP.setEnabled(mBalanceEnabled);
    	BP.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
		@Override
       	public void onStopTrackingTouch(SeekBar seekBar){}
       	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar){}
		
		@Override  //-1 to 1
      	 public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
        		if(fromUser){
        			// Progress 15 gives (15 - 10) / 10 = 0.5. Unlike the other groups, balance
        			// changes are sent to the effect without calling slideToCustom.
        			float pan=((progress-10f)/10f);
        			if(pan<-1f) pan=-1f;
        			if(pan>1f) pan=1f;
					mBalancePan=pan;
					bTitle.setText(Balance + ": "+mBalancePan);
					MusicUtils.adjustEffectParam(AudioEffects.Balance,0,pan);
        			}
      		}
    	});
		CheckBox BalanceToggle=(CheckBox)mEqRoot.findViewById(R.id.balance_toggle);
		BalanceToggle.setOnCheckedChangeListener(null);
		// The listener is cleared before setChecked for the same reason as the other toggles.
		BalanceToggle.setChecked(mBalanceEnabled);
		BalanceToggle.setOnCheckedChangeListener(new OnCheckedChangeListener(){
        		public void onCheckedChanged(CompoundButton Checkbox,boolean isChecked){
					mBalanceEnabled=isChecked;
					
					MusicUtils.setEffectEnabled(AudioEffects.Balance,mBalanceEnabled);
    				BP.setEnabled(mBalanceEnabled);
        		}
        });
		
	}
	
	//apply new preset
	@Override
	public void onPresetChanged(Preset preset){
   		// Presets that arrive before the effect state has been read are ignored, because the
   		// fields would still hold defaults or restored values. Balance is not part of the preset,
   		// so mBalanceEnabled and mBalancePan keep their current values.
   		if(mWasInit){
			mCompEnabled=preset.isCompressorEnabled();
			// Replaces the array reference with the one the preset returns; the listeners then
			// write into it through this field.
			mCompParams=preset.getCompressorValues();
			
			mBBREnabled=preset.isBassBoostEnabled();
			mBBRVal=preset.getBassBoostValue();
			
			mTBREnabled=preset.isTrebleBoostEnabled();
			mTBRVal=preset.getTrebleBoostValue();
			
			// The controls are refreshed before the effects are written. setProgress reports
			// fromUser as false and the toggles are set with their listeners removed, so nothing
			// here calls adjustEffectParam or slideToCustom.
			setUpDsp();
			
			MusicUtils.setEffectEnabled(AudioEffects.Compressor,mCompEnabled);
			// Pushes all five compressor values by index, so the preset's array must hold at least
			// five entries. saveEffectState follows once the effect is fully updated.
			for(int i=0;i<5;i++){
				MusicUtils.adjustEffectParam(AudioEffects.Compressor,i,mCompParams[i]);
			}
			MusicUtils.saveEffectState(AudioEffects.Compressor);
			
			// Bass and treble each get the same sequence: enable state, then the single parameter
			// at index 0, then saveEffectState.
			MusicUtils.setEffectEnabled(AudioEffects.BassBoost,mBBREnabled);
			MusicUtils.adjustEffectParam(AudioEffects.BassBoost,0,mBBRVal);
			MusicUtils.saveEffectState(AudioEffects.BassBoost);
				
			MusicUtils.setEffectEnabled(AudioEffects.TrebleBoost,mTBREnabled);
			MusicUtils.adjustEffectParam(AudioEffects.TrebleBoost,0,mTBRVal);
			MusicUtils.saveEffectState(AudioEffects.TrebleBoost);
   		}
	}
}
