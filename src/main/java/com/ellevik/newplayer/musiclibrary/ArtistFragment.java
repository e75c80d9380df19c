/*
 * Shows the device's artists in a list or grid, chosen by the stored "artist_layout" style and
 * filled by an ArtistLoader sorted by the stored artist order. Taps open the artist screen, long
 * presses open a context dialog, and scrolling pauses the adapter. onResume restarts the loader
 * when the sort order changed and refreshes when settings raised a flag. Service and download
 * notifications from the host only redraw the adapter.
 */
package com.ellevik.newplayer.musiclibrary;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.ArtistAdapter;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.ArtistContextDialog;
import com.ellevik.newplayer.loaders.ArtistLoader;
import com.ellevik.newplayer.loaders.content.Artist;
import com.ellevik.newplayer.settings.Preferences;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.Themer;

import java.util.List;

public class ArtistFragment extends LibraryFragment implements
		LoaderManager.LoaderCallbacks<List<Artist>>, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, Utils.PagerDelegate {
	
	/**
	 * Loader id for the artist list.
	 */
	private static final int ArtistLoader  = 1;
	
	private PrefsHolder mSettings;
	
	/**
	 * The order the current loader was built with; it is compared on each resume.
	 */
	private String mPrefSortOrder;
	
	/**
	 * Read in onAttach, which precedes onCreate, because the adapter's item layout is derived from
	 * it.
	 */
	private int LayoutStyle;
	
    private ArtistAdapter mAdapter;
    
    private LoaderManager lm;
  
    private LoaderManager.LoaderCallbacks<List<Artist>> mCallbacks;
	
    View mRoot;
    
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		
		mSettings = PrefsHolder.getInstance(activity);
		
		LayoutStyle = PrefsUtils.getLayoutStyle("artist_layout", activity);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPrefSortOrder = PrefsUtils.getArtistSortOrder(getActivity());

		mAdapter = new ArtistAdapter(getActivity(), PrefsUtils.getItemsLayoutStyle(LayoutStyle));
		
		mCallbacks = this;
		
		lm = getLoaderManager();
		
		// initLoader reuses an existing loader with this id, so a recreated fragment gets the
		// cached list.
		lm.initLoader(ArtistLoader, null, mCallbacks);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Themer t = ((Themer.Themeable)getActivity()).getThemer();
		
		// Style 2 selects the grid layout; every other value uses the list.
		if(LayoutStyle != 2) {
			
			mRoot = inflater.inflate(R.layout.fragment_common, null);
			
			ListView lvPage = (ListView) mRoot.findViewById(R.id.lvPage);
	
			lvPage.setAdapter(mAdapter);
			lvPage.setOnItemClickListener(this);
			lvPage.setOnItemLongClickListener(this);
			lvPage.setOnScrollListener(this);
			lvPage.setRecyclerListener(mAdapter.getRecycler());
			
			t.themeListView(lvPage);
			t.themeListSelectorL(lvPage);
			
		} else {
			
			mRoot = inflater.inflate(R.layout.fragment_grid, null);
			
			GridView gvPage = (GridView) mRoot.findViewById(R.id.gvPage);
	
			gvPage.setAdapter(mAdapter);
			gvPage.setOnItemClickListener(this);
			gvPage.setOnItemLongClickListener(this);
			gvPage.setOnScrollListener(this);
			gvPage.setRecyclerListener(mAdapter.getRecycler());

			t.themeFastScrollerThumb(gvPage);
			
		}
		
		return mRoot;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// this fragment has an options menu
		setHasOptionsMenu(true);
		
	}

	@Override
	public void onResume() {
		super.onResume();

		String newOrder = PrefsUtils.getArtistSortOrder(getActivity());

		// TextUtils.equals tolerates nulls. The field is updated before the restart because
		// onCreateLoader builds the loader from it.
		if(!TextUtils.equals(newOrder, mPrefSortOrder)) {
	    	mPrefSortOrder = newOrder;
	    	 lm.restartLoader(ArtistLoader, null, mCallbacks);

		}
		
		// A one-shot flag: it is consumed after a single redraw.
		if(mSettings.RefreshArtists()) {
			
			mAdapter.notifyDataSetChanged();
			
			mSettings.SetRefreshArtists(false);
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Artist item = mAdapter.getItem(position);
		String artist = item.Name;

		// A missing name or MediaStore's unknown marker is shown as the localized unknown-artist
		// text.
		if(artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
			
			artist = getString(R.string.unknown_artist_name);
			
		}
		
		// Non-track-grid layouts pass the row view as well, and pass the icon only when the style
		// is not 3; the track grid always passes its icon.
		if(mAdapter.currentLayout() != R.layout.grid_track_item) {
			NavigationUtils.displayArtist(getActivity(), artist, Long.valueOf(id).toString(), (LayoutStyle != 3) ? (ImageView)view.findViewById(R.id.icon) : null, view);
		} else {
			NavigationUtils.displayArtist(getActivity(), artist, Long.valueOf(id).toString(), (ImageView)view.findViewById(R.id.icon));
		}
		
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.musiclibrary_common_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		
			case R.id.shuffle_all: {
		    	// Selects only the ids of music files, ordered by the song sort order, and closes
		    	// the cursor after shuffling.
		    	Cursor cursor = MusicUtils.query(getActivity(), 
		    			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,  
		    			new String[] {MediaStore.Audio.Media._ID}, 
		    			MediaStore.Audio.Media.IS_MUSIC + "=1", 
		    			null, 
		    			PrefsUtils.getSongSortOrder(getActivity()));
		    	
		    	if(cursor != null) {
		    		MusicUtils.shuffleAll(getActivity(), cursor);
		    		cursor.close();
		    	}
				
				return true;
			}
			case R.id.settings: {
				Intent intent = new Intent();
			    intent.setClass(getActivity(), Preferences.class);
			    startActivity(intent);
				return true;
			}
		
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		Artist item = mAdapter.getItem(position);

		ArtistContextDialog ContextDialog = ArtistContextDialog.newInstance(item.Name, String.valueOf(id), false);
		
		ContextDialog.show(getActivity().getSupportFragmentManager(), "artist_context_menu");
		
		return true;
	}

	@Override
	public Loader<List<Artist>> onCreateLoader(int id, Bundle args) {
		return new ArtistLoader(getActivity(), mPrefSortOrder);
	}

	@Override
	public void onLoadFinished(Loader<List<Artist>> loader,
			List<Artist> data) {
		
		// Only one loader id exists, so results for any other id are ignored.
		switch (loader.getId()) {
		
		case ArtistLoader:
			
			mAdapter.swapList(data);
			
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Artist>> loader) {
        // Clears the adapter so it holds no rows from the released data.
        if (mAdapter != null)
            mAdapter.clear();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// Paused during touch scrolling and flings; on idle it unpauses and notifies so visible
		// rows are bound again.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
				|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

			mAdapter.SetPaused(true);

		} else {
			
			mAdapter.SetPaused(false);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void dispatchServiceBound() {

		mAdapter.notifyDataSetChanged();
		
	}
	
	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		
		// Only these two download actions trigger a redraw; any other action is ignored.
		if("com.ellevik.newplayer.download.artistimagedownloaded".equals(what) ||
		"com.ellevik.newplayer.download.requested_imagedownloaded".equals(what)) {
			
			mAdapter.notifyDataSetChanged();
			
		}
	}
	
	@Override
	public void PerformUpdate() {
		
		// mAdapter is null until onCreate, so an early call does nothing.
		if(mAdapter != null) {
			
			mAdapter.notifyDataSetChanged();
		}
		
	}
}
