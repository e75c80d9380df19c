package com.ellevik.newplayer.uicomponents.drawables;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import com.ellevik.newplayer.classes.Utils;

/**
 * Row background for lists before Lollipop: the row's own background with the ripple colour laid
 * over it while the row is pressed. From Lollipop on the lists draw a RippleDrawable selector
 * (Themer.themeListSelectorL), so both methods leave the row alone there.
 */
public class RippleSelector extends LayerDrawable {

    private final ColorDrawable mOverlay;

    private RippleSelector(Drawable background, ColorDrawable overlay) {
        super(new Drawable[]{background, overlay});
        mOverlay = overlay;
        mOverlay.setAlpha(0);
    }

    /**
     * Wraps the row's current background, so call it after the background is set.
     */
    public static void createRipple(View row, int color) {
        if (Utils.hasLollipop()) {
            return;
        }
        Drawable bg = row.getBackground();
        if (bg == null) {
            bg = new ColorDrawable(Color.TRANSPARENT);
        }
        // Detached first: replacing a background clears the old drawable's callback, which would
        // otherwise cut the layer off from this drawable.
        Utils.setBackgroundDrawableCompat(row, null);
        Utils.setBackgroundDrawableCompat(row, new RippleSelector(bg, new ColorDrawable(color)));
    }

    /**
     * Hides the pressed colour at once, e.g. before the row's click opens another screen.
     */
    public static void cancelRipple(View row) {
        final Drawable bg = row.getBackground();
        if (bg instanceof RippleSelector) {
            ((RippleSelector) bg).mOverlay.setAlpha(0);
            bg.invalidateSelf();
        }
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        final int alpha = pressed ? 255 : 0;
        final boolean changed = super.onStateChange(state) || mOverlay.getAlpha() != alpha;
        mOverlay.setAlpha(alpha);
        return changed;
    }
}
