package com.ellevik.newplayer.classes;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.musiclibrary.profile.MusicLibraryProfileActivity;
import com.ellevik.newplayer.search.SearchActivity;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.uicomponents.drawables.RippleSelector;

/**
 * Builds the intents that open the library profile and search screens. Every profile intent
 * carries "content_type", "contentid" and "profilename". The animation extras are added only when
 * the profile animation preference is on and a source ImageView is given.
 */
public final class NavigationUtils
{
	/**
	 * v is used only before Lollipop, where the navigation is posted on it, so it must be non-null
	 * there. On Lollipop and later v is never touched and may be null.
	 */
	public static void displayAlbum(final Activity caller, final String albumName, final String artistName, final String id, final ImageView iv, final View v)
	{
		if (Utils.hasLollipop())
			displayAlbum(caller, albumName, artistName, id, iv);
		else
			// Before Lollipop, navigate after a short delay and cancel the ripple first
			v.postDelayed(new Runnable()
			{
				public void run()
				{
					// This runs 250 ms after the post on v's thread. The ripple is cancelled in
					// the same runnable, just before the profile starts.
					RippleSelector.cancelRipple(v);
					displayAlbum(caller, albumName, artistName, id, iv);
				}
			}, 250);
	}
	
	/**
	 * iv may be null. Then no animation extras are put and the activity starts with the default
	 * window transition.
	 */
	public static void displayAlbum(Activity caller, String albumName, String artistName, String id, ImageView iv)
	{
		final Intent intent = new Intent(caller, MusicLibraryProfileActivity.class);
		intent.putExtra("content_type", "Album");
		intent.putExtra("contentid", id);
		intent.putExtra("profilename", albumName);
		intent.putExtra("profilesubname", artistName);
		
		// Determine whether to enable the profile animation or not
		final boolean shanim = PrefsHolder.getInstance(caller).enableProfileAnim();
		// Start the profile animation here
		if (shanim && iv != null) {
			// This is set only on the animated path, and before the activity is started.
			MusicUtils.setNavigatingInside();
			// Only the album profile sends a placeholder id. The other profile types send just the
			// orientation, position and size.
			String plcid = ImageFetcher.extractPlcResid(iv);
			intent.putExtra("placeholder_id", plcid);
			
			// Inform the new activity from where it should start the animation
			int orientation = caller.getResources().getConfiguration().orientation;
			intent.putExtra("anim_orientation", orientation);
			
			// Pass the location on screen to the second activity
			int[] srcLoc = new int[2];
			// srcLoc is filled with x at index 0 and y at index 1 in screen pixels. For example,
			// {48, 320} means a view 48 px from the left and 320 px from the top. Width and height
			// are both 0 if iv has not been laid out yet.
			iv.getLocationOnScreen(srcLoc);
			
			intent.putExtra("anim_bmleft", srcLoc[0]);
			intent.putExtra("anim_bmtop", srcLoc[1]);
			intent.putExtra("anim_bmwidth", iv.getWidth());
			intent.putExtra("anim_bmheight", iv.getHeight());
			// true passes (0, 0) to the pending transition, so the profile's own animation from
			// this rectangle is the only one seen.
			startActivity(caller, intent, true);
		} else {
			// We don't need to pass any screen location so just start the activity
			startActivity(caller, intent, false);
		}
	}
	
	/**
	 * Same delayed path as displayAlbum: v is required only before Lollipop.
	 */
	public static void displayArtist(final Activity caller, final String artistName, final String id, final ImageView iv, final View v)
	{
		if (Utils.hasLollipop())
			displayArtist(caller, artistName, id, iv);
		else
			// Before Lollipop, navigate after a short delay and cancel the ripple first
			v.postDelayed(new Runnable()
			{
				public void run()
				{
					RippleSelector.cancelRipple(v);
					displayArtist(caller, artistName, id, iv);
				}
			}, 250);
	}
	
	/**
	 * Artist profile. Unlike the album profile, it sends no placeholder id and no sub name.
	 */
	public static void displayArtist(Activity caller, String artistName, String id, ImageView iv)
	{
		final Intent intent = new Intent(caller, MusicLibraryProfileActivity.class);
		intent.putExtra("content_type", "Artist");
		intent.putExtra("contentid", id);
		intent.putExtra("profilename", artistName);
		
		final boolean shanim = PrefsHolder.getInstance(caller).enableProfileAnim();
		
		// Start the profile animation here
		if (shanim && iv != null) {
			MusicUtils.setNavigatingInside();
			
			// Inform the new activity from where it should start the animation
			int orientation = caller.getResources().getConfiguration().orientation;
			intent.putExtra("anim_orientation", orientation);
			
			// Pass the location on screen to the second activity
			int[] srcLoc = new int[2];
			iv.getLocationOnScreen(srcLoc);
			
			intent.putExtra("anim_bmleft", srcLoc[0]);
			intent.putExtra("anim_bmtop", srcLoc[1]);
			intent.putExtra("anim_bmwidth", iv.getWidth());
			intent.putExtra("anim_bmheight", iv.getHeight());
			startActivity(caller, intent, true);
		} else {
			// We don't need to pass any screen location so just start the activity
			startActivity(caller, intent, false);
		}
	}
	
