/*
 * Paints a filled circle of a background color and then the bitmap over it. The circle is inset to
 * 75% of the bitmap's larger side. Its rect is computed once in the constructor and exposed
 * through getOverlayRect for subclasses.
 */
package com.ellevik.newplayer.uicomponents.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public class RoundOverlayBitmapDrawable extends BitmapDrawable {
	private final Paint colorPaint;
	private final RectF mRect;
	private final float PaddingFraction = 0.75f;

	public RoundOverlayBitmapDrawable(Resources res,Bitmap b, int bgcolor) {
		super(res,b);
		super.setFilterBitmap(false);
		super.setDither(false);
		colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRect = new RectF();

		// With a null bitmap the rect stays empty, so no circle shows. For example, a 100x80
		// bitmap gives maxsize 100, offset 12.5 and a circle from 12.5 to 87.5.
		if (b != null)
		{
			int superWidth = b.getWidth();
			int superHeight = b.getHeight();
			int maxsize = (superWidth > superHeight) ? superWidth : superHeight;
			float offset = (maxsize - (maxsize*PaddingFraction))/ 2.0f;
			mRect.set(offset, offset, maxsize - offset, maxsize - offset);
		}

		colorPaint.setColor(bgcolor);
		colorPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(Canvas canvas) {
		// The circle is drawn first so the bitmap covers it.
		canvas.drawOval(mRect, colorPaint);
		super.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
		// Fades the circle together with the bitmap.
		colorPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		super.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public RectF getOverlayRect() {
		return mRect;
	}
}
