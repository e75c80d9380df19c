/*
 * Creates loaders that turn the media store's albums table into Album lists, either for all albums
 * or for those of one artist, album artist or genre. Every variant shares BaseAlbumsLoader.load,
 * which reads id, artist, album and last year by position. The filtered variants first run
 * getAlbumIdsCursor to collect album ids and turn them into an "_id IN (...)" clause with
 * makeSelection, and only then query the albums table. When no ids are found, the load returns
 * null without a second query.
 */
package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.loaders.content.Album;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.util.ArrayList;
import java.util.List;

public class AlbumsLoaders
{
	/**
	 * Column order is fixed: load reads index 0 as id, 1 as artist, 2 as album title and 3 as
	 * year, so reordering here breaks parsing.
	 */
	private static final String[] AlbumCols = new String[]{
			MediaStore.Audio.Albums._ID,MediaStore.Audio.Albums.ARTIST,
			MediaStore.Audio.Albums.ALBUM,MediaStore.Audio.Albums.LAST_YEAR
			};
	private AlbumsLoaders() {}
	
	/**
	 * Passes a null where clause, so every album is returned in the caller's sort order.
	 */
	public final static Loader<List<Album>> loadAllAlbums(Context context, String SortOrder)
	{
		return new BaseAlbumsLoader(context,
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				AlbumCols, null, SortOrder);
	}
	
	public final static Loader<List<Album>> loadAlbumsOfArtist(Context context, String ArtistID, String SortOrder)
	{
		return new AlbumsOfArtistLoader(context,
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				AlbumCols, SortOrder, ArtistID);		
	}
	
	public final static Loader<List<Album>> loadAlbumsOfAlbumArtist(Context context, String AlbumArtist, String SortOrder)
	{
		return new AlbumsOfAlbumArtistLoader(context,
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				AlbumCols, SortOrder, AlbumArtist);		
	}
	
	public final static Loader<List<Album>> loadAlbumsOfGenre(Context context, String GenreID, String SortOrder)
	{
		return new AlbumsOfGenreLoader(context,
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				AlbumCols, SortOrder, GenreID);		
	}

	/**
	 * Filters albums by an album artist name rather than by an id.
	 */
	private static final class AlbumsOfAlbumArtistLoader extends BaseAlbumsLoader
	{
		private String mAlbumArtist;
		AlbumsOfAlbumArtistLoader(Context context, Uri uri, String[] projection, 
				String sortOrder, String albumArtist)
		{
			super(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
					projection, null, sortOrder);
			mAlbumArtist = albumArtist;
		}

		@Override
		public final List<Album> loadInBackground()
		{
			String where = makeSelection();
			return where == null ? null : load(where);
		}

		@Override
		protected final Cursor getAlbumIdsCursor() 
		{
			// DISTINCT collapses the many tracks of one album into a single id row before
			// makeSelection reads them.
			final String[] cols = {"DISTINCT " + MediaStore.Audio.AudioColumns.ALBUM_ID};
			return MusicUtils.getCursorForAlbumArtist(getContext(), 
					mAlbumArtist, cols, cols, null);
		}	
	}

	private static final class AlbumsOfArtistLoader extends BaseAlbumsLoader
	{
		private String mArtistId;

		AlbumsOfArtistLoader(Context context, Uri uri, String[] projection, 
				String sortOrder, String artistId)
		{
			super(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
					projection, null, sortOrder);
			mArtistId = artistId;

		}

		@Override
		public final List<Album> loadInBackground()
		{
			String where = makeSelection();
			return where == null ? null : load(where);
		}

		/**
		 * Uses the artist's albums sub-URI, so mArtistId must parse as a long. A blank id or any
		 * failure, including a non-numeric id, leaves the cursor null, and loadInBackground then
		 * returns null.
		 */
		@Override
		protected final Cursor getAlbumIdsCursor()
		{
			Cursor cursor = null;
			if(!TextUtils.isEmpty(mArtistId))
			{
				try
				{
					cursor = MusicUtils.query(getContext(),
						   MediaStore.Audio.Artists.Albums.getContentUri("external", Long.valueOf(mArtistId)),
							new String[]{MediaStore.Audio.Albums._ID}, null, null, null);
				}catch(Exception e) {}
			}
			return cursor;
		}
	}

