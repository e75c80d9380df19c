package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.settings.effects.AdvacedEffectsActivity;

import java.util.ArrayList;

/**
 * Asks a name for the current effects and hands it to AdvacedEffectsActivity.onSavePreset. A name
 * that is empty, already taken or holds a storage separator (";;;", the preset's "," or, as the
 * name is its file's name, "/") keeps the button disabled.
 */
public class CreatePresetDialog extends InputDialog {
	private static final String ARG_NAMES = "preset_names";

	private ArrayList<String> mExisting;
	private EditText mName;

	public static CreatePresetDialog newInstance(ArrayList<String> existingNames) {
		final CreatePresetDialog dialog = new CreatePresetDialog();
		final Bundle args = new Bundle();
		args.putStringArrayList(ARG_NAMES, existingNames);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mExisting = getArguments().getStringArrayList(ARG_NAMES);
		mName = addField(R.string.dlg_preset_name_hint);
		return dialog(R.string.effectspanel_save_prst);
	}

	@Override
	protected boolean isAcceptable() {
		final String name = mName.getText().toString();
		return name.length() > 0 && !name.contains(";;;") && !name.contains(",") && !name.contains("/")
				&& !mExisting.contains(name);
	}

	@Override
	public void onPositive(MaterialDialog dialog) {
		((AdvacedEffectsActivity) getActivity()).onSavePreset(mName.getText().toString());
	}
}
