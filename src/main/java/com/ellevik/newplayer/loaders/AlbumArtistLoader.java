/*
 * Builds the list of album artists from the device's music tracks, with one entry per distinct
 * artist name. loadInBackground gets a cursor from getAlbumArtistsCursor. That method asks the
 * media table for album id and album_artist pairs sorted by album_artist, and if the query throws
 * it falls back to the artist column of the albums table. Each new name becomes an AlbumArtist
 * holding the first album id read for it.
 */
package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.loaders.content.AlbumArtist;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AlbumArtistLoader extends UriLoader<List<AlbumArtist>> {
	
	@Override
	public List<AlbumArtist> loadInBackground()
	{
		// Stays null when the cursor is null or has no rows, so callers get null rather than an
		// empty list.
		List<AlbumArtist> items = null;
		Cursor cursor = getAlbumArtistsCursor(getContext());
		if(cursor != null)
		{
			// When the Cyrillic tag option is on, only the displayed name goes through
			// EncodingUtils; the raw name is still what is deduplicated and passed as the third
			// argument.
			boolean cyrillic = PrefsHolder.getInstance(getContext()).enableCyrillicTagsRecog();
			if(cursor.moveToFirst())
			{
				items = new ArrayList<AlbumArtist>(cursor.getCount());
				HashSet<String> AlbumArtists = new HashSet<String>();
				// Null, empty and literal "<unknown>" names all fold into one entry. Example: rows
				// (5,"A"), (7,"A"), (9,null), (11,"") give (5,"A") and (9,"<unknown>").
				String unkown = "<unknown>";
				do
				{
					String realName = cursor.getString(1);
					if(TextUtils.isEmpty(realName) || realName.equals(unkown))
						realName = unkown;
					if(!AlbumArtists.contains(realName))
					{
						AlbumArtists.add(realName);
						String s = realName;
						if(cyrillic)
							s = EncodingUtils.checkAndDecodeIfNeeded(realName, null, null);
						items.add(new AlbumArtist(cursor.getLong(0), s, realName));
					}
				}while(cursor.moveToNext());
				
			}
			cursor.close();
		}
		return items;
	}
	

	
	public AlbumArtistLoader(Context context)
	{
		super(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		
	}
	
	private Cursor getAlbumArtistsCursor(Context content)
	{
		Cursor cursor = null;
		try{
			// The "DISTINCT " prefix sits inside the first column so the provider's SELECT drops
			// repeated id and artist pairs coming from tracks of the same album.
			String[] AlbumArtistProjection = new String[]{
					"DISTINCT " + MediaStore.Audio.Media.ALBUM_ID,
					"album_artist"};
			StringBuilder selection = new StringBuilder();
			selection.append(MediaStore.Audio.Media.TITLE)
				.append(" != ''");
			selection.append(" AND ")
				.append(MediaStore.Audio.Media.IS_MUSIC)
				.append("=1");
			cursor = MusicUtils.query(content, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							AlbumArtistProjection, selection.toString(), null, 
							"album_artist");
		}catch(Exception ex)
		{
			Log.e(getClass().getSimpleName(), ex.getMessage());
			cursor = getAlbumArtistsFallback(content);
		}
		return cursor;
	}
	
	/**
	 * The albums table's artist column stands in for album_artist here; columns 0 and 1 keep the
	 * same meaning, so loadInBackground reads either cursor the same way.
	 */
	private Cursor getAlbumArtistsFallback(Context content)
	{
		String[] AlbumArtistProjection = new String[]{
				MediaStore.Audio.Albums._ID, 
				MediaStore.Audio.Albums.ARTIST};
		return MusicUtils.query(content, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				AlbumArtistProjection, null, null, MediaStore.Audio.Albums.ARTIST);
	}
	

}
