/*
 * A disk cache that keeps compressed bitmaps as files in one directory, one file per key, and
 * keeps a running byte total as a single long in a file named "size" in the same directory. Adding
 * or removing an entry starts a background task that updates that total. If the stored total is
 * missing, the task recounts the directory; if the total exceeds ImageCache.DISK_CACHE_SIZE, it
 * deletes the least recently modified files. Public operations lock on the instance, so adds,
 * removes and size checks do not overlap.
 */
package com.ellevik.newplayer.cache;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.ellevik.newplayer.classes.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

class SimplestCache
{
	/**
	 * Returns the stored total. A negative value means the size file is missing or unreadable, so
	 * the total is recounted, which can delete files, and the recount is saved.
	 */
	private long getSize()
	{
		long s = this.readSize();
		if(s < 0) {
			s = this.calculateSize();
			this.saveSize(s);
		}
		return s;
	}

	private void saveSize(long size)
	{
		File sizeFile = new File(Dir, "size");
		writeTheFile(sizeFile, size);
	}

	private long readSize()
	{
		File sizeFile = new File(Dir, "size");
		return readTheFile(sizeFile);
	}
	
	/**
	 * Returns -1 when the directory cannot be listed. Otherwise files are sorted oldest first and
	 * trimmed against DISK_CACHE_SIZE, and the remaining total is returned.
	 */
	private long calculateSize()
	{
		File	content[] = Dir.listFiles();
		if(content == null)
			return -1;
		
		ArrayList<File> VaildFiles = new ArrayList<File>();
		
		VaildFiles.addAll(Arrays.asList(content));
		Collections.sort(VaildFiles, Comparator_DATE);
				
		return ensureSize(VaildFiles, false);
	}
	
	/**
	 * Any failure, such as a missing file or fewer than 8 bytes, leaves the result at -1, the
	 * sentinel that getSize and adjustSizeCheck treat as "unknown".
	 */
	private long readTheFile(File f)
	{
		FileInputStream is = null;
		DataInputStream dis = null;
		long result = -1;
		try {
			is = new FileInputStream(f);
			dis = new DataInputStream(is);
			result = dis.readLong();
		} catch (Exception e) {
		} finally {
			try {if(is != null) is.close();}
			catch(Exception e){}
			try {if(dis != null) dis.close();}
			catch(Exception e){}
		}
		return result;
	}
	
	/**
	 * Overwrites the file with the value as an 8-byte DataOutputStream long; failures are
	 * swallowed, so a failed write only forces a later recount.
	 */
	private void writeTheFile(File f, long value)
	{
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			fos = new FileOutputStream(f);
			dos = new DataOutputStream(fos);
			dos.writeLong(value);
		} catch (Exception e) {
		} finally {
			try {if(fos != null) fos.close();}
			catch(Exception e){}
			try {if(dos != null) dos.close();}
			catch(Exception e){}
		}
	}
	
	private final File Dir;
	/**
	 * Sorts by ascending lastModified, so index 0 is the oldest file and ensureSize deletes from
	 * the front.
	 */
	private static final Comparator< ? super File> Comparator_DATE =
	new Comparator<File>(){
		public int compare(File f1, File f2) {
			Long f1l = f1.lastModified();
			Long f2l = f2.lastModified();
			return f1l.compareTo(f2l);
		}

	};
	
	public SimplestCache(File path)
	{
		Dir = path;
	}
	
	// Deletes the oldest entries until the total size drops below the threshold
	private long ensureSize(ArrayList<File> validentries, boolean ahead)
	{
		long size = 0;
		int i, len;
		for(i = 0, len = validentries.size(); i < len; i++)
		{
			File cur = validentries.get(i);
			size += cur.length();
		}

		// With ahead set, trimming stops below 160 * 1024 * 1024 = 167,772,160 bytes; otherwise it
		// stops below DISK_CACHE_SIZE.
		final long deltrash;
		if (ahead)
			deltrash = 160 * 1024 * 1024;
		else 
			deltrash = ImageCache.DISK_CACHE_SIZE;
		
		for(i = 0, len = validentries.size(); i < len; i++)
		{
			if (size < deltrash)
				break;
			
			File cur = validentries.get(i);
			long curs = cur.length();
			// A file that fails to delete keeps its bytes in the returned total.
			if(cur.delete())
				size -= curs;
		}

		return size;
	}
	
	/**
	 * Wraps adjustSizeCheck in an AsyncTask passed to Utils.execute, which removes the directory
	 * scan and any deletions from the body of add and remove.
	 */
	private void adjustSize(final long size)
	{
		Utils.execute(false, new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... unused)
			{
				adjustSizeCheck(size);
				return null;
			}}, null);
	}
	
	private void adjustSizeCheck(long adjsize)
	{
		synchronized(this)
		{
			// This must be checked before getSize, because getSize saves the recount. A recount
			// already includes the change, so the delta is added only to a stored total: stored
			// 1000 plus a 200-byte add gives 1200.
			boolean rebuilt = readSize() < 0;
			long size = getSize();
			
			if (!rebuilt)
				size += adjsize;
			
			if (size > ImageCache.DISK_CACHE_SIZE) {
				ArrayList<File> VaildFiles = new ArrayList<File>();
	
				File[] content = Dir.listFiles();
				VaildFiles.addAll(Arrays.asList(content));
				
				Collections.sort(VaildFiles, Comparator_DATE);
				
				size = ensureSize(VaildFiles, true);
			}
			saveSize(size);
		}

	}
	
	/**
	 * Returns null when no file exists under the key.
	 */
	public File getDirect(String key)
	{
		synchronized(this)
		{
			File result = new File(Dir, key);
			if(!result.exists())
				return null;
			return result;
		}
	}

	public void add(String key, Bitmap bitmap)
	{
		synchronized(this)
		{
			addLocked(key, bitmap);
		}
	}

	/**
	 * Existing keys are left untouched. The bitmap is written to key + ".tmp" and renamed, so a
	 * partial write never appears under the key itself.
	 */
	private void addLocked(String key, Bitmap bitmap)
	{

		File existing = getDirect(key);
		if (existing != null)
			return;

		File target = new File(Dir, key);
		File tmpFile = new File(Dir, key + ".tmp");
		OutputStream out = null;
		try {
			out = new FileOutputStream(tmpFile);
			bitmap.compress(ImageCache.COMPRESS_FORMAT, ImageCache.COMPRESS_QUALITY, out);
			out.flush();
			out.close();
			out = null;
			tmpFile.renameTo(target);
			// The length is read after the rename, so it is the size of the stored entry.
			adjustSize(target.length());				
		} catch (IOException e) {
			Log.e(this.getClass().getSimpleName(),
					"addBitmapToCache - " + e);
		} finally {
			try {
				// Removes the temp file if compression or the rename failed.
				if (tmpFile.exists())
					tmpFile.delete();
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(),
						"addBitmapToCache - " + e);
			} catch (IllegalStateException ei) {
				Log.e(this.getClass().getSimpleName(),
						"addBitmapToCache - " + ei);
			}
		}
	}

	public void remove(String key)
	{
		synchronized(this)
		{
			File f = getDirect(key);
			if (f != null) {
				// The size is taken before deletion, because a deleted file reports a length of 0.
				adjustSize(-f.length());
				f.delete();
			}
		}
	}
	
	public void delete()
	{
		synchronized(this)
		{
			// The "size" file is deleted too, so the next size check recounts the directory.
			File[] files = Dir.listFiles();
			if(files != null)
			{
				for (File f:files)
					f.delete();
			}
		}
	}

}
