/*
 * Lists all tracks in one ListView, loaded by a TracksLoader in a sort order taken from
 * preferences. onCreate records the order it loaded with, and onResume restarts the loader
 * whenever the stored preference differs. Each finished list is stored in mTracks and handed to
 * the adapter, so positions in mTracks match list positions for taps and long presses.
 * Registration as a listener on the hosting MusicServiceActivity runs from onCreateView to
 * onDestroyView, and its service and track-change events refresh the rows.
 */
package com.ellevik.newplayer.musiclibrary;

import android.content.Intent;
import android.os.Bundle;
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
import android.widget.ListView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.TrackAdapter;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.TrackContextDialog;
import com.ellevik.newplayer.loaders.TracksLoader;
import com.ellevik.newplayer.loaders.content.Track;
import com.ellevik.newplayer.settings.Preferences;
import com.ellevik.newplayer.themes.Themer;

import java.util.List;

public class TrackFragment extends LibraryFragment implements android.widget.AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<List<Track>>, AbsListView.OnScrollListener,
        android.widget.AdapterView.OnItemClickListener, Utils.PagerDelegate, MusicServiceActivity.MusicEventListener {

    /**
     * Loader id that is matched in onLoadFinished; the int shares its name with the loader class
     * built in onCreateLoader.
     */
    private static final int TracksLoader = 3;
    /**
     * Chooses the album sort order and is passed to the adapter and context dialog; it stays false
     * in this code.
     */
    boolean mDisplayMode = false;
    ListView mListView;
    private LoaderManager lm;
    private TrackAdapter mAdapter;
    private LoaderManager.LoaderCallbacks<List<Track>> mCallbacks;
    /**
     * Last list delivered by the loader; it is null until the first load finishes, and listTracks
     * handles that case.
     */
    private List<Track> mTracks;
    /**
     * Sort order the current loader was built with; onResume compares it to the preference to
     * detect a change.
     */
    private String mPrefSortOrder;

    public TrackFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In display mode the in-album song order is used instead of the general song order.
        mPrefSortOrder = mDisplayMode ? PrefsUtils.getSongInAlbumSortOrder(getActivity())
                : PrefsUtils.getSongSortOrder(getActivity());
        mAdapter = new TrackAdapter(getActivity(), PrefsUtils.getSongsLayout(getActivity()), mDisplayMode, false);
        mCallbacks = this;
        lm = getLoaderManager();
        lm.initLoader(TracksLoader, null, mCallbacks);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_common, null);
        mListView = (ListView) v.findViewById(R.id.lvPage);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setRecyclerListener(mAdapter.getRecycler());
        ((Themer.Themeable) getActivity()).getThemer().themeListView(mListView);
        ((Themer.Themeable) getActivity()).getThemer().themeListSelectorL(mListView);
        ((MusicServiceActivity) getActivity()).registerMusicListener(this);
        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        final String Order = PrefsUtils.getSongSortOrder(getActivity());
        // On a mismatch, restartLoader drops the old loader and onCreateLoader builds a new one
        // with the updated mPrefSortOrder.
        if (!TextUtils.equals(Order, mPrefSortOrder)) {
            mPrefSortOrder = Order;
            lm.restartLoader(TracksLoader, null, mCallbacks);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MusicServiceActivity) getActivity()).unregisterMusicListener(this);
    }

    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Playback starts 300 ms after the tap, on the row view's handler.
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Plays the whole loaded list starting at the tapped position, so tapping row 2 of
                // five tracks starts with the third id.
                MusicUtils.playAll(getActivity(), listTracks(), position);
            }
        }, 300);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        super.onCreateOptionsMenu(menu, menuinflater);
        menuinflater.inflate(R.menu.musiclibrary_common_menu, menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = true;
        switch (menuitem.getItemId()) {
            case R.id.shuffle_all:
                // Shuffles only the tracks already loaded here, unlike the playlist screen, which
                // queries the media store.
                MusicUtils.shuffleAll(getActivity(), listTracks());
                break;

            case R.id.settings:
                Intent intent = new Intent();
                intent.setClass(getActivity(), Preferences.class);
                startActivity(intent);
                break;

            default:
                handled = super.onOptionsItemSelected(menuitem);
                break;
        }
        return handled;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterview, View intemView, int index, long id) {
        // Indexes mTracks directly, which works because onLoadFinished gives the same list to
        // mTracks and the adapter.
        Track item = mTracks.get(index);
        TrackContextDialog ContextDialog = TrackContextDialog.newInstance(item.Name, String.valueOf(item.Id),
                item.Album, item.Artist, mDisplayMode);
        ContextDialog.show(getActivity().getSupportFragmentManager(), "track_context_menu");
        return true;
    }

    @Override
    public Loader<List<Track>> onCreateLoader(int i, Bundle bundle) {
        // Built with the current mPrefSortOrder, so a restart after a preference change loads the
        // new order.
        return new TracksLoader(getActivity(), mPrefSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<List<Track>> loader, List<Track> list) {
        switch (loader.getId()) {
            case TracksLoader:
                mTracks = list;
                mAdapter.swapList(list);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Track>> loader) {
        // Clears the adapter when the loader's data is invalidated; mTracks keeps its last
        // reference.
        if (mAdapter != null)
            mAdapter.clear();
    }

    @Override
    public void dispatchServiceBound() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void dispatchDataUpdate(Intent intent, String action) {
        // Only the meta-changed broadcast triggers a redraw; other actions are ignored.
        if ("com.ellevik.newplayer.ncs.metachanged".equals(action)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void PerformUpdate() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Turns mTracks into an id array in list order; for example, tracks with ids 7, 3 and 9 give
     * {7, 3, 9}, and a null list gives an empty array.
     */
    private long[] listTracks() {
        long[] ret;
        if (mTracks == null) {
            ret = new long[0];
        } else {
            int size = mTracks.size();
            ret = new long[size];
            for (int i = 0; i < size; i++) {
                ret[i] = mTracks.get(i).Id;
            }
        }
        return ret;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Flinging or dragging pauses the adapter; on idle it is unpaused and updateImages is
        // called instead of a full data-set refresh.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
            mAdapter.SetPaused(true);
        else {
            mAdapter.SetPaused(false);
            mAdapter.updateImages();
        }
    }
}
