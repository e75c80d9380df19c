/*
 * Loads the tracks of one playlist from its members URI, in the members' default order, as Track
 * objects. getCursor selects the member columns with a filter, and parseEntry turns one row into a
 * Track through the builder from TracksLoader.
 */
package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.loaders.content.Track;

public class PlayListTracksLoader extends TracksLoader {
	
	public PlayListTracksLoader(Context context, String playlist)
	{
		// The playlist id must parse as a long; otherwise Long.valueOf throws here.
		super(context, MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(playlist)),
				MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
	}

	@Override
	protected final Cursor getCursor()
	{
		String[] Cols= new String[]{
				MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Media.TITLE, 
				MediaStore.Audio.Media.DATA, 
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, 
				MediaStore.Audio.Media.ARTIST_ID, 
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER,
				MediaStore.Audio.Playlists.Members.AUDIO_ID,
				MediaStore.Audio.Media.ALBUM_ID};
		// Keeps only music rows with a non-empty title and a file path that is neither empty nor
		// null, so rows without a path never become tracks.
		StringBuilder where = new StringBuilder();
		where
		.append(MediaStore.Audio.Media.TITLE).append(" != ''")
		.append(" AND ")
		.append(MediaStore.Audio.Media.IS_MUSIC).append("=1")
		.append(" AND ").append(MediaStore.Audio.Media.DATA)
		.append(" != '' AND ").append(MediaStore.Audio.Media.DATA)
		.append(" NOT NULL ");
		return MusicUtils.query(getContext(), mUri, Cols, where.toString(), null, mSortOrder);
	}
	
	@Override
	protected final Track parseEntry(Cursor cursor, boolean cyrillic)
	{
		// Index 8 is the audio id, so the Track carries the song's media id. Index 0, the member
		// row id, is stored separately through setPlaylistEntyID, and index 7, the play order,
		// becomes the position.
		final long id = cursor.getLong(8);
		String name = null;
		if(cyrillic)
			name = EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(1), null, null);
		else
			name = cursor.getString(1);
		String path = cursor.getString(2);
		Track.Builder builder = getBuilder(id, name, path);
		builder.setAlbum((cyrillic ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(3), null, null) : 
			cursor.getString(3)));
		builder.setArtist((cyrillic ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(4), null, null) :
			cursor.getString(4)));
		builder.setArtistID(cursor.getLong(5))
			.setDuration(cursor.getLong(6))
			.setAlbumID(cursor.getLong(9))
			.setPosition(cursor.getInt(7))
			.setPlaylistEntyID(cursor.getLong(0));
		return builder.build();

	}
}
