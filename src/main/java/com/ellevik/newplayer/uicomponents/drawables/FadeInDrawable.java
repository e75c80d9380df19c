/*
 * Fades a wrapped drawable in by raising its alpha from a start value to full while a color matrix
 * moves its saturation from gray to full color. fromDrawable puts a transparent color layer under
 * the source. startTransition arms the state, and each draw call moves it from starting to running
 * to none, redrawing until the elapsed time reaches the duration. Outside a transition the source
 * is drawn only at alpha 255, so it stays hidden until the fade finishes or endTransition runs.
 */
package com.ellevik.newplayer.uicomponents.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

public class FadeInDrawable extends LayerDrawable implements Drawable.Callback {

    private static final int TRANSITION_STARTING = 0;
    private static final int TRANSITION_RUNNING = 1;
    private static final int TRANSITION_NONE = 2;
    private int mTransitionState = TRANSITION_NONE;
    private long mStartTimeMillis;
    private Drawable[] mLayers;
    private int mAlpha = 0;
    /**
     * Start alpha for the fade, set by setInitialAlpha and resetTransition; startTransition keeps
     * whatever value was there.
     */
    private int mFrom;
    private int mTo;
    private int mDuration;
    private ColorMatrix colorizerMatrix = new ColorMatrix();

    public FadeInDrawable(Drawable[] layers) {
        super(layers);

        mLayers = layers;
        // Both layer callbacks are cleared, so a layer's own invalidation does not reach this
        // drawable and redraws come only from invalidateSelf calls here.
        mLayers[0].setCallback(null);
        mLayers[1].setCallback(null);
    }

    public static FadeInDrawable fromDrawable(Drawable source) {
        Drawable[] layers = new Drawable[2];
        layers[0] = new ColorDrawable(Color.TRANSPARENT);
        layers[1] = source;

        return new FadeInDrawable(layers);
    }

    public static FadeInDrawable fromDrawable(Drawable source, int duration) {
        FadeInDrawable d = fromDrawable(source);
        d.startTransition(duration);
        return d;
    }

    public void startTransition(int durationMillis) {
        mTo = 255;
        mAlpha = 0;
        mDuration = durationMillis;
        mTransitionState = TRANSITION_STARTING;
        invalidateSelf();
    }

    public void resetTransition() {
        mAlpha = 0;
        mFrom = 0;
        mTransitionState = TRANSITION_NONE;
        invalidateSelf();
    }

    public void endTransition() {
        mAlpha = 0xFF;
        mTransitionState = TRANSITION_NONE;
        colorizerMatrix.reset();
        ColorMatrixColorFilter colorizerFilter = new ColorMatrixColorFilter(colorizerMatrix);
        Drawable d = mLayers[1];
        d.setColorFilter(colorizerFilter);
        d.setAlpha(0xFF);
        invalidateSelf();
    }

    public void setInitialAlpha(int alpha) {
        mFrom = alpha;
    }

    @Override
    public void draw(Canvas canvas) {

        colorizerMatrix.reset();

        boolean done = true;
        int alpha;

        switch (mTransitionState) {
            case TRANSITION_STARTING:
                // Timing starts at the first frame drawn, not at the startTransition call, so a
                // delay before drawing does not shorten the fade.
                mStartTimeMillis = SystemClock.uptimeMillis();
                done = false;
                mTransitionState = TRANSITION_RUNNING;
                break;

            case TRANSITION_RUNNING:
                if (mStartTimeMillis >= 0) {
                    // With a 300 ms duration and mFrom 0, at 150 ms normalized is 0.5, so
                    // saturation is half and alpha is (int)(0 + 255 * 0.5) = 127.
                    float normalized = (float) (SystemClock.uptimeMillis() - mStartTimeMillis) / mDuration;
                    done = normalized >= 1.0f;
                    normalized = Math.min(normalized, 1.0f);
                    if (!done) {
                        colorizerMatrix.setSaturation(normalized);
                        mAlpha = (int) (mFrom + (mTo - mFrom) * normalized);
                    }
                    else {
                        mAlpha = mTo;
                        // The last frame draws the source unfiltered at alpha mTo and returns,
                        // skipping the layered path below.
                        final Drawable d = mLayers[1];
                        d.setColorFilter(null);
                        d.setAlpha(mAlpha);
                        d.draw(canvas);
                        mTransitionState = TRANSITION_NONE;
                        return;
                    }
                }
                break;
        }

        alpha = mAlpha;

        if (done) {
            // With no transition running, any alpha but 255 draws nothing, which keeps the source
            // hidden after construction or resetTransition.
            if (alpha == 0xFF) {
                mLayers[1].draw(canvas);
            }
        }
        else {
            // The bottom layer is drawn first, then the source with this frame's saturation filter
            // and alpha over it.
            mLayers[0].draw(canvas);

            ColorMatrixColorFilter colorizerFilter = new ColorMatrixColorFilter(colorizerMatrix);
            Drawable d = mLayers[1];
            d.setColorFilter(colorizerFilter);


            d.setAlpha(alpha);
            d.draw(canvas);

            if (!done) {
                // Asking for another frame keeps the fade going until the running branch reaches
                // its end.
                invalidateSelf();
            }
        }
    }
}
