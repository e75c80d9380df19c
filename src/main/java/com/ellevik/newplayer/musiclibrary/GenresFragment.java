/*
 * Shows the media library's genres as a list or a grid, depending on a stored layout style that
 * onAttach reads and onCreate then uses to pick the adapter's item layout. onCreate starts the
 * genre loader, and its result is swapped into the adapter, which backs whichever view
 * onCreateView builds. Both view types send clicks, long clicks and scroll events back to this
 * fragment. A click opens the genre, a long press opens a context dialog, and scrolling pauses the
 * adapter until the view is idle again. The options menu can shuffle all music on the device or
 * open the settings screen.
 */
package com.ellevik.newplayer.musiclibrary;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.GenresAdapter;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.ArtistContextDialog;
import com.ellevik.newplayer.loaders.GenresLoader;
import com.ellevik.newplayer.loaders.content.Genre;
import com.ellevik.newplayer.settings.Preferences;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.themes.Themer.Themeable;

import java.util.List;

public class GenresFragment extends LibraryFragment implements
		LoaderCallbacks<List<Genre>>, OnItemLongClickListener,
		OnItemClickListener, OnScrollListener, Utils.PagerDelegate{

	/**
	 * Loader id passed to initLoader and checked in onLoadFinished.
	 */
	private static final int GenreLoader = 1;
	private GenresAdapter mAdapter;
	View mRoot;
	private LoaderManager loaderManager;
	private LoaderCallbacks<List<Genre>> mCallbacks;
	/**
	 * Layout style read in onAttach. The value 2 selects the grid, and 3 changes what onItemClick
	 * passes on.
	 */
	private int LayoutStyle;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Must be set here because onAttach runs before onCreate, which needs it to choose the
		// adapter's item layout.
		LayoutStyle = PrefsUtils.getLayoutStyle("genres_layout", activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new GenresAdapter(getActivity(),
				PrefsUtils.getItemsLayoutStyle(LayoutStyle));
		mCallbacks = this;
		loaderManager = getLoaderManager();
		// onLoadFinished only applies results carrying this same id.
		loaderManager.initLoader(GenreLoader, null, mCallbacks);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Themer themer = ((Themeable)getActivity()).getThemer();
		// Style 2 inflates the grid layout, and every other value inflates the list. Both attach
		// the same adapter, listeners and recycler listener, but their theming differs.
		if (LayoutStyle != 2) {
			mRoot = inflater.inflate(R.layout.fragment_common, null);
			ListView lvPage = (ListView) mRoot.findViewById(R.id.lvPage);
			lvPage.setAdapter(mAdapter);
			lvPage.setOnItemClickListener(this);
			lvPage.setOnItemLongClickListener(this);
			lvPage.setOnScrollListener(this);
			lvPage.setRecyclerListener(mAdapter.getRecycler());
			themer.themeListView(lvPage);
			themer.themeListSelectorL(lvPage);
		} else {
			mRoot = inflater.inflate(R.layout.fragment_grid, null);
			GridView gvPage = (GridView) mRoot.findViewById(R.id.gvPage);
			gvPage.setAdapter(mAdapter);
			gvPage.setOnItemClickListener(this);
			gvPage.setOnItemLongClickListener(this);
			gvPage.setOnScrollListener(this);
			gvPage.setRecyclerListener(mAdapter.getRecycler());
			themer.themeFastScrollerThumb(gvPage);
		}
		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Genre item = mAdapter.getItem(position);
		// The call depends on the adapter's current item layout. For layouts other than
		// grid_track_item, the row view is passed as an extra argument, and the icon is passed
		// only when the style is not 3. For the grid track layout, only the icon is passed.
		if (mAdapter.currentLayout() != R.layout.grid_track_item)
			NavigationUtils.displayGenre(
					getActivity(),
					item.Name,
					Long.valueOf(id).toString(),
					(LayoutStyle != 3) ? (ImageView) view
							.findViewById(R.id.icon) : null, view);
		else
			NavigationUtils.displayGenre(getActivity(), item.Name, Long
					.valueOf(id).toString(), (ImageView) view
					.findViewById(R.id.icon));
	}

	/**
	 * Intentionally a no-op for this fragment.
	 */
	@Override
	public void PerformUpdate() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.musiclibrary_common_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.shuffle_all:
			// Selects only the ids of rows flagged as music, in the user's song sort order. A null
			// cursor skips the shuffle, but the item is still reported as handled.
			Cursor cursor = MusicUtils.query(getActivity(),
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Media._ID },
					MediaStore.Audio.Media.IS_MUSIC + "=1", null,
					PrefsUtils.getSongSortOrder(getActivity()));
			if (cursor != null) {
				MusicUtils.shuffleAll(getActivity(), cursor);
				// The cursor is closed here once shuffleAll has used it.
				cursor.close();
			}
			return true;
		case R.id.settings:
			Intent intent = new Intent();
			intent.setClass(getActivity(), Preferences.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Genre item = mAdapter.getItem(position);
		// The dialog receives the genre's name, its id as a string, and a true flag, and it is
		// shown under the tag "artist_context_menu".
		ArtistContextDialog ContextDialog = ArtistContextDialog.newInstance(
				item.Name, String.valueOf(item.Id), true);
		ContextDialog.show(getActivity().getSupportFragmentManager(),
				"artist_context_menu");
		return true;
	}

	@Override
	public Loader<List<Genre>> onCreateLoader(int id, Bundle args) {
		return new GenresLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<Genre>> loader, List<Genre> data) {
		switch (loader.getId()) {
		case GenreLoader:
			// The adapter's whole list is replaced with the loaded genres.
			mAdapter.swapList(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Genre>> loader) {
		if (mAdapter != null) {
			// Swapping in null drops the adapter's references to the loader's data. The null check
			// covers a reset with no adapter.
			mAdapter.swapList(null);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// While the user is flinging or dragging, the adapter is paused. On returning to idle it
		// is unpaused, and notifyDataSetChanged redraws the visible rows.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING
				|| scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			mAdapter.SetPaused(true);
		} else {
			mAdapter.SetPaused(false);
			mAdapter.notifyDataSetChanged();
		}
	}
}
