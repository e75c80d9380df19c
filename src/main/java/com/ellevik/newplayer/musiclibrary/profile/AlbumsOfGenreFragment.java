/*
 * Shows the albums of one genre, named by the "genreid" argument, through loader 2 and an
 * AlbumAdapter. onCreate reads the id and starts the loader. onLoadFinished stores the list in
 * mAlbums and passes it to the adapter, or leaves that to onAnimationEnd while an animation is
 * running. Clicks look albums up in mAlbums to open them or show a context dialog, and the shuffle
 * menu item passes the genre's song list to MusicUtils.shuffleAll.
 */
package com.ellevik.newplayer.musiclibrary.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import com.ellevik.newplayer.dialogs.AlbumContextDialog;
import com.ellevik.newplayer.loaders.AlbumsLoaders;
import com.ellevik.newplayer.loaders.content.Album;

import java.util.List;

public class AlbumsOfGenreFragment extends ProfileFragment implements LoaderManager.LoaderCallbacks<List<Album>> {

	/**
	 * Created in onCreateAdapter and reused by the loader callbacks and onAnimationEnd.
	 */
	private AlbumAdapter mAdapter;
	public static final int AlbumLoader = 2;
	/**
	 * Latest loader result, indexed by clicks and reapplied by onAnimationEnd; null after
	 * onLoaderReset.
	 */
	private List<Album> mAlbums;
	
	
	private String mGenreId;
	
	
	protected final BaseListAdapter<Album> onCreateAdapter(final Activity activity){
		
		mAdapter = new AlbumAdapter(getActivity(), R.layout.track_list_item_image_view, true);
		
		return mAdapter;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before initLoader, because the first initLoader call invokes onCreateLoader, which
		// uses mGenreId.
		mGenreId = getArguments().getString("genreid");
		
		getLoaderManager().initLoader(AlbumLoader, null, this);
		
		
	}
	
	
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		
		
		// The mAlbums index is the position minus one, so position 1 maps to the first album.
		final Album item = mAlbums.get(position-1);
		
		String albname = item.Name;
		
		// Null and the "<unknown>" placeholder both fall back to the localized names, for the
		// album here and the artist below.
		if(albname == null || albname.equals("<unknown>"))
			albname = getString(R.string.unknown_album_name);
		
		String artname = item.Artist;
		
		if(artname == null || artname.equals("<unknown>"))
			artname = getString(R.string.unknown_artist_name);
		
		// The adapter row id becomes the album id string handed to the album screen.
		NavigationUtils.displayAlbum(getActivity(), albname, artname, Long.valueOf(id).toString(), (ImageView)view.findViewById(R.id.icon), view);
		
	}
	
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.musiclibrary_common_menu, menu);
	}
	
	
	 @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		long[] tracks;
	        switch(item.getItemId()){
	
	        case R.id.shuffle_all:
	        	
	        	// mGenreId must parse as a decimal long here; a null song list skips the shuffle.
	        	tracks = MusicUtils.getSongListForGenre(getActivity(), Long.valueOf(mGenreId));
	            
	            if(tracks != null)
	                MusicUtils.shuffleAll(getActivity(), tracks);
	            break;
	
	
	
	
	        // Any other item goes to the superclass; shuffle_all breaks out and returns true.
	        default:
	        	return super.onOptionsItemSelected(item);
	        }
	        return true;
	    }
	
	
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, long id) {
		position = position-1;
		
		final Album item = mAlbums.get(position);
		
	
		// Unlike the artist view, the final flag is always true here.
		final AlbumContextDialog ContextDialog = AlbumContextDialog.newInstance(item.Name, String.valueOf(id), item.Artist, true);

		
		ContextDialog.show(getActivity().getSupportFragmentManager(),"album_context_menu");
		
		return true;
	}
	
	
	public Loader<List<Album>> onCreateLoader(int id, Bundle args) {
		// Sorting is fixed to the "album_key" column, and no sort preference is read or checked on
		// resume in this class.
		return  AlbumsLoaders.loadAlbumsOfGenre(getActivity(), mGenreId, "album_key");
	}
	@Override
	public void onLoadFinished(Loader<List<Album>> load, List<Album> list) {
		
		switch(load.getId()) {
		
		case AlbumLoader:
			
			if(list != mAlbums)
				mAlbums = list;
		
			// Deferred while animating; onAnimationEnd swaps in mAlbums afterwards.
			if(!isAnimating())
				mAdapter.swapList(list);
			break;
		}
		
		
	}
	@Override
	public void onLoaderReset(Loader<List<Album>> loader) {
		// Clearing both the reference and the adapter keeps clicks and rows from using the
		// released list.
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
		// The same three broadcasts as in the artist view lead to PerformUpdate.
		if("com.ellevik.newplayer.ncs.metachanged".equals(action) || "com.ellevik.newplayer.download.imagedownloaded".equals(action) || "com.ellevik.newplayer.download.requested_imagedownloaded".equals(action)) {
			PerformUpdate();
		}
	}
}
