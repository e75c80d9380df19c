package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.newplayer.NetRadioProvider;
import com.ellevik.newplayer.R;

/**
 * Asks a name and a URL and adds them as a radio station. NetRadioProvider stores the stations as
 * "name,,url;;", so both fields must be non-empty and free of ",," and ";;".
 */
public class URLStationDialog extends InputDialog {

	private EditText mName;
	private EditText mUrl;

	public URLStationDialog() {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mName = addField(R.string.dlg_station_name_hint);
		mUrl = addField(R.string.dlg_url_hint);
		mUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		return dialog(R.string.url_stream_radio);
	}

	@Override
	public void onPositive(MaterialDialog dialog) {
		// The saved stations are loaded first, so that saving the new list keeps them.
		NetRadioProvider.getInstance(getActivity()).loadIfNeeded()
				.addRadio(mName.getText().toString().trim(), mUrl.getText().toString().trim());
	}

	private static boolean isValid(String s) {
		return s.length() > 0 && !s.contains(",,") && !s.contains(";;");
	}

	@Override
	protected boolean isAcceptable() {
		return isValid(mName.getText().toString().trim()) && isValid(mUrl.getText().toString().trim());
	}
}
