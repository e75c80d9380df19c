package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.util.LongSparseArray;

import com.ellevik.newplayer.classes.MusicUtils;

/**
 * The play queue as a cursor: one row per queue position, in queue order, with the given columns,
 * the first of which must be _id. The rows come from the library through getCursor; an id the
 * library does not have (a stream) gives a row with only its _id set.
 */
public class NowPlayingCursor extends AbstractCursor {
	/**
	 * Ids bound per query, below SQLite's limit on parameters.
	 */
	private static final int IDS_PER_QUERY = 500;

	private final String[] mColumns;
	private final long[] mQueue;
	/**
	 * The library rows of the queue's ids, in any order; null for an empty queue.
	 */
	private final Cursor mCursor;
	/**
	 * Row of mCursor for each queue position, or -1 when the library has no such id.
	 */
	private final int[] mRows;

	protected NowPlayingCursor(Context context, ServiceToCursorAdaptor service, String[] cols) {
		mColumns = cols;
		final long[] queue = service.getQueue();
		mQueue = queue != null ? queue : new long[0];

		final Cursor[] parts = new Cursor[(mQueue.length + IDS_PER_QUERY - 1) / IDS_PER_QUERY];
		for (int i = 0; i < parts.length; i++) {
			final int first = i * IDS_PER_QUERY;
			final String[] args = new String[Math.min(IDS_PER_QUERY, mQueue.length - first)];
			final StringBuilder where = new StringBuilder(BaseColumns._ID).append(" IN (");
			for (int j = 0; j < args.length; j++) {
				args[j] = String.valueOf(mQueue[first + j]);
				where.append(j == 0 ? "?" : ",?");
			}
			where.append(")");
			parts[i] = getCursor(context, Media.EXTERNAL_CONTENT_URI, cols, where.toString(), args, null);
		}
		mCursor = parts.length != 0 ? new MergeCursor(parts) : null;

		final LongSparseArray<Integer> rows = new LongSparseArray<Integer>();
		if (mCursor != null && mCursor.moveToFirst()) {
			do {
				rows.put(mCursor.getLong(0), mCursor.getPosition());
			} while (mCursor.moveToNext());
		}
		mRows = new int[mQueue.length];
		for (int i = 0; i < mQueue.length; i++) {
			final Integer row = rows.get(mQueue[i]);
			mRows[i] = row != null ? row : -1;
		}
	}

	/**
	 * Runs one query for the library rows. It may return null.
	 */
	protected Cursor getCursor(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return MusicUtils.query(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	private boolean isMissing() {
		checkPosition();
		return mRows[mPos] < 0;
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		return mRows[newPosition] < 0 || mCursor.moveToPosition(mRows[newPosition]);
	}

	@Override
	public int getCount() {
		return mQueue.length;
	}

	@Override
	public String[] getColumnNames() {
		return mColumns;
	}

	@Override
	public String getString(int column) {
		if (isMissing())
			return column == 0 ? String.valueOf(mQueue[mPos]) : null;
		return mCursor.getString(column);
	}

	@Override
	public long getLong(int column) {
		if (isMissing())
			return column == 0 ? mQueue[mPos] : 0;
		return mCursor.getLong(column);
	}

	@Override
	public int getInt(int column) {
		return isMissing() ? (int) getLong(column) : mCursor.getInt(column);
	}

	@Override
	public short getShort(int column) {
		return isMissing() ? (short) getLong(column) : mCursor.getShort(column);
	}

	@Override
	public float getFloat(int column) {
		return isMissing() ? getLong(column) : mCursor.getFloat(column);
	}

	@Override
	public double getDouble(int column) {
		return isMissing() ? getLong(column) : mCursor.getDouble(column);
	}

	@Override
	public int getType(int column) {
		if (isMissing())
			return column == 0 ? FIELD_TYPE_INTEGER : FIELD_TYPE_NULL;
		return mCursor.getType(column);
	}

	@Override
	public boolean isNull(int column) {
		return isMissing() ? column != 0 : mCursor.isNull(column);
	}

	@Override
	public void close() {
		super.close();
		if (mCursor != null)
			mCursor.close();
	}
}
