package com.ellevik.newplayer.musiclibrary.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.BaseListAdapter;
import com.ellevik.newplayer.adapters.TrackAdapter;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.loaders.content.Track;

import java.util.List;

/**
 * A profile page listing tracks. Subclasses choose the loader (set their fields before calling
 * super.onCreate, which starts it) and the long-click action.
 */
public abstract class ProfileTrackFragment extends ProfileFragment implements LoaderManager.LoaderCallbacks<List<Track>> {

	static final int TrackLoader = 3;
	private TrackAdapter mAdapter;
	List<Track> mTracks;

	/**
	 * Called on a long click with the index into the loaded list.
	 */
	protected abstract boolean onItemLongClick(int dataIndex, Track item);

	@Override
	protected BaseListAdapter<Track> onCreateAdapter(Activity activity) {
		mAdapter = new TrackAdapter(activity, R.layout.track_list_item, true, false);
		return mAdapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLoaderManager().initLoader(TrackLoader, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (checkSortOrderChanged())
			getLoaderManager().restartLoader(TrackLoader, null, this);
	}

	/**
	 * Returns true once after the sort order this page was loaded with has changed.
	 */
	protected boolean checkSortOrderChanged() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// The track ids are read when the Runnable runs, 300 ms later. Row 0 is the header.
		view.postDelayed(new Runnable() {

			@Override
			public void run() {
				MusicUtils.playAll(getActivity(), listTracks(), position - 1);
			}
		}, 300);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return onItemLongClick(position - 1, mTracks.get(position - 1));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.shuffle_all:
				MusicUtils.shuffleAll(getActivity(), listTracks());
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the track ids in loaded order; before the first load an empty array, never null.
	 */
	protected long[] listTracks() {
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
	public void onLoadFinished(Loader<List<Track>> loader, List<Track> list) {
		// mTracks always holds the latest result; while animating the adapter gets it in
		// onAnimationEnd.
		mTracks = list;
		if (!isAnimating())
			mAdapter.swapList(list);
	}

	@Override
	public void onLoaderReset(Loader<List<Track>> loader) {
		mTracks = null;
		if (mAdapter != null)
			mAdapter.clear();
	}

	@Override
	protected void onAnimationEnd() {
		if (mAdapter != null)
			mAdapter.swapList(mTracks);
	}

	@Override
	public void dispatchServiceBound() {
		PerformUpdate();
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		// The play indicator follows the current track.
		if ("com.ellevik.newplayer.ncs.metachanged".equals(what))
			PerformUpdate();
	}
}
