/*
 * Shows the album artists produced by AlbumArtistLoader in a list or a grid, chosen by the saved
 * layout style, and opens an artist on tap or a context dialog on long press. onAttach reads the
 * settings, onCreate builds the adapter and starts the loader, and onCreateView attaches that
 * adapter, so the adapter exists before any view uses it. Loaded lists are swapped into the
 * adapter, while scroll state, service binding, image-download notices and a refresh flag in the
 * shared settings only redraw rows. The options menu shuffles all music or opens the settings
 * screen.
 */
package com.ellevik.newplayer.musiclibrary;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import com.ellevik.newplayer.adapters.AlbumArtistAdapter;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.AlbumArtistContextDialog;
import com.ellevik.newplayer.loaders.AlbumArtistLoader;
import com.ellevik.newplayer.loaders.content.AlbumArtist;
import com.ellevik.newplayer.settings.Preferences;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.Themer;

import java.util.List;

public class AlbumArtistFragment extends LibraryFragment implements LoaderManager.LoaderCallbacks<List<AlbumArtist>>,AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener,Utils.PagerDelegate{
	
	/**
	 * Loader id; onLoadFinished only hands over data from a loader with this id.
	 */
	private static final int AlbumArtistLoader = 1010;
	private AlbumArtistAdapter mAdapter;
	private int LayoutStyle;
	private LoaderManager lm;
	private PrefsHolder mSettings;
	private LoaderManager.LoaderCallbacks<List<AlbumArtist>> mCallbacks;
	View mRoot;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mSettings = PrefsHolder.getInstance(activity);
		// Read here because onAttach runs before onCreate and onCreateView, which both depend on
		// it.
		LayoutStyle = PrefsUtils.getLayoutStyle("album_artist_layout", activity);

	}		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter =new AlbumArtistAdapter(getActivity(),PrefsUtils.getItemsLayoutStyle(LayoutStyle));
        mCallbacks=this;
        lm = getLoaderManager();
        // initLoader reuses an existing loader with this id, such as one kept across a
        // configuration change, instead of starting a new one.
        lm.initLoader(AlbumArtistLoader, null, mCallbacks);

	}



	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The hosting activity must implement Themer.Themeable, or this cast throws.
		Themer t = ((Themer.Themeable)getActivity()).getThemer();
		// layout style 2 is the grid layout
		if(LayoutStyle != 2)
			{
			mRoot =inflater.inflate(R.layout.fragment_common, null);
			ListView lvPage =(ListView)mRoot.findViewById(R.id.lvPage);
			lvPage.setAdapter(mAdapter);
			lvPage.setOnItemClickListener(this);
			lvPage.setOnItemLongClickListener(this);
			lvPage.setOnScrollListener(this);
			lvPage.setRecyclerListener(mAdapter.getRecycler());
			t.themeListView(lvPage);
			t.themeListSelectorL(lvPage);
		}
		else{
			mRoot =inflater.inflate(R.layout.fragment_grid, null);
			final GridView gvPage = (GridView)mRoot.findViewById(R.id.gvPage);
			gvPage.setAdapter(mAdapter);
			gvPage.setOnItemClickListener(this);
			gvPage.setOnItemLongClickListener(this);
			gvPage.setOnScrollListener(this);
			gvPage.setRecyclerListener(mAdapter.getRecycler());
			t.themeFastScrollerThumb(gvPage);
		}
		
		return mRoot;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();  
		
		// The refresh flag is cleared after one redraw, so later resumes do not repeat it.
		if(mSettings.RefreshArtists()){
			mAdapter.notifyDataSetChanged();
			mSettings.SetRefreshArtists(false);
		}

	}

	

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		AlbumArtist item = mAdapter.getItem(position);
		String Name= item.Name;
		// Missing or "<unknown>" names are shown with the localized text, while RealName is passed
		// on unchanged.
		if(Name==null||Name.equals("<unknown>"))
			Name=getString(R.string.unknown_artist_name);
				
		// Outside the grid layout the tapped row view is also passed; with layout style 3 no icon
		// view is passed.
		if(mAdapter.currentLayout()!=R.layout.grid_track_item)
			// layout style 3 shows no image
			if(LayoutStyle != 3 )
				NavigationUtils.displayAlbumArtist(getActivity(),Name,item.RealName, (ImageView)view.findViewById(R.id.icon),view);
			else
				NavigationUtils.displayAlbumArtist(getActivity(),Name,item.RealName,null,view);
		else
			NavigationUtils.displayAlbumArtist(getActivity(),Name,item.RealName,(ImageView)view.findViewById(R.id.icon));
			
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.musiclibrary_common_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.shuffle_all:
				Cursor cursor = MusicUtils.query(	getActivity(),
													MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
													new String[]{BaseColumns._ID},
													AudioColumns.IS_MUSIC + "=1", 
													null,
													PrefsUtils.getSongSortOrder(getActivity())
												);
				// The menu item counts as handled even when the query returns no cursor.
				if (cursor != null){
					MusicUtils.shuffleAll(getActivity(), cursor);
					cursor.close();
				}
				return true;

			case R.id.settings:
				Intent i = new Intent();
				i.setClass(getActivity(), Preferences.class);
				startActivity(i);
				return true; 
				
			}
		return super.onOptionsItemSelected(item);
	}

	@Override														
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {

		AlbumArtist item = mAdapter.getItem(position);
		// The dialog gets the raw name, not the localized substitute used on tap.
		AlbumArtistContextDialog ContextDialog =AlbumArtistContextDialog.newInstance(item.Name,item.RealName);
		ContextDialog.show(getActivity().getSupportFragmentManager(),"artist_context_menu");

	 return true;
	}

    
	@Override
	public Loader<List<AlbumArtist>> onCreateLoader(int id, Bundle args) {
		return new AlbumArtistLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<AlbumArtist>> loader,
			List<AlbumArtist> data) {
		switch(loader.getId()){
		case AlbumArtistLoader:	
			mAdapter.swapList(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<AlbumArtist>> loader) {
		// On reset the adapter drops its list, since the loader's data is about to become
		// unavailable.
		if(mAdapter!=null)
			mAdapter.swapList(null);
	}


	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}


	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// While flinging or touch-scrolling the adapter is paused; once idle it resumes and
		// redraws, so rows bound during the pause are refreshed.
		if(scrollState==SCROLL_STATE_FLING||scrollState==SCROLL_STATE_TOUCH_SCROLL)
			mAdapter.SetPaused(true);	
		else{
			mAdapter.SetPaused(false);
			mAdapter.notifyDataSetChanged();
		}
	}


	public void dispatchServiceBound() {
		mAdapter.notifyDataSetChanged();
	}


	public void dispatchDataUpdate(Intent intent,String what) {
		// Only the two image-download notices cause a redraw; other actions are ignored.
		if("com.ellevik.newplayer.download.artistimagedownloaded".equals(what)|| "com.ellevik.newplayer.download.requested_imagedownloaded".equals(what))
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void PerformUpdate() {
		if(mAdapter!=null)
			mAdapter.notifyDataSetChanged();
	}
}
