/*
 * Builds the long-press menu for a single track and carries out the chosen action. newInstance
 * packs the title, media-store id, album, artist and two display flags into fragment arguments,
 * and onCreateDialogMenu reads them back and lists items keyed by string resource ids. It leaves
 * out delete in folder mode, album and artist navigation in display mode, and external search for
 * an unknown title. OnDialogItemSelected dispatches on that same resource id, mostly parsing Id
 * into a long for MusicUtils calls or opening further dialogs, while DisplayAlbum and
 * DisplayArtist look up the album or artist id in MediaStore before navigating.
 */
package com.ellevik.newplayer.dialogs;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;

import java.util.List;

public class TrackContextDialog extends ContextMenuDialog {
	
	/**
	 * Argument keys that must match between newInstance and onCreateDialogMenu; the folder flag
	 * instead uses the literal "foldermode" in both places.
	 */
	private static final String Trackname = "trck_name";
	private static final String Trackid = "trck_id";
	private static final String Trackalbumname = "trckalb_name";
	private static final String Trackartistname = "trckart_name";
	private static final String DisplayMode = "display_mode";
	
	private String Name;
	/**
	 * Media-store row id kept as text; actions parse it with Long.parseLong, which throws
	 * NumberFormatException on a non-numeric value, and the queries splice it into a where clause.
	 */
	private String Id;
	private String AlbumName;
	private String ArtistName;
	private boolean mDisplayMode;
	private boolean mFolderMode;

	
	public TrackContextDialog() {
		
	}

	public static TrackContextDialog newInstance(String name, String id, String albumName, String artistName, boolean displayMode, boolean folderMode) {

    	TrackContextDialog fragment = new TrackContextDialog();
        Bundle arguments = new Bundle();
        arguments.putString(Trackname, name);
        arguments.putString(Trackid, id);
        arguments.putString(Trackalbumname, albumName);
        arguments.putString(Trackartistname, artistName);
        arguments.putBoolean(DisplayMode, displayMode);
        arguments.putBoolean("foldermode", folderMode);
        fragment.setArguments(arguments);
        return fragment;
    }
	
	/**
	 * Same as the six-argument form with folder mode off.
	 */
	public static TrackContextDialog newInstance(String name, String id, String albumName, String artistName, boolean displayMode) {

		return newInstance(name, id, albumName, artistName, displayMode, false);
	}
	
	// True when the track has no usable title
	private boolean IsUnknownTrack;
	
	@Override
	protected final void onCreateDialogMenu(List<DialogItem> dialogItems) {
		
		// The fields are filled here from the arguments, so getDialogTitle and
		// OnDialogItemSelected depend on this method having run first.
		Name = getArguments().getString(Trackname);
		Id = getArguments().getString(Trackid);
		AlbumName = getArguments().getString(Trackalbumname);
		ArtistName = getArguments().getString(Trackartistname);
		mDisplayMode = getArguments().getBoolean(DisplayMode);
		mFolderMode = getArguments().getBoolean("foldermode");
		// A null title or the literal "<unknown>" counts as unknown and hides the external search
		// item.
		IsUnknownTrack = Name == null || Name.equals("<unknown>");
		
		Resources resources = getActivity().getResources();

		dialogItems.add(DialogItem.createFromResource(R.string.send_file, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.add_to_playlist, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.play_next, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.enqueue, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.add_to_queue, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.play_in_queue, resources));
		dialogItems.add(DialogItem.createFromResource(R.string.ringtone_menu, resources));
		if (!mFolderMode)
			dialogItems.add(DialogItem.createFromResource(R.string.delete_item, resources));
		if (!mDisplayMode){
			dialogItems.add(DialogItem.createFromResource(R.string.display_album, resources));
			dialogItems.add(DialogItem.createFromResource(R.string.display_artist, resources));
		}
		dialogItems.add(DialogItem.createFromResource(R.string.show_info, resources));
		if (!IsUnknownTrack)
				dialogItems.add(DialogItem.createFromResource(R.string.search_external, resources));
	}

	@Override
	protected final String getDialogTitle() {
		return Name;
	}

