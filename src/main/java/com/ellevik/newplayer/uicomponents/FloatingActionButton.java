/*
 * Draws a filled circle with an optional bitmap centred on it, using the colour and icon that
 * setColor and setIcon store. Each setter, and each change of drawable state, invalidates the view
 * so the next onDraw picks up the new colour, icon or pressed look. Every constructor makes the
 * view clickable so that touches put it into the pressed state and deliver clicks.
 */
package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ellevik.newplayer.classes.Utils;

/**
 * A round button: a circle in the given colour, darker while pressed, with the icon centred on
 * it. Its size comes from the layout.
 */
public class FloatingActionButton extends View {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * In Android colour ints -1 is 0xFFFFFFFF, so the circle is opaque white until setColor is
     * called.
     */
    private int mColor = -1;
    private Bitmap mIcon;

    public FloatingActionButton(Context context) {
        super(context);
        setClickable(true);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The pressed colour is picked in onDraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        // The darker shade is computed on every draw while pressed, so it always follows the
        // current mColor.
        mCirclePaint.setColor(isPressed() ? Utils.darkenColor(mColor) : mColor);
        // The radius is the smaller half-size, so on a 100x60 view it is 30 and the circle fits
        // the height.
        canvas.drawCircle(cx, cy, Math.min(cx, cy), mCirclePaint);
        if (mIcon != null) {
            // The icon is drawn at its own pixel size, not scaled; a 48 px icon in a 100 px wide
            // view starts at x = 26.
            canvas.drawBitmap(mIcon, cx - mIcon.getWidth() / 2f, cy - mIcon.getHeight() / 2f, mIconPaint);
        }
    }
}
