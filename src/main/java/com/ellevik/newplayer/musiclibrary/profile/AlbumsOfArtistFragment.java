/*
 * Shows the albums of one artist, or of one album artist when the "content_type" argument is
 * "AlbumArtist", in a list filled by a loader. onCreate reads the arguments and the saved sort
 * order, then starts loader 2. onCreateLoader picks the query from the content type.
 * onLoadFinished stores the result in mAlbums and hands it to the adapter, or leaves that to
 * onAnimationEnd while an animation runs. onResume restarts the loader when the sort preference
 * has changed, clicks index mAlbums to open an album or its context dialog, and the menu items
 * pass the artist's song list to playback.
 */
package com.ellevik.newplayer.musiclibrary.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.AlbumAdapter;
import com.ellevik.newplayer.adapters.BaseListAdapter;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.dialogs.AlbumContextDialog;
import com.ellevik.newplayer.loaders.AlbumsLoaders;
import com.ellevik.newplayer.loaders.content.Album;

import java.util.List;

public class AlbumsOfArtistFragment extends ProfileFragment implements LoaderManager.LoaderCallbacks<List<Album>> {

	/**
	 * Kept from onCreateAdapter so that the loader callbacks and onAnimationEnd can replace its
	 * contents.
	 */
	private AlbumAdapter mAdapter;
	public static final int AlbumLoader = 2;
	/**
	 * Sort order the current loader was built with; onResume compares it with the stored
	 * preference to decide whether to reload.
	 */
	private String mPrefSortOrder;
	/**
	 * Latest loader result, indexed by clicks and reapplied by onAnimationEnd when the swap was
	 * deferred; null after onLoaderReset.
	 */
	private List<Album> mAlbums;
	
	
	private String mArtistId;
	
