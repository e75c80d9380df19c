/*
 * An AsyncTask that builds a PalettureDrawable for an ImageView from the id in params[0], choosing
 * sources by image type. ALBUM tries the memory cache (single mode only), then the disk cache,
 * then artwork looked up by album id, then a placeholder. PLAYLIST and GENRE build a four-tile
 * bitmap from a cursor. ARTIST and ALBUM_ARTIST try the disk cache first and fall back to tiles.
 * Before each stage the task checks that it is not cancelled and that the view is still bound to
 * it, so a recycled view stops stale work. Results go into the memory cache and are set on the
 * view in onPostExecute.
 */
package com.ellevik.newplayer.classes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;
import android.widget.ImageView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageCache;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.cache.ImageWorker;
import com.ellevik.newplayer.cache.ImageWorker.ImageType;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

import java.lang.ref.WeakReference;

public final class BitmapWorkerTask extends AsyncTask<String, Void, PalettureDrawable> {
    private final WeakReference<ImageView> mImageReference;
    public final String mKey;
    private final String mPlaceholderKey;
    private final ImageType mImageType;
    private final boolean mSinglemode;
    private final ImageCache mImageCache;
	private long mAlbumId;
	private final ImageFetcher mWorker;
	
    public BitmapWorkerTask(Context ctx, 
    		ImageView imageView, ImageType imageType,
    		String key, boolean singlemode, String plckey) {
        mImageReference = new WeakReference<ImageView>(imageView);
        mImageType = imageType;
        mSinglemode = singlemode;
        mKey = key;
        mPlaceholderKey = plckey;
        mWorker = ImageFetcher.getInstance(ctx);
        mImageCache = mWorker.getImageCache();
    }

