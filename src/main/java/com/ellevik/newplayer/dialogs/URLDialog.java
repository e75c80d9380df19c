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
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.themes.Themer;

/**
 * Asks a stream URL and plays it. An empty field keeps the positive button disabled.
 */
public class URLDialog extends DialogFragment implements TextWatcher, MaterialDialog.SimpleCallback {

	private EditText mUrl;
	private TextView mOpenButton;

	public URLDialog() {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		mUrl = new EditText(getActivity());
		mUrl.setSingleLine(true);
		mUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		mUrl.setHint(R.string.dlg_url_hint);
		theme.ThemeEditTextCmpt(mUrl);
		mUrl.addTextChangedListener(this);
		// The dialog adds no margins around a custom view, so the field gets the dialog's 24dp.
		final int pad = Math.round(24 * getResources().getDisplayMetrics().density);
		LinearLayout box = new LinearLayout(getActivity());
		box.setPadding(pad, 0, pad, 0);
		box.addView(mUrl, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		MaterialDialog d = new MaterialDialog.Builder(getActivity())
		.title(R.string.url_stream_open)
		.customView(box)
		.positiveText(R.string.delete_confirm_button_text)
		.negativeText(R.string.cancel)
		.titleColor(theme.getColor("text_color_primary"))
		.theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
		.positiveColor(theme.getColor("tint"))
		.negativeColor(theme.getColor("tint"))
		.callback(this)
		.build();
		mOpenButton = (TextView) d.getActionButton(DialogAction.POSITIVE);
		mOpenButton.setEnabled(false);
		return d;
	}

	@Override
	public void onPositive(MaterialDialog dialog) {
		MusicUtils.playUrl(getActivity(), mUrl.getText().toString().trim());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		mOpenButton.setEnabled(s.toString().trim().length() > 0);
	}
}
