package com.ellevik.newplayer.dialogs;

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
import com.ellevik.newplayer.themes.Themer;

/**
 * A dialog of text fields whose positive button is enabled only while isAcceptable() holds. In
 * onCreateDialog a subclass adds its fields with addField and returns dialog(title).
 */
abstract class InputDialog extends DialogFragment implements TextWatcher, MaterialDialog.SimpleCallback {

	private LinearLayout mFields;
	private TextView mPositiveButton;

	/** Whether the fields' input is one the positive button may take. */
	protected abstract boolean isAcceptable();

	/** Adds a themed single-line field with the given hint below the fields added before. */
	protected EditText addField(int hint) {
		if (mFields == null) {
			mFields = new LinearLayout(getActivity());
			mFields.setOrientation(LinearLayout.VERTICAL);
			// The dialog adds no margins around a custom view, so the fields get the dialog's 24dp.
			final int pad = Math.round(24 * getResources().getDisplayMetrics().density);
			mFields.setPadding(pad, 0, pad, 0);
		}
		EditText field = new EditText(getActivity());
		field.setSingleLine(true);
		field.setHint(hint);
		((Themer.Themeable)getActivity()).getThemer().ThemeEditTextCmpt(field);
		mFields.addView(field, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		return field;
	}

	/**
	 * Builds the dialog around the fields added so far; from here on, edits enable the positive
	 * button while the input is acceptable. A later addField starts a new set of fields.
	 */
	protected MaterialDialog dialog(int title) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		LinearLayout fields = mFields;
		mFields = null;
		for (int i = 0; i < fields.getChildCount(); i++)
			((EditText) fields.getChildAt(i)).addTextChangedListener(this);
		MaterialDialog d = new MaterialDialog.Builder(getActivity())
		.title(title)
		.customView(fields)
		.positiveText(R.string.delete_confirm_button_text)
		.negativeText(R.string.cancel)
		.titleColor(theme.getColor("text_color_primary"))
		.theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
		.positiveColor(theme.getColor("tint"))
		.negativeColor(theme.getColor("tint"))
		.callback(this)
		.build();
		mPositiveButton = (TextView) d.getActionButton(DialogAction.POSITIVE);
		mPositiveButton.setEnabled(isAcceptable());
		return d;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		mPositiveButton.setEnabled(isAcceptable());
	}
}
