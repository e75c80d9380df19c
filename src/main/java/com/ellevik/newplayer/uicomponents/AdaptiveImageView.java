/*
 * Extends ImageView so that images set through setImageDrawable or setImageResource are passed on,
 * after the view has taken them, to the one listener held in mListener. Each override checks the
 * listener first, so setting images before any listener is registered only updates the view.
 */
package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that reports every image change to a listener, so a parent (e.g. TintableGridTile)
 * can adapt to the image shown. setImageBitmap goes through setImageDrawable.
 */
public class AdaptiveImageView extends ImageView {

    public interface OnDrawableChangeListener {
        public void OnDrawableChange(Drawable d);
    }

    private OnDrawableChangeListener mListener;

    public AdaptiveImageView(Context context) {
        super(context);
    }

    public AdaptiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdaptiveImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and passing null stops the
     * reports.
     */
    public void setOnDrawableChangeListener(OnDrawableChangeListener l) {
        mListener = l;
    }

    @Override
    public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        if (mListener != null) {
            // The listener gets the drawable exactly as passed, which is null when the image is
            // cleared.
            mListener.OnDrawableChange(d);
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (mListener != null) {
            // Only a resource id arrives here, so the drawable is read back after super has loaded
            // it.
            mListener.OnDrawableChange(getDrawable());
        }
    }
}
