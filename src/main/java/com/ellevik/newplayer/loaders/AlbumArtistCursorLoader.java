/*
 * Builds a list of distinct album artists from the device media store as a three-column cursor of
 * _id, album_artist and real_name. getAlbumArtistsCursor queries the audio media table for album
 * id and album artist pairs on music tracks with a non-empty title. If that query throws, it falls
 * back to the albums table's artist column. getCursor then keeps one row per artist name and fills
 * the shown name through EncodingUtils only when the Cyrillic tag setting is on. loadInBackground
 * runs this off the main thread and ties the result to the media table so later changes reload it.
 */
package com.ellevik.newplayer.loaders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;

import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.util.ArrayList;
import java.util.HashSet;

public class AlbumArtistCursorLoader extends CursorLoader {
        
        /**
         * Each loaded cursor gets this observer; when its data changes, the observer calls
         * onContentChanged on this loader, which starts a fresh load while the loader is started.
         */
        final Loader<Cursor>.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();
        
        /**
         * Uses the bare CursorLoader constructor, so no URI, projection or selection is set on
         * this loader; getAlbumArtistsCursor builds both queries itself.
         */
        public AlbumArtistCursorLoader(Context context) {
                super(context);
        }
       
        /**
         * Returns an empty cursor when the query gives null or no rows, so
         * loadInBackground still registers its observer.
         */
        private Cursor getCursor() {
                
                
                // Holds the main query result, or the fallback result if the main query threw;
                // either may be null.
                Cursor curs = getAlbumArtistsCursor(getContext().getContentResolver());
                
                // The setting is read once per load, so a change takes effect on the next load
                // only.
                boolean enableCyrillic = PrefsHolder.getInstance(getContext()).enableCyrillicTagsRecog();
                
                MatrixCursor mCursor=null;
                
                if(curs != null && curs.getCount() != 0){
                        
                        // album_artist holds the name to show, and real_name holds the raw tag
                        // value used for matching, so the two differ only when decoding changed
                        // it.
                        String[] cols = {"_id", "album_artist", "real_name"};
                        int numRows = curs.getCount();
                        mCursor = new MatrixCursor(cols);
                        
                        // Dedupes by raw name after unknown names are folded together. For
                        // example, rows whose artist is null, "" and MediaStore.UNKNOWN_STRING all
                        // end up as one UNKNOWN_STRING row, built from the first of them in sort
                        // order.
                        HashSet<String> AlbumArtists = new HashSet<String>();
                        
                        String artName;
                        String decoded;
                        
                        
                        for(int i=0;i<numRows;i++){
                                curs.moveToPosition(i);
                                // Column 1 is album_artist in the main query or artist in the
                                // fallback, and column 0 is the album id or the albums _id, so
                                // both queries must keep this column order.
                                artName = curs.getString(1);
                                
                                if(TextUtils.isEmpty(artName) || artName.equals(MediaStore.UNKNOWN_STRING))
                                    artName = MediaStore.UNKNOWN_STRING;
                                
                                if(!AlbumArtists.contains(artName)){
                                        AlbumArtists.add(artName);
                                        
                                        // Decoding runs only once per new name, not on every
                                        // duplicate row.
                                        if(enableCyrillic)
                                                decoded = EncodingUtils.checkAndDecodeIfNeeded(artName, null, null);
                                        else
                                                decoded = artName;
                                                
                                        ArrayList<Object> row = new ArrayList<Object>();
                                        
                                        // The row's _id is the album id of the first row seen for
                                        // this artist.
                                        row.add(curs.getLong(0));
                                        
                                        row.add(decoded);
                                        row.add(artName);
                                        
                                        mCursor.addRow(row);
                                }
                        }
                }
                
                // The source cursor can be closed here because every value has already been copied
                // into the MatrixCursor rows.
                if(curs!=null) curs.close();
                
                if(mCursor == null)
                        mCursor = new MatrixCursor(new String[] {"_id", "album_artist", "real_name"});
                
                return mCursor;
        }
        
        private Cursor getAlbumArtistsCursor(ContentResolver cr){
                
                Cursor curs=null;
                
                // The "DISTINCT " prefix on the first column makes the whole select distinct over
                // (album id, album artist) pairs. The filter skips tracks with an empty title and
                // tracks not flagged as music.
                try{
                        // if this query fails, fall back to the albums table
                        
                        curs = cr.query(
                                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                        new String[] {"DISTINCT " + MediaStore.Audio.Media.ALBUM_ID, "album_artist"},
                                                        MediaStore.Audio.Media.TITLE + " != ''" + " AND " + MediaStore.Audio.Media.IS_MUSIC +"=1",
                                                        null,
                                                        "album_artist");
                }catch (Exception ex){
                        Log.e(getClass().getSimpleName(), ex.getMessage());
                        // The fallback is tried only on an exception; a main query that returns
                        // null or no rows does not trigger it.
                        curs = getAlbumArtistsFallback(cr);
                } 
                
                   return curs;  
        }
        
        /**
         * Reads _id and artist from the albums table, unfiltered and sorted by artist, in the same
         * column order getCursor expects from the main query.
         */
        private Cursor getAlbumArtistsFallback(ContentResolver cr){
                
                return cr.query(
                                                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                                        new String[] {"_id", MediaStore.Audio.AlbumColumns.ARTIST},
                                                        null,
                                                        null,
                                                        MediaStore.Audio.AlbumColumns.ARTIST);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Cursor loadInBackground() {
                // getCursor never returns null, so the observer and notification URI are always
                // set here.
                Cursor cursor = getCursor();
                if (cursor != null) {
                        // Ensure the cursor window is filled
                        cursor.getCount();
                        cursor.registerContentObserver(mObserver);
                        // The media table URI is used even when the data came from the albums
                        // fallback.
                        cursor.setNotificationUri(getContext().getContentResolver(),MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                }
                return cursor;
        }
}
