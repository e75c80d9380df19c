/*
 * Renames one MediaStore playlist in two steps: onCreateDialog looks up the current name by the id
 * passed through newInstance and puts it in the field, and onPositive writes the field back to
 * that row, drops the artwork cached under the old name and flags the playlists for refresh.
 */
package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.settings.PrefsHolder;

/**
 * Renames a MediaStore playlist. The field starts with the current name; an empty name keeps the
 * positive button disabled.
 */
public class RenamePlaylistDialog extends InputDialog {
	private static final String ARG_PLAYLIST_ID = "playlist_id";

	private long mPlaylistId;
	private String mOldName;
	private EditText mName;

	/**
	 * The id goes into the fragment arguments, where onCreateDialog reads it back.
	 */
	public static RenamePlaylistDialog newInstance(long playlistId) {
		final RenamePlaylistDialog dialog = new RenamePlaylistDialog();
		final Bundle args = new Bundle();
		args.putLong(ARG_PLAYLIST_ID, playlistId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mPlaylistId = getArguments().getLong(ARG_PLAYLIST_ID);
		Cursor cur = getActivity().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists.NAME },
				MediaStore.Audio.Playlists._ID + " = ?", new String[] { String.valueOf(mPlaylistId) }, null);
		// With no cursor or no row, mOldName stays null, the field starts empty, and onPositive
		// passes null as the old name to the cache key.
		if (cur != null) {
			if (cur.moveToFirst())
				mOldName = cur.getString(0);
			cur.close();
		}
		mName = addField(R.string.dlg_playlist_name_hint);
		mName.setText(mOldName);
		// Places the cursor after the last character, so for a four-letter name setSelection(4)
		// lets typing append.
		mName.setSelection(mName.length());
		return dialog(R.string.rename_playlist_menu);
	}

	@Override
	protected boolean isAcceptable() {
		// Counts raw characters, so a name of only spaces is accepted.
		return mName.length() > 0;
	}

	@Override
	public void onPositive(MaterialDialog dialog) {
		final ContentResolver resolver = getActivity().getContentResolver();
		ContentValues values = new ContentValues(1);
		// The text is stored as typed, without trimming.
		values.put(MediaStore.Audio.Playlists.NAME, mName.getText().toString());
		resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
				MediaStore.Audio.Playlists._ID + " = ?", new String[] { String.valueOf(mPlaylistId) });
		// The artwork is cached under the old name and the id, so that entry is dropped.
		ImageFetcher.getInstance(getActivity()).removeFromCache(
				ImageFetcher.generateAlbumCacheKey(mOldName, String.valueOf(mPlaylistId)));
		PrefsHolder.getInstance(getActivity()).SetRefreshPlaylists(true);
	}
}
