/*
 * Background loader for the folder browser that builds its list from the external audio MediaStore
 * table. With an empty or null path it produces one folder entry per distinct parent directory of
 * music rows; with a path it produces a ".." entry followed by that folder's files. The sort
 * comparator is fixed when the loader is created.
 */
package com.ellevik.newplayer.musicfold;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ellevik.newplayer.classes.FileFolderUtils;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.loaders.UriLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class MusFileFoldLoader extends UriLoader<List<MusFileFold>> {

	private String mPath;
	private final Comparator<MusFileFold> mSortOrderer;
	public MusFileFoldLoader(Context ctx, String path, String sortOrder) {
		super(ctx, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		mPath = path;
		mSortOrderer = getPreferedSortingComparator(sortOrder);
	}


	@Override
	public List<MusFileFold> loadInBackground() {
		final List<MusFileFold> result = new ArrayList<MusFileFold>();
		final String path = mPath;
		if(TextUtils.isEmpty(path))
			makeRootFolders(result);
		else{
			listForFolder(result, path);
		}
		return result;
	}
	
	private void makeRootFolders(List<MusFileFold> result){
		final String[] ccols = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA
        };
		Cursor cursor = MusicUtils.query(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        		ccols,
        		MediaStore.Audio.Media.DATA+ " NOT NULL  AND " + MediaStore.Audio.Media.DATA + " != '' AND " + MediaStore.Audio.Media.IS_MUSIC+ "=1", 
        		null, null);

		// A loader reset during the query discards the cursor, leaving the result empty.
		if (isReset() && cursor != null) {
            cursor.close();
            cursor = null;
        }
		
		if(cursor != null){
			if(cursor.moveToFirst()){
				final HashSet<String> seenFolds = new HashSet<String>();
				do{
					final String Filepath = cursor.getString(1);
					// one entry per distinct parent folder
					final String path = FileFolderUtils.getParentPath(Filepath);
					if(!seenFolds.contains(path)){
						seenFolds.add(path);
						// The folder entry carries the id of the first song seen in it, and its
						// display path is the folder's own parent.
						result.add(new MusFileFold(path, FileFolderUtils.getParentPath(path),FileFolderUtils.makeFileNameByPath(path),cursor.getLong(0),true));
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		if(!result.isEmpty())
			Collections.sort(result, mSortOrderer);
	}
	
	private void listForFolder(List<MusFileFold> result, String Folderpath){

		final String[] ccols = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA
        };
		Cursor cursor = MusicUtils.query(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        		ccols,
        		MediaStore.Audio.Media.DATA+ " LIKE ?", 
        		new String[]{Folderpath+"%"}, null);
		
		if (isReset() && cursor != null) {
            cursor.close();
            cursor = null;
        }
		
		// The ".." entry with id -1 always comes first and is added even when the query yields no
		// cursor.
		result.add(new MusFileFold("..","..","..",-1,true));
			
		if(cursor != null){
			
			if (cursor.moveToFirst()) {
				final List<MusFileFold> musfiles = new ArrayList<MusFileFold>();
				do {
					final String path = cursor.getString(1);
					if (!TextUtils.isEmpty(path)) {
						if(FileFolderUtils.belongsToParentPath(path, Folderpath)){
							musfiles.add(new MusFileFold(path,FileFolderUtils.makeFileNameByPath(Folderpath),FileFolderUtils.makeFileNameByPath(path),cursor.getLong(0),false));
						}
					}
				} while (cursor.moveToNext());
				if (!musfiles.isEmpty()) {
					// Only the files are sorted, after ".." is already in place, so it stays on
					// top.
					Collections.sort(musfiles, mSortOrderer);
					result.addAll(musfiles);
				}
			}
			cursor.close();
		}
	}
	/**
	 * Maps the stored sort-order string: "3" gives newest first, "2" oldest first, and any other
	 * value, null included, sorts by name.
	 */
	public final static Comparator<MusFileFold> getPreferedSortingComparator(String sortOrder){
		return ("3".equals(sortOrder))?new MusFileFold.MusFileFoldDateComparatorDESC(): ("2".equals(sortOrder))?
				new MusFileFold.MusFileFoldDateComparator():new MusFileFold.MusFileFoldComparator();
	}
}
