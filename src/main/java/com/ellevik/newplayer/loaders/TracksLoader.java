/*
 * Loads music tracks from the media store as a list of Track objects in the background. getCursor
 * builds a filtered query, and loadInBackground walks the cursor row by row, handing each row to
 * parseEntry. parseEntry reads the columns by position and fills a shared Track.Builder obtained
 * from getBuilder. Title, album and artist strings go through an encoding check only when the
 * Cyrillic tag preference is on.
 */
package com.ellevik.newplayer.loaders;

import static android.provider.MediaStore.Audio.Media.ALBUM;
import static android.provider.MediaStore.Audio.Media.ALBUM_ID;
import static android.provider.MediaStore.Audio.Media.ARTIST;
import static android.provider.MediaStore.Audio.Media.ARTIST_ID;
import static android.provider.MediaStore.Audio.Media.DATA;
import static android.provider.MediaStore.Audio.Media.DURATION;
import static android.provider.MediaStore.Audio.Media.IS_MUSIC;
import static android.provider.MediaStore.Audio.Media.TITLE;
import static android.provider.MediaStore.Audio.Media._ID;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.loaders.content.Track;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.util.ArrayList;
import java.util.List;

public class TracksLoader extends UriLoader<List<Track>> {
	/**
	 * Passed unchanged to the query as its sort order.
	 */
	final String mSortOrder;
	/**
	 * An extra condition joined to the fixed filter with AND; null means no extra condition is
	 * added.
	 */
	final String mWhereAppendix;
	private Track.Builder mBuilder;

	public TracksLoader(final Context context, final Uri uri, final String sortOrder) {
		super(context, uri);
		mSortOrder = sortOrder;
		mWhereAppendix = null;
	}
	
	public TracksLoader(final Context context, final String sortOrder) {
		super(context, Media.EXTERNAL_CONTENT_URI);
		mSortOrder = sortOrder;
		mWhereAppendix = null;
	}

	public TracksLoader(final Context context, final String sortOrder,
			final String WhereAppendix) {
		super(context, Media.EXTERNAL_CONTENT_URI);
		mSortOrder = sortOrder;
		mWhereAppendix = WhereAppendix;
	}

	protected Cursor getCursor() {
		// This column order fixes the indexes parseEntry reads: 0 id, 1 title, 2 path, 3 album, 4
		// artist, 5 artist id, 6 duration, 7 album id.
		final String[] Cols = new String[] { _ID, TITLE, DATA, ALBUM, ARTIST,
				ARTIST_ID, DURATION, ALBUM_ID };
		// Keeps only rows that have a nonempty title, are flagged as music, and have a nonempty,
		// non-null file path.
		final StringBuilder where = new StringBuilder();
		where.append(TITLE + " != ''");
		where.append(" AND " + IS_MUSIC + "=1");
		where.append(" AND " + DATA + " != ''");
		where.append(" AND " + DATA + " NOT NULL ");

		// The appendix is inserted as is, so it must be a complete condition that can follow AND.
		if (mWhereAppendix != null)
			where.append(" AND " + mWhereAppendix);

		return MusicUtils.query(getContext(), mUri, Cols, where.toString(), null, mSortOrder);
	}

	@Override	
	public List<Track> loadInBackground() {
		// Stays null when the cursor is null or has no rows, so callers get null rather than an
		// empty list in both cases.
		List<Track> tracks = null;
		final Cursor cursor = getCursor();
		if (cursor != null) {
			// The preference is read once per load and then applies to every row.
			final boolean cyrillic = PrefsHolder.getInstance(getContext()).enableCyrillicTagsRecog();
			if(cursor.moveToFirst()) {
				// Sized to the row count so the list does not grow while it is filled.
				tracks = new ArrayList<Track>(cursor.getCount());
				do {
					tracks.add(parseEntry(cursor, cyrillic));
				} while(cursor.moveToNext());
			
			}
			
			// Closing here is fine because each Track has already copied the values it needs from
			// the cursor.
			cursor.close();
		}

		return tracks;
	}

	protected Track parseEntry(Cursor cursor, boolean cyrillic) {
		final long id = cursor.getLong(0);
		
		final String Name = cyrillic ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(1), null, null) : cursor.getString(1);
		
        final String path = cursor.getString(2);
		// The builder is shared across rows, but build copies its values into a new Track, so
		// resetting it for the next row leaves tracks already added unchanged.
		final Track.Builder builder = getBuilder(id, Name, path);

		builder.setAlbum(cyrillic ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(3), null, null) : cursor.getString(3));
        builder.setArtist(cyrillic ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(4), null, null) : cursor.getString(4));
        // Numeric columns are read directly, without any decoding.
        builder.setArtistID(cursor.getLong(5)).setDuration(cursor.getLong(6)).setAlbumID(cursor.getLong(7));
		
		return builder.build();
	}

	// A single builder is reused for every row; reset clears the previous row's values
	protected final Track.Builder getBuilder(long id, String Name, String path) {
		// This local variable shadows the field; this.mBuilder is the shared builder.
		final Track.Builder mBuilder;
		// The first call creates the builder; later calls reset it, which returns every optional
		// value to the builder's defaults.
		if(this.mBuilder == null) {
			this.mBuilder = new Track.Builder(id, Name, path);		
			mBuilder = this.mBuilder; 
		} else {
			mBuilder = this.mBuilder.reset(id, Name, path);
		}
		
		return mBuilder;
	}
}
