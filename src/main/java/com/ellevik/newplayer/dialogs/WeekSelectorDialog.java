package com.ellevik.newplayer.dialogs;

import android.content.res.Resources;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.util.List;

/**
 * Picks how many weeks back the "recently added" list reaches. The item id is the number of weeks,
 * stored as "numweeks".
 */
public class WeekSelectorDialog extends ContextMenuDialog {
	private static final int MAX_WEEKS = 12;

	@Override
	protected void onCreateDialogMenu(List<DialogItem> dialogItems) {
		final Resources r = getActivity().getResources();
		for (int weeks = 1; weeks <= MAX_WEEKS; weeks++) {
			dialogItems.add(new DialogItem(weeks, r.getQuantityString(R.plurals.dlg_weeks, weeks, weeks)));
		}
	}

	@Override
	protected String getDialogTitle() {
		return getString(R.string.recentlyadded);
	}

	@Override
	protected void OnDialogItemSelected(DialogItem item) {
		PrefsUtils.setIntPref(getActivity(), "numweeks", item.Id);
		// The list and its thumbnail (keyed by the list's name and id -1) change with the window.
		ImageFetcher.getInstance(getActivity()).removeFromCache(
				ImageFetcher.generateAlbumCacheKey(getString(R.string.recentlyadded), "-1"));
		PrefsHolder.getInstance(getActivity()).SetRefreshPlaylists(true);
	}
}
