package com.ellevik.newplayer.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.musicfold.MusFileFold;

import java.util.List;

/**
 * Context menu for a folder row of the music folders list. The dialog does no work itself: the
 * picked label goes back to the fragment that holds the parent tag, which matches it by text.
 */
public class FolderContextDialog extends ContextMenuDialog {
	private static final String ARG_PATH         = "filepath";
	private static final String ARG_DISPLAY_PATH = "fdisplaypath";
	private static final String ARG_NAME         = "dfilena";
	private static final String ARG_PARENT_TAG   = "fold_prnt_clnt";

	public interface FoldDialogCallback {
		boolean OnDialogActionSelected(MusFileFold chosen, String action);
	}

	private String mPath;
	private String mDisplayPath;
	private String mTitle;
	private String mParent;

	public static FolderContextDialog newInstance(String filePath, String displayPath, String name, String parentTag) {
		final FolderContextDialog dialog = new FolderContextDialog();
		final Bundle args = new Bundle();
		args.putString(ARG_PATH, filePath);
		args.putString(ARG_DISPLAY_PATH, displayPath);
		args.putString(ARG_NAME, name);
		args.putString(ARG_PARENT_TAG, parentTag);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	protected final void onCreateDialogMenu(final List<DialogItem> mDialogContents) {
		final Bundle args = getArguments();
		mPath        = args.getString(ARG_PATH);
		mDisplayPath = args.getString(ARG_DISPLAY_PATH);
		mTitle       = args.getString(ARG_NAME);
		mParent      = args.getString(ARG_PARENT_TAG);

		final Resources r = getActivity().getResources();

		mDialogContents.add(DialogItem.createFromResource(R.string.open_folder, r));
		mDialogContents.add(DialogItem.createFromResource(R.string.play_folder, r));
		mDialogContents.add(DialogItem.createFromResource(R.string.enqueue, r));
		mDialogContents.add(DialogItem.createFromResource(R.string.add_to_queue, r));
		mDialogContents.add(DialogItem.createFromResource(R.string.add_to_playlist, r));
	}

	@Override
	protected final String getDialogTitle() {
		return mTitle;
	}

	@Override
	protected void OnDialogItemSelected(final DialogItem item) {
		// The parent is found by the tag it passed in; if it is gone, the pick is dropped.
		final Fragment parent = getFragmentManager().findFragmentByTag(mParent);
		if (parent instanceof FoldDialogCallback) {
			((FoldDialogCallback) parent).OnDialogActionSelected(
					new MusFileFold(mPath, mDisplayPath, mTitle, -1, true), getString(item.Id));
		}
	}
}
