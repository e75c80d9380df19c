/*
 * Gives the app one shared object for reading settings from the default SharedPreferences and for
 * holding in-memory "needs refresh" flags. Each settings getter reads one key with its own default
 * at call time, so it reflects the latest stored value. A few getters also apply device rules:
 * sensor portrait on small screens, forced lock-screen controls from Lollipop on, and bar tint off
 * below KitKat. The refresh flags are plain fields that are never written to storage; MusLibPrefs,
 * for example, sets the tab flag.
 */
package com.ellevik.newplayer.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.Utils;

public class PrefsHolder {

    private static PrefsHolder sInstance;

    /**
     * Creates the single instance on the first call; later calls ignore their context argument and
     * return the same object.
     */
    public static PrefsHolder getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrefsHolder(context);
        }
        return sInstance;
    }

    private PrefsHolder(Context context) {
        // Stores the application context rather than the caller's, so the static instance does not
        // hold on to an activity.
        Initialize(context.getApplicationContext());
    }
    
    private Context mContext;
    
    /**
     * Public, so it can be called again; each call re-reads the preferences object and the
     * small_screen resource flag from the given context.
     */
    public void Initialize(final Context ctxt) {
        mContext = ctxt;
        mMyPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mIsSmallScreen = mContext.getResources().getBoolean(R.bool.small_screen);
    }

    private SharedPreferences mMyPreferences;
    /**
     * Refresh flags start false and change only through their setters.
     */
    private boolean mNeedUpdateAlbums = false;
    private boolean mNeedUpdateArtists = false;
    private boolean mIsSmallScreen;
    private boolean mNeedUpdatePlaylists = false;
    private boolean mNeedTabs = false;
    
    public final boolean isScreenSmall(){
        return mIsSmallScreen;
    }
    
    public int getPreferedOrientation() {
        // Small screens always get sensor portrait, whatever the stored setting is.
        return mIsSmallScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : PrefsUtils.getScreenOrientation(mContext);
    }

    public boolean RefreshAlbums() {
        return mNeedUpdateAlbums;
    }

    public void SetRefreshAlbums(final boolean refresh) {
        mNeedUpdateAlbums = refresh;
    }

    public void SetRefreshArtists(final boolean refresh) {
        mNeedUpdateArtists = refresh;
    }

    public boolean RefreshArtists() {
        return mNeedUpdateArtists;
    }

    public void SetRefreshTabs(final boolean refresh) {
        mNeedTabs = refresh;
    }

    public boolean RefreshTabs() {
        return mNeedTabs;
    }
    
    public boolean RefreshPlaylists() {
        return mNeedUpdatePlaylists;
    }

    public void SetRefreshPlaylists(final boolean refresh) {
        mNeedUpdatePlaylists = refresh;
    }

    @SuppressWarnings("deprecation")
    public final boolean onlyOnWifi(){
        return mMyPreferences.getBoolean("only_on_wifi", true);
    }
    
    public final boolean downloadMissingArtwork(){
        return mMyPreferences.getBoolean("album_images", false);
    }
    
    public final boolean useExternalSoundFx(){
        return mMyPreferences.getBoolean("use_ext_fx", false);
    }
    
    public final boolean enableVisualization(){
        return mMyPreferences.getBoolean("enable_visualizer", true);
    }
    
    public final boolean enableGapless(){
        return mMyPreferences.getBoolean("enable_gapless_trans", true);
    }

    public final boolean uselockscreencontrols(){
        // From Lollipop on this returns true without reading the stored key.
        return Utils.hasLollipop() ? true : mMyPreferences.getBoolean("use_lock_cntr", true);
    }
    
    public final boolean showlockscreensong(){
        return mMyPreferences.getBoolean("use_lock_sng_title", true);
    }
    
    public final boolean showlockscreenalbum(){
        return mMyPreferences.getBoolean("use_lock_alb_title", false);
    }
    
    public final boolean showlockscreenartist(){
        return mMyPreferences.getBoolean("use_lock_art_title", true);
    }
    
    public final boolean showlockscreenalbumart(){
        return mMyPreferences.getBoolean("use_lock_alb_cover", true);
    }
    
    public final boolean hidenotification(){
        // Always false; no key is read.
        return false;
    }

    public final boolean donotexpandnotificationfloat(){
        return mMyPreferences.getBoolean("noty_dont_expand_float", true);
    }
    
    public final boolean pauseonheadsetunplug(){
        return mMyPreferences.getBoolean("headst_pause_disc", true);
    }
    
    public final boolean resumeonheadsetplug(){
        return mMyPreferences.getBoolean("headst_resume_conn", true);
    }
    
    public final boolean resumeonlyafterunplug(){
        return mMyPreferences.getBoolean("headst_resume_only_disc", true);
    }
    
    public final boolean enableScrobbling(){
        return mMyPreferences.getBoolean("enable_srblng", false);
    }
    
    public final boolean enableCyrillicTagsRecog(){
        // When the key has never been stored, the default follows whether the device locale is
        // Cyrillic.
        return mMyPreferences.getBoolean("local_encoding", Utils.isCyrillicLocale(mContext));
    }
    
    public final boolean enableShake(){
        return mMyPreferences.getBoolean("enable_shake_actions", false);
    }
    
    public final boolean enableShakeWhenNotPlaying(){
        return mMyPreferences.getBoolean("shake_start_play", false);
    }
    
    public final boolean enableFlipToPause(){
        return mMyPreferences.getBoolean("flip_to_pause", false);
    }
    
    public final boolean enableSbTint(){
        // Below KitKat this is false whatever value is stored.
        return Utils.hasKitKat() ? mMyPreferences.getBoolean("sbar_tint", true) : false;
    }
    
    public final boolean enablenNbTint(){
        return Utils.hasKitKat() ? mMyPreferences.getBoolean("nbar_tint", false) : false;
    }
    
    public final boolean enableNowPlayingAnim(){
        return mMyPreferences.getBoolean("npsse_anim", true);
    }
    
    public final boolean enableProfileAnim(){
        return mMyPreferences.getBoolean("psse_anim", true);
    }
    
    public final boolean enableProfileColors(){
        return mMyPreferences.getBoolean("psdce", true);
    }
    
    public final boolean enableNowPlayingColors(){
        return mMyPreferences.getBoolean("npsdce", true);
    }

    public final boolean preferTrackArtwork(){
        return mMyPreferences.getBoolean("always_built_in", false);
    }
    
    public final boolean isNotyControlsInverted(){
        return mMyPreferences.getBoolean("noty_invert_controls", false);
    }
    
    public final boolean showLClose() {
        return mMyPreferences.getBoolean("noty_show_close", false);
    }

    public final boolean showNotyFloat() {
        return mMyPreferences.getBoolean("noty_float_button", false);
    }

    public final boolean launchNotyFloat() {
        return mMyPreferences.getBoolean("noty_float_ifs", false);
    }
    
    public final int LNotyStyle() {
        // Stored as a string, as list preferences store their values; a non-numeric string makes
        // Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(mMyPreferences.getString("l_noty_style", "1"));
    }
    
    public final boolean backFolderNav(){
        return mMyPreferences.getBoolean("back_folders_nav", false);
    }
    
    /**
     * Maps the current layout choice to its summary string; the square-art summary covers both the
     * plain layout and any id not matched above.
     */
    final int npsLayoutSummary(){
        int summary = 0;
        
        switch (getNPSLayoutStyle()) {
        case R.layout.audioplayer_screen_fill:
            summary = R.string.settings_general_fill_art_nps_sum;
            break;
        case R.layout.audioplayer_screen_fullscreen:
            summary = R.string.settings_general_full_art_nps_sum;
            break;
        case R.layout.audioplayer_screen:
        default:
            summary = R.string.settings_general_square_art_nps_sum;
            break;
        }
        return summary;
    }
    
    public final int getNPSLayoutStyle(){
        int res = 0;
        // The stored string "2" selects the fullscreen-art layout, "1" the fill layout, and "0" or
        // any other number the square layout; for example "7" gives audioplayer_screen. A
        // non-numeric string throws NumberFormatException.
        switch (Integer.valueOf(mMyPreferences.getString("layout_art_nps", "0"))) {
        case 2:
        
            res = R.layout.audioplayer_screen_fullscreen;
            break;
        case 1:
        
            res = R.layout.audioplayer_screen_fill;
            
            break;
        default:
            res = R.layout.audioplayer_screen;
            break;
        }
        
        return res;
    }
    
    public final boolean skipStartsPlay(){
        return mMyPreferences.getBoolean("skip_start_play", false);
    }
    
    public final boolean closeAsStop(){
        return mMyPreferences.getBoolean("noty_stop_close", false);
    }

}
