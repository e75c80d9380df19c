package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.settings.PrefsHolder;

/**
 * Asks a name and saves the given songs as a MediaStore playlist of that name. A playlist that
 * already has the name is reused and the songs are appended to it.
 */
public class CreatePlaylistDialog extends InputDialog {

	private final static String Songlist = "listsongs";

	private EditText mName;

	public static CreatePlaylistDialog newInstance(long [] songlist) {
		CreatePlaylistDialog dialog = new CreatePlaylistDialog();
		Bundle arguments = new Bundle();
		arguments.putLongArray(Songlist, songlist);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mName = addField(R.string.dlg_playlist_name_hint);
		return dialog(R.string.new_playlist);
	}

	// An empty name keeps the positive button disabled.
	@Override
	protected boolean isAcceptable() {
		return mName.length() > 0;
	}

	@Override
	public void onPositive(MaterialDialog dialog) {
		final String name = mName.getText().toString();
		final ContentResolver resolver = getActivity().getContentResolver();
		long id = -1;
		Cursor cur = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID },
				MediaStore.Audio.Playlists.NAME + " = ?", new String[] { name }, null);
		if (cur != null) {
			if (cur.moveToFirst())
				id = cur.getLong(0);
			cur.close();
		}
		if (id == -1) {
			ContentValues values = new ContentValues(1);
			values.put(MediaStore.Audio.Playlists.NAME, name);
			Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
			if (uri != null)
				id = ContentUris.parseId(uri);
		}
		long [] songlist = getArguments().getLongArray(Songlist);
		if (id != -1 && songlist != null && songlist.length > 0) {
			MusicUtils.addToPlaylist(getActivity(), songlist, id);
			// As in AddToPlaylistDialog: the playlist's artwork, keyed by name and id, is dropped.
			ImageFetcher.getInstance(getActivity()).removeFromCache(
					ImageFetcher.generateAlbumCacheKey(name, String.valueOf(id)));
		}
		PrefsHolder.getInstance(getActivity()).SetRefreshPlaylists(true);
		MusicUtils.showToast(getActivity(), R.string.dlg_playlist_saved);
	}
}
