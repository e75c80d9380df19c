/*
 * Shows a pick list of destinations for a fixed array of song ids: the current queue, a new
 * playlist, then each named playlist from the external MediaStore sorted by name. The ids travel
 * in the fragment arguments, and the chosen item's Id decides the route: a new-playlist dialog,
 * the queue, or a direct add followed by a cache purge and a refresh flag.
 */
package com.ellevik.newplayer.dialogs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.PlaylistsColumns;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.util.List;

public class AddToPlaylistDialog extends ContextMenuDialog {

	private final static String Songlist = "listsongs";
	/**
	 * Negative ids keep the two fixed entries apart from the playlist _ID values read from the
	 * cursor, which go through the same switch.
	 */
	private static final int NewPlaylist = -1;
	private static final int QUEUE = -2;

	public static AddToPlaylistDialog newInstance(long [] songlist) {	
		AddToPlaylistDialog dialog = new AddToPlaylistDialog();
		Bundle arguments = new Bundle();
		arguments.putLongArray(Songlist, songlist);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	protected void onCreateDialogMenu(List<DialogItem> dialogItems) {
		String[] cols = new String[] {
				BaseColumns._ID, PlaylistsColumns.NAME
		};
		ContentResolver resolver = getActivity().getContentResolver();
		if (resolver == null) {
			System.out.println("resolver = null");
		} else {
			// Playlists whose name is the empty string are left out of the list.
			String whereclause = PlaylistsColumns.NAME + " != ''";
			Cursor cur = resolver.query(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cols, whereclause, null,
					PlaylistsColumns.NAME);
			// These two entries are added even when the query returns null or no rows.
			dialogItems.add(new DialogItem(QUEUE, getString(R.string.queue)));
			dialogItems.add(new DialogItem(NewPlaylist, getString(R.string.new_playlist)));
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				while (! cur.isAfterLast()) {
					// Column 0 is _ID and column 1 is NAME, in the order set by cols; a playlist
					// with _ID 7 named "Road" becomes item (7, "Road") and lands in the default
					// branch when picked.
					dialogItems.add(new DialogItem(cur.getInt(0), cur.getString(1)));
					cur.moveToNext();
				}
			}
			if (cur != null) {
				cur.close();
			}
		}
	}

	@Override
	protected String getDialogTitle() {
		return getString(R.string.add_to_playlist);
	}

	@Override
	protected void OnDialogItemSelected(DialogItem item) {
		long [] songlist = getArguments().getLongArray(Songlist);
		switch (item.Id)
		{
		case NewPlaylist:
			CreatePlaylistDialog CreatePlaylist = CreatePlaylistDialog.newInstance(songlist);
			CreatePlaylist.show(getActivity().getSupportFragmentManager(), "fragment_create_playlist");
			break;
		case QUEUE:
			MusicUtils.addToCurrentPlaylist(getActivity(), songlist);
			break;
		default:
			MusicUtils.addToPlaylist(getActivity(), songlist, item.Id);
			ImageFetcher images = ImageFetcher.getInstance(getActivity());
			// Drops the cached image stored under the key built from the playlist's name and id,
			// then sets the refresh-playlists flag in preferences.
			images.removeFromCache(ImageFetcher.generateAlbumCacheKey(item.Name, String.valueOf(item.Id)));
			PrefsHolder.getInstance(getActivity()).SetRefreshPlaylists(true);
			break;
		}
	}

}
