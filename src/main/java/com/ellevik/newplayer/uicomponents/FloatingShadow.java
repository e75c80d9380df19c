/*
 * Draws a translucent black rectangle matching the Source view's scaled size, shifted right and
 * down by an amount that grows with shadow depth. setShadowDepth sets both shift and darkness and
 * redraws; onDraw reads Source's position, translation and scale on each draw and uses them
 * directly as coordinates on this canvas.
 */
package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FloatingShadow extends View {

    private View Source;
    float mShadowDepth;
    private int mAlpha;
    private int SHADOW_LENGHT;
    static RectF tempShadowRectF = new RectF(0, 0, 0, 0);
    Paint mShadowPaint = new Paint();

    public FloatingShadow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public FloatingShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setSource(View v) {
        Source = v;
        if (Source != null && Source.getHeight() != 0) {
            // After layout, a quarter of Source's height replaces the 80 dp default; a height of
            // 400 px gives 100.
            SHADOW_LENGHT = (int) (Source.getHeight() * 0.25f);
        }
    }

    private void init(Context context) {
        SHADOW_LENGHT = (int) (80 * context.getResources().getDisplayMetrics().density);
        mShadowPaint.setColor(Color.BLACK);
        mShadowPaint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
    }

    public void setShadowDepth(float depth) {
        if (depth != mShadowDepth) {
            mShadowDepth = depth;
            // Depth 0 gives alpha 250, 0.5 gives 175, 1 gives 100; mAlpha stays 0, drawing
            // nothing, until a depth unlike the stored one is set.
            mAlpha = (int) (100 + 150 * (1 - mShadowDepth));
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Source != null) {
            // A length of 100 at depth 0.5 shifts the shadow 50 px on both axes.
            int depthFactor = (int) (SHADOW_LENGHT * mShadowDepth);
            canvas.save();
            float left = Source.getLeft() + Source.getTranslationX() + depthFactor;
            float top = Source.getTop() + Source.getTranslationY() + depthFactor;
            float width = Source.getWidth() * Source.getScaleX();
            float height = Source.getHeight() * Source.getScaleY();
            tempShadowRectF.set(left, top, left + width, top + height);
            canvas.clipRect(tempShadowRectF);
            canvas.drawARGB(mAlpha, 0, 0, 0);
            canvas.restore();
        }
    }

}
