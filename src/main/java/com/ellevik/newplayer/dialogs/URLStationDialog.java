package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.newplayer.NetRadioProvider;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.themes.Themer;

/**
 * Asks a name and a URL and adds them as a radio station. NetRadioProvider stores the stations as
 * "name,,url;;", so both fields must be non-empty and free of ",," and ";;".
 */
public class URLStationDialog extends DialogFragment implements TextWatcher, MaterialDialog.SimpleCallback {

	private EditText mName;
	private EditText mUrl;
	private TextView mAddButton;

	public URLStationDialog() {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		LinearLayout fields = new LinearLayout(getActivity());
		fields.setOrientation(LinearLayout.VERTICAL);
		// The dialog adds no margins around a custom view, so the fields get the dialog's 24dp.
		final int pad = Math.round(24 * getResources().getDisplayMetrics().density);
		fields.setPadding(pad, 0, pad, 0);
		mName = new EditText(getActivity());
		mName.setSingleLine(true);
		mName.setHint(R.string.dlg_station_name_hint);
		theme.ThemeEditTextCmpt(mName);
		mName.addTextChangedListener(this);
		fields.addView(mName);
		mUrl = new EditText(getActivity());
		mUrl.setSingleLine(true);
		mUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		mUrl.setHint(R.string.dlg_url_hint);
		theme.ThemeEditTextCmpt(mUrl);
		mUrl.addTextChangedListener(this);
		fields.addView(mUrl);
		MaterialDialog d = new MaterialDialog.Builder(getActivity())
		.title(R.string.url_stream_radio)
		.customView(fields)
		.positiveText(R.string.delete_confirm_button_text)
		.negativeText(R.string.cancel)
		.titleColor(theme.getColor("text_color_primary"))
		.theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
		.positiveColor(theme.getColor("tint"))
		.negativeColor(theme.getColor("tint"))
		.callback(this)
		.build();
		mAddButton = (TextView) d.getActionButton(DialogAction.POSITIVE);
		mAddButton.setEnabled(false);
		return d;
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
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		mAddButton.setEnabled(isValid(mName.getText().toString().trim())
				&& isValid(mUrl.getText().toString().trim()));
	}
}
