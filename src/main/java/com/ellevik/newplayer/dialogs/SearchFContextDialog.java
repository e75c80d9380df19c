/*
 * Offers folder actions for one path and runs the chosen one. The path and display name come in
 * through arguments and are read back in onCreateDialogMenu, which must run before getDialogTitle
 * or any handler. "Make root" only saves the path as the default folder preference. Every other
 * item starts a new MusicFolderLoaderTask on the same path with its own mode constant.
 */
package com.ellevik.newplayer.dialogs;

import android.content.res.Resources;
import android.os.Bundle;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.musicfold.MusicFolderLoaderTask;

import java.util.List;

public class SearchFContextDialog extends ContextMenuDialog {
	private static final String ARG_PATH  = "filepath";
	private static final String ARG_NAME  = "dfilena";
	
	private String mPath;
	private String mTitle;
	
	public static SearchFContextDialog newInstance(String path, String name) {
		final SearchFContextDialog dialog = new SearchFContextDialog();
		final Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		args.putString(ARG_NAME, name);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
    protected final void onCreateDialogMenu(final List<DialogItem> mDialogContents) {    	
        final Bundle args = getArguments();
        mPath  = args.getString(ARG_PATH);
        mTitle = args.getString(ARG_NAME);

        final Resources r = getActivity().getResources();

        mDialogContents.add(DialogItem.createFromResource(R.string.make_root, r));
        mDialogContents.add(DialogItem.createFromResource(R.string.play_folder, r));
        mDialogContents.add(DialogItem.createFromResource(R.string.play_folder_and_subs, r));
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
		switch (item.Id){
		case R.string.play_folder: {
			// Each item starts its own loader task on the full path. The mode argument picks
			// the action and must stay paired with its menu item.
			final MusicFolderLoaderTask mTask = new MusicFolderLoaderTask(getActivity(),
					mPath, MusicFolderLoaderTask.PLAY, 0, false);
			// A fresh task instance is built and executed each time an item is chosen, so no task
			// object is reused.
			mTask.execute();
			break;
		}
		// This is the only item that passes true as the last argument; every other task is built
		// with false.
		case R.string.play_folder_and_subs: {
			final MusicFolderLoaderTask mTask = new MusicFolderLoaderTask(getActivity(),
					mPath, MusicFolderLoaderTask.PLAY, 0, true);
			mTask.execute();
			break;
		}
		case R.string.make_root: {
			// Only stores the path as the default folder; nothing is loaded or played here.
			PrefsUtils.setDefaulFolder(getActivity(), mPath);
			break;
		}
		case R.string.add_to_playlist: {
			final MusicFolderLoaderTask mTask = new MusicFolderLoaderTask(getActivity(), mPath,
					MusicFolderLoaderTask.ADDTOPLAYLIST, 0, false);
			mTask.execute();
			break;
		}
		case R.string.enqueue: {
			final MusicFolderLoaderTask mTask = new MusicFolderLoaderTask(getActivity(),
					mPath, MusicFolderLoaderTask.SHEDULE, 0, false);
			mTask.execute();
			break;
		}
		// Uses ADDTOQUEUE, while the enqueue item above uses SHEDULE; both pass the same path, 0
		// and false.
		case R.string.add_to_queue:
			final MusicFolderLoaderTask mTask = new MusicFolderLoaderTask(getActivity(),
					mPath, MusicFolderLoaderTask.ADDTOQUEUE, 0, false);
			mTask.execute();
			break;
		}
	}
}
