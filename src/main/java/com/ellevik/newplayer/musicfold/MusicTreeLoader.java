/*
 * Builds, in the background, a folder view of the device's audio files and then lists one folder
 * of it. When a prebuilt tree is given, it is wrapped as is. Otherwise every MediaStore audio row
 * with a non-empty data path becomes a song entry, and a folder entry is added for each distinct
 * path reached by walking getDisplayPath upward from the songs. The resulting StorVol then lists
 * the entries under the parent folder's path, or under root when there is no parent, sorted by the
 * comparator picked from the sort-order string. onContentChanged drops the given tree, so the next
 * load queries MediaStore again.
 */
package com.ellevik.newplayer.musicfold;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import com.ellevik.newplayer.classes.FileFolderUtils;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.loaders.UriLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class MusicTreeLoader extends UriLoader<StorVol> {

	private final Comparator<MusFileFold> mSortOrderer;
	/**
	 * Tree to reuse instead of querying; null forces a rebuild from MediaStore.
	 */
	private MusFileFold[] mTree;
	private MusFileFold mParent;

	public MusicTreeLoader(Context ctx,MusFileFold[] tree, MusFileFold parent, String sortOrder) {
		super(ctx, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		mParent = parent;
		mTree = tree;
		mSortOrderer = MusFileFoldLoader.getPreferedSortingComparator(sortOrder);
	}

	@Override
	public StorVol loadInBackground() {
		final String cpath = mParent != null ? mParent.getFilePath() : null;
		final MusFileFold[] tree = mTree;
		StorVol result = null;

		if (tree != null) {
			result = new StorVol(tree);
		} else {
			result = makeVolume();
		}

		// A reset during the build discards the result, and an empty library yields no volume, so
		// callers receive null in both cases.
		if (result != null && !isReset()) {
			result.listFilesForPath(cpath != null ? cpath : StorVol.root,
					mSortOrderer);
		} else {
			result = null;
		}

		return result;
	}

	private StorVol makeVolume() {
		ArrayList<MusFileFold> songs_buf = new ArrayList<MusFileFold>();
		listSongs(songs_buf);
		StorVol result = null;

		if (!songs_buf.isEmpty()) {
			MusFileFold[] folderTree = makeFsForSongs(songs_buf);
			result = new StorVol(folderTree);
		}

		return result;
	}

	private void listSongs(List<MusFileFold> result) {
		final String[] cols = new String[] { BaseColumns._ID, MediaColumns.DATA };
		Cursor cursor = MusicUtils.query(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, null,  null, null);

		// If the loader was reset while the query ran, the cursor is closed at once and no songs
		// are added.
		if (isReset() && cursor != null) {
			cursor.close();
			cursor = null;
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {

				do {
					// Index 1 is DATA and index 0 is _ID, following the order of cols.
					String fpath = cursor.getString(1);

					if (!TextUtils.isEmpty(fpath)) {
						MusFileFold mf = new MusFileFold(fpath, FileFolderUtils.getParentPath(fpath),
								FileFolderUtils.makeFileNameByPath(fpath),
								cursor.getLong(0),
								false);
						result.add(mf);
					}

				} while (cursor.moveToNext());
			}

			cursor.close();
		}
	}

	private MusFileFold[] makeFsForSongs(List<MusFileFold> songs) {
		final HashSet<String> paths = new HashSet<>();
		final int num = songs.size();
		final MusFileFold[] initial_fs = new MusFileFold[num];
		songs.toArray(initial_fs);

		HashSet<MusFileFold> folders = new HashSet<MusFileFold>();
		
		for(int i = 0; i < num; i++)
			restoreParents(paths, folders, initial_fs[i]);

		// Songs fill the first slots and folders follow; e.g. 3 songs whose walk creates 4 folders
		// give an array of 7, with folders at indices 3 to 6 in HashSet iteration order.
		final int num_total = folders.size() + num;
		final MusFileFold[] result = new MusFileFold[num_total];
		System.arraycopy(initial_fs, 0, result, 0, num);

		int result_cpos = num;
		for (MusFileFold fold : folders) {
			result[result_cpos] = fold;
			result_cpos++;
		}

		return result;
	}

	private void restoreParents(HashSet<String> paths,
			HashSet<MusFileFold> result, MusFileFold sng) {
		String ppath = sng.getDisplayPath();

		// The shared path set keeps each folder to a single entry and stops the upward walk as
		// soon as an already-added path is reached.
		if (!paths.contains(ppath)) {
			paths.add(ppath);
			MusFileFold fold = new MusFileFold(ppath, FileFolderUtils.getParentPath(ppath),
					FileFolderUtils.makeFileNameByPath(ppath), -1, true);
			result.add(fold);
			MusicTreeLoader.this.restoreParents(paths, result, fold);
		}
	}

	@Override
	public void onContentChanged() {
		mTree = null;
		super.onContentChanged();
	}

	final public static MusFileFold getParent(MusFileFold fold) {
		MusFileFold result = null;
		
		// Null input or an entry already at root yields a fresh root folder entry.
		if (fold != null && !StorVol.root.equals(fold.getDisplayPath())) {
			String fpath = fold.getDisplayPath();
			result = new MusFileFold(fpath, FileFolderUtils.getParentPath(fpath),
					FileFolderUtils.makeFileNameByPath(fpath),
					-1, true);
		} else {
			result = new MusFileFold(StorVol.root,
					StorVol.root, StorVol.root, -1,
					true);
		}

		return result;
	}

	final public static MusFileFold restorePrefs(Context context) {
		MusFileFold parent = null;
		String path = PrefsUtils.getDefaulFolder(context);

		// Returns null when no folder is saved or the media-folder check rejects it; a null parent
		// makes the loader list root.
		if (path != null && FileFolderUtils.IsdirMedia(context,path)) {
			parent = new MusFileFold(path,
					FileFolderUtils.getParentPath(path), FileFolderUtils.makeFileNameByPath(path), -1,
					true);
		}

		return parent;
	}

}
