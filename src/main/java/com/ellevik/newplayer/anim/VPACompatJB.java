package com.ellevik.newplayer.anim;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.view.View;

@TargetApi(value = android.os.Build.VERSION_CODES.JELLY_BEAN)
public class VPACompatJB extends VPACompatICS {

	VPACompatJB(View v) {
		super(v);
	}

	@Override
	public void withEndAction(Runnable runnable){
		// Jelly Bean has a native end action and layer support, so the emulated runnables are not
		// used.
		mAnimator.withEndAction(runnable);
	}

	@Override
	public void withLayer() {
		mAnimator.withLayer();
	}

	@Override
	public void onAnimationStart(Animator arg0) {
		// There is no setup runnable to run here; only the started animator and the transformator
		// hook remain.
		mStartedAnimator = arg0;
		if (arg0 instanceof ValueAnimator) {
			onValueAnimationReady((ValueAnimator) arg0);
		}
	}

}
