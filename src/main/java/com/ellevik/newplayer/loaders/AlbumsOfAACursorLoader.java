/*
 * Limits AlbumsCursorLoader to the albums of one album artist. On each load, getCursor asks
 * MusicUtils.getCursorForAlbumArtist for the artist's distinct album ids and turns them into an
 * "_id IN (...)" selection. It stores that selection through setSelection and then lets the
 * parent's getCursor run the albums query with it.
 */
package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.ellevik.newplayer.classes.MusicUtils;

public class AlbumsOfAACursorLoader extends AlbumsCursorLoader{
        
        
        /**
         * The album artist whose albums are loaded, as given to the constructor.
         */
        private String mAlbumArtist;
        
        /**
         * The uri argument is not passed on; the parent always queries the external albums table.
         * The caller's selection is replaced on each load by getCursor.
         */
        public AlbumsOfAACursorLoader(Context context, Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder, String albumArtist) {
                super(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                mAlbumArtist = albumArtist;
        }
        
        @Override
        Cursor getCursor() {
                
                // If no ids are found, or the lookup cursor is null, the selection stays an empty
                // id list and the parent loads no albums.
                String selection = BaseColumns._ID + " IN ()";
                String[] proj = {"DISTINCT " + MediaStore.Audio.Media.ALBUM_ID};
                
                Cursor curs = MusicUtils.getCursorForAlbumArtist(getContext(), mAlbumArtist, proj, proj, null);
                
                if (curs != null){
                        
                        int n = curs.getCount();
                        
                        if(n>0){
                                // restrict albums to the ids found for this album artist
                                StringBuilder where = new StringBuilder();
                                where.append(BaseColumns._ID + " IN (");
                                
                                // Joins the ids with commas and none after the last. For example,
                                // album ids 4, 9 and 12 give "_id IN (4,9,12)".
                                for(int i=0;i<n;i++){
                                        curs.moveToPosition(i);
                                        
                                        where.append(curs.getLong(0));
                                        if(i<n-1)
                                                where.append(",");
                        
                                }
                                
                                where.append(")");
                                
                                selection = where.toString();
                        }
                        curs.close();
                }
                
                // Overwrites any earlier selection before each query, while selection args and
                // sort order still come from the constructor.
                setSelection(selection);
                return super.getCursor();
                
        }
        
}
