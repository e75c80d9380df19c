/*
 * Shows the device's playlists as a list or a grid, depending on a stored layout style. The style
 * is read in onAttach, before onCreate uses it to pick the adapter's item layout and to start the
 * playlist loader. The loader's callbacks push each finished list into the adapter, and
 * onCreateView wires the same adapter and listeners into whichever view it inflates. Taps open a
 * playlist, long presses open a context dialog, and scroll state pauses or resumes the adapter.
 */
package com.ellevik.newplayer.musiclibrary;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.ellevik.newplayer.adapters.PlaylistAdapter;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.PlaylistContextDialog;
import com.ellevik.newplayer.loaders.PlaylistLoader;
import com.ellevik.newplayer.loaders.content.Playlist;
import com.ellevik.newplayer.settings.Preferences;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.Themer;

import java.util.List;

public class PlaylistFragment extends LibraryFragment implements android.widget.AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<List<Playlist>>, android.widget.AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        Utils.PagerDelegate {

    /**
     * Loader id that is checked in onLoadFinished; in the switch below, the case label refers to
     * this int, not to the loader class of the same name.
     */
    private static final int PlaylistLoader = 4;
    private LoaderManager lm;
    private PlaylistAdapter mAdapter;
    private PrefsHolder mSettings;
    private LoaderManager.LoaderCallbacks<List<Playlist>> mCallbacks;
    /**
     * Layout style code read from the "playlists_layout" preference; it decides both the adapter
     * item layout and which view onCreateView inflates.
     */
    private int LayoutStyle;

    public PlaylistFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here rather than in onCreate, because onAttach runs first and onCreate needs the
        // value to build the adapter.
        LayoutStyle = PrefsUtils.getLayoutStyle("playlists_layout", activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = PrefsHolder.getInstance(getActivity());
        // The adapter is created before the loader starts, so onLoadFinished always has an adapter
        // to swap the list into.
        mAdapter = new PlaylistAdapter(getActivity(), PrefsUtils.getItemsLayoutStyle(LayoutStyle));
        mCallbacks = this;
        lm = getLoaderManager();
        // initLoader reuses an existing loader with this id after a configuration change instead
        // of querying again.
        lm.initLoader(PlaylistLoader, null, mCallbacks);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Themer themer = ((Themer.Themeable) getActivity()).getThemer();
        View v;
        // Layout style 2 is the grid layout
        if (LayoutStyle != 2) {
            v = inflater.inflate(R.layout.fragment_common, null);
            ListView lvPage = (ListView) v.findViewById(R.id.lvPage);
            lvPage.setAdapter(mAdapter);
            lvPage.setOnItemClickListener(this);
            lvPage.setOnItemLongClickListener(this);
            lvPage.setOnScrollListener(this);
            // The grid branch below wires the same callbacks, except that it themes only the
            // fast-scroll thumb instead of the list and its selector.
            lvPage.setRecyclerListener(mAdapter.getRecycler());
            themer.themeListView(lvPage);
            themer.themeListSelectorL(lvPage);
        } else {
            v = inflater.inflate(R.layout.fragment_grid, null);
            GridView gvPage = (GridView) v.findViewById(R.id.gvPage);
            gvPage.setAdapter(mAdapter);
            gvPage.setOnScrollListener(this);
            gvPage.setOnItemClickListener(this);
            gvPage.setOnItemLongClickListener(this);
            gvPage.setRecyclerListener(mAdapter.getRecycler());
            themer.themeFastScrollerThumb(gvPage);
        }
        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh flag is set elsewhere; clearing it after one redraw means later resumes skip
        // the refresh until it is set again.
        if (mSettings.RefreshPlaylists()) {
            mAdapter.notifyDataSetChanged();
            mSettings.SetRefreshPlaylists(false);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Playlist item = mAdapter.getItem(position);
        // Grid items get the four-argument call, which passes only the icon; other layouts also
        // pass the whole row view, and style 3 passes a null icon.
        if (mAdapter.currentLayout() != R.layout.grid_track_item) {
            // The adapter row id is passed as a string to identify the playlist.
            NavigationUtils.displayPlayList(getActivity(), item.Name, String.valueOf(id),
                    LayoutStyle == 3 ? null : (ImageView) view.findViewById(R.id.icon), view);
        } else {
            NavigationUtils.displayPlayList(getActivity(), item.Name, String.valueOf(id),
                    (ImageView) view.findViewById(R.id.icon));
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        super.onCreateOptionsMenu(menu, menuinflater);
        menuinflater.inflate(R.menu.musiclibrary_common_menu, menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            default:
                handled = super.onOptionsItemSelected(menuitem);
                break;

            case R.id.shuffle_all:
                // Queries the ids of every row marked is_music=1, ordered by the user's song sort
                // order, and hands the cursor to shuffleAll.
                Cursor cursor = MusicUtils.query(getActivity(), android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        "_id"
                }, "is_music=1", null, PrefsUtils.getSongSortOrder(getActivity()));
                if (cursor != null) {
                    MusicUtils.shuffleAll(getActivity(), cursor);
                    // The cursor is closed here after shuffleAll returns; a null cursor skips
                    // shuffling but the item still counts as handled.
                    cursor.close();
                }
                handled = true;
                break;

            case R.id.settings:
                Intent intent = new Intent();
                intent.setClass(getActivity(), Preferences.class);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled;
    }

    public boolean onItemLongClick(AdapterView<?> adapterview, View view, int index, long id) {
        Playlist item = mAdapter.getItem(index);
        // The net radio entry gets no context dialog, and returning false leaves the long press
        // unconsumed.
        if (item.Id == Playlist.NET_RADIO_PLAYLIST) {
            return false;
        } else {
            // The dialog receives the playlist name and the adapter row id.
            PlaylistContextDialog ContextDialog = PlaylistContextDialog.newInstance(item.Name, id);
            ContextDialog.show(getActivity().getSupportFragmentManager(), "playlist_context_menu");
            return true;
        }
    }

    @Override
    public Loader<List<Playlist>> onCreateLoader(int i, Bundle bundle) {
        return new PlaylistLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Playlist>> loader, List<Playlist> list) {
        switch (loader.getId()) {
            case PlaylistLoader:
                mAdapter.swapList(list);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Playlist>> loader) {
        // Swapping in null drops the adapter's reference to the old list once the loader's data is
        // no longer valid.
        if (mAdapter != null)
            mAdapter.swapList(null);
    }

    @Override
    public void PerformUpdate() {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // While the list is flung or dragged the adapter is paused; on idle it is unpaused and
        // notified so the visible rows are rebound.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
            mAdapter.SetPaused(true);
        else {
            mAdapter.SetPaused(false);
            mAdapter.notifyDataSetChanged();
        }
    }
}