	/**
	 * Same delayed path as displayAlbum: v is required only before Lollipop.
	 */
	public static void displayAlbumArtist(final Activity caller, final String artistName, final String id, final ImageView iv, final View v)
	{
		if (Utils.hasLollipop())
			displayAlbumArtist(caller, artistName, id, iv);
		else
			// Before Lollipop, navigate after a short delay and cancel the ripple first
			v.postDelayed(new Runnable()
			{
				public void run()
				{
					RippleSelector.cancelRipple(v);
					displayAlbumArtist(caller, artistName, id, iv);
				}
			}, 250);
	}
	
	/**
	 * Same extras as displayArtist, but under the "AlbumArtist" content type.
	 */
	public static void displayAlbumArtist(Activity caller, String artistName, String id, ImageView iv)
	{
		final Intent intent = new Intent(caller, MusicLibraryProfileActivity.class);
		intent.putExtra("content_type", "AlbumArtist");
		intent.putExtra("contentid", id);
		intent.putExtra("profilename", artistName);
		
		// Determine whether to enable the profile animation or not
		final boolean shanim = PrefsHolder.getInstance(caller).enableProfileAnim();
		
		// Start the profile animation here
		if (shanim && iv != null) {
			MusicUtils.setNavigatingInside();
			
			// Inform the new activity from where it should start the animation
			int orientation = caller.getResources().getConfiguration().orientation;
			intent.putExtra("anim_orientation", orientation);
			
			// Pass the location on screen to the second activity
			int[] srcLoc = new int[2];
			iv.getLocationOnScreen(srcLoc);
			
			intent.putExtra("anim_bmleft", srcLoc[0]);
			intent.putExtra("anim_bmtop", srcLoc[1]);
			intent.putExtra("anim_bmwidth", iv.getWidth());
			intent.putExtra("anim_bmheight", iv.getHeight());
			startActivity(caller, intent, true);
		} else {
			// We don't need to pass any screen location so just start the activity
			startActivity(caller, intent, false);
		}
	}
	
	/**
	 * Same delayed path as displayAlbum: v is required only before Lollipop.
	 */
	public static void displayPlayList(final Activity caller, final String playlistName, final String id, final ImageView iv, final View v)
	{
		if (Utils.hasLollipop())
			displayPlayList(caller, playlistName, id, iv);
		else
			// Before Lollipop, navigate after a short delay and cancel the ripple first
			v.postDelayed(new Runnable()
			{
				public void run()
				{
					RippleSelector.cancelRipple(v);
					displayPlayList(caller, playlistName, id, iv);
				}
			}, 250);
	}
	
	public static void displayPlayList(Activity caller, String playlistName, String id, ImageView iv)
	{
		final Intent intent = new Intent(caller, MusicLibraryProfileActivity.class);
		intent.putExtra("content_type", "Playlist");
		intent.putExtra("contentid", id);
		intent.putExtra("profilename", playlistName);
		
		// Determine whether to enable the profile animation or not
		final boolean shanim = PrefsHolder.getInstance(caller).enableProfileAnim();
		
		// Start the profile animation here
		if (shanim && iv != null) {
			MusicUtils.setNavigatingInside();
			
			// Inform the new activity from where it should start the animation
			int orientation = caller.getResources().getConfiguration().orientation;
			intent.putExtra("anim_orientation", orientation);
			
			// Pass the location on screen to the second activity
			int[] srcLoc = new int[2];
			iv.getLocationOnScreen(srcLoc);
			
			intent.putExtra("anim_bmleft", srcLoc[0]);
			intent.putExtra("anim_bmtop", srcLoc[1]);
			intent.putExtra("anim_bmwidth", iv.getWidth());
			intent.putExtra("anim_bmheight", iv.getHeight());
			startActivity(caller, intent, true);
		} else {
			// We don't need to pass any screen location so just start the activity
			startActivity(caller, intent, false);
		}
	}
	
	/**
	 * Same delayed path as displayAlbum: v is required only before Lollipop.
	 */
	public static void displayGenre(final Activity caller, final String genreName, final String id, final ImageView iv, final View v)
	{
		if (Utils.hasLollipop())
			displayGenre(caller, genreName, id, iv);
		else
			// Before Lollipop, navigate after a short delay and cancel the ripple first
			v.postDelayed(new Runnable()
			{
				public void run()
				{
					RippleSelector.cancelRipple(v);
					displayGenre(caller, genreName, id, iv);
				}
			}, 250);
	}
	
