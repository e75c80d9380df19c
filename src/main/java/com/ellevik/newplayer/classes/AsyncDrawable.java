/*
 * A BitmapDrawable shown in an ImageView while a BitmapWorkerTask loads the real image. It holds a
 * weak reference to that task, so code can find the task through the view's drawable. When built
 * from a MarkedBitmapDrawable, it copies that drawable's resource mark; otherwise the mark stays
 * 0.
 */
package com.ellevik.newplayer.classes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {
    /**
     * A weak reference does not keep the task alive; getBitmapWorkerTask returns null once the
     * task is collected.
     */
    private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;
    private int plcmark = 0;
    public AsyncDrawable(Resources res, Bitmap bitmap,
            BitmapWorkerTask bitmapWorkerTask) {
        super(res, bitmap);
        mBitmapWorkerTaskReference =
            new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
    }

    public AsyncDrawable(Resources res, MarkedBitmapDrawable bitmap,
            BitmapWorkerTask bitmapWorkerTask) {
        super(res, bitmap.getBitmap());
        plcmark = bitmap.getResMark();
        mBitmapWorkerTaskReference =
            new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
    }

    /**
     * A null bitmap argument produces a drawable with a null bitmap and mark 0.
     */
    public static final AsyncDrawable CreateSelf(Resources res, BitmapDrawable bitmap,
    		BitmapWorkerTask bitmapWorkerTask){
    	if(bitmap instanceof MarkedBitmapDrawable)
    		return new AsyncDrawable(res, (MarkedBitmapDrawable)bitmap, bitmapWorkerTask);
    	else
    		return new AsyncDrawable(res, bitmap != null ? bitmap.getBitmap() : null, bitmapWorkerTask);
    }
    
    public BitmapWorkerTask getBitmapWorkerTask() {
        return mBitmapWorkerTaskReference.get();
    }
    
    public int plcmark(){return plcmark;}
}
