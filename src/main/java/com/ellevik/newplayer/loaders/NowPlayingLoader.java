package com.ellevik.newplayer.loaders;

import static android.provider.MediaStore.Audio.Media.ALBUM;
import static android.provider.MediaStore.Audio.Media.ALBUM_ID;
import static android.provider.MediaStore.Audio.Media.ARTIST;
import static android.provider.MediaStore.Audio.Media.ARTIST_ID;
import static android.provider.MediaStore.Audio.Media.DATA;
import static android.provider.MediaStore.Audio.Media.DURATION;
import static android.provider.MediaStore.Audio.Media.TITLE;
import static android.provider.MediaStore.Audio.Media._ID;

import android.content.Context;
import android.database.Cursor;

import com.ellevik.newplayer.IMediaPlaybackService;
import com.ellevik.newplayer.loaders.content.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the play queue as Tracks. Unfiltered, item i is queue position i, duplicates included.
 * With a constraint, only the tracks whose title, artist or album contains it (ignoring case) are
 * kept, in queue order. The result is never null.
 */
public class NowPlayingLoader extends TracksLoader {
	/**
	 * The columns parseEntry reads, in its order.
	 */
	private static final String[] COLS = new String[] { _ID, TITLE, DATA, ALBUM, ARTIST,
			ARTIST_ID, DURATION, ALBUM_ID };

	private final IMediaPlaybackService mService;
	private final String mConstraint;

	/**
	 * service may be null; the queue is then empty.
	 */
	public NowPlayingLoader(Context context, IMediaPlaybackService service, String constraint) {
		super(context, null);
		mService = service;
		mConstraint = constraint != null ? constraint.toLowerCase() : null;
	}

	@Override
	protected Cursor getCursor() {
		return new NowPlayingCursor(getContext(), ServiceToCursorAdaptor.wrap(mService), COLS);
	}

	@Override
	public List<Track> loadInBackground() {
		final List<Track> queue = super.loadInBackground();
		final List<Track> tracks = new ArrayList<Track>();
		if (queue != null) {
			for (Track track : queue) {
				if (mConstraint == null || contains(track.Name) || contains(track.Artist) || contains(track.Album))
					tracks.add(track);
			}
		}
		return tracks;
	}

	private boolean contains(String field) {
		return field != null && field.toLowerCase().contains(mConstraint);
	}
}
