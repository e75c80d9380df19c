/*
 * Immutable entry for the folder browser, standing for either a music folder or a single audio
 * file, with its real path, a display path, a display name and a MediaStore audio id. The three
 * nested comparators order entries by display name ignoring case, or by the file's modification
 * time ascending or descending.
 */
package com.ellevik.newplayer.musicfold;

import com.ellevik.newplayer.classes.Utils;

import java.io.File;
import java.util.Comparator;

public class MusFileFold {

	private final String mRealPath;
	private final String mDisplayPath;
	private final String mDisplayName;
	private final long mAudioId;
	private final boolean mIsFolder;
	public MusFileFold(String path, String DisplayPath,String DisplayName, long audioId, boolean isFolder){
		mRealPath = path;
		mDisplayPath = DisplayPath;
		mDisplayName = DisplayName;
		mAudioId = audioId;
		mIsFolder = isFolder;
	}
	public final long getAudioId(){
		return mAudioId;
	}
	public String getName(){
		return mDisplayName;
	}
	public String getDisplayPath(){
		return mDisplayPath;
	}
	public String getFilePath(){
		return mRealPath;
	}
	public boolean isFolder(){
		return mIsFolder;
	}
	/**
	 * Reads the time from disk on every call, so each comparison by date touches the file system;
	 * File.lastModified gives 0 for a missing path, which sorts such entries as oldest.
	 */
	public long lastModified() { 
		return (new File(mRealPath)).lastModified(); 
	}
	
	public static final class MusFileFoldComparator implements Comparator<MusFileFold> {
		
		@Override
		public int compare(MusFileFold f1,MusFileFold f2){
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	}
	public static final class MusFileFoldDateComparator implements Comparator<MusFileFold> {
		
		@Override
		public int compare(MusFileFold f1,MusFileFold f2){
			return Utils.compareLongs(f1.lastModified(), f2.lastModified());
		}
	}
	public static final class MusFileFoldDateComparatorDESC implements Comparator<MusFileFold> {
		
		@Override
		public int compare(MusFileFold f1,MusFileFold f2){
			return -Utils.compareLongs(f1.lastModified(), f2.lastModified());
		}
	}
}
