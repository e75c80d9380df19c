/*
 * Builds the playlist chooser list in this order: an internet radio entry when NetRadioProvider
 * has any stations, then a recently-added entry, then the stored playlists sorted by name. It
 * registers the same NetRadioObserver type as NetRadioLoader, so the list reloads when the radio
 * set changes.
 */
package com.ellevik.newplayer.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.ellevik.newplayer.NetRadioProvider;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.loaders.content.Playlist;

import java.util.ArrayList;
import java.util.List;

public class PlaylistLoader extends UriLoader<List<Playlist>> {
	
	private final String[] Cols = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
	private NetRadioObserver mObserver;

	@Override
	public List<Playlist> loadInBackground()
	{
		List<Playlist> items = null;
		// Playlists with an empty name are left out.
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Playlists.NAME).append(" != ").append("''");
		String whereclause = where.toString();
		NetRadioProvider net = NetRadioProvider.getInstance(getContext()).loadIfNeeded();
		if(net.getNumberOfRadios() > 0)
		{
			items = new ArrayList<Playlist>();
			items.add(new Playlist(Playlist.NET_RADIO_PLAYLIST, getContext().getString(R.string.url_stream_radio_list)));
		}
		Cursor cursor = MusicUtils.query(getContext(),
				this.mUri, Cols, whereclause, null, 
				MediaStore.Audio.Playlists.NAME);
		if(cursor != null)
		{
			// The recently-added entry is added whenever the query returns a cursor, even one with
			// no rows. Example: two radios and playlists "Gym" and "Road" give net radio, recently
			// added, Gym, Road. No radios and a null cursor give null.
			if(items == null)
				items = new ArrayList<Playlist>();
			items.add(new Playlist(Playlist.RECENTLY_ADDED_PLAYLIST, getContext().getString(R.string.recentlyadded)));
			if(cursor.moveToFirst())
			{
				do
				{
					items.add(new Playlist(cursor.getLong(0), cursor.getString(1)));	
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return items;
	}
	
	public PlaylistLoader(Context context)
	{
		super(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
	}

	
	@Override
	protected void onStartLoading()
	{
		// Registered once across restarts; onReset unregisters it and clears the field.
		if(mObserver == null)
		{
			mObserver = new NetRadioObserver(this);
			NetRadioProvider.getInstance(getContext()).registerListener(mObserver);
		}
		super.onStartLoading();
	}
	
	@Override
	protected void onReset()
	{
		if(mObserver != null)
		{
			NetRadioProvider.getInstance(getContext()).unregisterListener(mObserver);
			mObserver = null;
		}
		super.onReset();
	}
}
