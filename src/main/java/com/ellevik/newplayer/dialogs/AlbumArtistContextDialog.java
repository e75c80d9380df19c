/*
 * Context menu for an album artist offering play, add to playlist, add to queue and enqueue. The
 * title comes from the artist-name argument, while every action looks up songs with the separate
 * query-name argument through MusicUtils.getSongListForAlbumArtist, fetched afresh when the item
 * is picked.
 */
package com.ellevik.newplayer.dialogs;

import android.content.res.Resources;
import android.os.Bundle;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;

import java.util.List;

public class AlbumArtistContextDialog extends ContextMenuDialog {

	private final static String Artistname = "artist_name";
	private static final String Querryname = "querry_name";
	private String mQuerryName;

	public static AlbumArtistContextDialog newInstance(String artistname, String querryname) {	
		AlbumArtistContextDialog dialog = new AlbumArtistContextDialog();
		Bundle arguments = new Bundle();
		arguments.putString(Artistname, artistname);
		arguments.putString(Querryname, querryname);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	protected final void onCreateDialogMenu(List<DialogItem> dialogItems) {
		// Read here rather than at selection time; the base dialog runs this before any item can
		// be clicked, so the field is set when OnDialogItemSelected uses it.
		mQuerryName = getArguments().getString(Querryname);
		
		Resources resources = getActivity().getResources();
		dialogItems.add(DialogItem.createFromResource(R.string.play_selection, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.add_to_playlist, resources));    
		dialogItems.add(DialogItem.createFromResource(R.string.add_to_queue, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.enqueue, resources));
    
	}

	@Override
	protected String getDialogTitle() {
		return getArguments().getString(Artistname);
	}

	@Override
	protected void OnDialogItemSelected(DialogItem item) {
		switch (item.Id) {
		case R.string.play_selection :
			// Starts playback of the whole list from index 0.
			long[] list = MusicUtils.getSongListForAlbumArtist(getActivity(), mQuerryName);
            MusicUtils.playAll(getActivity(), list, 0);
			break;
		case R.string.add_to_playlist:
			list = MusicUtils.getSongListForAlbumArtist(getActivity(), mQuerryName);
			// Hands the song ids to the playlist picker, which keeps them in its own arguments.
			AddToPlaylistDialog AddToPlaylist = AddToPlaylistDialog.newInstance(list);
	        AddToPlaylist.show(getActivity().getSupportFragmentManager(), "fragment_add_to_playlist");
	         
			break;
		case R.string.enqueue:
			list = MusicUtils.getSongListForAlbumArtist(getActivity(), mQuerryName);
    		MusicUtils.shedulePlayback(getActivity(), list);
			break;
		case R.string.add_to_queue:
			list = MusicUtils.getSongListForAlbumArtist(getActivity(), mQuerryName);
    		MusicUtils.addToCurrentPlaylist(getActivity(), list);
			break;	
		}
	}

}
