package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.Themer;

/**
 * Renames a MediaStore playlist. The field starts with the current name; an empty name keeps the
 * positive button disabled.
 */
public class RenamePlaylistDialog extends DialogFragment implements TextWatcher, MaterialDialog.SimpleCallback {
	private static final String ARG_PLAYLIST_ID = "playlist_id";

	private long mPlaylistId;
	private String mOldName;
	private EditText mName;
	private TextView mSaveButton;

	public static RenamePlaylistDialog newInstance(long playlistId) {
		final RenamePlaylistDialog dialog = new RenamePlaylistDialog();
		final Bundle args = new Bundle();
		args.putLong(ARG_PLAYLIST_ID, playlistId);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		mPlaylistId = getArguments().getLong(ARG_PLAYLIST_ID);
		Cursor cur = getActivity().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists.NAME },
				MediaStore.Audio.Playlists._ID + " = ?", new String[] { String.valueOf(mPlaylistId) }, null);
		if (cur != null) {
			if (cur.moveToFirst())
				mOldName = cur.getString(0);
			cur.close();
		}
		mName = new EditText(getActivity());
		mName.setSingleLine(true);
		mName.setHint(R.string.dlg_playlist_name_hint);
		theme.ThemeEditTextCmpt(mName);
		mName.setText(mOldName);
		mName.setSelection(mName.length());
		mName.addTextChangedListener(this);
		// The dialog adds no margins around a custom view, so the field gets the dialog's 24dp.
		final int pad = Math.round(24 * getResources().getDisplayMetrics().density);
		LinearLayout box = new LinearLayout(getActivity());
		box.setPadding(pad, 0, pad, 0);
		box.addView(mName, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		MaterialDialog d = new MaterialDialog.Builder(getActivity())
		.title(R.string.rename_playlist_menu)
		.customView(box)
		.positiveText(R.string.delete_confirm_button_text)
		.negativeText(R.string.cancel)
		.titleColor(theme.getColor("text_color_primary"))
		.theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
		.positiveColor(theme.getColor("tint"))
		.negativeColor(theme.getColor("tint"))
		.callback(this)
		.build();
		mSaveButton = (TextView) d.getActionButton(DialogAction.POSITIVE);
		mSaveButton.setEnabled(mName.length() > 0);
		return d;
	}

	@Override
	public void onPositive(MaterialDialog dialog) {
		final ContentResolver resolver = getActivity().getContentResolver();
		ContentValues values = new ContentValues(1);
		values.put(MediaStore.Audio.Playlists.NAME, mName.getText().toString());
		resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
				MediaStore.Audio.Playlists._ID + " = ?", new String[] { String.valueOf(mPlaylistId) });
		// The artwork is cached under the old name and the id, so that entry is dropped.
		ImageFetcher.getInstance(getActivity()).removeFromCache(
				ImageFetcher.generateAlbumCacheKey(mOldName, String.valueOf(mPlaylistId)));
		PrefsHolder.getInstance(getActivity()).SetRefreshPlaylists(true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		mSaveButton.setEnabled(s.length() > 0);
	}
}