    @Override
    protected PalettureDrawable doInBackground(String... params) {
    	// 0 in single mode, where unsized disk and artwork loads are used; otherwise the grid cell
    	// size in pixels.
    	int newsize = mSinglemode ? 0 : mWorker.getResources().getDimensionPixelSize(R.dimen.grid_view_cell_size);
    	Bitmap bitmap = null;
    	BitmapDrawable drawable = null;
    	if(mImageType == ImageType.ALBUM)
		{
    		if ((mSinglemode) && (mKey != null) && (mImageCache != null) &&
	        		!isCancelled() && getAttachedImageView() != null){
	        	// In single mode, a plain bitmap already in memory is swapped for a
	        	// PalettureDrawable under the same key, mKey, because the ternary always picks
	        	// mKey here.
	        	bitmap = mImageCache.getBitmapFromMemCache(mKey);
	        	if(bitmap!=null){
	        		mImageCache.removeFromMemCache(mKey);
	        		PalettureDrawable palettura = new PalettureDrawable(
	        				mWorker.getResources(), bitmap, getPalette(bitmap));
	        		mImageCache.addDrawableToMemCache(mSinglemode ? mKey : 
	        			(mKey+mSinglemode), palettura);
	        		return palettura;
	        	}
	        }
    		
    		if ((mKey != null) && (mImageCache != null) &&
	        		!isCancelled() && getAttachedImageView() != null) {
    			bitmap = mSinglemode ? mImageCache.getBitmapFromDiskCache(mKey) : 
    			mImageCache.getSizedBitmapFromDiskCache(mKey, newsize);
    		}
    		
    		// Long.valueOf throws NumberFormatException on a non-numeric id. Negative ids skip the
    		// artwork lookup below.
    		mAlbumId = Long.valueOf(params[0]);
    		if((bitmap == null) && mImageType.equals(ImageType.ALBUM) && (mAlbumId >= 0L) && 
	        		(mKey != null) && !isCancelled()
	        		&& getAttachedImageView() != null && mImageCache != null){
	        	bitmap = mSinglemode ? mImageCache.getCachedArtwork(mWorker.getWorkerContext(),
	        			mKey, mAlbumId) :
	    			mImageCache.getSizedCachedArtwork(mWorker.getWorkerContext(),
		        			mKey, mAlbumId, newsize);
			}
    		
    		if((bitmap == null) && (mPlaceholderKey != null) && !isCancelled() && (mKey != null)
    				&& getAttachedImageView() != null){
    			
    			if(mSinglemode){
    				// Single mode looks up the grid's placeholder key so the header uses the same
    				// default artwork mark as the grid cell. It builds a full-size default for
    				// that mark, copies its palette, and stores it under mPlaceholderKey.
    				final BitmapDrawable bms = mImageCache.getDrawableFromMemCache(
							ImageFetcher.generatePlaceholderCacheKey(mKey, 
									mImageType, false));
	    			if((bms instanceof MarkedBitmapDrawable)){
	        			
	        			final Bitmap placeholder = mWorker.getDefaultArtworkforId(
	        				((MarkedBitmapDrawable)bms).getResMark());	        			
	        			MarkedBitmapDrawable pdf = 
	        				new MarkedBitmapDrawable(mWorker.getResources(),
		    					placeholder, ((MarkedBitmapDrawable)bms).getResMark());	        			
	
	        			pdf.setPalette(((MarkedBitmapDrawable)bms));
	        			mImageCache.removeFromMemCache(mPlaceholderKey);
	        			mImageCache.addDrawableToMemCache(mPlaceholderKey, pdf);	        			
	        			
	        			return pdf;
	    			} else {
	    				// Reuses the placeholder cached under mPlaceholderKey and computes its
	    				// palette only once.
	    				drawable = mImageCache.getDrawableFromMemCache(
	    						mPlaceholderKey);
	    				if((drawable != null) && (drawable instanceof MarkedBitmapDrawable)){
	    					if(((MarkedBitmapDrawable) drawable).hasPalette())
	    						return (MarkedBitmapDrawable)drawable;
	    					Palette p = getPalette(
    							drawable.getBitmap());
	    					((MarkedBitmapDrawable) drawable).setPalette(p);
	    					return (MarkedBitmapDrawable)drawable;
	    				} else {
		        			// If no placeholder is cached, the next marked default artwork gets a
		        			// palette and is cached under mPlaceholderKey.
		        			final MarkedBitmapDrawable bmd = 
		        				mWorker.getNextMarkedDefaultArtwork();
		        			if((mKey != null) && (mImageCache != null) && 
		        					!isCancelled()){
		        			Palette p = getPalette(
		        							bmd.getBitmap());
		        			bmd.setPalette(p);
		        			mImageCache.addDrawableToMemCache(mPlaceholderKey, bmd);
		        			return bmd;
		        			}
	        			}
	    			}
    			} else {
    				// Grid mode reuses a cached PalettureDrawable under the placeholder key, or
    				// else makes a random default sized to the grid cell.
    				drawable = mImageCache.getDrawableFromMemCache(
    						mPlaceholderKey);
        				if((drawable != null)&&(drawable instanceof PalettureDrawable))
        					return (PalettureDrawable)drawable;
        			final MarkedBitmapDrawable bmd = 
        				mWorker.getSizedMarkedRandomDefaultArtwork(newsize);
        			Palette p = getPalette(
        							bmd.getBitmap());
        			bmd.setPalette(p);
        			if((bmd != null) && (mKey != null) && (mImageCache != null)){
        				mImageCache.addDrawableToMemCache(mPlaceholderKey, bmd);
        				return bmd;
        				}
    			}
    		}
	    }
    	else if(mImageType == ImageType.PLAYLIST){
    		Cursor c = null;
    		if((mImageCache != null) && !isCancelled()
					&& getAttachedImageView() != null){
    				c = mWorker.GetCursorForPlaylist(
    							Long.valueOf(params[0]));
    				// A null cursor ends the task with no result; an empty cursor is closed first.
    				if(c == null)
    					return null;
    				if(c.getCount() == 0){
    					c.close();
    					return null;
    				}
    		}
			if((mImageCache != null) 
					&& !isCancelled() && getAttachedImageView() != null){
				
				// Header size in single mode, grid cell size otherwise; !mSinglemode is passed on
				// to the tile builder.
				final int size = mSinglemode ? 
						Utils.calculateHeaderImageSize(mWorker.getWorkerContext()) : 
							mWorker.getResources().getDimensionPixelSize(R.dimen.grid_view_cell_size);
				
    			bitmap = mWorker.createFourTileBitmapforCursor(
	        			c, size, !mSinglemode, params[0]);
    			c.close();
	        }    		
         	        
    		// Closes the cursor if the tile step was skipped.
    		if((c != null) && !c.isClosed())
    			c.close();
	    } else if(mImageType == ImageType.ARTIST){
	    	Cursor c = null;
	    	if((mKey != null) && (mImageCache != null) && !isCancelled()
	        		&& getAttachedImageView() != null){
	        	bitmap = mSinglemode ? mImageCache.getBitmapFromDiskCache(mKey) : 
	        			mImageCache.getSizedBitmapFromDiskCache(mKey, newsize);		            
	        }
	    	
	    	if((mImageCache != null) && !isCancelled()
					&& getAttachedImageView() != null){
	    		// The cursor is fetched only on a disk miss when a placeholder key exists.
	    		if((bitmap == null) && (mPlaceholderKey != null)){
	    			c = mWorker.GetCursorForArtist(
							Long.valueOf(params[0]));
						if(c == null)
							return null;
						if(c.getCount() == 0){
							c.close();
							return null;
						}
						
	    		}
	    	}
			
			if((mImageCache != null) && !isCancelled()
					&& getAttachedImageView() != null
					&& (c != null)){
				final int size = mSinglemode ? 
						Utils.calculateHeaderImageSize(mWorker.getWorkerContext()) : 
							mWorker.getResources().getDimensionPixelSize(R.dimen.grid_view_cell_size);
				
    			bitmap = mWorker.createFourTileBitmapforCursor(
	        			c, size, !mSinglemode, params[0]);
    			c.close();
				if((bitmap != null) && (mImageCache != null)){
					final PalettureDrawable tiles = 
					new PalettureDrawable(mWorker.getResources(), bitmap, getPalette(bitmap));
					// Artist tiles are cached under the placeholder key, not under mKey.
					mImageCache.addDrawableToMemCache(mPlaceholderKey, tiles);
					return tiles;
				}
	        }
    	
	    	if((c != null) && !c.isClosed())
	    		c.close();
	    } else if(mImageType == ImageType.GENRE){
	    	Cursor c = null;
	    	if((mImageCache != null) && !isCancelled()
					&& getAttachedImageView() != null){
	    		c = mWorker.GetCursorForGenre(
							Long.valueOf(params[0]));
				if(c == null)
					return null;
				if(c.getCount() == 0){
					c.close();
					return null;
				}
	    	}
			
			if((mImageCache != null) && !isCancelled()
					&& getAttachedImageView() != null){
				final int size = mSinglemode ? 
						Utils.calculateHeaderImageSize(mWorker.getWorkerContext()) : 
							mWorker.getResources().getDimensionPixelSize(R.dimen.grid_view_cell_size);
				
    			bitmap = mWorker.createFourTileBitmapforCursor(
	        			c, size, !mSinglemode, params[0]);
    			c.close();
	        }	    
	    	if((c != null) && !c.isClosed())
	    		c.close();
	    }
    	else if(mImageType == ImageType.ALBUM_ARTIST){
    		Cursor c = null;
    		if((mKey != null) && (mImageCache != null) && !isCancelled()
	        		&& getAttachedImageView() != null){
	        	bitmap = mSinglemode ? mImageCache.getBitmapFromDiskCache(mKey) : 
	        			mImageCache.getSizedBitmapFromDiskCache(mKey, newsize);		            
	        }
	    	
	    	if((mImageCache != null) && !isCancelled()
					&& getAttachedImageView() != null){
	    		if((bitmap == null) && (mPlaceholderKey != null)){
	    			// Unlike the other types, the raw params[0] string is passed rather than a
	    			// parsed long.
	    			c = mWorker.GetCursorForAlbumArtist(
							params[0]);
						if(c == null)
							return null;
						if(c.getCount() == 0){
							c.close();
							return null;
						}
						
	    		}
	    	}
			
			if((mImageCache != null) && !isCancelled()
					&& getAttachedImageView() != null
					&& (c != null)){
				final int size = mSinglemode ? 
						Utils.calculateHeaderImageSize(mWorker.getWorkerContext()) : 
							mWorker.getResources().getDimensionPixelSize(R.dimen.grid_view_cell_size);
				
    			bitmap = mWorker.createFourTileBitmapforCursor(
	        			c, size, !mSinglemode, params[0]);
    			c.close();
				if((bitmap != null) && (mImageCache != null)){
					final PalettureDrawable tiles = 
					new PalettureDrawable(mWorker.getResources(), bitmap, getPalette(bitmap));
					mImageCache.addDrawableToMemCache(mPlaceholderKey, tiles);
					return tiles;
				}
	        }
    	
	    	if((c != null) && !c.isClosed())
	    		c.close();
	    }
		// A bitmap from any branch becomes a PalettureDrawable cached under mKey in single mode,
		// or else under mKey + "false": key "abc" becomes "abcfalse", which keeps header and grid
		// entries apart.
		PalettureDrawable layerTwo = null;
    	if(bitmap != null){
    		layerTwo = new PalettureDrawable(
				mWorker.getResources(), bitmap, getPalette(bitmap));
    		mImageCache.addDrawableToMemCache(mSinglemode ? mKey :
    			(mKey+mSinglemode), layerTwo);
    	}
        return layerTwo;
    }

