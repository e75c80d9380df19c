/*
 * Builds placeholder album art bitmaps. Each one is painted with a fill drawable, then the
 * alb_plc_mask_n resource is drawn over it. The fill is one of five drawables, picked by a
 * rotating counter, an index, a track id, a key hash or an id's last character; placeholder_fill_0
 * or a given resource id can also be used. Sized variants decode the mask subsampled toward the
 * requested size.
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

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MarkedBitmapDrawable;

public class Defart {
	
	private final Context mContext;
	private final Resources mResources;
	
	/**
	 * Five fills; each index passed in by callers must be 0 to 4.
	 */
	private final int[] mResourcesIds;

	/**
	 * Rotation counter shared by all callers; it only changes inside adjustCountInternally.
	 */
	private int CountInternal = 0;	

	public Defart(Context context) {
		mContext = context;		
		mResources = mContext.getResources();
		mResourcesIds = new int[]{
				R.drawable.placeholder_fill_1,
				R.drawable.placeholder_fill_2,
				R.drawable.placeholder_fill_3,
				R.drawable.placeholder_fill_4,
				R.drawable.placeholder_fill_5
		};
	}

	public Bitmap getDefaultArtwork(){
		int cnt = adjustCountInternally();
		return drawArt(mResourcesIds[cnt]);    	
	}
	
	public Bitmap getSizedDefaultArtwork(int size){
		int cnt = adjustCountInternally();
		return drawSizedArt(mResourcesIds[cnt], size);    	
	}
	
	public MarkedBitmapDrawable getSizedMarkedDefaultArtwork(int size){
		int cnt = adjustCountInternally();
		return new MarkedBitmapDrawable(mResources, drawSizedArt(mResourcesIds[cnt], size), mResourcesIds[cnt]);    	
	}

	/**
	 * number picks one of the five fills and must be in 0 to 4.
	 */
	public MarkedBitmapDrawable getExpectedMarkedDefaultArtwork(int number){
		return  new MarkedBitmapDrawable(mResources, drawArt(mResourcesIds[number]), mResourcesIds[number]);  	
	}
	
	public Bitmap getExpectedDefaultArtwork(int number){
		return drawArt(mResourcesIds[number]);   	
	}

	public Bitmap getSizedExpectedDefaultArtwork(int number, int size){
		return drawSizedArt(mResourcesIds[number], size);    	
	}
	
	public Bitmap createDefaultArt(){
		return drawArt(R.drawable.placeholder_fill_0);
	}

	public Bitmap createSizedDefaultArt(int size){	
		return drawSizedArt(R.drawable.placeholder_fill_0, size);   	
	}	

	/**
	 * id is used directly as the fill drawable's resource id.
	 */
	public Bitmap getDefaultArtworkForID(int id){
		return drawArt(id);
	}
	
	public Bitmap getSizedDefaultArtworkForID(int id, int size){
		return drawSizedArt(id, size);
	}

	public Bitmap getSizedPseudoRndDefaultArtwork(int size, String id){
		return drawSizedArt(mResourcesIds[getPseudoRandomCountCount(id)], size);
	}

	public Bitmap getDefaultArtworkById(long id){
		// The extra + length keeps negative ids in range. Example: -7 % 5 = -2, then +5 gives 3;
		// id 12 gives 2.
		int resPointer = (int)(((id % (long)mResourcesIds.length) + mResourcesIds.length) % mResourcesIds.length);
		return drawArt(mResourcesIds[resPointer]);
	}

	public Bitmap getDefaultArtworkByKey(String key){
		// hashCode() may be negative, keep the index within the array
		int resPointer = Math.abs(key.hashCode() % mResourcesIds.length);
		return drawArt(mResourcesIds[resPointer]);
	}

	public Bitmap getPseudoRndDefaultArtwork(String id){
		return drawArt(mResourcesIds[getPseudoRandomCountCount(id)]);
	}

	private Bitmap drawArt(int fillId){
		// The result takes the mask's size. The fill is stretched across it, the mask is drawn on
		// top, and the decoded mask is then recycled.
		final Bitmap b = BitmapFactory.decodeResource(mResources, R.drawable.alb_plc_mask_n);
		final Bitmap r = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas c  = new Canvas(r);
		final Matrix m = new Matrix();
		final Drawable d = mResources.getDrawable(fillId);
		d.setBounds(new Rect(0, 0, b.getWidth(), b.getHeight()));
		d.draw(c);
		m.reset();
		c.drawBitmap(b, m, null);
		b.recycle();
		return r;
	}
	
	private Bitmap drawSizedArt(int fillId, int size){
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mResources, R.drawable.alb_plc_mask_n, options);
		final int dim = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
		// Example: a 500-pixel mask with size 200 gives floor(2.5) = 2. Masks not larger than size
		// are decoded at full scale.
		final int inSampleSize = dim > size ? (int)Math.floor(dim / (float)size) : 1;	
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		final Bitmap b = BitmapFactory.decodeResource(mResources, R.drawable.alb_plc_mask_n, options);
		final Bitmap r = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas c  = new Canvas(r);
		final Matrix m = new Matrix();
		final Drawable d = mResources.getDrawable(fillId);
		d.setBounds(new Rect(0, 0, b.getWidth(), b.getHeight()));
		d.draw(c);
		m.reset();
		c.drawBitmap(b, m, null);
		b.recycle();
		return r;
	}
	
	/**
	 * Synchronized because the counter is shared. Calls return 1, 2, 3, 4, 0, 1 and so on, so the
	 * first call returns 1, not 0.
	 */
	private synchronized int adjustCountInternally(){
		CountInternal++;
		if(CountInternal > 4)
			CountInternal = 0;
		return CountInternal;
	}

	private int getPseudoRandomCountCount (String id){
		// Example: a last character '9' gives 9 / 4 = 2 and '3' stays 3; 'a' has numeric value 10,
		// which gives 2. A character with no numeric value gives -1 and falls back to 0.
		int rid = Character.getNumericValue(id.charAt(id.length() - 1));
		if(rid >= 0){		
			while(rid > 4){
				rid = rid / 4;
			}
			return rid;
		}else
			return 0;
	}
}
