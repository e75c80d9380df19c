/*
 * Browses music folders one level at a time. A null mCurrentPath means the top-level listing, and
 * the loader is built from mCurrentPath and mSortOrder, so navigating means changing the path and
 * restarting the loader. Opening a folder stores the clicked row's position in mPosToReturn, and
 * setPos scrolls back to that row once the top level is shown again. Clicking a folder opens it,
 * clicking a file plays the current folder from that file, and ".." or back returns straight to
 * the top level. The options menu offers playing or queueing the current folder only while it has
 * playable entries.
 */
package com.ellevik.newplayer.musiclibrary;

import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.MusicFoldersAdapter;
import com.ellevik.newplayer.adapters.MusicFoldersAdapter.OnInternalItemsClickListener;
import com.ellevik.newplayer.classes.FileFolderUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.Utils.PagerDelegate;
import com.ellevik.newplayer.dialogs.FolderContextDialog;
import com.ellevik.newplayer.dialogs.FolderContextDialog.FoldDialogCallback;
import com.ellevik.newplayer.musicfold.MusFileFold;
import com.ellevik.newplayer.musicfold.MusFileFoldLoader;
import com.ellevik.newplayer.musicfold.MusicFolderLoaderTask;
import com.ellevik.newplayer.settings.Preferences;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.themes.Themer.Themeable;
import com.ellevik.newplayer.uicomponents.drawables.RippleSelector;
import com.ellevik.newplayer.uicomponents.drawables.RoundShadowBitmapDrawable;

import java.util.List;

