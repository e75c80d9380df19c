/*
 * Builds placeholder album art bitmaps by painting a fill drawable over the full area of the
 * alb_plc_mask_n bitmap and then drawing that mask bitmap on top, giving a new ARGB_8888 bitmap
 * the size of the mask. A string picks one of five fills through its hash, so the same string
 * always maps to the same fill, while the two createDefault methods always use placeholder_fill_0.
 * The sized variants subsample the mask decode so the result comes close to a requested edge
 * length. Every call decodes the mask again and builds a fresh bitmap.
 */
package com.ellevik.newplayer.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.ellevik.newplayer.R;

public class DefaultArtwork {

    private final Resources mResources;
    private final Context mContext;
    /**
     * The fills chosen by hash; the array length is the modulus in getResourcePointer, so adding
     * or removing an entry changes which fill an existing string gets.
     */
    private final int[] mResourcesIds;

    public DefaultArtwork(final Context context) {
        mContext = context;
        mResources = mContext.getResources();
        mResourcesIds = new int[] {
                R.drawable.placeholder_fill_1,
                R.drawable.placeholder_fill_2,
                R.drawable.placeholder_fill_3,
                R.drawable.placeholder_fill_4,
                R.drawable.placeholder_fill_5,
        };
    }

    public Bitmap getExpectedDefaultArtwork(String extra) {
        int resPointer = getResourcePointer(extra);
        return drawArt(mResourcesIds[resPointer]);
    }

    public Bitmap getSizedExpectedDefaultArtwork(String extra, int sizeHint) {
        int resPointer = getResourcePointer(extra);
        return drawSizedArt(mResourcesIds[resPointer], sizeHint);
    }

    public Bitmap createDefaultArt() {
        return drawArt(R.drawable.placeholder_fill_0);
    }

    public Bitmap createSizedDefaultArt(int sizeHint) {
        return drawSizedArt(R.drawable.placeholder_fill_0, sizeHint);
    }


    private Bitmap drawArt(final int fillId) {

        final Bitmap bitmap = BitmapFactory.decodeResource(mResources,
                R.drawable.alb_plc_mask_n);
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final Matrix matrix = new Matrix();
        final Drawable drawable = mResources.getDrawable(fillId);
        drawable.setBounds(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        // Order matters: the fill is drawn first and the mask second, so the mask's pixels lie
        // over the fill.
        drawable.draw(canvas);
        matrix.reset();
        canvas.drawBitmap(bitmap, matrix, null);
        // The decoded mask is only needed inside this call, so it is released once it has been
        // drawn onto the result.
        bitmap.recycle();

        return result;

    }

    private Bitmap drawSizedArt(final int fillId, int sizeHint) {

        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(mResources, R.drawable.alb_plc_mask_n, opts);

        int imageSize = opts.outWidth > opts.outHeight ? opts.outWidth : opts.outHeight;
        // The larger edge decides the sample factor. For example, a 500 px mask with sizeHint 200
        // gives floor(2.5) = 2, which decodes about 250 px, and a mask no larger than the hint
        // keeps full size. BitmapFactory may round the factor down to a power of two.
        if (imageSize > sizeHint)
            opts.inSampleSize = (int) Math.floor((float) imageSize / sizeHint);
        else
            opts.inSampleSize = 1;
        opts.inJustDecodeBounds = false;
        final Bitmap bitmap = BitmapFactory.decodeResource(mResources, R.drawable.alb_plc_mask_n, opts);
        final Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final Matrix matrix = new Matrix();
        final Drawable drawable = mResources.getDrawable(fillId);
        drawable.setBounds(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        drawable.draw(canvas);
        matrix.reset();
        canvas.drawBitmap(bitmap, matrix, null);
        bitmap.recycle();


        return result;
    }

    /**
     * Null or empty strings always get index 0, the first fill. Otherwise, a hash of -7 gives -7 %
     * 5 = -2, then abs gives 2, the third fill.
     */
    private int getResourcePointer(String extra) {
        if (TextUtils.isEmpty(extra))
            return 0;

        // Take the remainder first so Integer.MIN_VALUE hashes stay in range
        return  Math.abs(extra.hashCode() % mResourcesIds.length);
    }
}
