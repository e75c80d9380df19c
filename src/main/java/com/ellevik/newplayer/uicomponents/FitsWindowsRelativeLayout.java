/*
 * Gives a RelativeLayout the same insets handling as FitsWindowsLinearLayout. Insets from the
 * framework or from setInsets are saved in windowInsets, reported to the optional listener, then
 * passed to the base fitSystemWindows, and every addView re-applies the saved values. Callers of
 * getInsets receive the shared scratch Rect, so they must copy it to keep the values.
 */
package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ellevik.newplayer.classes.Utils;

public class FitsWindowsRelativeLayout extends RelativeLayout implements Utils.InsetsProvider {

    private Rect windowInsets = new Rect();
    private Rect tempInsets = new Rect();
    private Utils.onInsetsChangedListener mListener;

    public FitsWindowsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FitsWindowsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitsWindowsRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        windowInsets.set(insets);
        notifyListener();
        super.fitSystemWindows(insets);
        // False leaves the insets unconsumed for other views.
        return false;
    }

    public void setInsets(Rect insets) {
        windowInsets.set(insets);
        // The base call gets tempInsets, not windowInsets, so a change it makes to the Rect does
        // not reach the saved value.
        tempInsets.set(windowInsets);
        notifyListener();
        super.fitSystemWindows(tempInsets);
    }

    @Override
    public Rect getInsets() {
        tempInsets.set(windowInsets);
        return tempInsets;
    }

    private void notifyListener() {
        if (mListener != null) {
            tempInsets.set(windowInsets);
            mListener.onInsetsChanged(tempInsets);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        tempInsets.set(windowInsets);
        // make sure the added view gets the necessary insets
        super.fitSystemWindows(tempInsets);
    }

    @Override
    public void setOnInsetsChangedListener(Utils.onInsetsChangedListener l) {
        mListener = l;
    }

}
