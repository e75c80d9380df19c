/*
 * Static helpers that link folders on disk to the MediaStore audio table. Folder browsing uses the
 * file filters and the path-string helpers. getSongListForFolder walks a folder tree and, for each
 * folder, asks MediaStore for music rows whose DATA path starts with that folder, keeping only the
 * files that sit directly in it. The play and menu helpers look a track up by path or by ID, then
 * pass the cursor to MusicUtils.playAll or copy its title, album and artist into a
 * TrackContextDialog. No state is kept between calls.
 */
package com.ellevik.newplayer.classes;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.FragmentActivity;

import com.ellevik.newplayer.dialogs.TrackContextDialog;
import com.ellevik.newplayer.musicfold.MusFileFold;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FileFolderUtils {
	public static final String LEVEL_UP_MARK = "..";
	
	public static final FileFilter dirFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};
	
	/**
	 * Accepts only regular files with an audio suffix; the directory branch of musicAndDirFilter
	 * never lets anything through here, because isFile() is checked first.
	 */
	public static final FileFilter musicFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isFile() && musicAndDirFilter.accept(file);
		}
	};

	public static final FileFilter musicAndDirFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
					// The suffix test is case-sensitive and checks the whole name, so "a.mp3"
					// passes but "a.MP3" does not; a directory passes whatever its name.
					return file.isDirectory() || file.getName().endsWith(".mp3")
							|| file.getName().endsWith(".mp4")
							|| file.getName().endsWith(".wav")
							|| file.getName().endsWith(".ogg")
							|| file.getName().endsWith(".flac")
							|| file.getName().endsWith(".m4a");
		}
	};


	public static String[] filepathsFromFiles(File[] files) {
		String[] paths = new String[files.length];
		for (int i=0; i<files.length;i++) {
			paths[i] = files[i].getAbsolutePath();
		}
		return paths;
	}

	/**
	 * Builds the comma-separated bind markers for an SQL IN clause, e.g. len 3 gives "?,?,?" and
	 * len 0 gives an empty string.
	 */
	public static String makePlaceholders(int len) {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<len;i++) {
			sb.append('?');
			if (i<len-1) sb.append(',');
		}
		return sb.toString();
	}

	/**
	 * The IDs come out folder by folder, parent before children, with each folder's group sorted;
	 * a non-directory gives an empty array.
	 */
	public static long[] getSongListForFolder(Context context,File folder, boolean subfoldersToo) {
		List<Long> ids = new ArrayList<Long>();
		getMediaListForFolder(context, folder, ids, subfoldersToo);
		long[] res = new long[ids.size()];
		for (int i=0;i<res.length;i++) {
			res[i] = ids.get(i).longValue();
		}
		return res;
	}

	private static void getMediaListForFolder(Context context, File folder,
			List<Long> ids,boolean subfoldersToo) {
		if (!folder.isDirectory())
			return;

		try {
		
		// The canonical form resolves symlinks and relative parts, so the LIKE prefix is compared
		// with the absolute paths that MediaStore stores.
		String canonicalPath = folder.getCanonicalPath();
		// This probe matches everything under the prefix, so a false result means there is no
		// music anywhere below and skipping the recursion loses nothing.
		if (!IsdirMedia(context, canonicalPath))
			return;
		processMediaForFolder(canonicalPath, context, ids);
		} catch (Exception e) {
			// a folder whose path can't be resolved contributes no tracks
		}

		// Execution reaches this point even when the lookup above threw, so subfolders are still
		// searched.
		if (!subfoldersToo) return;

		File[] dirs = folder.listFiles(dirFilter);
		if (dirs != null) {
			for (int i = 0; i < dirs.length; i++) {
				getMediaListForFolder(context, dirs[i], ids,subfoldersToo);
			}
		}
	}

	/**
	 * The LIKE prefix also matches files in subfolders and in sibling folders that share the
	 * prefix (e.g. "/Music" matches "/Music2/x.mp3"); belongsToParentPath drops each row whose
	 * parent isn't exactly Folderpath, so each file is counted once, under its own folder.
	 */
	private static void processMediaForFolder(String Folderpath, Context context,
			List<Long> ids) {
		String[] ccols = { BaseColumns._ID, AudioColumns.DATA };
		String[] args = { Folderpath + "%" };
		String where = AudioColumns.DATA + " LIKE ? AND "
				+ AudioColumns.IS_MUSIC + "=1";
		Cursor cursor = MusicUtils.query(context, Media.EXTERNAL_CONTENT_URI,
				ccols, where, args, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ArrayList<MusFileFold> result = new ArrayList<MusFileFold>();
				do {
					String path = cursor.getString(1);
					if (path != null && belongsToParentPath(path, Folderpath))
						result.add(new MusFileFold(path, Folderpath, makeFileNameByPath(path), cursor.getLong(0), false));
				} while (cursor.moveToNext());
				
				if (!result.isEmpty()) {
					Collections.sort(result,new MusFileFold.MusFileFoldComparator());
					
					for (int i=0;i<result.size();i++) {
						ids.add(result.get(i).getAudioId());
					}
				}

			}
			cursor.close();
		}
	}

	/**
	 * True when at least one music row's path starts with f's absolute path; a null cursor counts
	 * as false. The String overload does the same for an already-built path.
	 */
	public final static boolean IsdirMedia(Context context, File f) {
		String path = f.getAbsolutePath() + "%";
		Cursor cursor = MusicUtils.query(context, Media.EXTERNAL_CONTENT_URI,
				new String[] { BaseColumns._ID }, AudioColumns.DATA
						+ " LIKE ? AND " + AudioColumns.IS_MUSIC + "=1",
				new String[] { path }, null + " LIMIT 1");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}
		}
		return false;
	}
	
	public final static boolean IsdirMedia(Context context, String f) {
		String path = f + "%";
		Cursor cursor = MusicUtils.query(context, Media.EXTERNAL_CONTENT_URI,
				new String[] { BaseColumns._ID }, AudioColumns.DATA
						+ " LIKE ? AND " + AudioColumns.IS_MUSIC + "=1",
				new String[] { path }, null + " LIMIT 1");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * True only when the directory part of filename equals parentpath. For example,
	 * "/sdcard/Music/a.mp3" with "/sdcard/Music" has its last separator at index 13, which equals
	 * the parent's length, and the first 13 characters match. A file directly under root matches
	 * only a parentpath of length 1, and a name with no separator gives false.
	 */
	public static boolean belongsToParentPath(String filename, String parentpath) {
		boolean result = true;

		String separ = System.getProperty("file.separator");
				
        int lastSeparatorIndex = filename.lastIndexOf(separ);
        if (lastSeparatorIndex < 1) {
        	if (lastSeparatorIndex == 0 && filename.length() > 1 && parentpath.length() == 1) {
        		return true;
        	} else {
        	 result = false;
        	}
        } else {
        	// This length check rules out a parent that is only a prefix, such as "/sdcard/Mus".
        	if (parentpath.length() != lastSeparatorIndex) return false;
        	result = filename.regionMatches(0,parentpath,0, lastSeparatorIndex);
                   
         }
        return result;
        
	}


	/**
	 * Cuts at the last dot in the string, e.g. "song.mp3" gives "song"; with no dot the input is
	 * returned unchanged.
	 */
	public static String removeExtension(String path) {
		int extensionIndex = path.lastIndexOf(".");
		return extensionIndex != -1 ? path.substring(0,
				extensionIndex) : path;
	}

	/**
	 * "/sdcard/a.mp3" gives "/sdcard" and "/a.mp3" gives "/", while "/" or a name with no
	 * separator is returned unchanged.
	 */
	public static String getParentPath(String path) {
		String parentPath;

		String separ = System.getProperty("file.separator");
		
		int lastSeparatorIndex = path.lastIndexOf(separ);
		if (lastSeparatorIndex < 1) {
			if (lastSeparatorIndex == 0 && path.length() > 1) {
				parentPath = path.substring(0, 1);
			} else {
				parentPath = path;
			}
		} else {
			parentPath = path.substring(0, lastSeparatorIndex);
		}
		return parentPath;
	}

	/**
	 * "/sdcard/a.mp3" gives "a.mp3"; a path that ends in a separator gives an empty string.
	 */
	public static String makeFileNameByPath(String path) {
		String filename;
		String separ = System.getProperty("file.separator");
		
		int lastSeparatorIndex = path.lastIndexOf(separ);
		if (lastSeparatorIndex == -1) {
			filename = path;
		} else {
			filename = path.substring(lastSeparatorIndex + 1);
		}
		return filename;
	}
	
	/**
	 * Only the folder's direct children are checked; an unreadable folder makes listFiles return
	 * null, which gives false.
	 */
	public final static boolean isPlayableFolder(File folder) {
		File[] files = folder.listFiles(musicFilter);
		if (files == null || files.length == 0) return false;
		return true;
	}
	
	/**
	 * The file is matched by exact DATA path among music rows; when no row matches, nothing plays.
	 */
	public static void playFile(File musfile,Context context) {
		String[] ccols = { BaseColumns._ID };
		File[] audios = new File[1];
		audios[0] = musfile;
		String where = AudioColumns.DATA + " IN ("
				+ makePlaceholders(audios.length) + ") AND "
				+ AudioColumns.IS_MUSIC + "=1";

		Cursor cursor = MusicUtils.query(context, Media.EXTERNAL_CONTENT_URI,
				ccols, where, filepathsFromFiles(audios), null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				MusicUtils.playAll(context, cursor);
			}
			cursor.close();
		}
	}

	/**
	 * Columns come in the order ID, title, album, artist, which the menu methods read by index;
	 * the caller must close the returned cursor.
	 */
	public static Cursor getDataForFile(File musfile,Context context) {
		String[] ccols = { BaseColumns._ID, AudioColumns.TITLE, AudioColumns.ALBUM, AudioColumns.ARTIST };
		File[] audios = new File[1];
		audios[0] = musfile;
		String where = AudioColumns.DATA + " IN ("
				+ makePlaceholders(audios.length) + ") AND "
				+ AudioColumns.IS_MUSIC + "=1";

		return MusicUtils.query(context, Media.EXTERNAL_CONTENT_URI,
				ccols, where, filepathsFromFiles(audios), null);
	}
	
	
	public static boolean ShowFileMenu(File musfile,FragmentActivity activity) {	
		Cursor cursor = getDataForFile(musfile,activity);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				  TrackContextDialog ContextDialog = TrackContextDialog.newInstance(
	                        cursor.getString(1),String.valueOf(cursor.getLong(0)), cursor.getString(2),cursor.getString(3),false,true);
	              // The values are already copied into the dialog, so the cursor can be closed
	              // before the dialog is shown.
	              cursor.close();
	              ContextDialog.show(activity.getSupportFragmentManager(), "filler_context_menu");
	              return true;
			} else {
				cursor.close();
				return false;
			}
		}
		return false;
	}
	
	public static boolean ShowMusFileMenu(long id,FragmentActivity activity) {
		  String[] ccols = { BaseColumns._ID, AudioColumns.TITLE, AudioColumns.ALBUM, AudioColumns.ARTIST };
			
		  Cursor cursor = MusicUtils.query(activity, Media.EXTERNAL_CONTENT_URI,
				  ccols, BaseColumns._ID+"="+id, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				  TrackContextDialog ContextDialog = TrackContextDialog.newInstance(
	                        cursor.getString(1),String.valueOf(cursor.getLong(0)), cursor.getString(2),cursor.getString(3),false,true);
	              cursor.close();
	              ContextDialog.show(activity.getSupportFragmentManager(), "musfile_context_menu");
	              return true;
			} else {
				cursor.close();
				return false;
			}
		}
		return false;
	}

}
