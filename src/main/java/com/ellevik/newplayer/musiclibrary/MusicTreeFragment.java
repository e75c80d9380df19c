/*
 * Lets the user browse storage folders as a list and play what they hold. A loader builds a
 * StorVol for mCurrentFold; onLoadFinished keeps it in mStrorage, and init rebuilds the rows (a
 * ".." row except at the root, then folders, then files), shows or hides the floating play button,
 * sets the scroll position and refreshes the options menu. To move up or down, the code sets
 * mCurrentFold and a one-shot direction flag, passes the current tree through mPendingTree and
 * restarts the same loader. mMemorizedPositions acts as a stack: a row is pushed on entering a
 * folder and popped on going back. Row clicks, the folder context dialog, the menu and the button
 * lead to MakeFolderPlayback, which starts a MusicFolderLoaderTask with a path, mode, start index
 * and subfolder flag.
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
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.MusicFoldersAdapter;
import com.ellevik.newplayer.classes.FileFolderUtils;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.MusicTreeContextDialog;
import com.ellevik.newplayer.musicfold.MusFileFold;
import com.ellevik.newplayer.musicfold.MusicFolderLoaderTask;
import com.ellevik.newplayer.musicfold.MusicTreeLoader;
import com.ellevik.newplayer.musicfold.StorVol;
import com.ellevik.newplayer.settings.Preferences;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.FloatingActionButton;
import com.ellevik.newplayer.uicomponents.drawables.RippleSelector;
import com.ellevik.newplayer.uicomponents.drawables.RoundShadowBitmapDrawable;

import java.util.ArrayList;

public class MusicTreeFragment extends LibraryFragment implements MusicTreeContextDialog.FoldTreeDialogCallback, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MusicFoldersAdapter.OnInternalItemsClickListener, View.OnClickListener, View.OnLongClickListener, Utils.PagerDelegate, LoaderManager.LoaderCallbacks<StorVol> {

	/**
	 * One loader id is used for initLoader and every restartLoader, so each restart replaces the
	 * same loader.
	 */
	private static final int MusFileFoldTreeLoader = 30303022;

	private ListView mListView;

	private MusicFoldersAdapter mAdapter;

	private MusFileFold[] mPendingTree;
	private MusFileFold mCurrentFold;

	/**
	 * Latest loader result. It is null until the first load finishes and after a reset, and click
	 * handling reads its root test, tree and folder count.
	 */
	private StorVol mStrorage;

	/**
	 * True when the shown folder lists at least one file. It decides the button's visibility and
	 * whether the play and queue menu items stay.
	 */
	private boolean mHasFilesToPlay = false;
	private boolean mLoadSubs;

	/**
	 * Holds the first visible row of each folder entered, so a ".." step can scroll back to where
	 * the user was.
	 */
	private ArrayList<Integer> mMemorizedPositions;

	/**
	 * One-shot flags that are set before a restart and cleared in init, so only the load that
	 * follows a navigation changes the scroll position.
	 */
	private boolean mIsGoingBack = false;
	private boolean mIsGoingForward = false;

	/**
	 * Before the first load the button is left INVISIBLE instead of GONE, so MaybeShowFab and
	 * MaybeHideFab switch it without animation.
	 */
	private boolean mInitialized;
	private FloatingActionButton mFAB;
	private String mSortOrder;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSortOrder = PrefsUtils.getFilesSortOrder(getActivity());
		mLoadSubs = PrefsUtils.getDefaultBoolPref(getActivity(), "play_subfolders", false);
		mAdapter = new MusicFoldersAdapter(getActivity(), R.layout.track_list_item_image_view);

		// After recreation the folder is rebuilt from the three strings that onSaveInstanceState
		// stored under the same keys. Otherwise it starts from the folder restored from
		// preferences, or from the storage root when that gives null.
		if (savedInstanceState != null) {
			mCurrentFold = new MusFileFold(savedInstanceState.getString("filepath_mtf"),
					savedInstanceState.getString("fileppath_mtf"),
					savedInstanceState.getString("filedath_mtf"), 0, true);
			mMemorizedPositions = savedInstanceState.getIntegerArrayList("mem_pos");
		} else {
			mMemorizedPositions = new ArrayList<>();
			mCurrentFold = MusicTreeLoader.restorePrefs(getActivity());
			if (mCurrentFold == null) {
				mCurrentFold = StorVol.getRoot();
			}
		}
		// This must come after mCurrentFold and mSortOrder are set, because onCreateLoader reads
		// both.
		getLoaderManager().initLoader(MusFileFoldTreeLoader, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable) getActivity()).getThemer();

		View view = inflater.inflate(R.layout.fragment_list_fab, null);
		mListView = (ListView) view.findViewById(R.id.lvPage);
		mListView.setAdapter(mAdapter);
		mAdapter.setOnInternalItemsClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		theme.themeListView(mListView);
		theme.themeListSelectorL(mListView);

		mFAB = (FloatingActionButton) view.findViewById(R.id.fab);
		mFAB.setColor(theme.getColor("fab_color", -1));
		mFAB.setIcon(theme.getBitmap("fab_play"));
		mFAB.setOnClickListener(this);
		mFAB.setOnLongClickListener(this);

		// If a load already finished, the button follows the current folder: it is shown when
		// there are files or subfolder playback is on.
		if (mInitialized) {
			if (mHasFilesToPlay || mLoadSubs) {
				mFAB.setVisibility(View.VISIBLE);
			} else {
				mFAB.setVisibility(View.GONE);
			}
		} else {
			mFAB.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Settings may change while the fragment is paused. A new subfolder mode only updates the
		// button, but a new sort order reloads the folder.
		boolean needSubs = PrefsUtils.getDefaultBoolPref(getActivity(), "play_subfolders", false);
		if (mLoadSubs != needSubs) {
			mLoadSubs = needSubs;
			onSubsModeChanged();
		}
		String sortOrder = PrefsUtils.getFilesSortOrder(getActivity());
		if (!TextUtils.equals(sortOrder, mSortOrder)) {
			mSortOrder = sortOrder;
			getLoaderManager().restartLoader(MusicTreeFragment.MusFileFoldTreeLoader, null, this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when no folder is set, and onCreate then falls back to preferences.
		if (mCurrentFold != null) {
			outState.putString("filepath_mtf", mCurrentFold.getFilePath());
			outState.putString("fileppath_mtf", mCurrentFold.getDisplayPath());
			outState.putString("filedath_mtf", mCurrentFold.getName());
			outState.putIntegerArrayList("mem_pos", mMemorizedPositions);
		}
	}

	private void init(StorVol data) {
		mAdapter.clear();
		// A null result leaves the list empty and hides the button. It returns before the menu
		// refresh, so onLoadFinished refreshes the menu for this case itself.
		if (data == null) {
			mFAB.setVisibility(View.INVISIBLE);
			return;
		}

		// The ".." row uses -1 where real entries pass a number. Click, long-click and back
		// handling recognize it by its name.
		if (mCurrentFold != null && !data.isRoot(mCurrentFold.getFilePath())) {
			mAdapter.add(new MusFileFold("..", "..", "..", -1, true));
		}

		mAdapter.addAll(data.getFolders());
		MusFileFold[] audios = data.getFiles();
		mAdapter.addAll(audios);
		mHasFilesToPlay = audios.length != 0;

		if (mHasFilesToPlay || mLoadSubs) {
			MaybeShowFab();
		} else {
			MaybeHideFab();
		}

		// Going back pops the last saved row, and a selection is made only when that row is
		// between 1 and count-1. For example, a popped 12 in an 8-row list leaves the list at its
		// top, and so does an empty stack.
		if (mIsGoingBack) {
			mIsGoingBack = false;
			int selection;
			if (mMemorizedPositions.isEmpty()) {
				selection = 0;
			} else {
				selection = mMemorizedPositions.remove(mMemorizedPositions.size() - 1);
			}
			if (selection > 0 && selection < mAdapter.getCount()) {
				mListView.setSelection(selection);
			}
		} else if (mIsGoingForward) {
			mIsGoingForward = false;
			mListView.setSelection(0);
		}
		// Rebuilds the options menu so the play and queue items follow the new mHasFilesToPlay.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final MusFileFold selected = mAdapter.getItem(position);
		// Acts after 300 ms. It first cancels the row's ripple, then navigates or plays the item
		// captured at click time.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				RippleSelector.cancelRipple(view);
				resolveFileClick(selected, position);
			}
		}, 300);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		boolean handled = false;
		MusFileFold selected = mAdapter.getItem(position);
		// The ".." row gets no context menu, and returning false leaves the long press unconsumed.
		if ("..".equals(selected.getName())) {
			return false;
		}
		if (selected.isFolder()) {
			// The row position travels through the dialog and comes back as pos in
			// OnDialogActionSelected, which uses it as the start index for the play actions.
			MusicTreeContextDialog dialog = MusicTreeContextDialog.newInstance(selected.getFilePath(), selected.getDisplayPath(), selected.getName(), getTag(), mStrorage.isPlayAblePath(selected.getFilePath()), mLoadSubs, position);
			dialog.show(getActivity().getSupportFragmentManager(), "fold_must_menu");
		} else {
			FileFolderUtils.ShowMusFileMenu(selected.getAudioId(), getActivity());
		}
		handled = true;

		return handled;
	}

	@Override
	public boolean OnDialogActionSelected(MusFileFold chosen_file, String action, int pos) {

		// The chosen action is matched against localized strings. Any unmatched action adds the
		// folder to the queue, and enqueue and add-to-queue always start at index 0 without
		// subfolders.
		if (getString(R.string.open_folder).equals(action)) {
			resolveFileClick(chosen_file, pos);
		} else if (getString(R.string.make_root).equals(action)) {
			PrefsUtils.setDefaulFolder(getActivity(), chosen_file.getFilePath());
		} else if (getString(R.string.play_folder).equals(action)) {
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.PLAY, pos, mLoadSubs);
		} else if (getString(R.string.enqueue).equals(action)) {
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.SHEDULE, 0, false);
		} else if (getString(R.string.play_folder_no_subs).equals(action)) {
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.PLAY, pos, false);
		} else if (getString(R.string.play_folder_and_subs).equals(action)) {
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.PLAY, pos, true);
		} else if (getString(R.string.add_to_playlist).equals(action)) {
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.ADDTOPLAYLIST, pos, false);
		} else {
			MakeFolderPlayback(chosen_file.getFilePath(), MusicFolderLoaderTask.ADDTOQUEUE, 0, false);
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.folder_fragment_menu, menu);
		// Without files in this folder, the play and queue items are removed from the menu.
		if (!mHasFilesToPlay) {
			menu.removeItem(R.id.play_this_folder);
			menu.removeItem(R.id.add_to_queue);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.add_to_queue:
				MakeFolderPlayback(mCurrentFold.getFilePath(), MusicFolderLoaderTask.ADDTOQUEUE, 0, false);
				handled = true;
				break;
			case R.id.settings:
				Intent intent = new Intent();
				intent.setClass(getActivity(), Preferences.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.play_this_folder:
				MakeFolderPlayback(mCurrentFold.getFilePath(), MusicFolderLoaderTask.PLAY, 0, mLoadSubs);
				handled = true;
				break;
			case R.id.make_root:
				PrefsUtils.setDefaulFolder(getActivity(), mCurrentFold.getFilePath());
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Going up or down hands the current tree to the next loader through mPendingTree. Going down
	 * also saves the first visible row for the return trip. For a file, the index counts files only.
	 * Example: with ".." and 3 folders, list position 5 becomes file index 5 - 3 - 1 = 1.
	 */
	private void resolveFileClick(MusFileFold curfile, int pos) {
		if ("..".equals(curfile.getName())) {
			mCurrentFold = MusicTreeLoader.getParent(mCurrentFold);
			mPendingTree = mStrorage.getTree();
			getLoaderManager().restartLoader(MusicTreeFragment.MusFileFoldTreeLoader, null, this);
			mIsGoingBack = true;
		} else if (curfile.isFolder()) {
			mCurrentFold = curfile;
			mPendingTree = mStrorage.getTree();
			// The row is pushed before the reload so init can pop it when the user comes back up.
			mMemorizedPositions.add(mListView.getFirstVisiblePosition());
			mIsGoingForward = true;
			getLoaderManager().restartLoader(MusicTreeFragment.MusFileFoldTreeLoader, null, this);

		} else {
			// file index: skip the parent entry, when listed, and the folders listed before the files
			int parentEntries = mStrorage.isRoot(mCurrentFold.getFilePath()) ? 0 : 1;
			MakeFolderPlayback(mCurrentFold.getFilePath(), MusicFolderLoaderTask.PLAY, pos - mStrorage.getFolders().length - parentEntries, false);
		}
	}

	/**
	 * A null path is ignored, so no task starts.
	 */
	private void MakeFolderPlayback(final String path, int mode, int pos, boolean isRecurrsive) {
		if (path != null) {
			new MusicFolderLoaderTask(getActivity(), path, mode, pos, isRecurrsive).execute();
		}
	}

	/**
	 * Subfolder mode shows the button even in a folder without files. When that mode is off, the
	 * button is hidden only if the folder has no files.
	 */
	public void onSubsModeChanged() {
		if (mLoadSubs) {
			MaybeShowFab();
		} else if (!mHasFilesToPlay) {
			MaybeHideFab();
		}
	}

	/**
	 * Returns true only when the list starts with ".." and the fragment moved up. At the root, or
	 * with an empty list, it returns false so the caller handles back.
	 */
	public boolean consumeBack() {
		if (mAdapter == null || mAdapter.isEmpty()) {
			return false;
		}
		MusFileFold topItem = mAdapter.getItem(0);
		if ("..".equals(topItem.getName())) {
			resolveFileClick(topItem, 0);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Click on a row's icon. A folder starts playing from its first track using the subfolder
	 * setting, and any icon drawn as a RoundShadowBitmapDrawable plays its response effect.
	 */
	@Override
	public void OnClicked(View v, int position) {
		MusFileFold fold = mAdapter.getItem(position);
		if (fold.isFolder()) {
			MakeFolderPlayback(fold.getFilePath(), MusicFolderLoaderTask.PLAY, 0, mLoadSubs);
		}
		ImageView clicked = (ImageView) v;
		Drawable icon = clicked.getDrawable();
		if (icon instanceof RoundShadowBitmapDrawable) {
			((RoundShadowBitmapDrawable) icon).playResponse();
		}

	}

	/**
	 * mPendingTree is handed over once and then cleared, so a later restart, such as after a sort
	 * change, gets null.
	 */
	@Override
	public Loader<StorVol> onCreateLoader(int id, Bundle args) {
		MusFileFold[] tree = mPendingTree;
		if (mPendingTree != null) {
			mPendingTree = null;
		}
		return new MusicTreeLoader(getActivity(), tree, mCurrentFold, mSortOrder);
	}

	@Override
	public void onLoadFinished(Loader<StorVol> loader, StorVol data) {
		// A null result refreshes the menu here, because init returns before its own refresh when
		// data is null.
		mStrorage = data;
		if (mStrorage == null) {
			getActivity().invalidateOptionsMenu();
		}
		init(mStrorage);
		mInitialized = true;
	}

	@Override
	public void onLoaderReset(Loader<StorVol> loader) {
		// The adapter may hold rows built from the old result, so it is cleared along with the
		// reference.
		mStrorage = null;
		if (mAdapter != null) {
			mAdapter.clear();
		}
	}

	/**
	 * INVISIBLE becomes visible at once. GONE slides in from two widths to the right over 400 ms,
	 * so a 56 px button starts at translationX 112. An already visible button is left as it is.
	 */
	private void MaybeShowFab() {
		if (mFAB != null) {
			if (mFAB.getVisibility() == View.INVISIBLE) {
				mFAB.setVisibility(View.VISIBLE);
			} else if (mFAB.getVisibility() == View.GONE) {
				mFAB.setTranslationX(mFAB.getWidth() * 2);
				mFAB.setVisibility(View.VISIBLE);
				mFAB.animate().alpha(1).translationX(0).setDuration(400L);
			}
		}
	}

	/**
	 * INVISIBLE becomes GONE at once. VISIBLE fades and slides two widths right over 400 ms, and
	 * is set to GONE only after the animation ends.
	 */
	private void MaybeHideFab() {
		if (mFAB != null) {
			if (mFAB.getVisibility() == View.INVISIBLE) {
				mFAB.setVisibility(View.GONE);
			} else if (mFAB.getVisibility() == View.VISIBLE) {
				ViewPropertyAnimator out = mFAB.animate().alpha(0).translationX(mFAB.getWidth() * 2).setDuration(400L);
				Utils.DoAfterAnimation(out, new Runnable() {
					@Override
					public void run() {
						mFAB.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	@Override
	public void PerformUpdate() {
	}

	@Override
	public boolean onLongClick(View view) {
		boolean handled = false;
		switch (view.getId()) {
			case R.id.fab:
				// A long press on the button only shows a toast naming its action.
				MusicUtils.showToast(getActivity(), R.string.play_folder);
				handled = true;
				break;
		}
		return  handled;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.fab:
				// Plays the shown folder from index 0, including subfolders when that preference
				// is on.
				MakeFolderPlayback(mCurrentFold.getFilePath(), MusicFolderLoaderTask.PLAY, 0, mLoadSubs);
				break;
		}
	}


}
