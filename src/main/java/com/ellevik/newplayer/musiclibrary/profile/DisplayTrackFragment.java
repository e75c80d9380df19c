/*
 * Lists the tracks of one album, named by the "albumid" argument, as a subclass of
 * ProfileTrackFragment. It gives a TracksLoader the album filter and the stored sort order,
 * reports sort preference changes through checkSortOrderChanged, and adds two queue actions and a
 * track context dialog.
 */
package com.ellevik.newplayer.musiclibrary.profile;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.dialogs.TrackContextDialog;
import com.ellevik.newplayer.loaders.TracksLoader;
import com.ellevik.newplayer.loaders.content.Track;

import java.util.List;

public class DisplayTrackFragment extends ProfileTrackFragment  {

	
	public final static int TracksLoader = 3;
	
	
	private String mAlbumId;
	
	private String mPrefSortOrder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Both fields are set before super.onCreate, so any onCreateLoader call made from the
		// superclass's onCreate already sees them.
		mAlbumId = getArguments().getString("albumid");
		
		mPrefSortOrder = PrefsUtils.getSongInAlbumSortOrder(getActivity());

		
		super.onCreate(savedInstanceState);
		
		
	}
	
	@Override
	protected boolean checkSortOrderChanged() {
		final String Order = PrefsUtils.getSongInAlbumSortOrder(getActivity());
		// Returns true once per change: the new order is stored, so a second call with the same
		// preference returns false.
		if(!TextUtils.equals(Order, mPrefSortOrder)) {
			mPrefSortOrder = Order;
			return true;
		}
		return false;
	}

	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.albums_fragment_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	        switch(item.getItemId()){
	
	        case R.id.add_to_queue:
	        	// listTracks comes from the superclass; both actions act on its whole result.
	        	MusicUtils.addToCurrentPlaylist(getActivity(), listTracks());
	            break;
	
	        case R.id.enqueue:
	            MusicUtils.shedulePlayback(getActivity(), listTracks());
	            break;
	

	
	
	        // Other items go to the superclass; the two handled here return true.
	        default:
	        	return super.onOptionsItemSelected(item);
	        }
	        return true;
	    }
	
	
	
	@Override
	protected boolean onItemLongClick(final int position, final Track item) {
		
		// The track's own Id is used rather than the adapter row id.
		final TrackContextDialog ContextDialog = TrackContextDialog.newInstance(item.Name, String.valueOf(item.Id), item.Album, item.Artist, true);

		
		ContextDialog.show(getActivity().getSupportFragmentManager(),"track_context_menu");
		
		return true;
		
	}

	
	@Override
	public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
		// Filters by album, so an album id of "17" gives the selection "album_id=17", sorted by
		// the stored preference.
		return new TracksLoader(getActivity(), mPrefSortOrder, "album_id=" + mAlbumId);
		
	}
}
