/*
 * Draws a bitmap flipped upside down across its bounds through a clamped bitmap shader. Each
 * bounds change rebuilds the shader matrix, and draw fills the bounds rect with a paint carrying
 * that shader, so alpha and color filter are set on this paint.
 */
package com.ellevik.newplayer.uicomponents.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class MirroredBitmapDrawable extends BitmapDrawable {

    private final RectF       mBounds     = new RectF();
    private final RectF       mBitmapRect = new RectF();
    private final Matrix      mShaderMatrix = new Matrix();
    private final Paint       mBitmapPaint;
    private final BitmapShader mBitmapShader;
    private final int          mBitmapWidth;
    private final int          mBitmapHeight;

    public MirroredBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        mBitmapWidth = bitmap.getWidth();
        mBitmapHeight = bitmap.getHeight();
        mBitmapRect.set(0, 0, mBitmapWidth, mBitmapHeight);
        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mBitmapShader.setLocalMatrix(mShaderMatrix);
        mBitmapPaint = new Paint();
        mBitmapPaint.setStyle(Paint.Style.FILL);
        mBitmapPaint.setShader(mBitmapShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mBounds.set(bounds);
        updateShaderMatrix();
    }

    /**
     * Scales to the bounds width; if the uniformly scaled height covers the bounds that scale is
     * kept, else the bitmap is stretched to fill the bounds. For a 100x100 bitmap in 200x150
     * bounds, scale is 2 and the height 200 exceeds 150, so only the flipped bottom 75 bitmap rows
     * show.
     */
    private void updateShaderMatrix() {
        final float scale;
        mShaderMatrix.reset();

        scale = mBounds.width()/ mBitmapRect.width();

        float scaledHeight = mBitmapRect.height() * scale;
        if (scaledHeight >= mBounds.height()) {
            mShaderMatrix.preScale(scale, scale);
        } else {
            mShaderMatrix.setRectToRect(mBitmapRect, mBounds, Matrix.ScaleToFit.FILL);
            scaledHeight = mBounds.height();
        }

        // flip vertically to draw the mirrored image
        mShaderMatrix.postScale(1f, -1f);
        // The flip maps the image to negative y, so shifting by the scaled height moves it back to
        // start at the top of the drawn area.
        mShaderMatrix.postTranslate(0f, scaledHeight);
        mBitmapShader.setLocalMatrix(mShaderMatrix);

    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(mBounds, mBitmapPaint);
    }

    @Override
    public void setColorFilter(ColorFilter c) {
        // Filter and alpha go on this class's own paint because draw never uses the paint of the
        // base class.
        mBitmapPaint.setColorFilter(c);
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        mBitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }
}
