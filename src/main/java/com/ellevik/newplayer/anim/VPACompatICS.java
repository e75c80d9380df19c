/*
 * Drives a view's ViewPropertyAnimator while supplying end actions, hardware layers and per-frame
 * transformator calls through its own Animator listener. Property setters pass straight through;
 * withLayer and withEndAction only store runnables, which onAnimationStart and onAnimationEnd run
 * once and then clear. The view is held weakly, and mAnimator and mStartedAnimator are
 * package-visible for the Jelly Bean and KitKat subclasses.
 */
package com.ellevik.newplayer.anim;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.lang.ref.WeakReference;

public class VPACompatICS implements VPACompat.VPAIMPL, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

	ViewPropertyAnimator mAnimator;
	private WeakReference<View> mView;

	private Runnable mPendingSetupAction;
	private Runnable mPendingCleanupAction;
	private Runnable mPendingOnEndAction;
	private int initialLayerType;

	private VPACompat.Transformator mTransformator;
	Animator mStartedAnimator;

	VPACompatICS(View v) {
		mView = new WeakReference<View>(v);
		mAnimator = v.animate();
		// Registering itself here is what makes the stored setup, cleanup and end runnables and
		// the transformator hook fire.
		mAnimator.setListener(this);
	}

	@Override
	public void alpha(float fraction) {
		mAnimator.alpha(fraction);
	}

	@Override
	public void rotationX(float rotation) {
		mAnimator.rotationX(rotation);
	}

	@Override
	public void rotationY(float rotation) {
		mAnimator.rotationY(rotation);
	}

	@Override
	public void scaleX(float scale) {
		mAnimator.scaleX(scale);
	}

	@Override
	public void scaleY(float scale) {
		mAnimator.scaleY(scale);
	}

	@Override
	public void translationX(float dx) {
		mAnimator.translationX(dx);
	}

	@Override
	public void translationY(float dy) {
		mAnimator.translationY(dy);
	}

	@Override
	public void setDuration(long duration) {
		mAnimator.setDuration(duration);
	}

	@Override
	public void setInterpolator(TimeInterpolator interpolator) {
		mAnimator.setInterpolator(interpolator);
	}

	@Override
	public void setStartDelay(long startDelay) {
		mAnimator.setStartDelay(startDelay);
	}
	
	@Override
	public void withEndAction(Runnable runnable){
		mPendingOnEndAction = runnable;
	}

	@Override
	public void withLayer() {
		// The current layer type is read now so cleanup can restore it after the animation; the
		// view must still be reachable at this call.
		initialLayerType = mView.get().getLayerType();
		mPendingSetupAction = new Runnable() {
			@Override
			public void run() {
				View view = mView.get();
				// Without a window token the view is not attached, so the hardware layer step is
				// skipped and cleanup just reapplies the original type.
				if (view != null && view.getWindowToken() != null) {
					view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					// The only time when we can realistically update the layer
					// is if
					// we have a valid window token to render this View
					// against.
					view.buildLayer();
				}
			}
		};
		mPendingCleanupAction = new Runnable() {
			@Override
			public void run() {
				View view = mView.get();
				if (view != null) {
					view.setLayerType(initialLayerType, null);
				}
			}
		};

	}

	@Override
	public void withTransformator(VPACompat.Transformator t) {
		mTransformator = t;		
	}

	@Override
	public void onAnimationCancel(Animator arg0) {

	}

	@Override
	public void onAnimationEnd(Animator arg0) {
		// Only the end of the most recently started animator runs cleanup and the end action, so
		// the end of any earlier animator is ignored.
		if (mStartedAnimator != null && arg0 != mStartedAnimator) {
			return;
		}
		if (mPendingCleanupAction != null) {
			mPendingCleanupAction.run();
			mPendingCleanupAction = null;
		}
		if (mPendingOnEndAction != null) {
			mPendingOnEndAction.run();
			mPendingOnEndAction = null;
		}
		// Clearing here ends transformator calls; a new one must be set before the next animation
		// starts.
		mTransformator = null;
	}

	/**
	 * The update listener is attached only when a transformator is set at start, so plain
	 * animations get no per-frame callbacks.
	 */
	public void onValueAnimationReady(ValueAnimator arg0) {
		if (mTransformator != null) {
			arg0.addUpdateListener(this);
		}
	}

	@Override
	public void onAnimationRepeat(Animator arg0) {

	}

	@Override
	public void onAnimationStart(Animator arg0) {
		// Recorded first so onAnimationEnd can match the ending animator against it.
		mStartedAnimator = arg0;
		if (mPendingSetupAction != null) {
			mPendingSetupAction.run();
			mPendingSetupAction = null;
		}
		if (arg0 instanceof ValueAnimator) {
			onValueAnimationReady((ValueAnimator) arg0);
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator arg0) {
		// The transformator may have been cleared at an animation end while this listener remains.
		if (mTransformator != null) {
			mTransformator.transformate(arg0.getAnimatedFraction());
		}
	}

}
