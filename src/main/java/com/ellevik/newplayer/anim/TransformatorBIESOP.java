/*
 * Sets a floating shadow's depth to each frame's animated fraction, so it grows as the animation
 * runs.
 */
package com.ellevik.newplayer.anim;

import com.ellevik.newplayer.uicomponents.FloatingShadow;

public class TransformatorBIESOP implements VPACompat.Transformator {

	private final FloatingShadow Shadow;

	public TransformatorBIESOP(FloatingShadow shadow) {
		Shadow = shadow;
	}

	public void transformate(float fra) {
		this.Shadow.setShadowDepth(fra);
	}

}