	public static void displayGenre(Activity caller, String genreName, String id, ImageView iv)
	{
		final Intent intent = new Intent(caller, MusicLibraryProfileActivity.class);
		intent.putExtra("content_type", "Genre");
		intent.putExtra("contentid", id);
		intent.putExtra("profilename", genreName);
		
		// Determine whether to enable the profile animation or not
		final boolean shanim = PrefsHolder.getInstance(caller).enableProfileAnim();
		
		// Start the profile animation here
		if (shanim && iv != null) {
			MusicUtils.setNavigatingInside();
			
			// Inform the new activity from where it should start the animation
			int orientation = caller.getResources().getConfiguration().orientation;
			intent.putExtra("anim_orientation", orientation);
			
			// Pass the location on screen to the second activity
			int[] srcLoc = new int[2];
			iv.getLocationOnScreen(srcLoc);
			
			intent.putExtra("anim_bmleft", srcLoc[0]);
			intent.putExtra("anim_bmtop", srcLoc[1]);
			intent.putExtra("anim_bmwidth", iv.getWidth());
			intent.putExtra("anim_bmheight", iv.getHeight());
			startActivity(caller, intent, true);
		} else {
			// We don't need to pass any screen location so just start the activity
			startActivity(caller, intent, false);
		}
	}
	
	public static void openSearch(Activity caller)
	{
		final Intent intent = new Intent(caller, SearchActivity.class);
		// Actions and extra keys are matched by exact string, so their spelling must stay as it is
		// here and in the receiving activity.
		intent.setAction("do_srach");
		startActivity(caller, intent, false);
	}
	
	public static void openExtendedSearch(Activity caller, String constraint, int mode)
	{
		final Intent intent = new Intent(caller, SearchActivity.class);
		intent.setAction("do_srach_extended");
		intent.putExtra("extra_smode", mode);
		intent.putExtra("extra_sconstr", constraint);
		startActivity(caller, intent, false);
	}
	
	public static void openExtendedSearch(Activity caller, String constraint, int mode, String folder)
	{
		final Intent intent = new Intent(caller, SearchActivity.class);
		intent.setAction("do_srach_extended");
		intent.putExtra("extra_smode", mode);
		intent.putExtra("extra_sconstr", constraint);
		// The folder is put even when it is null.
		intent.putExtra("search_folder", folder);
		startActivity(caller, intent, false);
	}
	
	
	
	/**
	 * Opens a chooser over any app that handles INTENT_ACTION_MEDIA_SEARCH. The artist is appended
	 * to both query and title only when it is non-empty. For example, album "Night" with artist
	 * "Echo" gives the query "Night Echo".
	 */
	public static void ExternalSearchAlbum(Activity caller, String Album, String Artist)
	{
		String query = Album;
		CharSequence title = Album;
		
		final Intent i = new Intent();
		
		i.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
		
		// NEW_TASK is set on the inner search intent; the chooser wrapping it is started from
		// caller.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		i.putExtra(MediaStore.EXTRA_MEDIA_ALBUM, Album);
		
		if (!TextUtils.isEmpty(Artist)) {
			query += " " + Artist;
			i.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, Artist);
			title += " " + Artist;
		}
		
		i.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE);
		
		title = caller.getString(R.string.mediasearch, title);
		i.putExtra(SearchManager.QUERY, query);
		// If no app resolves the search intent, nothing happens: no chooser is shown and no error
		// is raised.
		if (i.resolveActivity(caller.getPackageManager()) != null)
			caller.startActivity(Intent.createChooser(i, title));
	}
	
	public static void ExternalSearchArtist(Activity caller, String Artist)
	{
		CharSequence title = Artist;
		String query = Artist;
		
		final Intent i = new Intent();
		
		i.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
		
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		i.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, Artist);
		
		i.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
		
		title = caller.getString(R.string.mediasearch, title);
		i.putExtra(SearchManager.QUERY, query);
		if (i.resolveActivity(caller.getPackageManager()) != null)
			caller.startActivity(Intent.createChooser(i, title));
	}
	
	public static void ExternalSearchTrack(Activity caller, String Artist, String Track)
	{
		CharSequence title = Track;
		// The artist comes first, so artist "Echo" and track "Night" give "Echo Night". A null
		// Artist becomes the text "null" through string concatenation.
		String query = Artist + " " + Track;
		
		final Intent i = new Intent();
		
		i.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
		
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		i.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, Artist);
		i.putExtra(MediaStore.EXTRA_MEDIA_TITLE, Track);
		
		i.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "audio/*");
		
		title = caller.getString(R.string.mediasearch, title);
		i.putExtra(SearchManager.QUERY, query);
		if (i.resolveActivity(caller.getPackageManager()) != null)
			caller.startActivity(Intent.createChooser(i, title));
	}
	
	/**
	 * overridePendingTransition must follow startActivity to apply to that launch. Passing (0, 0)
	 * turns off both the enter and exit animations.
	 */
	private static void startActivity(final Activity caller, final Intent intent, final boolean notransitions) 
	{
		caller.startActivity(intent);
		if (notransitions) {
			caller.overridePendingTransition(0, 0);
		}
	}
}
