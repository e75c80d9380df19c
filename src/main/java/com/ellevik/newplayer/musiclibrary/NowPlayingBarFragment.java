/*
 * Fragment that shows the now-playing bar by delegating to a NowPlayingBarDelegate. The delegate
 * is created in onCreateView and receives state saving, visibility changes and service events. It
 * is registered with CurrentArtworkLoader when the service binds, and removed when the bar is
 * hidden or its view is destroyed.
 */
package com.ellevik.newplayer.musiclibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ellevik.newplayer.cache.CurrentArtworkLoader;

public class NowPlayingBarFragment extends LibraryFragment {

	private NowPlayingBarDelegate mDelegate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new delegate is made for each view, and the saved track fields are restored before its
		// view is built.
		mDelegate = NowPlayingBarDelegate.newInstance(this);
		mDelegate.restoreState(savedInstanceState);
		mDelegate.setVisible(isThisVisible());
		View v = mDelegate.createView(inflater, container);
		// Automatic view-state saving is turned off, and the delegate saves its own fields in
		// onSaveInstanceState instead.
		v.setSaveEnabled(false);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CurrentArtworkLoader.getInstance(getActivity()).removeCallback(mDelegate);
		mDelegate = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mDelegate.saveInstanceState(outState);
	}

	@Override
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
		if(mDelegate != null) {
			mDelegate.setVisible(isVisible);
			if (!isVisible) {
				// Hiding unregisters the delegate from artwork updates, and only a later
				// dispatchServiceBound registers it again.
				CurrentArtworkLoader.getInstance(getActivity()).removeCallback(mDelegate);
			}
		}
	}

	public ImageView getArtView() {
		return mDelegate != null ? mDelegate.getArtView() : null;
	}

	@Override
	public void dispatchServiceBound() {
		mDelegate.dispatchServiceBound();
		CurrentArtworkLoader.getInstance(getActivity()).addCallback(mDelegate);
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		mDelegate.dispatchDataUpdate(intent, what);
	}

}
