/*
 * Shrinks a floating shadow as an animation runs: depth is 1 minus the fraction, e.g. 0.25 gives
 * 0.75.
 */
package com.ellevik.newplayer.anim;

import com.ellevik.newplayer.uicomponents.FloatingShadow;

public class TransformatorBIEFTP implements VPACompat.Transformator{
	
	private final FloatingShadow Shadow;
	
	public TransformatorBIEFTP(FloatingShadow f) {
		Shadow = f;
	}

	@Override
	public void transformate(float fraction) {
		
		Shadow.setShadowDepth(1 - fraction);
		
	}
	
	

}
