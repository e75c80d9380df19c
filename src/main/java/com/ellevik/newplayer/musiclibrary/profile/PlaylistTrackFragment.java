package com.ellevik.newplayer.musiclibrary.profile;

import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.ellevik.newplayer.NetRadioProvider;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.dialogs.PlaylistMemberContextDialog;
import com.ellevik.newplayer.loaders.NetRadioLoader;
import com.ellevik.newplayer.loaders.PlayListTracksLoader;
import com.ellevik.newplayer.loaders.TracksLoader;
import com.ellevik.newplayer.loaders.content.Track;

import java.util.List;

/**
 * Lists the members of the playlist named by the "playlist" argument: "-2" the net radio stations,
 * "-1" recently added songs, "-3" podcasts, anything else a MediaStore playlist id.
 */
public class PlaylistTrackFragment extends ProfileTrackFragment {

	private static final String NET_RADIO = "-2";
	private static final String RECENTLY_ADDED = "-1";
	private static final String PODCASTS = "-3";

	private String mPlaylistId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which starts the loader.
		mPlaylistId = getArguments().getString("playlist");
		super.onCreate(savedInstanceState);
	}

	@Override
	public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
		if (NET_RADIO.equals(mPlaylistId)) {
			return new NetRadioLoader(getActivity());
		} else if (RECENTLY_ADDED.equals(mPlaylistId)) {
			// DATE_ADDED is in seconds; the window is the preferred number of weeks.
			final int numweeks = PrefsUtils.getIntPref(getActivity(), "numweeks", 2);
			return new TracksLoader(getActivity(), MediaStore.Audio.Media.DATE_ADDED + " DESC",
					MediaStore.Audio.Media.DATE_ADDED + ">" + (System.currentTimeMillis() / 1000 - numweeks * (3600 * 24 * 7)));
		} else if (PODCASTS.equals(mPlaylistId)) {
			return new TracksLoader(getActivity(), MediaStore.Audio.Media.DEFAULT_SORT_ORDER,
					MediaStore.Audio.Media.IS_PODCAST + "=1");
		}
		return new PlayListTracksLoader(getActivity(), mPlaylistId);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A station is not in the library: its URL (FilePath) is played as a stream.
		if (NET_RADIO.equals(mPlaylistId))
			MusicUtils.playUrl(getActivity(), mTracks.get(position - 1).FilePath);
		else
			super.onItemClick(parent, view, position, id);
	}

	@Override
	protected boolean onItemLongClick(int dataIndex, Track item) {
		final PlaylistMemberContextDialog ContextDialog = PlaylistMemberContextDialog.newInstance(item.Name,
				String.valueOf(item.Id), item.Album, item.Artist, false, dataIndex, getTag());
		ContextDialog.show(getFragmentManager(), "track_context_menu");
		return true;
	}

	/**
	 * Removes the member at pos (an index into the loaded list) from this playlist, or the station
	 * from the radio list, and reloads.
	 */
	public void remove(int pos) {
		final Track item = mTracks.get(pos);
		if (NET_RADIO.equals(mPlaylistId)) {
			// The provider tells the loader to reload.
			NetRadioProvider.getInstance(getActivity()).deleteRadio(item.Name, item.FilePath);
		} else {
			getActivity().getContentResolver().delete(
					MediaStore.Audio.Playlists.Members.getContentUri("external", Long.valueOf(mPlaylistId)),
					MediaStore.Audio.Playlists.Members._ID + "=?",
					new String[]{String.valueOf(item.PlayListEntryID)});
			getLoaderManager().getLoader(TrackLoader).onContentChanged();
		}
	}
}
