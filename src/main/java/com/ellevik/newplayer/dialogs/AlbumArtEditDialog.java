/*
 * Offers sources for an album's artwork and forwards the choice to the hosting
 * MusicLibraryProfileActivity. Items use string resource ids as their Id, and the web-search and
 * cover-fetch entries appear only when some installed activity answers the matching intent.
 */
package com.ellevik.newplayer.dialogs;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.musiclibrary.profile.MusicLibraryProfileActivity;

import java.util.List;

public class AlbumArtEditDialog extends ContextMenuDialog {

	private final static String Album = "cur_alb";
	private String mAlbumname;

	public static AlbumArtEditDialog newInstance(String album) {	
		AlbumArtEditDialog dialog = new AlbumArtEditDialog();
		Bundle arguments = new Bundle();
		arguments.putString(Album, album);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	protected final void onCreateDialogMenu(List<DialogItem> dialogItems) {
		// Stored here because the base dialog calls getDialogTitle after this method, and the
		// title returns this value.
		mAlbumname = getArguments().getString(Album);
		Resources resources = getActivity().getResources();
		dialogItems.add(DialogItem.createFromResource(R.string.gallery_photo, resources));
		Intent googleSearch = new Intent(Intent.ACTION_WEB_SEARCH);
		// resolveActivity returns null when no activity handles web searches, so the item is
		// hidden rather than offered.
		if (getActivity().getPackageManager().resolveActivity(googleSearch, 0) != null) {
			dialogItems.add(DialogItem.createFromResource(R.string.google_search, resources));
		}
		
		// Custom action; the fetch item is listed only if an activity with the default category
		// resolves it.
		Intent CoverFetcherIntent = new Intent("com.ellevik.coverdownloader");
		CoverFetcherIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (getActivity().getPackageManager().resolveActivity(CoverFetcherIntent, 0) != null) {
			dialogItems.add(DialogItem.createFromResource(R.string.context_menu_fetch_album_art, resources));
		}
		
		dialogItems.add(DialogItem.createFromResource(R.string.old_photo,  resources));
     
	}

	@Override
	protected final String getDialogTitle() {
		return mAlbumname;
	}

	@Override
	protected void OnDialogItemSelected(DialogItem item) {
		// The cast requires this dialog to be shown from MusicLibraryProfileActivity; any other
		// host throws ClassCastException.
		MusicLibraryProfileActivity profile = (MusicLibraryProfileActivity) getActivity();
		switch (item.Id) {
		case R.string.gallery_photo :
			profile.selectNewPhoto();
			break;
		case R.string.google_search :
			profile.googleSearch();
			break;
		case R.string.old_photo :
			profile.selectOldPhoto();
			break;
		case R.string.context_menu_fetch_album_art :
			profile.fetchAlbumArt();
			break;
		
		}
	}


}
