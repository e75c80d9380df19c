/*
 * Holds a flat array of song and folder entries. It splits the ones that
 * FileFolderUtils.belongsToParentPath places under a given path into sorted folder and file
 * arrays, which the getters then return.
 */
package com.ellevik.newplayer.musicfold;

import android.text.TextUtils;

import com.ellevik.newplayer.classes.FileFolderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class StorVol{
	/**
	 * Root is the platform file separator, so the root entry uses it as path, parent and name.
	 */
	final static String root =System.getProperty("file.separator");
	final private MusFileFold[] mMusicTree;
	final private int NUM;

	private MusFileFold[] Files =new MusFileFold[0];

	private MusFileFold[] Folders =new MusFileFold[0];


	StorVol(MusFileFold[] tree){
		mMusicTree = tree;
		NUM = mMusicTree.length;
	}


	public boolean isRoot(String path){
		return TextUtils.equals(root, path);
	}

	public MusFileFold[] getTree(){
		return mMusicTree;
	}


	public MusFileFold[] getFiles() {
		return Files;
	}


	public MusFileFold[] getFolders(){
		return Folders;
	}


	/**
	 * Linear scan that returns true at the first non-folder entry under path; folders alone do not
	 * count.
	 */
	public boolean isPlayAblePath(String path){
		boolean result = false;

		for (int i = 0; i < NUM; i++) {
			MusFileFold Cur = mMusicTree[i];

			if (FileFolderUtils.belongsToParentPath(Cur.getFilePath(), path) && !Cur.isFolder()) {
				result = true;
				return result;
			}
		}

		return result;
	}

	public static MusFileFold getRoot() {
		return new MusFileFold(root, root, root, -1,true);
	}

	void listFilesForPath(String path, Comparator<MusFileFold> sortOrder) {
		if (path == null) {
			// A null path lists the top level.
			path = root;
		}

		ArrayList<MusFileFold> folders = new ArrayList<MusFileFold>();
		ArrayList<MusFileFold> files = new ArrayList<MusFileFold>();

		// Each entry is tested against path and routed by isFolder; both lists are then sorted
		// with the same comparator.
		for (int i = 0; i < NUM; i++) {
			MusFileFold Cur = mMusicTree[i];

			if (FileFolderUtils.belongsToParentPath(Cur.getFilePath(), path)) {
				if (Cur.isFolder()) {
					folders.add(Cur);
				} else {
					files.add(Cur);
				}

			} 
		}

		if (!folders.isEmpty()) {
			final int num = folders.size();
			Folders = new MusFileFold[num];
			folders.toArray(Folders);
			Arrays.sort(Folders, sortOrder);
		}

		if (!files.isEmpty()) {
			final int num = files.size();
			Files = new MusFileFold[num];
			files.toArray(Files);
			Arrays.sort(Files, sortOrder);
		}
	}

}
