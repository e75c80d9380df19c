/*
 * Shows all albums from AlbumsLoaders in a list or a grid, chosen by the saved album layout style,
 * and opens an album on tap or a context dialog on long press. The album sort order is read in
 * onCreate, passed to the loader, and compared again in each onResume. A change restarts the
 * loader, so the list is reloaded in the new order. Loaded lists are swapped into the adapter,
 * while scroll state, service binding, metadata or image-download notices and a refresh flag only
 * redraw rows. The options menu shuffles all music or opens the settings screen.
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
import com.ellevik.newplayer.adapters.AlbumAdapter;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.AlbumContextDialog;
import com.ellevik.newplayer.loaders.AlbumsLoaders;
import com.ellevik.newplayer.loaders.content.Album;
import com.ellevik.newplayer.settings.Preferences;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.Themer;

import java.util.List;

public class AlbumFragment extends LibraryFragment implements AdapterView.OnItemLongClickListener,AbsListView.OnScrollListener,LoaderManager.LoaderCallbacks<List<Album>>,AdapterView.OnItemClickListener,Utils.PagerDelegate{
	
	/**
	 * Loader id checked in onLoadFinished before data is handed to the adapter.
	 */
	private static final int AlbumLoader = 2;
	private AlbumAdapter mAdapter;
	private LoaderManager.LoaderCallbacks<List<Album>> mCallbacks;
	private PrefsHolder mSettings;
	private LoaderManager lm;
	/**
	 * Sort order the current loader was built with; onCreateLoader reads it and onResume compares
	 * it with the stored preference.
	 */
	private String mPrefSortOrder;
	private int LayoutStyle;
	boolean mIsUnknownAlbum;
	boolean mIsUnknownArtist;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mSettings = PrefsHolder.getInstance(activity);
		LayoutStyle=PrefsUtils.getAlbumLayoutStyle("albums_layout", activity);
	}		


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefSortOrder=PrefsUtils.getAlbumSortOrder(getActivity());
		// layout style 2 is the grid layout
		mAdapter=new AlbumAdapter(getActivity(),(LayoutStyle != 2 ? R.layout.track_list_item_image_view : R.layout.grid_track_item),false);
		mCallbacks=this;
		lm = getLoaderManager();
		// Runs after mPrefSortOrder is set, since creating the loader reads it.
		lm.initLoader(AlbumLoader, null, mCallbacks);  
	}



	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view;
		Themer t = ((Themer.Themeable)getActivity()).getThemer();

		if(LayoutStyle != 2 ){
			view=inflater.inflate(R.layout.fragment_common, null);
			ListView lvPage =(ListView)view.findViewById(R.id.lvPage);
			lvPage.setAdapter(mAdapter);
			lvPage.setOnItemClickListener(this);
			lvPage.setOnItemLongClickListener(this);
			lvPage.setOnScrollListener(this);
			lvPage.setRecyclerListener(mAdapter.getRecycler());
			t.themeListView(lvPage);
			t.themeListSelectorL(lvPage);
			
		}
		else{
			view =inflater.inflate(R.layout.fragment_grid, null);
			GridView gvPage = (GridView)view.findViewById(R.id.gvPage);
			gvPage.setAdapter(mAdapter);
			gvPage.setOnItemClickListener(this);
			gvPage.setOnItemLongClickListener(this);
			gvPage.setOnScrollListener(this);
			gvPage.setRecyclerListener(mAdapter.getRecycler());
			t.themeFastScrollerThumb(gvPage);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();  
	    String Order=PrefsUtils.getAlbumSortOrder(getActivity());
		// The field is updated before restartLoader because restarting calls onCreateLoader, which
		// builds the loader from mPrefSortOrder.
		if(!TextUtils.equals(Order, mPrefSortOrder)){
			mPrefSortOrder=Order;			
			lm.restartLoader(AlbumLoader, null, mCallbacks);
		}
		
		// The refresh flag is cleared after one redraw, so later resumes do not repeat it.
		if(mSettings.RefreshAlbums()){
			mAdapter.notifyDataSetChanged();		
			mSettings.SetRefreshAlbums(false);

		}
	}	


	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Album item=mAdapter.getItem(position);
		String albname= item.Name;
		// Missing or "<unknown>" album and artist names are replaced with localized text before
		// the album is opened.
		if(albname==null||albname.equals("<unknown>"))
			albname=getString(R.string.unknown_album_name);

		
		String artname =item.Artist;
		if(artname==null||artname.equals("<unknown>"))
			artname=getString(R.string.unknown_artist_name);
		
		
		// The adapter row id is passed as a decimal string; list rows also pass the tapped view,
		// grid rows do not.
		if(mAdapter.currentLayout()!=R.layout.grid_track_item)
			NavigationUtils.displayAlbum(getActivity(),albname,artname,Long.valueOf(id).toString(), (ImageView)view.findViewById(R.id.icon), view);
		else
			NavigationUtils.displayAlbum(getActivity(),albname,artname,Long.valueOf(id).toString(), (ImageView)view.findViewById(R.id.icon));
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.musiclibrary_common_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.shuffle_all:
				// Queries only rows marked as music, ordered by the song sort preference; the
				// cursor is closed after shuffleAll reads it.
				Cursor cursor = MusicUtils.query(	getActivity(),
													MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
													new String[]{BaseColumns._ID},
													AudioColumns.IS_MUSIC + "=1", 
													null,
													PrefsUtils.getSongSortOrder(getActivity())
												);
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

		Album item = mAdapter.getItem(position);
		// The dialog receives the raw album and artist names rather than the localized ones used
		// on tap.
		AlbumContextDialog ContextDialog =AlbumContextDialog.newInstance(item.Name,String.valueOf(id),item.Artist,false);
		ContextDialog.show(getActivity().getSupportFragmentManager(),"album_context_menu");

	 return true;
	}

    
	@Override
	public Loader<List<Album>> onCreateLoader(int id, Bundle args) {
		return AlbumsLoaders.loadAllAlbums(getActivity(),mPrefSortOrder);
	}

	@Override
	public void onLoadFinished(Loader<List<Album>> loader,List<Album> data) {
		switch(loader.getId()){
		case AlbumLoader:
				mAdapter.swapList(data);			
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Album>> loader) {
		// Unlike the artist page, a reset clears the adapter rather than swapping in null.
		if(mAdapter!=null)
			mAdapter.clear();
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}


	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Pausing during fling or touch scroll and redrawing once idle refreshes the rows bound
		// while paused.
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
		// Redraws on a metadata change or either image-download notice; other actions are ignored.
		if("com.ellevik.newplayer.ncs.metachanged".equals(what)|| "com.ellevik.newplayer.download.imagedownloaded".equals(what)||"com.ellevik.newplayer.download.requested_imagedownloaded".equals(what))
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void PerformUpdate() {
		if(mAdapter!=null)
			mAdapter.notifyDataSetChanged();

	}
}
