/*
 * Draws a bitmap rotated about the center of its bounds by an angle set through setRotation, with
 * bitmap filtering and dithering turned off.
 */
package com.ellevik.newplayer.uicomponents.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class RotatorBitmapDrawable extends BitmapDrawable {

    private float mPivotX;
    private float mPivotY;
    private float mCurrentDegrees;

    public RotatorBitmapDrawable(Resources res, Bitmap b) {
        super(res,b);
        super.setFilterBitmap(false);
        super.setDither(false);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        final int w = bounds.right - bounds.left;
        final int h = bounds.bottom - bounds.top;

        final float px = w * 0.5f;
        final float py = h * 0.5f;

        // The pivot is in canvas coordinates, so the bounds offsets are added to the half width
        // and height.
        mPivotX = bounds.left + px;
        mPivotY = bounds.top + py;
    }

    @Override
    public void draw(Canvas canvas) {
        // Restoring to this count keeps the rotation from carrying into later drawing on the same
        // canvas.
        final int saveCount = canvas.save();
        canvas.rotate(mCurrentDegrees, mPivotX, mPivotY);
        super.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public void setRotation(float Degrees) {
        // Redraws only when the angle actually changes.
        if (mCurrentDegrees != Degrees) {
            mCurrentDegrees = Degrees;
            invalidateSelf();
        }
    }
}
