package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.MediaPlaybackService;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;

/**
 * Queue rows of the floating player, bound by hand from a FloatingQueueCursor (one row per queue
 * position). The context must be the MediaPlaybackService; it is not themeable, so rows keep the
 * layout's own look.
 */
public class ServiceTrackAdapter extends SimpleCursorAdapter {
	private final MediaPlaybackService mService;
	private final String mUnknownArtist;

	public ServiceTrackAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		mService = (MediaPlaybackService) context;
		mUnknownArtist = context.getString(R.string.unknown_artist_name);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View v = super.newView(context, cursor, parent);
		v.findViewById(R.id.icon).setVisibility(View.GONE);
		((ImageView) v.findViewById(R.id.play_indicator)).setImageDrawable(
				context.getResources().getDrawable(R.drawable.indicator_ic_mp_playing_list_np));
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.line1)).setText(cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.TITLE)));
		String artist = cursor.getString(cursor.getColumnIndexOrThrow(AudioColumns.ARTIST));
		if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING))
			artist = mUnknownArtist;
		((TextView) view.findViewById(R.id.line2)).setText(artist);
		final long secs = cursor.getLong(cursor.getColumnIndexOrThrow(AudioColumns.DURATION)) / 1000;
		((TextView) view.findViewById(R.id.duration)).setText(MusicUtils.makeTimeString(context, secs));
		// The cursor is in queue order, so the row position is the queue position.
		view.findViewById(R.id.play_indicator).setVisibility(
				cursor.getPosition() == mService.getQueuePosition() ? View.VISIBLE : View.INVISIBLE);
	}
}
