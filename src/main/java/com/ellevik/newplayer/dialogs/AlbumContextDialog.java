/*
 * Context menu for one album. Arguments carry the name, the album id as a string, the artist name
 * and a flag; onCreateDialogMenu copies them into fields that the title and the selection handler
 * then use. Each song action parses the id and asks MusicUtils for the album's songs at click
 * time; deletion goes through ConfirmDeleteDialog, and the artist jump resolves an artist id by
 * querying MediaStore.
 */
package com.ellevik.newplayer.dialogs;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;

import java.util.List;

public class AlbumContextDialog extends ContextMenuDialog {

	private final static String Albumname = "album_name";
	private final static String Albumid = "album_id";
	/**
	 * When this flag is true the display-artist item is left out.
	 */
	private static final String DisplayMode = "mode_display";
	private static final String Artistalbumname = "artist_album_name";
	private String Name;
	private String Id;

	private boolean IsUnknownAlbum;
	private boolean mDisplayMode;
	private String ArtistName;

	public static AlbumContextDialog newInstance(String albumname, String albumid, String artalbumname, boolean displaymode) {	
		AlbumContextDialog dialog = new AlbumContextDialog();
		Bundle arguments = new Bundle();
		arguments.putString(Albumname, albumname);
		arguments.putString(Albumid, albumid);
		arguments.putString(Artistalbumname, artalbumname);
		arguments.putBoolean(DisplayMode, displaymode);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	protected final void onCreateDialogMenu(List<DialogItem> dialogItems) {
		Name = getArguments().getString(Albumname);
		Id = getArguments().getString(Albumid);
		ArtistName = getArguments().getString(Artistalbumname);
		mDisplayMode = getArguments().getBoolean(DisplayMode);
		// A null name or MediaStore's unknown marker counts as unknown, and such albums get no
		// external-search item.
		IsUnknownAlbum = Name == null || Name.equals(MediaStore.UNKNOWN_STRING);
		Resources resources = getActivity().getResources();
		dialogItems.add(DialogItem.createFromResource(R.string.play_selection, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.add_to_playlist, resources));    
		dialogItems.add(DialogItem.createFromResource(R.string.enqueue, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.add_to_queue, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.delete_item, resources));
		if (!mDisplayMode) {
			dialogItems.add(DialogItem.createFromResource(R.string.display_artist, resources));    
		}
		if (!IsUnknownAlbum) {
			dialogItems.add(DialogItem.createFromResource(R.string.search_external, resources));
		}
	}

	@Override
	protected final String getDialogTitle() {
		return Name;
	}

	@Override
	protected void OnDialogItemSelected(DialogItem item) {
		long[] list;
		switch (item.Id) {
		case R.string.delete_item :
            // Long.parseLong throws NumberFormatException if the id argument is null or not
            // numeric; every song action here has the same precondition.
            list = MusicUtils.getSongListForAlbum(getActivity(), Long.parseLong(Id));
            String f;
            // Picks one of two description texts depending on whether primary external storage is
            // removable, then formats it with the album name.
            if (Environment.isExternalStorageRemovable()) {
                f = getString(R.string.delete_album_desc);
            } else {
                f = getString(R.string.delete_album_desc_nosdcard);
            }
            String desc = String.format(f, Name);
            // Nothing is deleted here; the confirm dialog receives the ids and text and acts only
            // on its positive button.
            ConfirmDeleteDialog ConfirmDelete = ConfirmDeleteDialog.newInstance(desc, list);
            ConfirmDelete.show(getActivity().getSupportFragmentManager(), "fragment_confirm_delete");

			break;
		case R.string.search_external:
			NavigationUtils.ExternalSearchAlbum(getActivity(), Name, ArtistName);
			break;
		case R.string.play_selection :
			list = MusicUtils.getSongListForAlbum(getActivity(), Long.parseLong(Id));
			MusicUtils.playAll(getActivity(), list, 0);
			break;
		case R.string.add_to_playlist:
			list = MusicUtils.getSongListForAlbum(getActivity(), Long.parseLong(Id));
			AddToPlaylistDialog AddToPlaylist = AddToPlaylistDialog.newInstance(list);
			AddToPlaylist.show(getActivity().getSupportFragmentManager(), "fragment_add_to_playlist");

			break;
		case R.string.enqueue:
			list = MusicUtils.getSongListForAlbum(getActivity(), Long.parseLong(Id));
			MusicUtils.shedulePlayback(getActivity(), list);
			break;
		case R.string.add_to_queue:
			list = MusicUtils.getSongListForAlbum(getActivity(), Long.parseLong(Id));
			MusicUtils.addToCurrentPlaylist(getActivity(), list);
			break;		

		case R.string.display_artist:
			DisplayArtist();
			break;
		}
	}

	private void DisplayArtist()
	{

		// Takes the artist id from the first track row whose ALBUM_ID equals this album; Id is
		// joined into the selection text, so "12" yields album_id=12.
		Cursor c = MusicUtils.query(
				getActivity(),
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media.ARTIST_ID},
				MediaStore.Audio.Media.ALBUM_ID + "=" + Id,
				null,
				null);
		// Stays -1 when the cursor is null or has no rows, and then the string "-1" is passed on;
		// a found id of 34 is passed as "34".
		int artistId = -1;
		if (c != null) {
			c.moveToFirst();
			// moveToFirst on an empty cursor leaves it after the last row, so this check guards
			// the read.
			if (!c.isAfterLast()) {
				artistId = c.getInt(0);
			}
			c.close();
		}
		NavigationUtils.displayArtist(getActivity(), ArtistName, Long.valueOf(artistId).toString(), null);

		return;
	}
}
