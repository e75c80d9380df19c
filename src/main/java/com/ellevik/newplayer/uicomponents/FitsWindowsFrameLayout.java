package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ellevik.newplayer.classes.Utils;

/**
 * Keeps the last window insets, so they can be replayed to children added later and passed to a
 * listener.
 */
public class FitsWindowsFrameLayout extends FrameLayout implements Utils.InsetsProvider {

    private Rect windowInsets = new Rect();
    private Utils.onInsetsChangedListener mListener;
    private Rect tempInsets = new Rect();

    public FitsWindowsFrameLayout(Context context) {
        super(context);
    }

    public FitsWindowsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitsWindowsFrameLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        windowInsets.set(insets);
        notifyListener();
        super.fitSystemWindows(insets);
        // Returning false leaves the insets unconsumed, so dispatch to other views continues.
        return false;
    }

    public void setInsets(Rect insets) {
        windowInsets.set(insets);
        // A scratch copy is passed down, so any change the framework makes to it leaves
        // windowInsets intact.
        tempInsets.set(windowInsets);
        notifyListener();
        super.fitSystemWindows(tempInsets);
    }

    @Override
    public Rect getInsets() {
        // Returns the shared scratch rect. Callers must copy it, since the next call overwrites
        // it.
        tempInsets.set(windowInsets);
        return tempInsets;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children added after insets arrived still receive them.
        super.addView(child, index, params);
        tempInsets.set(windowInsets);
        super.fitSystemWindows(tempInsets);
    }

    private void notifyListener() {
        if (mListener != null) {
            tempInsets.set(windowInsets);
            mListener.onInsetsChanged(tempInsets);
        }
    }

    @Override
    public void setOnInsetsChangedListener(Utils.onInsetsChangedListener listener) {
        mListener = listener;
    }

}