	@Override
	protected void OnDialogItemSelected(DialogItem item) {
	    
	    // Each case matches a resource id used to build the items, so an item added in
	    // onCreateDialogMenu also needs a case here.
	    switch (item.Id) {
	    
	    case R.string.send_file:
	    	Send();
	    	break;
	    case R.string.add_to_playlist:
	    	// Wrapped in a one-element array because AddToPlaylistDialog.newInstance takes an
	    	// array of ids.
	    	long[] list0 = new long[1];

			list0[0] = Long.parseLong(Id);
			AddToPlaylistDialog AddToPlaylist = AddToPlaylistDialog.newInstance(list0);
			AddToPlaylist.show(getActivity().getSupportFragmentManager(), "fragment_add_to_playlist");
	    	break;
	    case R.string.play_next:
	    	MusicUtils.sheduleSong(Long.parseLong(Id));
	    	break;
	    case R.string.enqueue:
	    	long[] list1 = new long[1];

			list1[0] = Long.parseLong(Id);

			MusicUtils.shedulePlayback(getActivity(), list1);
	    	break;
	    case R.string.add_to_queue:
	    	long[] list6 = new long[1];

			list6[0] = Long.parseLong(Id);

			MusicUtils.addToCurrentPlaylist(getActivity(), list6);
	    	break;
	    case R.string.play_in_queue:
	    	MusicUtils.playInQueue(Long.parseLong(Id), getActivity());
	    	
	    	break;
	    	
	    case R.string.ringtone_menu:
	    	
	    	MusicUtils.setRingtone(getActivity(), Long.parseLong(Id));
	    	break;
	    case R.string.show_info:
	    	TrackInfoDialog TrackInfo = TrackInfoDialog.newInstance(Id);
			TrackInfo.show(getActivity().getSupportFragmentManager(), "fragment_track_info");
	    	break;
	    case R.string.delete_item:
			long[] list2 = new long[1];

			list2[0] = Long.parseLong(Id);

			String f;
			// The confirmation text depends on whether the primary external storage is removable,
			// and the track title is then inserted into it with String.format.
			if (Environment.isExternalStorageRemovable()) {
				f = getString(R.string.delete_song_desc);
			} else {
				f = getString(R.string.delete_song_desc_nosdcard);
			}

			String desc = String.format(f,
					Name);

			ConfirmDeleteDialog ConfirmDelete = ConfirmDeleteDialog.newInstance(desc, list2);
			ConfirmDelete.show(getActivity().getSupportFragmentManager(), "fragment_confirm_delete");
			break;
	    case R.string.search_external:
	    	
	    	NavigationUtils.ExternalSearchTrack(getActivity(), ArtistName, Name);
	    	break;
	    	
	    case R.string.display_artist:
	    	 
	    	DisplayArtist();
	    	break;
	    
	    case R.string.display_album:
	    	 
	    	DisplayAlbum();
	    	break;
	    	
	 }
	}
	
	private void Send()
	{
		Uri uri = Uri.parse("content://media/external/audio/media/"
				+ Id);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("audio/*");
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(sendIntent,
				getText(R.string.send_title)));
	}
	
	private void DisplayArtist() {
		
		// Looks up the artist id for this track's row by its _ID.
		Cursor c = MusicUtils.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
		        MediaStore.Audio.Media.ARTIST_ID
		    }, MediaStore.Audio.Media._ID + "=" + Id,
		            null, null);
		
		// Stays -1 when the cursor is null or empty, and is then passed on as the string "-1".
		int artistId = -1;
		if (c != null) {
		    // moveToFirst on an empty cursor leaves it after the last row, so the isAfterLast
		    // check guards the read.
		    c.moveToFirst();
		    if (!c.isAfterLast()) {
		    artistId = c.getInt(0);
			}
		    c.close();
		}
		
		NavigationUtils.displayArtist(getActivity(), ArtistName, Long.valueOf(artistId).toString(), null);
	
		
	}
	
	private void DisplayAlbum() {
		
		// Same lookup as DisplayArtist but for ALBUM_ID, then navigates with both the album and
		// artist names.
		Cursor c = MusicUtils.query(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
		        MediaStore.Audio.Media.ALBUM_ID
		    }, MediaStore.Audio.Media._ID + "=" + Id,
		            null, null);
		
		int albumId = -1;
		if (c != null) {
		    c.moveToFirst();
		    if (!c.isAfterLast()) {
		    albumId = c.getInt(0);
			}
		    c.close();
		}
		
		NavigationUtils.displayAlbum(getActivity(), AlbumName, ArtistName, Long.valueOf(albumId).toString(), null);
		
	
	}

}
