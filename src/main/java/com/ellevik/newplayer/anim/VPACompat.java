/*
 * Wraps a view's ViewPropertyAnimator behind one chainable API, picking an implementation by
 * platform level in withView: KitKat and later, Jelly Bean, or an ICS fallback that emulates end
 * actions and hardware layers through listener callbacks. Each builder method forwards to that
 * implementation and returns this so calls chain, and a Transformator lets callers run extra
 * per-frame work from the animated fraction.
 */
package com.ellevik.newplayer.anim;

import android.animation.TimeInterpolator;
import android.view.View;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.Utils;

public class VPACompat {

	/**
	 * Receives the animator's animated fraction on each frame of the animation it was registered
	 * with.
	 */
	public interface Transformator {
		public void transformate(float fraction);
	}

	/**
	 * Per-version backend that VPACompat delegates every builder call to.
	 */
	interface VPAIMPL {
		void alpha(float fraction);

		void rotationX(float rotation);

		void rotationY(float rotation);

		void scaleX(float scale);

		void scaleY(float scale);

		void translationX(float dx);

		void translationY(float dy);

		void setDuration(long duration);

		void setInterpolator(TimeInterpolator interpolator);

		void setStartDelay(long startDelay);
		
		void withEndAction(Runnable runnable);
		
		void withLayer();

		void withTransformator(Transformator t);
	}

	private VPAIMPL mIMPL;

	private VPACompat(VPAIMPL i) {
		mIMPL = i;
	}

	/**
	 * Checks run newest first, so a KitKat device takes the KK path even though it also has Jelly
	 * Bean.
	 */
	public static final VPACompat withView(View v) {
		return Utils.hasKitKat() ? new VPACompat(new VPACompatKK(v)) : MusicUtils.hasJellyBean()
				? new VPACompat(new VPACompatJB(v)) : new VPACompat(new VPACompatICS(v));
	}

	public VPACompat alpha(float fraction) {
		mIMPL.alpha(fraction);
		return this;
	}

	public VPACompat rotationX(float rotation) {
		mIMPL.rotationX(rotation);
		return this;
	}

	public VPACompat rotationY(float rotation) {
		mIMPL.rotationY(rotation);
		return this;
	}

	public VPACompat scaleX(float scale) {
		mIMPL.scaleX(scale);
		return this;
	}

	public VPACompat scaleY(float scale) {
		mIMPL.scaleY(scale);
		return this;
	}

	public VPACompat translationX(float dx) {
		mIMPL.translationX(dx);
		return this;
	}

	public VPACompat translationY(float dy) {
		mIMPL.translationY(dy);
		return this;
	}

	public VPACompat setDuration(long duration) {
		mIMPL.setDuration(duration);
		return this;
	}

	public VPACompat setInterpolator(TimeInterpolator interpolator) {
		mIMPL.setInterpolator(interpolator);
		return this;
	}

	public VPACompat setStartDelay(long startDelay) {
		mIMPL.setStartDelay(startDelay);
		return this;
	}
	
	public VPACompat withEndAction(Runnable runnable){
		mIMPL.withEndAction(runnable);
		return this;
	}

	public VPACompat withLayer() {
		mIMPL.withLayer();
		return this;
	}
	
	public VPACompat withTransformator(Transformator t){
		mIMPL.withTransformator(t);
		return this;
	}
}
