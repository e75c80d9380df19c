/*
 * Builds a copy of the playback queue off the main thread and passes it to a FloatHelper.
 * doInBackground wraps the service's queue in a FloatingQueueCursor, whose getCursor copies each
 * MediaStore row into a MatrixCursor. When the Cyrillic tag setting is on, it also decodes title,
 * album and artist. onPostExecute hands the cursor over only if the helper is still reachable and
 * the task wasn't cancelled; otherwise it closes the cursor, as onCancelled does.
 */
package com.ellevik.newplayer.classes;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore.Audio.AudioColumns;

import com.ellevik.newplayer.FloatHelper;
import com.ellevik.newplayer.MediaPlaybackService;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.loaders.NowPlayingCursor;
import com.ellevik.newplayer.loaders.ServiceToCursorAdaptor;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FloatLoaderTask extends AsyncTask<Void, Void, Cursor>{
	/**
	 * Held weakly, so a pending task does not keep the helper alive.
	 */
	private final WeakReference<FloatHelper> mHelperReference;
	private final MediaPlaybackService mService;
	
	public FloatLoaderTask(MediaPlaybackService sevice,FloatHelper helper) {	
		mService = sevice;
		mHelperReference = new WeakReference<FloatHelper>(helper);
	}
	
	@Override
	protected Cursor doInBackground(Void... params) {
		// getCursor reads columns by position in this order: 0 ID, 1 title, 2 path, 3 album, 4
		// artist, 5 artist ID, 6 duration.
		String[] Cols = new String[] { AudioColumns._ID, AudioColumns.TITLE,
				AudioColumns.DATA, AudioColumns.ALBUM, AudioColumns.ARTIST,
				AudioColumns.ARTIST_ID, AudioColumns.DURATION };
		
		return new FloatingQueueCursor(mService, ServiceToCursorAdaptor.wrap(mService), Cols);
	}
	
	@Override
	protected void onPostExecute(Cursor result) {
		super.onPostExecute(result);
		FloatHelper fh = mHelperReference.get();
		if (fh != null && !isCancelled()) {
			fh.onCursorLoadded(result);
		} else if (result != null) {
			result.close();
		}
	}
	
	@Override
	protected void onCancelled(Cursor result) {
		if (result != null) {
			result.close();
		}
	}
	
	public static final class FloatingQueueCursor extends NowPlayingCursor {
		private FloatingQueueCursor(Context context,
				ServiceToCursorAdaptor service, String[] cols) {
			super(context, service, cols);
		}

		@Override
		protected final Cursor getCursor(Context context, Uri uri, String[] projection,
				String selection, String[] selectionArgs, String sortOrder) {
			Cursor c = MusicUtils.query(context, uri,projection,selection,selectionArgs,sortOrder);
			String currentName = null;
			String decodedName = null;
			byte[] buf = null;

			if (c == null) {
				return null;
			} else {
				boolean reCode = PrefsHolder.getInstance(context).enableCyrillicTagsRecog();
    			MatrixCursor mc = null;
    			// An empty result leaves mc null, so callers get null rather than an empty cursor.
    			if (c.getCount() != 0) {
    				int cnt = c.getCount();
    				// The copy reuses the query's column names, so each row must list its values
    				// in that same order.
    				mc = new MatrixCursor(c.getColumnNames());
    				for (int i=0;i<cnt;i++) {
    					c.moveToPosition(i);
    					ArrayList<Object> cols = new ArrayList<Object>();
    					cols.add(c.getLong(0));
    					if (reCode) currentName = EncodingUtils.checkAndDecodeIfNeeded(c.getString(1),decodedName, buf);
    					else currentName = c.getString(1);
    					cols.add(currentName);
    					cols.add(c.getString(2));
    					if (reCode) currentName = EncodingUtils.checkAndDecodeIfNeeded(c.getString(3),decodedName, buf);
    					else currentName = c.getString(3);
    					cols.add(currentName);
    					if (reCode) currentName = EncodingUtils.checkAndDecodeIfNeeded(c.getString(4),decodedName, buf);
    					else currentName = c.getString(4);
    					cols.add(currentName);
    					cols.add(c.getLong(5));
    					cols.add(c.getLong(6));
    					mc.addRow(cols);
    				}
    				}
    			c.close();
    			return mc;
   			}
		}
	}
}
