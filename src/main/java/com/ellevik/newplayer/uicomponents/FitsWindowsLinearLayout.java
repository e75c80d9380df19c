/*
 * Stores the latest system window insets a LinearLayout receives, hands a copy to one listener,
 * and pushes them back through the base fitSystemWindows when they are set from code or a child is
 * added. Both fitSystemWindows and setInsets copy into windowInsets before notifying. tempInsets
 * is one scratch Rect reused by every path, so the Rect given to the listener or returned by
 * getInsets changes on the next call.
 */
package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ellevik.newplayer.classes.Utils;

public class FitsWindowsLinearLayout extends LinearLayout implements Utils.InsetsProvider {

    private Rect windowInsets = new Rect();
    private Rect tempInsets = new Rect();
    private Utils.onInsetsChangedListener mListener;

    public FitsWindowsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FitsWindowsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitsWindowsLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        windowInsets.set(insets);
        notifyListener();
        super.fitSystemWindows(insets);
        // Returning false marks the insets as not consumed, so the framework goes on offering them
        // to other views.
        return false;
    }

    public void setInsets(Rect insets) {
        windowInsets.set(insets);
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
