/*
 * Fades out the shade, an optional action bar and an enabled navigation bar while lowering an
 * immersive view's visibility, by inverting each frame's fraction.
 */
package com.ellevik.newplayer.anim;

import android.view.View;

import com.ellevik.newplayer.uicomponents.Tintable;
import com.ellevik.newplayer.uicomponents.WrappedBar;

import java.util.ArrayList;

public class TransformatorBIFSOP implements VPACompat.Transformator {

	final ArrayList<View> FadeOutViews = new ArrayList<View>();

	private final Tintable mImmersiveView;

	/**
	 * Captured once in the constructor, so the fade starts from the immersive view's level at that
	 * moment rather than from 1.
	 */
	final float barVisibility;
	private final int numFadingViews;

	public TransformatorBIFSOP(View shade, View actionBar, Tintable iv, WrappedBar NavBar) {
		mImmersiveView = iv;
		barVisibility = mImmersiveView.getVisibilityLevel();
		FadeOutViews.add(shade);
		if (actionBar != null)
			FadeOutViews.add(actionBar);
		if(NavBar != null && NavBar.isEnabled())
			FadeOutViews.add(NavBar);
		numFadingViews = FadeOutViews.size();

	}

	public void transformate(float fraction) {
		fraction = 1 - fraction;
		// E.g. a starting level of 0.8 at fraction 0.25 gives 0.8 times 0.75 = 0.6, while the
		// overlays get alpha 0.75.
		mImmersiveView.setVisibilityLevel(barVisibility * fraction);
		for (int i = 0; i < numFadingViews; i++)
			FadeOutViews.get(i).setAlpha(fraction);
	}

}
