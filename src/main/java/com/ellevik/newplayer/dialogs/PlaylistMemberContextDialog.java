/*
 * Shows the per-track menu for playlist and now-playing lists and dispatches each choice.
 * newInstance stores the track details, the list position and the tag of the fragment that opened
 * the dialog. onCreateDialogMenu restores these and looks that fragment up by tag to decide
 * whether it is a NowPlayingTrackFragment. That check hides the queue items. The same lookup is
 * repeated for play-next and remove, so position-based actions go back to the parent fragment. The
 * other actions work on the track id through MusicUtils or follow-up dialogs.
 */
package com.ellevik.newplayer.dialogs;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;
import com.ellevik.newplayer.musiclibrary.nowplaying.NowPlayingTrackFragment;
import com.ellevik.newplayer.musiclibrary.profile.PlaylistTrackFragment;

import java.util.List;

public class PlaylistMemberContextDialog  extends ContextMenuDialog {
	private final static String ARG_TRACK_NAME 		= "trck_name";
	private final static String ARG_TRACK_ID   		= "trck_id";
	private final static String ARG_ALBUM_NAME 		= "trckalb_name";
	private final static String ARG_ARTIST_NAME		= "trckart_name";
	private final static String ARG_DISPLAY_MODE	= "display_mode";
	private final static String ARG_TRACK_POSITION	= "trck_position";
	private final static String ARG_PARENT_TAG		= "trck_prnt_clnt";
	
	/**
	 * Held as a string but parsed with Long.parseLong by most handlers. It must be a decimal
	 * number, or those actions throw NumberFormatException.
	 */
	private String  mTrackId;
	private String  mName;
	private String  mAlbumName;
	private String  mArtistName;
	/**
	 * Fragment tag of the list that opened this dialog; it is resolved through getFragmentManager
	 * each time it is needed.
	 */
	private String  mParent;
	private boolean mDisplayMode;
	private boolean mNowPlayingMode;
	/**
	 * Row position in the parent list, used only by the parent's setNextTrack and remove.
	 */
	private int     mPos;
	
	public static PlaylistMemberContextDialog newInstance(
			String  trackname,
			String  trackId, 
			String  albumName, 
			String  artistName, 
			boolean displayMode, 
			int     pos, 
			String  parentTag) {
		final PlaylistMemberContextDialog dialog = new PlaylistMemberContextDialog();
		final Bundle args = new Bundle();
		args.putString(ARG_TRACK_NAME, 			trackname);
		args.putString(ARG_TRACK_ID,   			trackId);
		args.putString(ARG_ALBUM_NAME, 			albumName);
		args.putString(ARG_ARTIST_NAME,			artistName);
		args.putString(ARG_PARENT_TAG,   		parentTag);
		args.putInt    (ARG_TRACK_POSITION, 	pos);
		args.putBoolean(ARG_DISPLAY_MODE, 		displayMode);
		dialog.setArguments(args);
		return dialog;
	}
	
    @Override
    protected final void onCreateDialogMenu(final List<DialogItem> mDialogContents) {    	
        mName		= getArguments().getString(ARG_TRACK_NAME);
        mTrackId	= getArguments().getString(ARG_TRACK_ID);
        mAlbumName	= getArguments().getString(ARG_ALBUM_NAME);
        mArtistName	= getArguments().getString(ARG_ARTIST_NAME);
        mDisplayMode= getArguments().getBoolean(ARG_DISPLAY_MODE);
        mPos        = getArguments().getInt(ARG_TRACK_POSITION);  
        mParent     = getArguments().getString(ARG_PARENT_TAG);
        
        // A missing fragment gives null, and null is not an instance of NowPlayingTrackFragment,
        // so the menu falls back to non-now-playing mode.
        final Fragment parent = getFragmentManager().findFragmentByTag(mParent);
        
        mNowPlayingMode = parent instanceof NowPlayingTrackFragment;

        final Resources r = getActivity().getResources();

        mDialogContents.add(DialogItem.createFromResource(R.string.send_file, r));
        mDialogContents.add(DialogItem.createFromResource(R.string.add_to_playlist, r));        
        
        // "play next" makes no sense in shuffle mode 2
        if (MusicUtils.getCurrentShuffleMode() != 2) {
            mDialogContents.add(DialogItem.createFromResource(R.string.play_next, r));
        }
        
        mDialogContents.add(DialogItem.createFromResource(R.string.enqueue, r));
        // In now-playing mode the add-to-queue and play-in-queue items are left out.
        if (!mNowPlayingMode)
        {
	        mDialogContents.add(DialogItem.createFromResource(R.string.add_to_queue, r));
	        mDialogContents.add(DialogItem.createFromResource(R.string.play_in_queue, r));
        }        
        mDialogContents.add(DialogItem.createFromResource(R.string.remove_from_playlist, r));
        mDialogContents.add(DialogItem.createFromResource(R.string.ringtone_menu, r));        
        mDialogContents.add(DialogItem.createFromResource(R.string.delete_item, r));

        // When display mode is set, the album and artist navigation items are omitted.
        if (!mDisplayMode) {
	        mDialogContents.add(DialogItem.createFromResource(R.string.display_album, r));
	        mDialogContents.add(DialogItem.createFromResource(R.string.display_artist, r));
        }

        mDialogContents.add(DialogItem.createFromResource(R.string.show_info, r));        
    }
    
    @Override
	protected final String getDialogTitle() {
    	return mName;
    }

