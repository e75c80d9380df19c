/*
 * Loads track rows for a URI, projection, selection and sort order chosen by the caller, and
 * copies them into a MatrixCursor with the source column names. When the Cyrillic tag setting is
 * on, the text in columns 1, 3 and 4 goes through EncodingUtils. A few optional columns are copied
 * only when the projection includes them. The overridden getters and setters keep the query
 * parameters in this class's own fields, which getCursor reads. loadInBackground registers the
 * loader's observer and sets mUri as the notification URI on a non-null result.
 */
package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.util.ArrayList;

public class TracksCursorLoader extends CursorLoader {

	String[] mProjection;
	String mSelection;
	String[] mSelectionArgs;
	String mSortOrder;
	Uri mUri;
	Cursor mCursor;
	/**
	 * Reloads this loader through onContentChanged when a registered cursor reports changed data.
	 */
	final Loader<Cursor>.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();

	/**
	 * Copies the parameters into this class's fields as well as the superclass, because getCursor
	 * reads only the fields.
	 */
	public TracksCursorLoader(Context context, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);

		mUri = uri;
		mProjection = projection;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;

	}

	public TracksCursorLoader(Context context) {
		super(context);
	}

	@Override
	public Uri getUri() {
		return mUri;
	}

	@Override
	public void setUri(Uri uri) {
		mUri = uri;
	}

	@Override
	public String[] getProjection() {
		return mProjection;
	}

	@Override
	public void setProjection(String[] projection) {
		mProjection = projection;
	}

	@Override
	public String getSelection() {
		return mSelection;
	}

	@Override
	public void setSelection(String selection) {
		mSelection = selection;
	}

	@Override
	public String[] getSelectionArgs() {
		return mSelectionArgs;
	}

	@Override
	public void setSelectionArgs(String[] selectionArgs) {
		mSelectionArgs = selectionArgs;
	}

	@Override
	public String getSortOrder() {
		return mSortOrder;
	}

	@Override
	public void setSortOrder(String sortOrder) {
		mSortOrder = sortOrder;
	}

	/**
	 * Returns null when the query gives null, and an empty cursor when it gives no rows.
	 */
	private Cursor getCursor() {

		// The projection must start with seven fixed columns read by index: a long id, a decoded
		// text column, a plain text column, two decoded text columns and two longs.
		Cursor curs = getContext().getContentResolver().query(mUri,
				mProjection, mSelection, mSelectionArgs, mSortOrder);

		boolean enableCyrillic = PrefsHolder.getInstance(getContext())
				.enableCyrillicTagsRecog();

		MatrixCursor mCursor = null;

		if (curs != null) {

			final int numRows = curs.getCount();

			mCursor = new MatrixCursor(curs.getColumnNames());

			// Both stay null and are handed unchanged to every decoding call.
			byte[] bytes = null;
			String decoded = null;
			String name;

			for (int i = 0; i < numRows; i++) {
				curs.moveToPosition(i);

				ArrayList<Object> row = new ArrayList<Object>();

				row.add(curs.getLong(0));

				if (enableCyrillic)
					name = EncodingUtils.checkAndDecodeIfNeeded(
							curs.getString(1), decoded, bytes);
				else
					name = curs.getString(1);

				row.add(name);

				// Column 2 is copied as text and never decoded.
				row.add(curs.getString(2));

				if (enableCyrillic)
					name = EncodingUtils.checkAndDecodeIfNeeded(
							curs.getString(3), decoded, bytes);
				else
					name = curs.getString(3);

				row.add(name);

				if (enableCyrillic)
					name = EncodingUtils.checkAndDecodeIfNeeded(
							curs.getString(4), decoded, bytes);
				else
					name = curs.getString(4);

				row.add(name);

				// Columns 5 and 6 are copied as longs.
				row.add(curs.getLong(5));
				row.add(curs.getLong(6));

				// optional columns, present only in some projections
				if (curs.getColumnIndex("track") >= 0)
					row.add(curs.getLong(curs.getColumnIndex("track")));
				// Optional values are appended in a fixed order: track, play_order, audio_id,
				// is_music, album_id. Any of them in the projection must come after the first
				// seven columns, in this same order, with no other columns, or values land under
				// the wrong names or the row length does not match.
				if (curs.getColumnIndex("play_order") >= 0)
					row.add(curs
							.getLong(curs.getColumnIndex("play_order")));
				if (curs.getColumnIndex("audio_id") >= 0)
					row.add(curs.getLong(curs.getColumnIndex("audio_id")));
				if (curs.getColumnIndex("is_music") >= 0)
					row.add(curs.getInt(curs.getColumnIndex("is_music")));
				if (curs.getColumnIndex("album_id") >= 0)
					row.add(curs.getLong(curs.getColumnIndex("album_id")));

				mCursor.addRow(row);

			}

		}
		// Closed after copying, so the returned MatrixCursor holds its own copies of the values.
		if (curs != null)
			curs.close();

		return mCursor;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Cursor loadInBackground() {
		Cursor cursor = getCursor();
		if (cursor != null) {
			// Ensure the cursor window is filled
			cursor.getCount();
			cursor.registerContentObserver(mObserver);
			// Notifications on the queried URI trigger the observer registered above.
			cursor.setNotificationUri(getContext().getContentResolver(), mUri);
		}
		return cursor;
	}
}