	private String mContentType;
	
	
protected final BaseListAdapter<Album> onCreateAdapter(final Activity activity){
		
		mAdapter = new AlbumAdapter(getActivity(), R.layout.track_list_item_image_view, true);
		
		return mAdapter;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All three values are read before initLoader, because initLoader calls onCreateLoader at
		// once when no loader with this id exists yet, and that method uses them.
		mPrefSortOrder = PrefsUtils.getAlbumInArtistSortOrder(getActivity());
		
		mArtistId = getArguments().getString("artistid");
		
		mContentType = getArguments().getString("content_type");
		
		getLoaderManager().initLoader(AlbumLoader, null, this);
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final String Order = PrefsUtils.getAlbumInArtistSortOrder(getActivity());
		// TextUtils.equals treats two nulls as equal, so a missing preference does not cause a
		// reload every time the fragment resumes.
		if(!TextUtils.equals(Order, mPrefSortOrder)) {
			mPrefSortOrder = Order;
			getLoaderManager().restartLoader(AlbumLoader, null, this);
		}
		
		// The refresh flag is cleared before updating, so one request leads to one update.
		if(getSettings().RefreshAlbums()){
			getSettings().SetRefreshAlbums(false);
			PerformUpdate();
		}
		
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		
		
		// Adapter positions run one ahead of mAlbums indexes: position 1 reads mAlbums.get(0).
		final Album item = mAlbums.get(position-1);
		
		String albname = item.Name;
		
		// Both null and the "<unknown>" placeholder are shown as the localized unknown album name;
		// the artist below is treated the same way.
		if(albname == null || albname.equals("<unknown>"))
			albname = getString(R.string.unknown_album_name);
		
		String artname = item.Artist;
		
		if(artname == null || artname.equals("<unknown>"))
			artname = getString(R.string.unknown_artist_name);
		
		// The row id is passed as the album id in decimal text, so an id of 42 becomes "42".
		NavigationUtils.displayAlbum(getActivity(), albname, artname, Long.valueOf(id).toString(), (ImageView)view.findViewById(R.id.icon), view);
		
	}
	
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.albums_fragment_menu, menu);
	}
	
	
	 @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		 long[] tracks;
	        switch(item.getItemId()){
	
	        case R.id.shuffle_all:
	        	// Album artists are looked up by their string id; otherwise mArtistId goes through
	        	// Long.valueOf, so it must hold a decimal number.
	        	if("AlbumArtist".equals(mContentType))
	        		tracks = MusicUtils.getSongListForAlbumArtist(getActivity(), mArtistId);
	        	else	
	        		tracks = MusicUtils.getSongListForArtist(getActivity(), Long.valueOf(mArtistId));
	            
	            // A null song list means nothing is played.
	            if(tracks != null)
	                MusicUtils.shuffleAll(getActivity(), tracks);
	            break;
	            
	        case R.id.add_to_queue:
	        	if("AlbumArtist".equals(mContentType))
	        		tracks = MusicUtils.getSongListForAlbumArtist(getActivity(), mArtistId);
	        	else	
	        		tracks = MusicUtils.getSongListForArtist(getActivity(), Long.valueOf(mArtistId));
	                
	            // As with shuffling, a null list leaves the queue unchanged.
	            if(tracks != null)
	                MusicUtils.addToCurrentPlaylist(getActivity(), tracks);
	            break;
	
	        case R.id.enqueue:
	        	if("AlbumArtist".equals(mContentType))
	        		tracks = MusicUtils.getSongListForAlbumArtist(getActivity(), mArtistId);
	        	else	
	        		tracks = MusicUtils.getSongListForArtist(getActivity(), Long.valueOf(mArtistId));
	        	
	            
	            if(tracks != null)
	                MusicUtils.shedulePlayback(getActivity(), tracks);
	            break;
	

	
	
	        // Items not handled here go to the superclass; the handled ones break out of the
	        // switch and return true.
	        default:
	        	return super.onOptionsItemSelected(item);
	        }
	        return true;
	    }
	
	
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, long id) {
		position = position-1;
		
		final Album item = mAlbums.get(position);
		
	
		// The last flag is true whenever an artist id came in the arguments.
		final AlbumContextDialog ContextDialog = AlbumContextDialog.newInstance(item.Name, String.valueOf(id), item.Artist, mArtistId != null);

		
		ContextDialog.show(getActivity().getSupportFragmentManager(),"album_context_menu");
		
		return true;
	}
	
	
	public Loader<List<Album>> onCreateLoader(int id, Bundle args) {
		if("AlbumArtist".equals(mContentType))
			return AlbumsLoaders.loadAlbumsOfAlbumArtist(getActivity(), mArtistId, mPrefSortOrder);
		else	
			return AlbumsLoaders.loadAlbumsOfArtist(getActivity(), mArtistId, mPrefSortOrder);
	}
	@Override
	public void onLoadFinished(Loader<List<Album>> load, List<Album> list) {
		
		switch(load.getId()) {
		
		case AlbumLoader:
			
			if(list != mAlbums)
				mAlbums = list;
		
			// While an animation runs, the list is only stored; onAnimationEnd swaps it in
			// afterwards, so the rows do not change mid-animation.
			if(!isAnimating())
				mAdapter.swapList(list);
			break;
		}
		
		
	}
	@Override
	public void onLoaderReset(Loader<List<Album>> loader) {
		// Dropping the reference and clearing the adapter leaves no rows pointing at data the
		// loader has released.
		mAlbums = null;
		if(mAdapter != null)
			mAdapter.clear();
	}
	
	
	@Override
	protected void onAnimationEnd() {
		if(mAdapter != null)
			mAdapter.swapList(mAlbums);
	}
	
	
	@Override
	public void dispatchDataUpdate(final Intent intent, final String action) {
		
		// A metadata change and both kinds of finished image download lead to the same refresh.
		if("com.ellevik.newplayer.ncs.metachanged".equals(action) || "com.ellevik.newplayer.download.imagedownloaded".equals(action) || "com.ellevik.newplayer.download.requested_imagedownloaded".equals(action)) {
			PerformUpdate();
		}
	}

	
}
