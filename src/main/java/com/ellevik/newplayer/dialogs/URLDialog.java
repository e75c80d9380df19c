/*
 * Asks for one stream address and, on confirm, hands it trimmed to MusicUtils.playUrl.
 */
package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;

/**
 * Asks a stream URL and plays it. An empty field keeps the positive button disabled.
 */
public class URLDialog extends InputDialog {

	private EditText mUrl;

	public URLDialog() {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mUrl = addField(R.string.dlg_url_hint);
		// The input type only shapes the keyboard; isAcceptable checks just for non-empty text.
		mUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		return dialog(R.string.url_stream_open);
	}

	@Override
	protected boolean isAcceptable() {
		// Trimming first means a field of only spaces, such as "   ", counts as empty.
		return mUrl.getText().toString().trim().length() > 0;
	}

	@Override
	public void onPositive(MaterialDialog dialog) {
		MusicUtils.playUrl(getActivity(), mUrl.getText().toString().trim());
	}
}
