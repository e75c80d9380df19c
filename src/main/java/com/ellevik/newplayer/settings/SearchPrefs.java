/*
 * Shows the search settings from pref_search. It registers itself for stored-setting changes while
 * resumed and removes itself on pause, but its change and click handlers take no action, so these
 * preferences only store their values through the framework.
 */
package com.ellevik.newplayer.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ellevik.newplayer.R;

public class SearchPrefs extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private SharedPreferences mPrefernces;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_search);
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
    
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

}
