/*
 * Asks the user to confirm deleting a set of track ids. The ids and the message ride in the
 * fragment arguments; onCreateDialog copies them into fields and registers this fragment as the
 * callback, so onPositive can pass the ids to MusicUtils.deleteTracks and then close the dialog.
 */
package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.themes.Themer;

public class ConfirmDeleteDialog extends DialogFragment  implements MaterialDialog.SimpleCallback {
	private final static String List = "items";
	private final static String Descr = "description";
	private long [] mItemList;
	private String mDescription;

	public static ConfirmDeleteDialog newInstance(String description, long [] songlist) {	
		ConfirmDeleteDialog dialog = new ConfirmDeleteDialog();
		Bundle arguments = new Bundle();
		arguments.putLongArray(List, songlist);
		arguments.putString(Descr, description);
		dialog.setArguments(arguments);
		return dialog;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity must implement Themer.Themeable, or this cast throws
		// ClassCastException.
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		// Read from the arguments on every creation, so the ids are present again after the
		// fragment is re-created.
		mItemList = getArguments().getLongArray(List);
		mDescription = getArguments().getString(Descr);
		 MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity())
         .title(R.string.confirm_delete_title)
         .positiveText(R.string.delete_confirm_button_text)
         .negativeText(R.string.cancel)
         .content(mDescription)
         .titleColor(theme.getColor("text_color_primary"))
         .theme(theme.isThemeDark()?Theme.DARK:Theme.LIGHT)
         .positiveColor(theme.getColor("tint"))
         .negativeColor(theme.getColor("tint"))
         .callback(this);
		 
		return adb.build();
	}


	@Override
	public void onPositive(MaterialDialog dialog) {
		// Reached only from the positive button; mItemList was set in onCreateDialog.
		MusicUtils.deleteTracks(getActivity(), mItemList);
		dismiss();
		
	}

}
