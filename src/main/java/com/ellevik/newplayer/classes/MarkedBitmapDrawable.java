/*
 * A PalettureDrawable that also carries an integer mark, set at construction and read through
 * getResMark; the copying constructor takes the mark from its source.
 */
package com.ellevik.newplayer.classes;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

public class MarkedBitmapDrawable extends PalettureDrawable{
	private int MarkStamp = 0;
	
	
	public MarkedBitmapDrawable(Resources res, Bitmap b, int mark) {
		super(res, b);
		MarkStamp = mark; 
	}
	
	public MarkedBitmapDrawable(android.content.res.Resources res, MarkedBitmapDrawable src) {
		super(res, src);
		
		MarkStamp = src.getResMark();
	}
	
	public int getResMark() {
		return MarkStamp;
	}

}
