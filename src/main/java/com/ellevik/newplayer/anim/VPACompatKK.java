/*
 * Uses the platform's own withEndAction, withLayer and setUpdateListener, and removes the listener
 * installed by the ICS base so its emulated start and end handling never runs.
 */
package com.ellevik.newplayer.anim;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.view.View;

@TargetApi(value = android.os.Build.VERSION_CODES.KITKAT)
public class VPACompatKK extends VPACompatICS {

	VPACompatKK(View v) {
		super(v);
		mAnimator.setListener(null);
	}

	@Override
	public void withEndAction(Runnable runnable){
		mAnimator.withEndAction(runnable);
	}

	@Override
	public void withLayer() {
		mAnimator.withLayer();
	}

	@Override
	public void onAnimationStart(Animator arg0) {
	}
	
	@Override
	public void withTransformator(VPACompat.Transformator t) {
		super.withTransformator(t);
		// With the listener removed, the per-frame hook goes through the view animator's own
		// update listener, which calls the inherited onAnimationUpdate.
		mAnimator.setUpdateListener(this);
	}
}
