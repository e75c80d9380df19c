/*
 * A standalone chainable wrapper around a view's ViewPropertyAnimator that emulates withLayer and
 * withEndAction and adds a per-frame Transformator, using itself as the animator's listener.
 * Setters forward and return this; withLayer and withEndAction store runnables that
 * onAnimationStart and onAnimationEnd run once and null out, and the transformator is attached as
 * an update listener at start and dropped at end. Unlike VPACompatICS, it acts on any animator's
 * end callback without checking which animator started.
 */
package com.ellevik.newplayer.anim;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.lang.ref.WeakReference;

public class VPAnimatorCompat14 implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
	
	public interface Transformator{
		public void transformate(float fraction);
	}

	private ViewPropertyAnimator mAnimator;
	private WeakReference<View> mView;
	
	private Runnable mPendingSetupAction;
	private Runnable mPendingCleanupAction;
	private Runnable mPendingOnEndAction;
	private int initialLayerType;
	
	private Transformator mTransformator;
	
	private VPAnimatorCompat14(View v){
		mView = new WeakReference<View>(v);
		mAnimator = v.animate();
		mAnimator.setListener(this);
	}
	
	public VPAnimatorCompat14 alpha(float fraction){
		mAnimator.alpha(fraction);
		return this;
	}
	
	public VPAnimatorCompat14 rotationX(float rotation){
		mAnimator.rotationX(rotation);
		return this;
	}
	
	public VPAnimatorCompat14 rotationY(float rotation){
		mAnimator.rotationY(rotation);
		return this;
	}
	
	public VPAnimatorCompat14 scaleX(float scale){
		mAnimator.scaleX(scale);
		return this;
	}
	
	public VPAnimatorCompat14 scaleY(float scale){
		mAnimator.scaleY(scale);
		return this;
	}

	public VPAnimatorCompat14 translationX(float dx){
		mAnimator.translationX(dx);
		return this;
	}
	
	public VPAnimatorCompat14 translationY(float dy){
		mAnimator.translationY(dy);
		return this;
	}
	
	public VPAnimatorCompat14 setDuration(long duration){
		mAnimator.setDuration(duration);
		return this;
	}

	public VPAnimatorCompat14 setInterpolator(TimeInterpolator interpolator){
		mAnimator.setInterpolator(interpolator);		
		return this;
	}

	public VPAnimatorCompat14 setStartDelay(long startDelay){
		mAnimator.setStartDelay(startDelay);
		return this;
	}

	public VPAnimatorCompat14 withEndAction(Runnable runnable){
		mPendingOnEndAction = runnable;
		return this;
	}

	public VPAnimatorCompat14 withLayer(){
		// The layer type in effect now is what cleanup restores; the view must still be reachable
		// when withLayer is called.
		initialLayerType = mView.get().getLayerType();
		mPendingSetupAction = new Runnable(){

			@Override
			public void run() {
				View view = mView.get();
				// Without a window token the view isn't attached, so no hardware layer is set or
				// built and cleanup just reapplies the original type.
				if (view != null && view.getWindowToken() != null) {
					view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					// The only time when we can realistically update the layer is if 
					// we have a valid window token to render this View against.
					view.buildLayer();
				}
			}
		};
		mPendingCleanupAction = new Runnable(){

			@Override
			public void run() {
				View view = mView.get();
				if (view != null) {
					view.setLayerType(initialLayerType, null);
				}
			}
		};
		
		return this;
	}

	public VPAnimatorCompat14 withTransformator(Transformator t){
		mTransformator = t;
		return this;
	}
	
	@Override
	public void onAnimationCancel(Animator arg0) {		
		
	}

	@Override
	public void onAnimationEnd(Animator arg0) {
		// Cleanup runs before the end action, so the end action sees the view with its original
		// layer type.
		if(mPendingCleanupAction != null){
			mPendingCleanupAction.run();
			mPendingCleanupAction = null;
		}
		if(mPendingOnEndAction != null){
			mPendingOnEndAction.run();
			mPendingOnEndAction = null;
		}
		// Nulling the transformator means each animation needs its own withTransformator call.
		mTransformator = null;		
	}

	@Override
	public void onAnimationRepeat(Animator arg0) {

	}

	@Override
	public void onAnimationStart(Animator arg0) {
		if(mPendingSetupAction != null){
			mPendingSetupAction.run();
			mPendingSetupAction = null;
		}
		if(arg0 instanceof ValueAnimator){
			// The update listener is added only when a transformator exists at start, so
			// animations without one get no per-frame callbacks.
			if(mTransformator != null){
				((ValueAnimator)arg0).addUpdateListener(this);
			}
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator arg0) {
		mTransformator.transformate(arg0.getAnimatedFraction());
	}

}
