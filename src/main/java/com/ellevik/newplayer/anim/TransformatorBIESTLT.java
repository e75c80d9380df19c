/*
 * Fades in an immersive view together with overlay views as an animation runs. The constructor
 * collects the shade and an optional action bar once, and transformate applies each frame's
 * fraction both as the immersive view's visibility level and as each collected view's alpha.
 */
package com.ellevik.newplayer.anim;

import android.view.View;

import com.ellevik.newplayer.uicomponents.Tintable;

import java.util.ArrayList;

public class TransformatorBIESTLT implements VPACompat.Transformator {

	final ArrayList<View> FadeInViews = new ArrayList<View>();
	private final Tintable mImmersiveView;
	private final int numFadingViews;

	public TransformatorBIESTLT(View shade, View actionBar, Tintable iv) {
		FadeInViews.add(shade);
		if (actionBar != null)
			FadeInViews.add(actionBar);
		mImmersiveView = iv;
		numFadingViews = FadeInViews.size();
	}

	public void transformate(float fraction) {
		mImmersiveView.setVisibilityLevel(fraction);
		for (int i = 0; i < numFadingViews; i++)
			FadeInViews.get(i).setAlpha(fraction);
	}

}
