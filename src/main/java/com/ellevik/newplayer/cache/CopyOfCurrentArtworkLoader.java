/*
 * Keeps one app-wide loader for the current album's artwork and passes the results to registered
 * callbacks. When the album id changes or a reload is forced, `pushUpdate` cancels any earlier
 * request and submits an `ArtworkRequest` to a single-thread executor. The worker tries these
 * sources in order: the track's embedded picture (only for forced loads), the disk cache, an
 * artwork file for the album id, and finally a default image. It posts the bitmap and later its
 * palette to a handler on the main looper. That handler drops results whose id no longer matches
 * `mCurrentId`, then notifies the callbacks and the service.
 */
package com.ellevik.newplayer.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.graphics.Palette;

import com.ellevik.newplayer.MediaPlaybackService;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CopyOfCurrentArtworkLoader {
	
	/**
	 * Receives the bitmap as soon as it is decoded, then the drawable with its palette once that
	 * has been computed.
	 */
	public static interface LoaderCallback {

	    public void OnImageLoaded(Bitmap image);
	    public void OnPaletteLoaded(PalettureDrawable palette);
	    
	}
	
	/**
	 * These are the `msg.what` codes on `ResponseHandler`; both messages carry the
	 * `ArtworkRequest` as `msg.obj`.
	 */
	private static final int IMAGELOADED = 1;
	private static final int PALETTELOADED = 2;
	
	
	private ExecutorService mExecutor;
	
	private ImageFetcher mFetcher;
	private ImageCache mCache;
	private Future<?> mPendingFuture; 
	private PalettureDrawable mArtwork;

	private Bitmap mTempRes;
	/**
	 * Keyed by the callback's simple class name, so a second callback of the same class replaces
	 * the first. Weak references let a callback be collected without removal, after which it is
	 * skipped.
	 */
	private HashMap<String, WeakReference<LoaderCallback> > mCallbacks = new HashMap<String,  WeakReference<LoaderCallback> >();
	/**
	 * Album id whose results are accepted; -1 means none, so the next `pushUpdate` for any real id
	 * loads.
	 */
	private long mCurrentId = -1;
	private PrefsHolder mSettings;
	
	private ResponseHandler mCallbackHandeler;
	
	//Null if no play back service is running currently.
	private MediaPlaybackService mService;
	
	private static CopyOfCurrentArtworkLoader sInstance;
	
	private CopyOfCurrentArtworkLoader(Context ctx) {
		mFetcher = ImageFetcher.getInstance(ctx);
		mCache = ImageCache.getInstance(ctx);
		mSettings = PrefsHolder.getInstance(ctx);
		mCallbackHandeler = new ResponseHandler();
		if (!mFetcher.isInitialized()) {
			mFetcher.setImageCache(mCache);
		}
	}
	
	/**
	 * Holds the application context rather than the caller's context.
	 */
	public static final CopyOfCurrentArtworkLoader getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CopyOfCurrentArtworkLoader(context.getApplicationContext());
		}
		return sInstance;
	}
	
	/**
	 * Passing null while no callbacks are registered stops all loading, because nothing would
	 * receive the result.
	 */
	public void setService(MediaPlaybackService service) {
		this.mService = service;
		if (mService == null && mCallbacks.isEmpty()) {
			cancelAll();
		}
	}
	
	/**
	 * Replays the current state at once: the finished artwork gives both the image and the
	 * palette, while a bitmap whose palette is still pending gives only the image.
	 */
	public void addCallback(LoaderCallback callback) {

		if (mArtwork != null) {
			callback.OnImageLoaded(mArtwork.getBitmap());
			callback.OnPaletteLoaded(mArtwork);
		} else {
			if (mTempRes != null) {
				callback.OnImageLoaded(mTempRes);
			}
		}
		String key = callback.getClass().getSimpleName();
		mCallbacks.remove(key);
		WeakReference<LoaderCallback> rflist = new WeakReference<LoaderCallback>(callback);
		mCallbacks.put(key, rflist);
	}
	
	public void removeCallback(LoaderCallback callback) {
		mCallbacks.remove(callback.getClass().getSimpleName());
	}
	
	/**
	 * Only when `force` is set is the path passed on, so embedded-picture extraction runs only for
	 * forced loads. A repeated id without force is ignored.
	 */
	public void pushUpdate(String albumName,long albumId,String artistName,  String Path, boolean force) {
		
		if (albumId != mCurrentId || force) {
			mCurrentId = albumId;

			loadArtwork(albumName, albumId, artistName,force?Path:null);
		}
	}
	
	public void requestReload() {
		
		if (mService!=null) {
			
			// Resetting the id makes `pushUpdate` pass its id check even when `preferTrackArtwork`
			// is false.
			mCurrentId = -1;
			this.pushUpdate(mService.getAlbumName(), mService.getAlbumId(), mService.getArtistName(), mService.getData(),mSettings.preferTrackArtwork());
		}
	}
	
	public PalettureDrawable getArtwork() {
		return mArtwork;
	}
	
	/**
	 * Stays true after the bitmap arrives, until the palette is in.
	 */
	public boolean isLoading() {
		return (mArtwork==null && mPendingFuture!=null);
	}
	
	private void loadArtwork(String albumName, long albumId, String artistName, String Path) {
		
		cancelPending();
		String Key = ImageFetcher.generateAlbumCacheKey(albumName, artistName);
		ArtworkRequest request = new ArtworkRequest(Key,albumId,mFetcher, mCache,Path,mCallbackHandeler);
		mPendingFuture = getExecutor().submit(request);
	}
	
	private void cancelPending() {
		this.mArtwork = null;
		this.mTempRes = null;
		// Drops any result messages still queued from the old request, so stale images are not
		// delivered after the cancel.
		this.mCallbackHandeler.removeCallbacksAndMessages(null);
		if (mPendingFuture!=null) {
			// Interrupting lets the worker notice the cancel at its `Thread.interrupted` checks
			// and recycle its bitmap.
			mPendingFuture.cancel(true);
			mPendingFuture = null;
		}
	}
	
	/**
	 * Shuts down the executor without clearing its reference. `getExecutor` creates a new one
	 * because `isShutdown` is then true.
	 */
	public void cancelAll() {
		mCurrentId = -1;
		this.mArtwork = null;
		this.mTempRes = null;
		this.mCallbackHandeler.removeCallbacksAndMessages(null);
		if (mExecutor!=null) {
			mExecutor.shutdownNow();
		}
		mPendingFuture = null;
	}
	
	private void onPaletteLoaded(PalettureDrawable pd,long id) {
		mTempRes = null;
		// A result for an album that is no longer current is discarded, although `mTempRes` is
		// still cleared.
		if (this.mCurrentId == id) {
			this.mArtwork = pd;
			propagatePalette();
			if (mService !=null) {
				mService.onArtworkReady();
			}
		}
		checkAndShutdown();
	}
	
	/**
	 * Keeps the bitmap as interim state so that a late `addCallback` can receive it before the
	 * palette is ready.
	 */
	private void onDrawableLoaded(BitmapDrawable d,long id) {
		
		if (mCurrentId == id) {
			mTempRes = d.getBitmap();
			propagateBitmap(mTempRes);
		}
		checkAndShutdown();
	}
	
	
	private void propagateBitmap(Bitmap image) {
		for(Iterator<WeakReference<LoaderCallback>> reflisteners = mCallbacks.values().iterator();reflisteners.hasNext();) {
			WeakReference<LoaderCallback> reflistener = reflisteners.next();
			LoaderCallback client = reflistener.get();
			if (client!=null) {
				client.OnImageLoaded(image);
			}
		}
	}
	
	private void propagatePalette() {

		for(Iterator<WeakReference<LoaderCallback>> reflisteners = mCallbacks.values().iterator();reflisteners.hasNext();) {
			WeakReference<LoaderCallback> reflistener = reflisteners.next();
			LoaderCallback client = reflistener.get();

			if (client!=null) {
				client.OnPaletteLoaded(mArtwork);
			}
		}			
	}
	
	/**
	 * Shrinks the bitmap to 64x64 first, so palette generation works on far fewer pixels.
	 */
	private static Palette getPalette(final Bitmap bm) {

		Bitmap scaledbitmap = Bitmap.createScaledBitmap(bm, 64, 64, false);

		return Palette.generate(scaledbitmap);
		
	}
	
	/**
	 * Releases the executor thread only when no request is still running. A future that is not
	 * done yet keeps the executor alive for the next submit.
	 */
	private void checkAndShutdown() {
		if (mPendingFuture!=null && mPendingFuture.isDone()) {
			mPendingFuture = null;
		}
		
		if (mPendingFuture==null && mExecutor!=null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}

	}
	
	private ExecutorService getExecutor() {
		if (mExecutor==null || mExecutor.isShutdown()) {
			mExecutor = Executors.newSingleThreadExecutor();
		}
		return mExecutor;
	}
	
	/**
	 * Runs on the executor thread and reports back only through `mResponder` messages.
	 */
	static final class ArtworkRequest implements Runnable {

		private String mKey;
		private long mId;
		private ImageFetcher mFetcher;
		private ImageCache mCache;
		private PalettureDrawable mImage;
		private Handler mResponder;
		private String mPath;
		
		
		public ArtworkRequest(String key, long albumId,ImageFetcher fether,ImageCache cache,String path,Handler resposeHandler) {
			mKey = key;
			mId = albumId;
			mFetcher = fether;
			mCache = cache;
			mResponder = resposeHandler;
			mPath = path;

		}
		
		/**
		 * Note that `Thread.interrupted` clears the flag, so each check only sees an interrupt
		 * that arrived since the previous check. When interrupted, the bitmap is recycled because
		 * no message will hand it to anyone.
		 */
		@Override
		public void run() {
			
			Bitmap art = null;
			
			if (mPath!=null) {
				art = extractCurrentAlbumArt();
			}
			
			if (Thread.interrupted()) {
				if (art!=null) {
					art.recycle();
				}
				
			} else {

				if (art==null) {
					// Without a path, or when extraction yields nothing, the cache is consulted by
					// the album/artist key and then by album id.
					art = mCache.getBitmapFromDiskCache(mKey);
				}
				if (art==null) {
					 art = mCache.getArtworkFromFile(mFetcher.getWorkerContext(), mId);
				}
				
				if(Thread.interrupted()) {
					if (art!=null) {
						art.recycle();
					}
					
				} else {
					
					if (art==null) {
						art = mFetcher.getNextDefaultArtwork(); 
					}
					
					if (art!=null) {
						
						if (Thread.interrupted()) {
							art.recycle();
						} else {
							mImage = new PalettureDrawable(mFetcher.getResources(),art);
	
							// Removes an undelivered image message still in the shared handler's
							// queue, so only the newest one is pending.
							mResponder.removeMessages(IMAGELOADED);
							Message imgresp = mResponder.obtainMessage(IMAGELOADED,this);
							imgresp.sendToTarget();
							
							// The image message goes out before this slow step, so clients can
							// show the artwork before its colours are known.
							Palette p = getPalette(art);
							
							if (!Thread.interrupted()) {				
								mImage.setPalette(p);
								
								mResponder.removeMessages(PALETTELOADED);
								Message palresp = mResponder.obtainMessage(PALETTELOADED,this);
								palresp.sendToTarget();
								

							}			
						}

					}

				}

			}

		}
		
		public long getId() {
			return mId;
		}

		public PalettureDrawable getImage() {
			return mImage;
		}
		
		/**
		 * Returns null when the file is missing or when `setDataSource` or decoding throws. The
		 * retriever is released in every case.
		 */
		private Bitmap extractCurrentAlbumArt() {

		    File musfile = new File(mPath);
		    
		    
		    if (musfile.exists()) {

		    	MediaMetadataRetriever MMDR = new MediaMetadataRetriever();
		    	
		    	try {


		    		
		    		MMDR.setDataSource(mPath);
		    

		    		byte[] data = MMDR.getEmbeddedPicture();

		    		return mFetcher.decodeBinnaryData(data);
		    		
		    		
		    	}catch(Exception e){
		    		return null;
		    	}finally {
		    		MMDR.release();
		    	}	
		    }

		    return null;

		  }

		
		
	}
	
	/**
	 * Bound to the main looper, so every callback and `onArtworkReady` runs on the UI thread.
	 */
	private class ResponseHandler extends Handler {
		
		public  ResponseHandler () {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
			
				case IMAGELOADED:
					ArtworkRequest img = (ArtworkRequest)msg.obj;
					onDrawableLoaded(img.getImage(), img.getId());
					break;
					
				case PALETTELOADED:
					ArtworkRequest pimg = (ArtworkRequest)msg.obj;
					onPaletteLoaded(pimg.getImage(), pimg.getId());
					break;
			}
		}
	}
	

}
