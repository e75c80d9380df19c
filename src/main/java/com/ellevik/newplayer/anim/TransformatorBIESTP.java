/*
 * Fades in the shade, an optional action bar and a navigation bar that is present and enabled,
 * using each frame's fraction as their shared alpha. The view list and its size are fixed at
 * construction.
 */
package com.ellevik.newplayer.anim;

import android.view.View;

import com.ellevik.newplayer.uicomponents.WrappedBar;

import java.util.ArrayList;

public class TransformatorBIESTP implements VPACompat.Transformator {

	final ArrayList<View> FadeInViews = new ArrayList<View>();

	private final int numFadingViews;

	public TransformatorBIESTP(View shade, View actionBar, WrappedBar NavBar) {
		FadeInViews.add(shade);
		if (actionBar != null)
			FadeInViews.add(actionBar);
		if (NavBar != null && NavBar.isEnabled())
			FadeInViews.add(NavBar);
		numFadingViews = FadeInViews.size();
	}

	public void transformate(float fraction) {
		for (int i = 0; i < numFadingViews; i++)
			FadeInViews.get(i).setAlpha(fraction);
	}

}
