/*
 * Reads and writes the player's settings in two SharedPreferences stores and turns stored codes
 * into values the UI and queries can use. The default store holds settings such as sort choices,
 * widget style, layout codes and screen orientation. A private file named after the package holds
 * the int and string values read and written through getIntPref, getStringPref, setIntPref and
 * setStringPref. Sort codes become MediaStore ORDER BY clauses and layout codes become layout
 * resource ids. Every write goes through SharedPreferencesCompat.apply.
 */
package com.ellevik.newplayer.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.ellevik.newplayer.R;

public final class PrefsUtils {
	/**
	 * Reads from the default store; getDefaultStringPref and getDefaultBoolPref below use it too,
	 * and setDefaultBoolPref writes to it.
	 */
	public static int getDefaultIntPref(Context context, String name, int def) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getInt(name, def);
	}
	public static String getDefaultStringPref(Context context, String name,String def){
		  SharedPreferences pref =
			      PreferenceManager.getDefaultSharedPreferences(context);
		  return pref.getString(name, def);
	}
	public static boolean getDefaultBoolPref(Context context, String name,
			boolean def) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean(name, def);
	}
	/**
	 * The write goes through SharedPreferencesCompat.apply, which uses apply where the platform
	 * has it and commit otherwise.
	 */
	public static void setDefaultBoolPref(Context context, String name,boolean arg) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed=pref.edit();
		ed.putBoolean(name, arg);
		SharedPreferencesCompat.apply(ed);
	}
	/**
	 * From here the get and set pairs use a private file named after the package, so a key written
	 * here is not visible to the getDefault methods, and the reverse.
	 */
	public static int getIntPref(Context context, String name,int def) {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
		return pref.getInt(name, def);
	}
	public static String getStringPref(Context context, String name,String def){
		  SharedPreferences pref =
			      context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
		  return pref.getString(name, def);
	}
	public static void setIntPref(Context context, String name,int value) {
		SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
		SharedPreferences.Editor ed=pref.edit();
		ed.putInt(name, value);
		SharedPreferencesCompat.apply(ed);
	}
	public static void setStringPref(Context context, String name,String value){
		  SharedPreferences pref =
			      context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
		  SharedPreferences.Editor ed=pref.edit();
		  ed.putString(name, value);
		  SharedPreferencesCompat.apply(ed);
	}
	/**
	 * Comma-joined keys sort by each column in turn, so "7" sorts by artist, then album within
	 * artist, then title. The default "1" gives title order, and any code outside 1 to 8 gives
	 * newest added first.
	 */
	public static String getSongSortOrder(Context c){
		String sonsord= getDefaultStringPref(c,"sonsorord","1");
		if(sonsord.equals("1"))
			return MediaStore.Audio.Media.TITLE_KEY;
		else if(sonsord.equals("2"))
			return MediaStore.Audio.Media.ARTIST_KEY;
		else if(sonsord.equals("3"))
			return MediaStore.Audio.Media.ALBUM_KEY;
		else if(sonsord.equals("4"))
			return MediaStore.Audio.Media.ARTIST_KEY+","+MediaStore.Audio.Media.TITLE_KEY;
		else if(sonsord.equals("5"))
			return MediaStore.Audio.Media.ALBUM_KEY+","+MediaStore.Audio.Media.TITLE_KEY;
		else if(sonsord.equals("6"))
			return MediaStore.Audio.Media.ALBUM_KEY+","+MediaStore.Audio.Media.TRACK;
		else if(sonsord.equals("7"))
			return MediaStore.Audio.Media.ARTIST_KEY+","+MediaStore.Audio.Media.ALBUM_KEY+","+MediaStore.Audio.Media.TITLE_KEY;
		else if(sonsord.equals("8"))
			return MediaStore.Audio.Media.ARTIST_KEY+","+MediaStore.Audio.Media.ALBUM_KEY+","+MediaStore.Audio.Media.TRACK;
		return MediaStore.Audio.Media.DATE_ADDED+" DESC";
	}
	/**
	 * Codes 1 to 3 pick artist key, album count or track count; anything else sorts by the literal
	 * column "name".
	 */
	public static String getArtistSortOrder(Context c) {
		String sonsord = getDefaultStringPref(c, "artsorord", "1");
		if (sonsord.equals("1"))
			return MediaStore.Audio.Artists.ARTIST_KEY;
		else if (sonsord.equals("2"))
			return MediaStore.Audio.Artists.NUMBER_OF_ALBUMS;
		else if (sonsord.equals("3"))
			return MediaStore.Audio.Artists.NUMBER_OF_TRACKS;
		return "name";
	}

	/**
	 * Codes 1 to 6 are matched; any other value falls through to song-count order.
	 */
	public static String getAlbumSortOrder(Context c) {
		String sonsord = getDefaultStringPref(c, "albsorord", "1");
		if (sonsord.equals("1"))
			return MediaStore.Audio.Albums.ALBUM_KEY;
		else if (sonsord.equals("2"))
			return MediaStore.Audio.Albums.ARTIST_KEY;
		else if (sonsord.equals("3"))
			return MediaStore.Audio.Albums.LAST_YEAR;
		else if (sonsord.equals("4"))
			return MediaStore.Audio.Albums.ARTIST_KEY+","+MediaStore.Audio.Albums.ALBUM_KEY;
		else if (sonsord.equals("5"))
			return MediaStore.Audio.Albums.ARTIST_KEY+","+MediaStore.Audio.Albums.LAST_YEAR;
		else if (sonsord.equals("6"))
			return MediaStore.Audio.Albums.LAST_YEAR+","+MediaStore.Audio.Albums.ALBUM_KEY;
		return MediaStore.Audio.Albums.NUMBER_OF_SONGS;
	}

	/**
	 * Codes 1 to 4 are matched; anything else sorts by track number, then title.
	 */
	public static String getSongInAlbumSortOrder(Context c) {
		String sonsord = getDefaultStringPref(c, "siasorord", "1");
		if (sonsord.equals("1"))
			return MediaStore.Audio.Media.TITLE_KEY;
		else if (sonsord.equals("2"))
			return MediaStore.Audio.Media.TRACK;
		else if (sonsord.equals("3"))
			return MediaStore.Audio.Media.ARTIST;
		else if (sonsord.equals("4"))
			return MediaStore.Audio.Media.DURATION;
		return MediaStore.Audio.Media.TRACK+","+MediaStore.Audio.Media.TITLE_KEY;
	}

	/**
	 * Only "1" and "2" are matched; any other value sorts by song count.
	 */
	public static String getAlbumInArtistSortOrder(Context c) {
		String sonsord = getDefaultStringPref(c, "aiasorord", "1");
		if (sonsord.equals("1"))
			return MediaStore.Audio.Media.ALBUM_KEY;
		else if (sonsord.equals("2"))
			return MediaStore.Audio.Artists.Albums.LAST_YEAR+","+MediaStore.Audio.Albums.ALBUM_KEY;
		return MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS;
	}
	/**
	 * Returns the stored code as is, with no mapping to a column.
	 */
	public static String getFilesSortOrder(Context c){
		return PrefsUtils.getDefaultStringPref(c, "fnfsorord", "1");
	}
	public static void setDefaulFolder(Context c, String path) {
		PrefsUtils.setStringPref(c,"ffdefaultfolder",path);
		
	}
	/**
	 * Returns null when no folder has been stored, so callers must handle that case.
	 */
	public static String getDefaulFolder(Context c) {
		return PrefsUtils.getStringPref(c,"ffdefaultfolder",null);
	}
	public static boolean openOnClick(Context c){
		return PrefsUtils.getDefaultBoolPref(c, "open_on_click", false);
	}

	public static int getScreenOrientation(Context c) {
		// Values 2 to 4 force an orientation. "1" and anything else give
		// ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED.
		String Preforient=PrefsUtils.getDefaultStringPref(c, "screen_orientation", "1");
		if(Preforient.equals("2"))
			return  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		else if(Preforient.equals("3"))
			return  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		else if(Preforient.equals("4"))
			return  ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		else 
			return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}
	/**
	 * Fills a caller-supplied array of at least two slots: [0] is the style code parsed from its
	 * string, [1] the alpha worked out from the transparency percent. A non-numeric style string
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	public static void loadWidgetsParams(Context c,int[] params){
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(c);
		 params[0]=Integer.valueOf(pref.getString("widgets_style", "1"));
		 params[1]=calculateWidgetsAlpha(pref.getInt("widgets_transparency",0));
	}
	/**
	 * A percent of 40 gives 255*0.4=102, so 255-102=153; 100 or more is capped at 255 and gives
	 * alpha 0.
	 */
	private static final int calculateWidgetsAlpha(int tr) {
		int transparency = Math.min(255, (int) (255.0f * (tr*1.0f/100)));
		return 255 - transparency;
	}
	/**
	 * Any style other than "2", including the default "1", counts as light.
	 */
	public static boolean isWidgetsLight(Context c){
		return !getDefaultStringPref(c, "widgets_style", "1").equals("2");
	}
	/**
	 * Same formula as calculateWidgetsAlpha, reading the percent through getDefaultIntPref.
	 */
	public static final int getWidgetsAlpha(Context c) {
		int transparency = Math.min(255, (int) (255.0f * (getDefaultIntPref(c,"widgets_transparency",0) *1.0f/100)));
		return 255 - transparency;
	}
	/**
	 * Code 2 gives the grid cell and 3 the plain list row; every other code, including 1, gives
	 * the row with an image.
	 */
	public static int getItemsLayoutStyle(int layout){
		switch (layout) {
		case 2:
			return R.layout.grid_track_item;
		case 3:
			return R.layout.track_list_item;
		default:
			return R.layout.track_list_item_image_view;
		}
	}
	/**
	 * The stored string must parse as an int, or Integer.valueOf throws NumberFormatException.
	 */
	public static int getLayoutStyle(String which,Context c){		
			String ls=getDefaultStringPref(c,which,"1");
			return Integer.valueOf(ls);
	}
	public static int getAlbumLayoutStyle(String which,Context c){		
		String ls=getDefaultStringPref(c,which,"2");
		return Integer.valueOf(ls);
	}
	/**
	 * Only code 1 gives the image row; 0, the default 2 and any other number give the plain track
	 * row.
	 */
	public static int getSongsLayout(Context c) {
		String ls=getDefaultStringPref(c,"songs_layout","2");
		int layout = Integer.valueOf(ls);
		switch (layout) {
		case 0:
			layout = R.layout.track_list_item;
			break;
		case 1:
			layout = R.layout.track_list_item_image_view;
			break;
		default:
			layout = R.layout.track_list_item;
			break;
		}
		return layout;
	}
	/**
	 * The default code depends on is_big: "2" on big screens, "1" otherwise. Only 1 selects
	 * floating_player, so with nothing stored a big screen falls to the default branch and gets
	 * the classic layout.
	 */
	public static int getFloatingLayout(Context c){
		boolean isBig=c.getResources().getBoolean(R.bool.is_big);
		String Default;
		if(isBig)
			Default="2";
		else
			Default="1";
		String ls=getDefaultStringPref(c,"floating_layout",Default);
		int layout = Integer.valueOf(ls);
		switch (layout) {
		case 0:
			layout = R.layout.floating_player_classic;
			break;
		case 1:
			layout = R.layout.floating_player;
			break;
		default:
			layout = R.layout.floating_player_classic;
			break;
		}
		return layout;
	}
	public static boolean isPlaylistEditingEnabled(Context c){
		return getDefaultBoolPref(c,"plst_swp_edit",true);
	}
	public static void setPlaylistEditingEnabled(Context c,boolean enabled){
		setDefaultBoolPref(c,"plst_swp_edit",enabled);
	}
	/**
	 * True only when grid_style parses to 2, which is also the default.
	 */
	public static boolean isGridTintable(Context c){
		return Integer.valueOf(PrefsUtils.getDefaultStringPref(c,"grid_style","2")) == 2;
	}
	public static boolean getFloatingOverLock(Context c) {
		return PrefsUtils.getDefaultBoolPref(c,"floating_lock",false);
	}
	public static int getCoverflowStyle(Context c) {
		return Integer.valueOf(PrefsUtils.getDefaultStringPref(c,"art_flow","0"));
	}
}
