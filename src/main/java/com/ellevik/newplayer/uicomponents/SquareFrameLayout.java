/*
 * Makes itself and its children a square whose side is the size given for either the width or the
 * height; a styleable attribute chooses which.
 */
package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ellevik.newplayer.R;

public class SquareFrameLayout extends FrameLayout {
	
	public static final int ajustModeHeightAsWidth = 0;
	public static final int ajustModeWidthAsHeight = 1;
	
    public int mAjustMode = 0;
    
	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.SquareFrame, 0, 0);
			String AJST = a.getString(0);
			// A missing value or "HeightAsWidth" keeps the height following the width; any other
			// string makes the width follow the height.
			if (AJST != null && !AJST.equals("HeightAsWidth"))
				mAjustMode = ajustModeWidthAsHeight;
			a.recycle();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the size of the chosen spec is used, passed as EXACTLY for both axes, so that
		// spec's original mode is dropped.
		int NewMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(mAjustMode == ajustModeHeightAsWidth ? widthMeasureSpec : heightMeasureSpec), MeasureSpec.EXACTLY);
		super.onMeasure(NewMeasureSpec, NewMeasureSpec);
	}

}
