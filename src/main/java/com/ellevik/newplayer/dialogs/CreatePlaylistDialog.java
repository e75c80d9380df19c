package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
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
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.Themer;

/**
 * Asks a name and saves the given songs as a MediaStore playlist of that name. A playlist that
 * already has the name is reused and the songs are appended to it.
 */
public class CreatePlaylistDialog extends DialogFragment implements TextWatcher, MaterialDialog.SimpleCallback {

	private final static String Songlist = "listsongs";

	private EditText mName;
	private TextView mSaveButton;

	public static CreatePlaylistDialog newInstance(long [] songlist) {
		CreatePlaylistDialog dialog = new CreatePlaylistDialog();
		Bundle arguments = new Bundle();
		arguments.putLongArray(Songlist, songlist);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		mName = new EditText(getActivity());
		mName.setSingleLine(true);
		mName.setHint(R.string.dlg_playlist_name_hint);
		theme.ThemeEditTextCmpt(mName);
		mName.addTextChangedListener(this);
		// The dialog adds no margins around a custom view, so the field gets the dialog's 24dp.
		final int pad = Math.round(24 * getResources().getDisplayMetrics().density);
		LinearLayout box = new LinearLayout(getActivity());
		box.setPadding(pad, 0, pad, 0);
		box.addView(mName, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		MaterialDialog d = new MaterialDialog.Builder(getActivity())
		.title(R.string.new_playlist)
		.customView(box)
		.positiveText(R.string.delete_confirm_button_text)
		.negativeText(R.string.cancel)
		.titleColor(theme.getColor("text_color_primary"))
		.theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
		.positiveColor(theme.getColor("tint"))
		.negativeColor(theme.getColor("tint"))
		.callback(this)
		.build();
		// An empty name keeps the positive button disabled.
		mSaveButton = (TextView) d.getActionButton(DialogAction.POSITIVE);
		mSaveButton.setEnabled(false);
		return d;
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
