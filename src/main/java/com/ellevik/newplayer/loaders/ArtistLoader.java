/*
 * Loads every artist from the media store's artists table into Artist objects with their album and
 * track counts, in the sort order given to the constructor. When the Cyrillic tag option is set,
 * names go through EncodingUtils.
 */
package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.loaders.content.Artist;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.util.ArrayList;
import java.util.List;

public class ArtistLoader extends UriLoader<List<Artist>> {
	private final String mSortOrder;

	@Override
	public List<Artist> loadInBackground()
	{
		// Positions matter: 0 is the id, 1 the name, 2 the album count and 3 the track count, as
		// the loop below reads them.
		Cursor cursor = MusicUtils.query(getContext(),
				this.mUri,
				new String[]{
						MediaStore.Audio.Artists._ID,
						MediaStore.Audio.Artists.ARTIST,
						MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, 
						MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
						null, null, mSortOrder);
		// Left null when the query returns no cursor or no rows.
		List<Artist> items = null;
		boolean cyrillic = PrefsHolder.getInstance(getContext()).enableCyrillicTagsRecog();
		if(cursor != null)
		{
			
			if(cursor.moveToFirst())
			{
				items = new ArrayList<Artist>(cursor.getCount());
				do
				{
					String s = cyrillic ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(1), null, null) :
							cursor.getString(1);
					long id = cursor.getLong(0);
					int numalbums = cursor.getInt(2);
					int numsongs = cursor.getInt(3);
					items.add(new Artist(id, s, numalbums, numsongs));
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		
		return items;
	}
	
	public ArtistLoader(Context context, String sortOrder)
	{
		super(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI);
		mSortOrder = sortOrder;
	}
	
	

}
