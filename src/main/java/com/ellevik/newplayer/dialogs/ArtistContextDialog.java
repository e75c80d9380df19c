/*
 * Context menu for an artist, or for a genre when the genre flag is set. The flag decides which
 * MusicUtils lookup turns the id argument into song ids, by artist or by genre, repeated in each
 * action at click time. In genre mode the delete and external-search items are not offered.
 * Deletion is confirmed through ConfirmDeleteDialog, and playlist adds go through
 * AddToPlaylistDialog.
 */
package com.ellevik.newplayer.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;

import java.util.List;

public class ArtistContextDialog extends ContextMenuDialog {

	private final static String Artistname = "artist_name";
	private final static String Artistid = "artist_id";
	private final static String Genresmode = "mode_genres";
	private String Name;
	private String Id;
	boolean IsUnknownArtist;
	/**
	 * Set from the arguments in onCreateDialogMenu, which the base dialog runs before any
	 * selection, so menu building and selection see the same mode.
	 */
	boolean mGenremode;
	public static ArtistContextDialog newInstance(String artistname, String artistid, boolean mode_genres) {	
		ArtistContextDialog dialog = new ArtistContextDialog();
		Bundle arguments = new Bundle();
		arguments.putString(Artistname, artistname);
		arguments.putString(Artistid, artistid);
		arguments.putBoolean(Genresmode, mode_genres);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	protected final void onCreateDialogMenu(List<DialogItem> dialogItems) {
		Name = getArguments().getString(Artistname);
		Id = getArguments().getString(Artistid);
		mGenremode = getArguments().getBoolean(Genresmode);
		// A null name or MediaStore's unknown marker hides the external-search item.
		IsUnknownArtist = Name == null || Name.equals(MediaStore.UNKNOWN_STRING);
		
		Resources resources = getActivity().getResources();
		dialogItems.add(DialogItem.createFromResource(R.string.play_selection, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.add_to_playlist, resources));   
		dialogItems.add(DialogItem.createFromResource(R.string.add_to_queue, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.enqueue, resources));
		// Delete is offered only for artists, not for a genre.
		if (!mGenremode)
		{
			dialogItems.add(DialogItem.createFromResource(R.string.delete_item, resources));    
		}
		if (!IsUnknownArtist && !mGenremode)
		{
			dialogItems.add(DialogItem.createFromResource(R.string.search_external, resources));    
		}  

	}

	@Override
	protected String getDialogTitle() {
		return Name;
	}

	@Override
	protected void OnDialogItemSelected(DialogItem item) {
		long[] list;
		switch (item.Id) {
		case R.string.delete_item :
			if (!mGenremode)
			{
				// Id is parsed as a long here and in every song action, so a null or non-numeric
				// id throws NumberFormatException; the same id string is read as an artist id or a
				// genre id depending on mGenremode.
				list = MusicUtils.getSongListForArtist(getActivity(), Long.parseLong(Id));
			}
			else
			{
				list = MusicUtils.getSongListForGenre(getActivity(), Long.parseLong(Id));
			}
            String f;
            // The description text depends on whether primary external storage is removable; it is
            // then formatted with the name shown in the title.
            if (Environment.isExternalStorageRemovable()) {
                f = getString(R.string.delete_artist_desc);
            } else {
                f = getString(R.string.delete_artist_desc_nosdcard);
            }
            String desc = String.format(f, Name);
            // Only the confirm dialog's positive button carries out the deletion of these ids.
            ConfirmDeleteDialog ConfirmDelete = ConfirmDeleteDialog.newInstance(desc, list);
            ConfirmDelete.show(getActivity().getSupportFragmentManager(), "fragment_confirm_delete");

			break;
		case R.string.search_external:
			NavigationUtils.ExternalSearchArtist(getActivity(), Name);
			break;
		case R.string.play_selection :
			if (!mGenremode)
			{
				list = MusicUtils.getSongListForArtist(getActivity(), Long.parseLong(Id));
			}
			else
			{
				list = MusicUtils.getSongListForGenre(getActivity(), Long.parseLong(Id));
			}
			// Plays the full list starting at index 0.
			MusicUtils.playAll(getActivity(), list, 0);
			break;
		case R.string.add_to_playlist:
			if (!mGenremode)
			{
				list = MusicUtils.getSongListForArtist(getActivity(), Long.parseLong(Id));
			}
			else
			{
				list = MusicUtils.getSongListForGenre(getActivity(), Long.parseLong(Id));
			}
			AddToPlaylistDialog AddToPlaylist = AddToPlaylistDialog.newInstance(list);
			AddToPlaylist.show(getActivity().getSupportFragmentManager(), "fragment_add_to_playlist");

			break;
		case R.string.enqueue:
			if (!mGenremode)
			{
				list = MusicUtils.getSongListForArtist(getActivity(), Long.parseLong(Id));
			}
			else
			{
				list = MusicUtils.getSongListForGenre(getActivity(), Long.parseLong(Id));
			}
			MusicUtils.shedulePlayback(getActivity(), list);
			break;
		case R.string.add_to_queue:
			if (!mGenremode)
			{
				list = MusicUtils.getSongListForArtist(getActivity(), Long.parseLong(Id));
			}
			else
			{
				list = MusicUtils.getSongListForGenre(getActivity(), Long.parseLong(Id));
			}
			MusicUtils.addToCurrentPlaylist(getActivity(), list);
			break;	
		}
	}
}
