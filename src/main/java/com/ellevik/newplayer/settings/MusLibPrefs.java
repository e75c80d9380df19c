/*
 * Builds the music-library settings screen from pref_muslib and keeps two of its preferences in
 * step: the multi-select list of visible tabs and the list for choosing the default tab. initTabs
 * fills both lists when the fragment is created, pairing each display title with an internal id by
 * array position. Later, onSharedPreferenceChanged rejects an empty tab set; otherwise it rebuilds
 * the default-tab choices through resolveTabsChange. Each accepted change raises the tab-refresh
 * flag in the shared PrefsHolder. The change listener is active only between onResume and onPause.
 */
package com.ellevik.newplayer.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MusLibPrefs extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private SharedPreferences mPrefernces;
    private Set<String> mTabsEnabled;
    private CharSequence[] mTabNames;
    private CharSequence[] mTabNamesInternal;
    private ListPreference mDefTab;
    /**
     * Set to false only for the one change callback caused by writing back the old tab set after
     * an empty selection; that callback resets it to true and does nothing else.
     */
    private boolean mApply = true;
    private MultiSelectListPreference mTabs;
    private PrefsHolder mSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_muslib);
        mPrefernces = getPreferenceScreen().getSharedPreferences();
        mSettings = PrefsHolder.getInstance(getActivity());
        initTabs();
    }
    
    private void initTabs(){
        if(mTabNames == null){
            // Titles and ids are matched by index, so mTabNames and mTabNamesInternal must keep
            // the same length and order; for example index 5 pairs the musfold title with id "5",
            // and index 6 pairs the folders title with id "7".
            mTabNames = new CharSequence[]{getText(R.string.artists_title),
                    getText(R.string.albums_title),
                    getText(R.string.tracks_title),
                    getText(R.string.playlists_title),
                    getText(R.string.genres_title),
                    getText(R.string.musfold_title),
                    getText(R.string.folders_title),
                    getText(R.string.album_artists_title)};
            }
        if(mTabNamesInternal == null){
            mTabNamesInternal = new CharSequence[] {"0","1","2","3","4","5","7","6"};
        }
        // A null result means no tab set has been stored yet, and that triggers the built-in
        // default set below.
        mTabsEnabled  = mPrefernces.getStringSet("user_uses_tabs", null);
        if(mTabsEnabled == null){
            // by default every tab except the last one is enabled
            mTabsEnabled = new HashSet<>();
            // With eight ids this adds the first seven and leaves out "6", which is paired with
            // the album-artists title.
            for(int i = 0; i < mTabNamesInternal.length -1 ; i ++){
                mTabsEnabled.add(mTabNamesInternal[i].toString());
            }
        }
            
        mTabs = (MultiSelectListPreference) findPreference("user_uses_tabs");
        mTabs.setEntries(mTabNames);
        mTabs.setEntryValues(mTabNamesInternal);
        mTabs.setValues(mTabsEnabled);
        
        // RESOLVE DEFAULT TABS
        mDefTab = (ListPreference) findPreference("user_def_tab");
        ArrayList<CharSequence> tbs = new ArrayList<>();
        ArrayList<CharSequence> tbsn = new ArrayList<>();
        // "last_tab" is always the first choice, so the default-tab list has at least one entry
        // whatever tabs are enabled.
        tbs.add("last_tab");
        tbsn.add(getText(R.string.settings_general_deftab_lasttab));
        // Only enabled tabs are offered, in the fixed id order rather than the set's iteration
        // order; for example, with {"0","2"} enabled the choices are last_tab, the artists title
        // and the tracks title.
        for (int i = 0; i < mTabNamesInternal.length; i++) {
            if (mTabsEnabled.contains(mTabNamesInternal[i])) {
                tbs.add(mTabNamesInternal[i]);
                tbsn.add(mTabNames[i]);
            }
        }
        final CharSequence[] entries = new CharSequence[tbsn.size()];
        tbsn.toArray(entries);
        final CharSequence[] entryValues = new CharSequence[tbsn.size()];
        tbs.toArray(entryValues);
        mDefTab.setEntries(entries);
        mDefTab.setEntryValues(entryValues);
        
    }
    
    /**
     * Rebuilds the default-tab choices from mTabsEnabled after the tab set changes. If the current
     * default tab is no longer enabled, it falls back to "last_tab" and writes that to the store
     * as well as to the widget.
     */
    private void resolveTabsChange(){
        String Curtab = mDefTab.getValue();
        // RESOLVE DEFAULT TABS
        ArrayList<CharSequence> tbs = new ArrayList<>();
        ArrayList<CharSequence> tbsn = new ArrayList<>();
        tbs.add("last_tab");
        tbsn.add(getText(R.string.settings_general_deftab_lasttab));
        for (int i = 0; i < mTabNamesInternal.length; i++) {
            if (mTabsEnabled.contains(mTabNamesInternal[i])) {
                tbs.add(mTabNamesInternal[i]);
                tbsn.add(mTabNames[i]);
            }
        }
        int numtabs = tbsn.size();
        final CharSequence[] entries = new CharSequence[numtabs];
        tbsn.toArray(entries);
        final CharSequence[] entryValues = new CharSequence[numtabs];
        tbs.toArray(entryValues);
        mDefTab.setEntries(entries);
        mDefTab.setEntryValues(entryValues);
        // "last_tab" is never an element of mTabsEnabled, and a null current value is not in the
        // set either, so both of these also take this branch and end up as "last_tab".
        if(!mTabsEnabled.contains(Curtab)){
            Curtab = "last_tab";
            mDefTab.setValue(Curtab);
            mPrefernces.edit().putString("user_def_tab", Curtab).apply();
        }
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
        if (key.equals("screen_orientation")) {
            getActivity().setRequestedOrientation(mSettings.getPreferedOrientation());
        } else if (key.equals("user_uses_tabs")) {
            // Reads the new set from the preference widget rather than from the sharedPreferences
            // argument.
            Set<String> newTabs = mTabs.getValues();
            // An empty selection is not allowed. The previous set is restored in the widget and in
            // the store, and mApply is cleared so that the change event caused by this write-back
            // is not handled as a new user choice.
            if(newTabs.isEmpty()){
                MusicUtils.showToast(getActivity(), R.string.settings_general_use_tabs_error);
                mApply = false;
                mTabs.setValues(mTabsEnabled);
                mPrefernces.edit().putStringSet("user_uses_tabs", mTabsEnabled).apply();
            } else if(mApply) {
                mTabsEnabled = new HashSet<>(newTabs);
                resolveTabsChange();
                mSettings.SetRefreshTabs(true);
            } else {
                mApply = true;
            }
            
        } else if(key.equals("user_def_tab")){
            mSettings.SetRefreshTabs(true);
        } else {
            mSettings.SetRefreshTabs(true);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }


}
