/*
 * Adds a soft radial shadow beneath the circled bitmap, with a spread that follows a depth from 0
 * to 1. setShadowDepth rebuilds the shadow rect from the overlay rect and changes its alpha.
 * playResponse animates the depth up and back down as a short pulse.
 */
package com.ellevik.newplayer.uicomponents.drawables;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.ellevik.newplayer.classes.Utils;

public class RoundShadowBitmapDrawable extends RoundOverlayBitmapDrawable {
    private final Paint shadowPaint;
    private final RectF mShadowRect;

    public RoundShadowBitmapDrawable(Resources res,Bitmap b, int color) {
        super(res,b,color);
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShadowRect = new RectF();
        mShadowRect.set(super.getOverlayRect());
        // The spread per side is 5% of the circle height, but at least 2 pixels; a 75-pixel circle
        // gives 3.75.
        MaxShadowLeght = mShadowRect.height() * 0.05f;
        MaxShadowLeght = (MaxShadowLeght > 2) ? MaxShadowLeght : 2;
        // half-transparent black fading out to transparent
        Shader s = new RadialGradient(mShadowRect.centerX(), mShadowRect.centerY(), mShadowRect.height(), 0x80000000,Color.TRANSPARENT, Shader.TileMode.CLAMP);
        shadowPaint.setShader(s);
    }

    @Override
    public void draw(Canvas canvas) {

        // The depth starts at 0, so no shadow appears until it is set. Drawing before super keeps
        // the shadow under the circle.
        if(mShadowDepth != 0)
            canvas.drawOval(mShadowRect, shadowPaint);
        super.draw(canvas);
    }

    float mShadowDepth;
    private float MaxShadowLeght;

    public void setShadowDepth(float shadow)
    {
        if(shadow != mShadowDepth)
        {
            mShadowDepth = shadow;
            // Restarting from the overlay rect stops repeated calls from compounding. With the
            // 75-pixel example, depth 1 widens each side by 3.75 and alpha falls from 250 to 195.
            mShadowRect.set(super.getOverlayRect());

            float newtop = mShadowRect.top-(MaxShadowLeght*mShadowDepth);
            float newleft = mShadowRect.left-(MaxShadowLeght*mShadowDepth);
            float newright = mShadowRect.right + (MaxShadowLeght*mShadowDepth);
            float newbottom =  mShadowRect.bottom + (MaxShadowLeght*mShadowDepth);

            mShadowRect.set(newleft,newtop,newright,newbottom);
            shadowPaint.setAlpha((int) (250-(55*shadow)));
            invalidateSelf();
        }
    }


    public void playResponse()
    {
        // ObjectAnimator sets "shadowDepth" through setShadowDepth by reflection, so that setter's
        // name must stay. The 400 ms fall is started from the callback given to
        // Utils.DoAfterAnimation.
        ObjectAnimator up = ObjectAnimator.ofFloat(this, "shadowDepth", new float[]{0f, 1f});
        up.setDuration(400);
        up.start();
        Utils.DoAfterAnimation(up, new Runnable() {
            @Override
            public void run() {
                ObjectAnimator down = ObjectAnimator.ofFloat(RoundShadowBitmapDrawable.this, "shadowDepth", new float[]{1f, 0f});
                down.setDuration(400);
                down.start();
            }
        });
    }
}
