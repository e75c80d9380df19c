/*
 * Builds the long-press menu for one playlist and carries out the chosen action. newInstance packs
 * the name and id into the arguments. onCreateDialogMenu reads them back into fields before
 * building the items, and getDialogTitle and the handlers then use those fields. The playlist id
 * decides which items appear. Through getSongList it also decides where track ids come from: a
 * MediaStore playlist for ids of zero or more, or a media-table query for the two negative
 * sentinel ids.
 */
package com.ellevik.newplayer.dialogs;

import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PrefsUtils;

import java.util.List;

public class PlaylistContextDialog  extends ContextMenuDialog {
	private static final String ARG_PLAYLIST_NAME = "playlist_name";
	private static final String ARG_PLAYLIST_ID   = "playlist_id";
	
	/**
	 * Sentinel ids for lists that are not playlist rows; getSongList sends each of them to its own
	 * query.
	 */
	private static final long RECENTLY_ADDED_PLAYLIST = -1;
	private static final long PODCASTS_PLAYLIST = -3;
	
	private String mPlaylistName;
	private long mPlaylistId;
	
	public static PlaylistContextDialog newInstance(String playlistName, long id) {
		final PlaylistContextDialog dialog = new PlaylistContextDialog();
		final Bundle args = new Bundle();
		args.putString(ARG_PLAYLIST_NAME,   playlistName);
		args.putLong(ARG_PLAYLIST_ID,       id);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	protected final void onCreateDialogMenu(final List<ContextMenuDialog.DialogItem> mDialogContents) {
		// The fields must be filled here, before getDialogTitle or any handler runs, since both
		// read them.
		mPlaylistName = getArguments().getString(ARG_PLAYLIST_NAME);
		mPlaylistId   = getArguments().getLong(ARG_PLAYLIST_ID);
		
		final Resources r = getActivity().getResources();
		
		mDialogContents.add(DialogItem.createFromResource(R.string.play_selection, r));
		mDialogContents.add(DialogItem.createFromResource(R.string.add_to_queue, r));
		mDialogContents.add(DialogItem.createFromResource(R.string.enqueue, r));
		
		// Delete and rename act on a playlist row, so they are offered only for non-negative ids
		// and never for the sentinels.
		if (mPlaylistId >= 0)
		{
			mDialogContents.add(DialogItem.createFromResource(R.string.delete_item, r));
			mDialogContents.add(DialogItem.createFromResource(R.string.rename_playlist_menu, r));
		}
		
		// Only the recently-added list gets the edit item, and that item opens the week selector
		// rather than a playlist editor.
		if (mPlaylistId == RECENTLY_ADDED_PLAYLIST) {
			mDialogContents.add(DialogItem.createFromResource(R.string.edit_playlist_menu, r));
		}
	}
	
	@Override
	protected final String getDialogTitle() {
		return mPlaylistName;
	}
	
	@Override
	protected void OnDialogItemSelected(final DialogItem item) {
		// Items were created from string resources, so the resource id also serves as the action
		// key here.
		switch (item.Id) {
		case R.string.delete_item: {
			// This item is offered only when mPlaylistId >= 0, so the URI points at a playlist row
			// id rather than a sentinel.
			final Uri uri = ContentUris.withAppendedId(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					mPlaylistId);
			getActivity().getContentResolver().delete(uri, null, null);
			MusicUtils.showToast(getActivity(), R.string.playlist_deleted_message);
			break;
		}
		case R.string.edit_playlist_menu: {
			final WeekSelectorDialog selector = new WeekSelectorDialog();
			selector.show(getActivity().getSupportFragmentManager(), "week_selector");
			break;
		}
		case R.string.rename_playlist_menu: {
			final RenamePlaylistDialog renameDialog = RenamePlaylistDialog.newInstance(mPlaylistId);
			renameDialog.show(getActivity().getSupportFragmentManager(), "fragment_rename_playlist");
			break;
		}
		case R.string.play_selection: {
			final long[] list = getSongList();
			MusicUtils.playAll(getActivity(), list, -1);
			break;
		}
		case R.string.enqueue: {
            final long[] list = getSongList();
			MusicUtils.shedulePlayback(getActivity(),list);
			break;
		}
		case R.string.add_to_queue: {
			final long[] list = getSongList();
			MusicUtils.addToCurrentPlaylist(getActivity(), list);
			break;
		}
		}
	}

	/**
	 * The play, enqueue and add-to-queue actions share this lookup; each branch yields an array of
	 * audio ids.
	 */
	private long[] getSongList() {
		long[] list;
		if (mPlaylistId == PlaylistContextDialog.RECENTLY_ADDED_PLAYLIST) {
			list = getRecentlyAddedList();
		} else if (mPlaylistId == PlaylistContextDialog.PODCASTS_PLAYLIST){
			list = getPodcastsList();
		} else {
			list = MusicUtils.getSongListForPlaylist(getActivity(), mPlaylistId);
		}
		return list;
	}
	
    private long [] getRecentlyAddedList() {
        // The window defaults to two weeks when no "numweeks" preference is stored.
        final int numweeks = PrefsUtils.getIntPref(getActivity(), "numweeks", 2);
        // One week is 604,800 seconds, so the default of 2 weeks gives a window of 1,209,600
        // seconds.
        final int windowSeconds   = numweeks * (3600 * 24 * 7); // seconds
        final String [] columns = new String[] { MediaStore.Audio.Media._ID };
        final String orderby = MediaStore.Audio.Media.DATE_ADDED + " DESC";
        // DATE_ADDED is in seconds, so the current time is divided by 1000 before the window is
        // subtracted; orderby lists the newest tracks first.
        final String where = MediaStore.Audio.Media.DATE_ADDED + ">" + (System.currentTimeMillis() / 1000 - windowSeconds);
        final Cursor cursor = MusicUtils.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns, where, null, orderby); 
        return MusicUtils.getSongListForCursor(cursor);
    }
    
    private long [] getPodcastsList() {
        final String [] columns = new String[] { MediaStore.Audio.Media._ID };
        final String where = MediaStore.Audio.Media.IS_PODCAST + "=1";
        final String orderby = MediaStore.Audio.Media.DEFAULT_SORT_ORDER;
        final Cursor cursor = MusicUtils.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                columns, where, null, orderby); 
        return MusicUtils.getSongListForCursor(cursor);
    }
}
