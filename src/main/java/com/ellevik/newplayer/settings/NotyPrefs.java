/*
 * Shows the notification settings from pref_notify. While the screen is resumed, it answers any
 * stored setting change by calling MusicUtils.notifyForegroundStateChanged with false and then
 * with true.
 */
package com.ellevik.newplayer.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;

public class NotyPrefs extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    
    private SharedPreferences mPrefernces;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_notify);
        mPrefernces = getPreferenceScreen().getSharedPreferences();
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
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for every key without checking it. The order matters: the pair ends with true,
        // which matches this settings screen still being in the foreground.
        MusicUtils.notifyForegroundStateChanged(getActivity(), false);
        MusicUtils.notifyForegroundStateChanged(getActivity(), true);
        
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

}