	@Override
	protected void OnDialogItemSelected(final DialogItem item) {
		switch (item.Id) {
        case R.string.play_in_queue: {
        	MusicUtils.playInQueue(Long.parseLong(mTrackId), getActivity());
        	break;
        }
        case R.string.play_next: {
        	// The parent is looked up again by tag. In now-playing the position goes to the
        	// fragment; otherwise the track id is scheduled through MusicUtils.
        	final Fragment p = getFragmentManager().findFragmentByTag(mParent);
        	if (p instanceof NowPlayingTrackFragment)
        	{
        		((NowPlayingTrackFragment) p).setNextTrack(mPos);
        	}
        	else
        	{
	            MusicUtils.sheduleSong(Long.parseLong(mTrackId));
        	}
            break;
        }
        case R.string.display_artist: {
        	displayArtist();
        	break;
        }
        case R.string.display_album:
        {
        	displayAlbum();
        	break;
        }
        case R.string.add_to_queue:
        {
            final long[] list = new long[] { Long.parseLong(mTrackId) };
            MusicUtils.addToCurrentPlaylist(getActivity(), list);
            break;
        }
        case R.string.enqueue:
        {
            final long[] list = new long[] { Long.parseLong(mTrackId) };
            MusicUtils.shedulePlayback(getActivity(), list);
            break;
        }
        case R.string.ringtone_menu:
        {
            MusicUtils.setRingtone(getActivity(), Long.parseLong(mTrackId));
            break;
        }
        case R.string.remove_from_playlist:
        { 
        	// Removal is by list position and only happens when the parent is one of these two
        	// fragment types; with any other parent, or none, this item does nothing.
        	final Fragment p = getFragmentManager().findFragmentByTag(mParent); 
        	if (p instanceof NowPlayingTrackFragment)
        	{
        		((NowPlayingTrackFragment)p).remove(mPos);
        	}
        	else if (p instanceof PlaylistTrackFragment)
        	{
        		((PlaylistTrackFragment)p).remove(mPos);
        	}
        	break;
        }
        case R.string.delete_item:
        {
        	// No deletion happens here; the id array goes to ConfirmDeleteDialog, which is shown
        	// first.
        	final long[] list = new long[] {Long.parseLong(mTrackId)};
        	final String f;
        	// The message text depends on whether external storage is removable, and the chosen
        	// format string is then filled with the track name.
        	if (Environment.isExternalStorageRemovable()) {
                f = getString(R.string.delete_song_desc);
            } else {
                f = getString(R.string.delete_song_desc_nosdcard);
            }
        	final String desc = String.format(f, mName);
        	final ConfirmDeleteDialog confirmDeleteDialog = 
                    ConfirmDeleteDialog.newInstance(desc, list);
        	confirmDeleteDialog.show(getActivity().getSupportFragmentManager(), "fragment_confirm_delete");
            break;
        }
        case R.string.add_to_playlist:
        {
            final long [] list = new long[] { Long.parseLong(mTrackId) };
            final AddToPlaylistDialog dialog = AddToPlaylistDialog.newInstance(list);
            dialog.show(getActivity().getSupportFragmentManager(), "fragment_add_to_playlist");
            break;
        }
        case R.string.show_info:
        {
        	final TrackInfoDialog trackInfoDialog = TrackInfoDialog.newInstance(mTrackId);
        	trackInfoDialog.show(getActivity().getSupportFragmentManager(), "fragment_track_info");
            break;
        }
        case R.string.send_file:
        {
        	sendTrack();
        	break;
        }
		}
	}
	
    private void sendTrack() {
        final Uri uri = Uri.parse(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + mTrackId);

        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("audio/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Wrapped in a chooser so the user picks the receiving app.
        startActivity(Intent.createChooser(sendIntent, getText(R.string.send_title)));
    }
    
    /**
     * Reads the artist id from the media row with this track's id, then navigates using the stored
     * artist name and that id.
     */
    private void displayArtist() {
        final Cursor c = MusicUtils.query(getActivity(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String [] { MediaStore.Audio.AudioColumns.ARTIST_ID },
                MediaStore.Audio.Media._ID + "=" + mTrackId, null, null);
        // Stays -1 when the cursor is null or the query returns no row, and NavigationUtils then
        // receives "-1" as the id.
        int artistId = -1;
        if (c != null) {
            // On an empty cursor, moveToFirst leaves the position after the last row, which the
            // isAfterLast check catches.
            c.moveToFirst();
            if (!c.isAfterLast()) {
                artistId = c.getInt(0);
            }
            c.close();
        }
        NavigationUtils.displayArtist(getActivity(),
                mArtistName, Long.valueOf(artistId).toString(), null);
    }
    
    /**
     * Same lookup as displayArtist but for ALBUM_ID; a missing row likewise passes "-1" as the
     * album id, together with the album and artist names.
     */
    private void displayAlbum() {
        final Cursor c = MusicUtils.query(getActivity(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String [] { MediaStore.Audio.AudioColumns.ALBUM_ID },
                MediaStore.Audio.Media._ID + "=" + mTrackId, null, null);
        int albumId = -1;
        if (c != null) {
            c.moveToFirst();
            if (!c.isAfterLast()) {
                albumId = c.getInt(0);
            }
            c.close();
        }
        NavigationUtils.displayAlbum(getActivity(),
                mAlbumName, mArtistName, Long.valueOf(albumId).toString(),  null);
    }
}
