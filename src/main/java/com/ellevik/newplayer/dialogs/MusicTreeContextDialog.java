package com.ellevik.newplayer.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.musicfold.MusFileFold;

import java.util.List;

/**
 * Context menu for a folder row of the folder tree. The picked label and the row position go back
 * to the fragment that holds the parent tag, which matches the label by text.
 */
public class MusicTreeContextDialog extends ContextMenuDialog {
	private static final String ARG_PATH         = "filepath";
	private static final String ARG_DISPLAY_PATH = "fdisplaypath";
	private static final String ARG_NAME         = "dfilena";
	private static final String ARG_PARENT_TAG   = "fold_prnt_clnt";
	private static final String ARG_PLAYABLE     = "fplayable";
	private static final String ARG_PLAY_SUBS    = "fplaysubs";
	private static final String ARG_POSITION     = "fposition";

	public interface FoldTreeDialogCallback {
		boolean OnDialogActionSelected(MusFileFold chosen, String action, int pos);
	}

	private String mPath;
	private String mDisplayPath;
	private String mTitle;
	private String mParent;
	private int mPos;

	public static MusicTreeContextDialog newInstance(String filePath, String displayPath, String name,
			String parentTag, boolean isPlayable, boolean playSubfolders, int position) {
		final MusicTreeContextDialog dialog = new MusicTreeContextDialog();
		final Bundle args = new Bundle();
		args.putString(ARG_PATH, filePath);
		args.putString(ARG_DISPLAY_PATH, displayPath);
		args.putString(ARG_NAME, name);
		args.putString(ARG_PARENT_TAG, parentTag);
		args.putBoolean(ARG_PLAYABLE, isPlayable);
		args.putBoolean(ARG_PLAY_SUBS, playSubfolders);
		args.putInt(ARG_POSITION, position);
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
		mPos         = args.getInt(ARG_POSITION);
		final boolean playable = args.getBoolean(ARG_PLAYABLE);
		final boolean playSubs = args.getBoolean(ARG_PLAY_SUBS);

		final Resources r = getActivity().getResources();

		mDialogContents.add(DialogItem.createFromResource(R.string.open_folder, r));
		mDialogContents.add(DialogItem.createFromResource(R.string.make_root, r));
		// "Play folder" follows the play_subfolders setting, so it is offered when that setting
		// finds something to play; the other variant is offered beside it.
		if (playable || playSubs)
			mDialogContents.add(DialogItem.createFromResource(R.string.play_folder, r));
		if (!playSubs)
			mDialogContents.add(DialogItem.createFromResource(R.string.play_folder_and_subs, r));
		else if (playable)
			mDialogContents.add(DialogItem.createFromResource(R.string.play_folder_no_subs, r));
		// The queue and playlist actions take only the folder's own files.
		if (playable) {
			mDialogContents.add(DialogItem.createFromResource(R.string.enqueue, r));
			mDialogContents.add(DialogItem.createFromResource(R.string.add_to_queue, r));
			mDialogContents.add(DialogItem.createFromResource(R.string.add_to_playlist, r));
		}
	}

	@Override
	protected final String getDialogTitle() {
		return mTitle;
	}

	@Override
	protected void OnDialogItemSelected(final DialogItem item) {
		final Fragment parent = getFragmentManager().findFragmentByTag(mParent);
		if (parent instanceof FoldTreeDialogCallback) {
			((FoldTreeDialogCallback) parent).OnDialogActionSelected(
					new MusFileFold(mPath, mDisplayPath, mTitle, -1, true), getString(item.Id), mPos);
		}
	}
}
