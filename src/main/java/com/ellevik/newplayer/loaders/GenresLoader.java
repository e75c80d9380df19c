/*
 * Loads all genres from the media store as Genre objects holding id and name, sorted by genre
 * name. When the Cyrillic tag option is on, names go through EncodingUtils.
 */
package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.loaders.content.Genre;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.util.ArrayList;
import java.util.List;

public class GenresLoader extends UriLoader<List<Genre>> 
{

	@Override
	public List<Genre> loadInBackground() 
	{
		// Returns null, not an empty list, when the cursor is null or empty.
		List<Genre> items = null;
		Cursor cursor = MusicUtils.query(getContext(),
				this.mUri,
				new String[]{MediaStore.Audio.Genres._ID,
						MediaStore.Audio.Genres.NAME},null, null, MediaStore.Audio.Genres.NAME);
		boolean cyrillic = PrefsHolder.getInstance(getContext()).enableCyrillicTagsRecog();
		if(cursor != null)
		{

			if(cursor.moveToFirst())
			{
				items = new ArrayList<Genre>(cursor.getCount());
				do
				{
					// Column 1 is the name and column 0 the id, matching the projection order
					// above.
					String s = cyrillic ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(1), null, null) :
						cursor.getString(1);
					long id = cursor.getLong(0);
					items.add(new Genre(id, s));
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return items;
	}

	public GenresLoader(Context context) 
	{
		super(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI);

	}

}
