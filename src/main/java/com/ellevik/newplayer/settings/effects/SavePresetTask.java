/*
 * Saves one preset off the UI thread through PresetTools.savePreset, holding the PresetTools.class
 * lock so overlapping saves run one at a time.
 */
package com.ellevik.newplayer.settings.effects;

import android.content.Context;
import android.os.AsyncTask;

public class SavePresetTask extends AsyncTask<Void, Void, Void> {

	private final Context mContext;
	private final Preset mPreset;
	
	public SavePresetTask(Context ctx, Preset preset) {
		mContext = ctx.getApplicationContext();
		mPreset = preset;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		synchronized (PresetTools.class) {
			PresetTools.savePreset(mContext, mPreset);
		}
		return null;
	}
	
}