	private static final class AlbumsOfGenreLoader extends BaseAlbumsLoader 
	{
		private String mGenreId;
		AlbumsOfGenreLoader(Context context, Uri uri, String[] projection, 
				String sortOrder, String genreid) 
		{
			super(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
					projection, null, sortOrder);
			mGenreId = genreid;
		}
	

		@Override
		public final List<Album> loadInBackground() 
		{
			String where = makeSelection();
			return  where == null ? null : load(where);
		}

		@Override
		protected final Cursor getAlbumIdsCursor() 
		{
			Cursor cursor = null;
			// An empty id skips the query. Long.valueOf below sits outside any try, so a
			// non-numeric id throws NumberFormatException out of loadInBackground.
			if(!TextUtils.isEmpty(mGenreId))
			{
				 Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.valueOf(mGenreId));
				 StringBuilder selection = new StringBuilder();
				// Only music rows with a non-empty title count, so a genre member that is not
				// music or has no title adds no album.
				selection.append(MediaStore.Audio.Media.IS_MUSIC)
					.append("=1")
					.append(" AND ")
					.append(MediaStore.Audio.Media.TITLE)
					.append("!=''");
				cursor = MusicUtils.query(getContext(), uri, 
										new String[]{"DISTINCT " + MediaStore.Audio.Genres.Members.ALBUM_ID}, 
										selection.toString(),null, null);
				}
			return cursor;
		}
		
	}

	/**
	 * Base loader for all album lists. On its own it queries with the where clause given at
	 * construction; subclasses replace loadInBackground to derive the clause from
	 * getAlbumIdsCursor.
	 */
	private static class BaseAlbumsLoader extends UriLoader<List<Album>>
	{
		private final String mSortOrder;
		private final String[] cols;
		private final String mWhereClause;
		

		
		@Override
		public List<Album> loadInBackground()
		{
			return load(mWhereClause);
		}
		
		BaseAlbumsLoader(Context context, Uri uri, String[] colums,
				String wherClause, String sortOrder)
		{
			super(context, uri);
			mSortOrder = sortOrder;
			cols =colums;
			mWhereClause = wherClause;
		}
		
		protected final List<Album> load(String whereClause)
		{
			Cursor cursor = MusicUtils.query(getContext(),
					this.mUri, cols, whereClause, null, mSortOrder);
			// Left null when the query fails or matches nothing.
			List<Album> items = null;
			// Read once per load and applied to both the album and the artist name of every row.
			boolean cyrillic = PrefsHolder.getInstance(getContext()).enableCyrillicTagsRecog();
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					items = new ArrayList<Album>(cursor.getCount());
					do
					{
						long id = cursor.getLong(0);
						String name = null;

						if(cyrillic)
							name = EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(2), null, null);
						else
							name = cursor.getString(2);
						String artistName = cyrillic ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(1), null, null) :
							cursor.getString(1);
						final long year = cursor.getLong(3);
						
						items.add(new Album(id, name, artistName, year));
					}while(cursor.moveToNext());
					

				}
				cursor.close();
			}
			return items;
		}
		
		/**
		 * Reads every row of getAlbumIdsCursor by position and joins column 0 into an IN list,
		 * then closes the cursor. Example: ids 3, 8, 12 give "_id IN (3,8,12)", with a comma after
		 * every id but the last. A null or empty cursor yields null, which callers treat as
		 * nothing to load.
		 */
		protected final String makeSelection()
		{
			Cursor curs = getAlbumIdsCursor();
			String selection = null;
			if(curs != null)
			{
				final int cnt = curs.getCount();
				if(cnt > 0)
				{
					StringBuilder whereBuilder = new StringBuilder();
					whereBuilder.append(MediaStore.Audio.Albums._ID);
					whereBuilder.append(" IN (");
					for(int i = 0; i < cnt; i++)
					{
						curs.moveToPosition(i);
						whereBuilder.append(curs.getLong(0));
						if(i < cnt - 1)
							whereBuilder.append(",");
					}
					whereBuilder.append(")");
					selection = whereBuilder.toString();
				}
				curs.close();
			}
			return selection;
		}
		
		
		/**
		 * Default with no id filter, so makeSelection returns null unless a subclass overrides
		 * this.
		 */
		protected Cursor getAlbumIdsCursor()
		{
			return null;
		}

	}
}