    @Override
    protected void onPostExecute(PalettureDrawable result) {
        // A cancelled task discards its result.
        if (isCancelled()) {
            result = null;
        }
        ImageView imageView = getAttachedImageView();
        // The view gets a fresh drawable built from the result, not the cached instance, and only
        // if the view is still bound to this task.
        if ((result != null) && (imageView != null)) {
            if (result instanceof MarkedBitmapDrawable) {
        		imageView.setImageDrawable(new MarkedBitmapDrawable(
        				mWorker.getResources(), (MarkedBitmapDrawable)result));
            } else {
            	imageView.setImageDrawable(new PalettureDrawable(mWorker.getResources(), result));
            }            
        } 
    }

    /**
     * Returns null when the view has been collected or now belongs to another task.
     */
    private final ImageView getAttachedImageView() {
        final ImageView imageView = mImageReference.get();
        final BitmapWorkerTask bitmapWorkerTask =
                ImageWorker.getBitmapWorkerTask(imageView);
        if (this == bitmapWorkerTask) {
            return imageView;
        }

        return null;
    }
    
    private Palette getPalette(Bitmap bm){
    	// Scaling to 64x64 without filtering means the palette is computed from 4,096 pixels
    	// whatever the source size.
    	Bitmap scaled = Bitmap.createScaledBitmap(bm, 64, 64, false);
    	return Palette.generate(scaled);
    }
}
