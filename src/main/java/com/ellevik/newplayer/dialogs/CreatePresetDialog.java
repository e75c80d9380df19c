package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.os.Bundle;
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
import com.ellevik.newplayer.settings.effects.AdvacedEffectsActivity;
import com.ellevik.newplayer.themes.Themer;

import java.util.ArrayList;

/**
 * Asks a name for the current effects and hands it to AdvacedEffectsActivity.onSavePreset. A name
 * that is empty, already taken or holds a storage separator (";;;", the preset's "," or, as the
 * name is its file's name, "/") keeps the button disabled.
 */
public class CreatePresetDialog extends DialogFragment implements TextWatcher, MaterialDialog.SimpleCallback {
	private static final String ARG_NAMES = "preset_names";

	private ArrayList<String> mExisting;
	private EditText mName;
	private TextView mSaveButton;

	public static CreatePresetDialog newInstance(ArrayList<String> existingNames) {
		final CreatePresetDialog dialog = new CreatePresetDialog();
		final Bundle args = new Bundle();
		args.putStringArrayList(ARG_NAMES, existingNames);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		mExisting = getArguments().getStringArrayList(ARG_NAMES);
		mName = new EditText(getActivity());
		mName.setSingleLine(true);
		mName.setHint(R.string.dlg_preset_name_hint);
		theme.ThemeEditTextCmpt(mName);
		mName.addTextChangedListener(this);
		// The dialog adds no margins around a custom view, so the field gets the dialog's 24dp.
		final int pad = Math.round(24 * getResources().getDisplayMetrics().density);
		LinearLayout box = new LinearLayout(getActivity());
		box.setPadding(pad, 0, pad, 0);
		box.addView(mName, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		MaterialDialog d = new MaterialDialog.Builder(getActivity())
		.title(R.string.effectspanel_save_prst)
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
		mSaveButton.setEnabled(false);
		return d;
	}

	@Override
	public void onPositive(MaterialDialog dialog) {
		((AdvacedEffectsActivity) getActivity()).onSavePreset(mName.getText().toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		final String name = s.toString();
		mSaveButton.setEnabled(name.length() > 0 && !name.contains(";;;") && !name.contains(",") && !name.contains("/")
				&& !mExisting.contains(name));
	}
}
