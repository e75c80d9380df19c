/*
 * Holds a bitmap together with colors taken from a support-library Palette and offers color
 * getters that fall back to a default or to a related swatch when one is missing. Colors come from
 * a Palette in the constructor or setPalette, or are copied from another instance. A combined dark
 * color is worked out once from swatch populations in makeBestDarkColor. The value -1 marks a
 * color as absent in each field and getter.
 */
package com.ellevik.newplayer.uicomponents.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.graphics.Palette;

public class PalettureDrawable extends BitmapDrawable {

    /**
     * Fallback for the single-color getters; gray unless setDefaultColor changes it.
     */
    private int DefaultVibrantColor = Color.GRAY;

    /**
     * -1 also equals opaque white (0xFFFFFFFF), so a pure white swatch is treated the same as no
     * swatch.
     */
    private int mVibrantColor = -1;
    private int mDarkVibrantColor = -1;
    private int mDarkMutedColor = -1;
    private int mMutedColor = -1;
    private int mBestDarkColor = -1;
    
    private boolean mPalletteAvailiable = false;

    public PalettureDrawable(Resources res, Bitmap b) {
        super(res, b);
    }

    public PalettureDrawable(Resources res, Bitmap b, Palette p) {
        super(res, b);
        if (p != null) {
            mPalletteAvailiable = true;
            Palette.Swatch vibrant = p.getVibrantSwatch();
            if (vibrant != null) {
                mVibrantColor = vibrant.getRgb();
            }
            Palette.Swatch darkvibrant = p.getDarkVibrantSwatch();
            if (darkvibrant != null) {
                mDarkVibrantColor = darkvibrant.getRgb();
            }
            Palette.Swatch darkmuted = p.getDarkMutedSwatch();
            if (darkmuted != null) {
                mDarkMutedColor = darkmuted.getRgb();
            }
            Palette.Swatch muted = p.getMutedSwatch();
            if (muted != null) {
                mMutedColor = muted.getRgb();
            }
            mBestDarkColor = makeBestDarkColor(darkvibrant,darkmuted,vibrant,muted);
        }
    }

    public PalettureDrawable(Resources res, BitmapDrawable d) {
        // The bitmap is taken from the given drawable; palette fields are copied only when it is
        // also a PalettureDrawable, otherwise they keep their unset values.
        super(res, d.getBitmap());
        if (d instanceof PalettureDrawable) {
            PalettureDrawable src = (PalettureDrawable) d;
            this.DefaultVibrantColor = src.DefaultVibrantColor;
            this.mPalletteAvailiable = src.mPalletteAvailiable;
            this.mVibrantColor = src.mVibrantColor;
            this.mDarkVibrantColor = src.mDarkVibrantColor;
            this.mDarkMutedColor = src.mDarkMutedColor;
            this.mMutedColor = src.mMutedColor;
            this.mBestDarkColor = src.mBestDarkColor;                      
        }
    }

    public PalettureDrawable setPalette(PalettureDrawable src) {
            this.DefaultVibrantColor = src.DefaultVibrantColor;
            this.mPalletteAvailiable = src.mPalletteAvailiable;
            this.mVibrantColor = src.mVibrantColor;
            this.mDarkVibrantColor = src.mDarkVibrantColor;
            this.mDarkMutedColor = src.mDarkMutedColor;
            this.mMutedColor = src.mMutedColor;
            this.mBestDarkColor = src.mBestDarkColor;                      
            return this;
    }

    public PalettureDrawable setPalette(Palette p) {
            // Null swatches leave the earlier color in place rather than clearing it, so calling
            // this twice can mix colors of two palettes.
            mPalletteAvailiable = true;
            Palette.Swatch vibrant = p.getVibrantSwatch();
            if (vibrant != null) {
                mVibrantColor = vibrant.getRgb();
            }
            Palette.Swatch darkvibrant = p.getDarkVibrantSwatch();
            if (darkvibrant != null) {
                mDarkVibrantColor = darkvibrant.getRgb();
            }
            Palette.Swatch darkmuted = p.getDarkMutedSwatch();
            if (darkmuted != null) {
                mDarkMutedColor = darkmuted.getRgb();
            }
            Palette.Swatch muted = p.getMutedSwatch();
            if (muted != null) {
                mMutedColor = muted.getRgb();
            }
            mBestDarkColor = makeBestDarkColor(darkvibrant,darkmuted,vibrant,muted);
            return this;
    }    
    
