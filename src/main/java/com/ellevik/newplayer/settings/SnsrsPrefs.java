/*
 * Builds a settings screen from R.xml.pref_sensor in which the "shake_start_play" preference can
 * only be used while "enable_shake_actions" is true. The flag is read once in onCreate, and
 * preference changes are then listened to between onResume and onPause. When that key changes, the
 * flag is read again, and MusicUtils.notifyShakeSettingsChanged is called after a change to any
 * key.
 */
package com.ellevik.newplayer.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;

public class SnsrsPrefs extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
                                                             ,Preference.OnPreferenceClickListener {
	private SharedPreferences mPrefernces;
	private Preference mShaketoStart;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_sensor);
		// Stored here because onResume and onPause register and unregister the listener on this
		// same object.
		mPrefernces = getPreferenceScreen().getSharedPreferences();

		mShaketoStart = findPreference("shake_start_play");
		mShaketoStart.setEnabled(mPrefernces
				.getBoolean("enable_shake_actions", false));
	}

	@Override
	public void onResume() {
		super.onResume();
		mPrefernces.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mPrefernces.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("enable_shake_actions")) {
			mShaketoStart.setEnabled(mPrefernces.getBoolean(
					"enable_shake_actions", false));
		}
		// Runs for every key, including ones other than the shake flag.
		MusicUtils.notifyShakeSettingsChanged(getActivity());
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}
}