public class MusicFolderFragment extends LibraryFragment implements
		OnItemClickListener, OnItemLongClickListener,
		OnInternalItemsClickListener, PagerDelegate, FoldDialogCallback,
		LoaderManager.LoaderCallbacks<List<MusFileFold>> {

	private static final String INTENTEXTRA_SELECTEDFOLDER = "pathfolder";
	private static final int MusFileFoldLoader = 302203;

	private MusicFoldersAdapter mAdapter;
	/**
	 * Null selects the top-level listing. It is saved and restored across instance state.
	 */
	private String mCurrentPath = null;
	private boolean mHasFilesToPlay;
	private ListView mListView;
	private String mSortOrder;
	/**
	 * Row to scroll back to on returning to the top level. Zero means none.
	 */
	private int mPosToReturn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSortOrder = PrefsUtils.getFilesSortOrder(getActivity());
		mAdapter = new MusicFoldersAdapter(getActivity(),
				R.layout.track_list_item_image_view);
		if (savedInstanceState != null) {
			mCurrentPath = savedInstanceState
					.getString(INTENTEXTRA_SELECTEDFOLDER);
			mPosToReturn = savedInstanceState.getInt("ret_pos", 0);
		}
		getLoaderManager().initLoader(MusFileFoldLoader, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Themer theme = ((Themeable) getActivity()).getThemer();
		View view = inflater.inflate(R.layout.fragment_common, null);
		mListView = (ListView) view.findViewById(R.id.lvPage);
		mListView.setAdapter(mAdapter);
		mAdapter.setOnInternalItemsClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		theme.themeListView(mListView);
		theme.themeListSelectorL(mListView);
		// Handles a view recreated while the adapter is already filled at the top level, where
		// onLoadFinished will not run again to restore the position.
		if (!mAdapter.isEmpty() && mCurrentPath == null)
			setPos();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		String Order = PrefsUtils.getFilesSortOrder(getActivity());
		// If the sort order changed in settings while the page was paused, the loader is
		// restarted, and onCreateLoader picks up the new order.
		if (!TextUtils.equals(Order, mSortOrder)) {
			mSortOrder = Order;
			getLoaderManager().restartLoader(MusFileFoldLoader, null, this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void PerformUpdate() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.folder_fragment_menu, menu);
		// make_root is always removed. Play and queue stay only while mHasFilesToPlay is true.
		menu.removeItem(R.id.make_root);
		if (!mHasFilesToPlay) {
			menu.removeItem(R.id.play_this_folder);
			menu.removeItem(R.id.add_to_queue);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_to_queue:
			// At the top level mCurrentPath is null, so MakeFolderPlayback does nothing.
			MakeFolderPlayback(mCurrentPath, MusicFolderLoaderTask.ADDTOQUEUE, 0);
			break;
		case R.id.play_this_folder:
			MakeFolderPlayback(mCurrentPath, MusicFolderLoaderTask.PLAY, 0);
			break;
		case R.id.settings:
			Intent intent = new Intent();
			intent.setClass(getActivity(), Preferences.class);
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outcicle) {
		super.onSaveInstanceState(outcicle);
		outcicle.putString(INTENTEXTRA_SELECTEDFOLDER, mCurrentPath);
		outcicle.putInt("ret_pos", mPosToReturn);
	}

	private void onFileClick(MusFileFold clicked, int pos) {
		if (clicked.isFolder()) {
			// Scrolls to the top before loading, and remembers the clicked row so the top level
			// can scroll back to it.
			mListView.setSelection(0);
			mCurrentPath = clicked.getFilePath();
			mPosToReturn = pos;
			getLoaderManager().restartLoader(MusFileFoldLoader, null, this);
		} else
			MakeFolderPlayback(mCurrentPath, MusicFolderLoaderTask.PLAY, pos - 1);
	}

	private void MakeFolderPlayback(String path, int mode, int pos) {
		// A null path starts nothing. Otherwise an asynchronous task is started for the folder
		// with the given mode and start index.
		if (path != null)
			new MusicFolderLoaderTask(getActivity(), path, mode, pos)
					.execute();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		MusFileFold selected = mAdapter.getItem(position);
		// Returning false leaves the long press on ".." unconsumed, and no menu opens.
		if ("..".equals(selected.getName()))
			return false;
		if (selected.isFolder()) {
			FolderContextDialog fd = FolderContextDialog.newInstance(
					selected.getFilePath(), selected.getDisplayPath(),
					selected.getName(), getTag());
			fd.show(getActivity().getSupportFragmentManager(), "fold_mus_menu");
		} else {
			FileFolderUtils.ShowMusFileMenu(selected.getAudioId(),
					getActivity());
		}
		return true;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, long id) {
		// The action runs 300 ms later, after cancelling the row's ripple. The position is
		// captured now and resolved against the adapter at that time.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				RippleSelector.cancelRipple(view);
				resolveFileClick(mAdapter.getItem(position), position);
			}
		}, 300);
	}

	@Override
	public boolean OnDialogActionSelected(MusFileFold chosen_file, String action) {
		// Actions are matched against the localized menu strings. Any action that matches none of
		// them falls through to adding the folder to the queue. Opening from the dialog passes
		// position 0, so no return position is stored.
		if (getString(R.string.open_folder).equals(action))
			onFileClick(chosen_file, 0);
		else if (getString(R.string.play_folder).equals(action))
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.PLAY, 0);
		else if (getString(R.string.enqueue).equals(action))
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.SHEDULE, 0);
		else if (getString(R.string.add_to_playlist).equals(action))
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.ADDTOPLAYLIST, 0);
		else
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.ADDTOQUEUE, 0);
		return true;
	}

	private void resolveFileClick(MusFileFold curfile, int pos) {
		if ("..".equals(curfile.getName())) {
			// Going up always jumps to the top level rather than the parent folder. onLoadFinished
			// then restores the saved position.
			mCurrentPath = null;
			getLoaderManager().restartLoader(MusFileFoldLoader, null, this);
		} else
			onFileClick(curfile, pos);
	}

	@Override
	public void OnClicked(View v, int position) {
		MusFileFold fold = mAdapter.getItem(position);
		// Only folders start playback. The icon's response animation plays whenever its drawable
		// is a RoundShadowBitmapDrawable.
		if (fold.isFolder())
			MakeFolderPlayback(fold.getFilePath(), MusicFolderLoaderTask.PLAY, 0);
		ImageView clicked = (ImageView) v;
		Drawable drawable = clicked.getDrawable();
		if (drawable instanceof RoundShadowBitmapDrawable)
			((RoundShadowBitmapDrawable) drawable).playResponse();
	}

	/**
	 * Returns true and reloads the top level while inside any folder, whatever its depth. At the
	 * top level it returns false, so the caller handles back itself.
	 */
	public boolean consumeBack() {
		if (mCurrentPath != null && mAdapter != null) {
			mCurrentPath = null;
			getLoaderManager().restartLoader(MusFileFoldLoader, null, this);
			return true;
		}
		return false;
	}

	@Override
	public Loader<List<MusFileFold>> onCreateLoader(int id, Bundle args) {
		// The path and sort order are read when the loader is created, which is why each
		// navigation restarts the loader instead of reusing it.
		return new MusFileFoldLoader(getActivity(), mCurrentPath, mSortOrder);
	}

	@Override
	public void onLoadFinished(Loader<List<MusFileFold>> loader,
			List<MusFileFold> data) {
		switch (loader.getId()) {
		case MusFileFoldLoader:
			// The adapter is cleared first so the new listing fully replaces the old one.
			mAdapter.clear();
			mAdapter.addAll(data);
			chekHasFilesToPlay(data);
			if (mCurrentPath == null)
				setPos();
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<List<MusFileFold>> loader) {
		if (mAdapter != null) {
			mAdapter.clear();
		}
	}

	private void chekHasFilesToPlay(List<MusFileFold> data) {
		// Playable only inside a folder with more than one entry. For example, a folder whose only
		// entry is the first row gives false. The menu is rebuilt only when the value changes.
		boolean hasFiles = mCurrentPath != null && data.size() > 1;
		if (hasFiles != mHasFilesToPlay) {
			mHasFilesToPlay = hasFiles;
			getActivity().invalidateOptionsMenu();
		}
	}

	private void setPos() {
		if (mListView != null) {
			// The position is applied once and then reset, so later reloads of the top level keep
			// the user's own scroll.
			if (mPosToReturn != 0) {
				mListView.setSelection(mPosToReturn);
				mPosToReturn = 0;
			}
		}
	}
}
