/*
 * Queries a content URI for album rows and turns each row into an Album. When the Cyrillic tag
 * preference is on, album and artist text pass through encoding detection first. loadInBackground
 * runs the query with the where clause fixed at construction, and subclasses can call load with
 * another clause.
 */
package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.loaders.content.Album;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.util.ArrayList;
import java.util.List;

public class AlbumsLoader extends UriLoader<List<Album>> {

    private final String mSortOrder;
    /**
     * Projection passed to the query. load reads columns by position, so index 0 must be the id
     * and index 3 the year.
     */
    private final String[] cols;
    private final String mWhereClause;

    public AlbumsLoader(Context context, Uri uri, String[] colums, String wherClause,
            String sortOrder) {
        super(context, uri);
        this.mSortOrder = sortOrder;
        this.cols = colums;
        this.mWhereClause = wherClause;
    }

    @Override
    public List<Album> loadInBackground() {
        return load(mWhereClause);
    }

    protected final List<Album> load(String whereClause) {
        // Stays null when the cursor is null or has no rows, so callers get null rather than an
        // empty list.
        List<Album> items = null;
        Cursor mCursor =  getContext().getContentResolver().query(mUri, cols, whereClause,
                null, mSortOrder);

        // Read once per load, so the setting applies to every row of this result.
        boolean enableGuessEncoding = PrefsHolder.getInstance(getContext()).enableCyrillicTagsRecog();
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                items = new ArrayList<Album>(mCursor.getCount());
                do {
                    String albumName, artistName;

                    long id = mCursor.getLong(0);

                    // Column 1 holds the album name, column 2 the artist name
                    if (enableGuessEncoding) {
                        albumName = EncodingUtils.checkAndDecodeIfNeeded(mCursor.getString(1), null, null);
                    } else {
                        albumName = mCursor.getString(1);
                    }

                    artistName = enableGuessEncoding ?
                            EncodingUtils.checkAndDecodeIfNeeded(mCursor.getString(2), null, null) :
                            mCursor.getString(2);
                    long year = mCursor.getLong(3);
                    items.add(new Album(id, albumName, artistName, year));
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        return items;
    }

}