    public boolean hasPalette() {
        return mPalletteAvailiable;
    }

    public void setDefaultColor(int def) {
        DefaultVibrantColor = def;
    }

    public int getDarkMutedColor() {
        return (mDarkMutedColor != -1)?mDarkMutedColor:DefaultVibrantColor;
    }

    public  int getDarkVibrantColor() {
        return (mDarkVibrantColor != -1)?mDarkVibrantColor:DefaultVibrantColor;
    }

    public int getVibrantColor() {
        return (mVibrantColor != -1)?mVibrantColor:DefaultVibrantColor;
    }

    public int getMutedColor() {
        return (mMutedColor != -1)?mMutedColor:DefaultVibrantColor;
    }
    
    /**
     * Prefers dark vibrant, then vibrant, then the caller's default; the two-way getters below
     * follow the same pattern with their own pairs.
     */
    public int getVibrationColor(int defcolor) {
        return (mDarkVibrantColor != -1)?mDarkVibrantColor: (mVibrantColor != -1)?mVibrantColor: defcolor;
    }
    
    public int getMutationColor(int defcolor) {
        return (mDarkMutedColor != -1)?mDarkMutedColor: (mMutedColor != -1)?mMutedColor: defcolor;
    }

    public int getDarkMu(int defcolor) {
        return (mDarkMutedColor != -1)?mDarkMutedColor: (mDarkVibrantColor != -1)?mDarkVibrantColor: defcolor;
    } 
    
    public int getDarkVi(int defcolor) {
        return (mDarkVibrantColor != -1)?mDarkVibrantColor: (mDarkMutedColor != -1)?mDarkMutedColor: defcolor;
    }

    public  int getBestDarkColor(int defcolor) {
        // If no best dark color was computed, falls back through dark vibrant, dark muted and
        // finally defcolor.
        return (mBestDarkColor != -1)?mBestDarkColor:getDarkVi(defcolor);
    }

    /**
     * Needs both dark swatches, else returns -1. A vibrant swatch with over four times the dark
     * vibrant population replaces the vibrant candidate, its lightness capped at 0.6; a muted
     * swatch with over eight times the dark muted population takes the muted side, darkened to
     * lightness 0.35 if above 0.45.
     */
    private static int makeBestDarkColor(Palette.Swatch dvi, Palette.Swatch dmu,Palette.Swatch vi,Palette.Swatch mu) {
        int color = -1;
        if (dvi!=null && dmu!=null) {
            int vipop = dvi.getPopulation();
            int mupop = dmu.getPopulation();
            int vc = dvi.getRgb();
            int mc = dmu.getRgb();
            if (vi!=null && vi.getPopulation()>vipop*4) {
                float[] vih = vi.getHsl();
                if (vih[2]>0.6f) vih[2]=0.6f;
                vc = ColorUtils.HSLToColor(vih);
                vipop = vi.getPopulation();
            }
            if (mu!=null && mu.getPopulation()>mupop*8) {
                // When the dark muted population is zero the muted color is not used, though its
                // population still replaces mupop below.
                if (mupop != 0) { 
                    float[] muh = mu.getHsl();
                    if (muh[2]>0.45f) muh[2]=0.35f;
                    mc = ColorUtils.HSLToColor(muh);
                }
                mupop = mu.getPopulation();
            }            
            // The muted candidate wins only with more than eight times the vibrant population:
            // with vipop 100, mupop 900 picks it and mupop 800 picks the vibrant one.
            color = (mupop>vipop*8)?mc:vc;
        }
        return color;
    }
}
