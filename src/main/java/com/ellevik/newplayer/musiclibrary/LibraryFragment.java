/*
 * Base for library pages that tracks its own visibility flag separately from Android's visibility.
 * While the page is hidden, the options menu request is remembered but not applied. The page
 * registers as a music event listener with the host activity only while it is visible and has a
 * view, and it unregisters when hidden or when its view is destroyed. The host activity must be a
 * MusicServiceActivity, because every registration call casts to it.
 */
package com.ellevik.newplayer.musiclibrary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public class LibraryFragment extends Fragment implements MusicServiceActivity.MusicEventListener {
	private boolean mHasMenu;
	private boolean mIsVisible = true;

	public void setVisible(boolean isVisible) {
		// Repeating the current state does nothing, so registration and unregistration are never
		// done twice in a row.
		if (mIsVisible == isVisible) {
			return;
		}

		mIsVisible = isVisible;
		if (mIsVisible) {
			super.setHasOptionsMenu(mHasMenu);
			// Registration waits for a view. If none exists yet, onViewCreated registers instead,
			// as long as the page is still visible.
			if(getView()!=null)
				((MusicServiceActivity) getActivity()).registerMusicListener(this);
		} else {
			super.setHasOptionsMenu(false);
			((MusicServiceActivity) getActivity()).unregisterMusicListener(this);
		}
	}

	@Override
	public void setHasOptionsMenu(boolean hasMenu) {
		// The requested value is always stored, so it can be reapplied when setVisible(true) runs
		// later.
		mHasMenu = hasMenu;
		if (mIsVisible) {
			super.setHasOptionsMenu(mHasMenu);
		} else {
			super.setHasOptionsMenu(false);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(mIsVisible)
			((MusicServiceActivity) getActivity()).registerMusicListener(this);
		
	}

	public boolean isThisVisible() {
		return mIsVisible;
	}

	@Override
	public void onDestroyView() {
		((MusicServiceActivity) getActivity()).unregisterMusicListener(this);
		super.onDestroyView();
	}

	@Override
	public void dispatchServiceBound() {
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
	}
}
