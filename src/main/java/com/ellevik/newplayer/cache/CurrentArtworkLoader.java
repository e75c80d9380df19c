/*
 * Keeps album artwork for the playback service's current, next and previous tracks, and hands each
 * result to registered listeners and to the service. pushUpdate compares the service's three ids
 * with the ones held. It reuses drawables and pending loads for ids still in the window, starts
 * loads for new ids and cancels leftover loads. ArtworkRequest runs on a single background thread,
 * finds a bitmap, builds a Palette and posts itself to ResponseHandler on the main looper, which
 * fills every slot whose id matches. The executor is shut down once no slot is waiting and is
 * recreated on the next load; setService must supply a service before loads are started.
 */
package com.ellevik.newplayer.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.util.LongSparseArray;
import android.support.v7.graphics.Palette;

import com.ellevik.newplayer.MediaPlaybackService;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CurrentArtworkLoader {

	/**
	 * Keyed by the listener's simple class name, so each class holds at most one registration.
	 * Weak references let listeners that are gone elsewhere be skipped when notifying.
	 */
	private HashMap<String, WeakReference<ImageLoaderCallback>> mCallbacks = new HashMap<String, WeakReference<ImageLoaderCallback>>();
	private static final int IMAGELOADED = 1;
	private static CurrentArtworkLoader sInstance;
	/**
	 * A null slot means its artwork is not loaded yet or its id is empty.
	 */
	private PalettureDrawable mCurrentArtwork, mNextArtwork, mPrevArtwork;
	/**
	 * Pending load for each slot; checkAndShutdown resets it to null once it is done or cancelled.
	 */
	private Future<?> mCurrentFuture = null, mNextFuture = null, mPrevFuture = null;
	private ExecutorService mExecutor;
	private ImageFetcher mFetcher;
	private ImageCache mCache;
	private ResponseHandler mCallbackHandeler;
	private MediaPlaybackService mService;
	/**
	 * -1 marks an empty slot, and every id starts that way.
	 */
	private long mCurrentId = -1, mNextId = -1, mPrevId = -1;
	private PrefsHolder mSettings;

	private CurrentArtworkLoader(Context ctx){
		mFetcher = ImageFetcher.getInstance(ctx);
		mCache = mFetcher.getImageCache();	
		mSettings = PrefsHolder.getInstance(ctx);
		mCallbackHandeler = new ResponseHandler();
	}
	
	/**
	 * Stores the application context, so the singleton never holds on to an activity.
	 */
	public final static CurrentArtworkLoader getInstance(Context context){
		if(sInstance == null){
			sInstance = new CurrentArtworkLoader(context.getApplicationContext());
		}
		return sInstance;
	}

	public void setService(MediaPlaybackService service){
		mService = service;
		// With no service and no listeners left, all loads are stopped and the executor is shut
		// down.
		if(mService == null && mCallbacks.isEmpty()){
			cancelAll();
		}
	}

	/**
	 * Images already loaded are replayed at once, before registering, so a late listener needn't
	 * wait for the next load.
	 */
	public void addCallback(ImageLoaderCallback callback){
		if(mCurrentArtwork != null)
			callback.OnCurrentImageLoaded(mCurrentArtwork);

		if(mNextArtwork != null)
			callback.OnNextImageLoaded(mNextArtwork);

		if(mPrevArtwork != null)
			callback.OnPrevImageLoaded(mPrevArtwork);

		String key = callback.getClass().getSimpleName();
		// Replaces any earlier listener of the same class.
		mCallbacks.remove(key);
		WeakReference<ImageLoaderCallback> rflist = new WeakReference<ImageLoaderCallback>(callback);
		mCallbacks.put(key, rflist);
	}
	
	public void removeCallback(ImageLoaderCallback callback){	
		mCallbacks.remove(callback.getClass().getSimpleName());
	}
	
	/**
	 * Example: the old window is prev 3, current 4, next 5, and the service moves on to prev 4,
	 * current 5, next 6. Current 5 takes the old next drawable and prev 4 takes the old current
	 * one. Only 6 starts a new load, and the future kept for id 3 is cancelled at the end.
	 */
	public void pushUpdate(){
		if(mService != null){						
			long newCurrentId = mService.getAudioId();
			long newNextId = mService.pollNext();
			long newPrevId = mService.pollPrev();
			if(newCurrentId != mCurrentId || newNextId != mNextId || newPrevId != mPrevId){
				// Snapshot of the old window keyed by id, taken before the ids are overwritten.
				LongSparseArray<PalettureDrawable> images = new LongSparseArray<PalettureDrawable>();
				LongSparseArray<Future<?>> futures = new LongSparseArray<Future<?>>();
				if(mCurrentId != -1){
					images.put(mCurrentId, mCurrentArtwork);
					futures.put(mCurrentId, mCurrentFuture);
				}
				if(mNextId != -1){
					images.put(mNextId, mNextArtwork);
					futures.put(mNextId, mNextFuture);
				}
				if(mPrevId != -1){
					images.put(mPrevId, mPrevArtwork);
					futures.put(mPrevId, mPrevFuture);
				}
				mCurrentId = newCurrentId;
				mNextId = newNextId;
				mPrevId = newPrevId;
				mCurrentArtwork = images.get(mCurrentId);
				if(mCurrentArtwork != null){
					onCurrentArtLoaded(mCurrentArtwork);
				}else{
					// A load still running for the same id is adopted and taken out of the map, so
					// the cancel loop below leaves it running.
					mCurrentFuture = futures.get(mCurrentId);
					if(mCurrentFuture == null || mCurrentFuture.isCancelled()){
						loadCurrentArtwork();
					}else{
						futures.remove(mCurrentId);
					}
				}
				mNextArtwork = images.get(mNextId);
				if(mNextArtwork != null){
					onNextArtLoaded(mNextArtwork);
				}else{
					mNextFuture = futures.get(mNextId);
					if(mNextFuture == null || mNextFuture.isCancelled()){
						loadNextArtwork();
					}else{
						futures.remove(mNextId);
					}
				}
				mPrevArtwork = images.get(mPrevId);			
				if(mPrevArtwork != null){
					onPrevArtLoaded(mPrevArtwork);
				}else{
					mPrevFuture = futures.get(mPrevId);
					if(mPrevFuture == null || mPrevFuture.isCancelled()){
						loadPrevArtwork();
					}else{
						futures.remove(mPrevId);
					}
				}
				// Futures left in the map belong to ids that left the window or whose image was
				// reused. Cancelling them stops work that no slot will take.
				int size = futures.size();
				for(int i=0; i<size; i++){
					Future<?> f = futures.valueAt(i);
					if(f != null)
						f.cancel(true);
				}
			}
		}
	}
	
	/**
	 * Needs a service set beforehand. It reloads only the next slot, and only when the next id
	 * changed.
	 */
	public void updateNext(){
		long NextId = mService.pollNext();
		if(mNextId != NextId){
			mNextId = NextId;
			loadNextArtwork();
		}
	}
	
	public void updatePrev(){
		long PrevId = mService.pollPrev();
		if(mPrevId != PrevId){
			mPrevId = PrevId;
			loadPrevArtwork();
		}
	}
	
	public void requestReload(){
		if(mService != null){
			// With every id cleared, pushUpdate sees all three as new and loads them again instead
			// of reusing old drawables.
			mCurrentId = mNextId = mPrevId = -1;
			cancelAll();
			pushUpdate();
		}
	}

	public PalettureDrawable getCurrentArtwork(){
		return mCurrentArtwork;
	}   

	public PalettureDrawable getNextArtwork(){
		return mNextArtwork;
	}

	public PalettureDrawable getPreviousArtwork(){
		return mPrevArtwork;
	}

	/**
	 * Returns null for an id outside the window. If one id fills several slots, current wins, then
	 * next.
	 */
	public PalettureDrawable getArtworkById(long id){
		if(id == mCurrentId)
			return mCurrentArtwork;
		if(id == mNextId)
			return mNextArtwork;
		if(id == mPrevId)
			return mPrevArtwork;
		return null;
	}

	public long getCurrentItemId(){
		return mCurrentId;
	}   

	public long getNextItemId(){
		return mNextId;
	}

	public long getPreviousItemId(){
		return mPrevId;
	}
	
	public boolean isLoading(){
		return mCurrentArtwork == null && mCurrentFuture != null;
	}
	
	/**
	 * Only loads still running count here; done or cancelled ones do not.
	 */
	public boolean isLoadingPrevOrNext(){
		return (mPrevArtwork == null && mPrevFuture != null && !mPrevFuture.isDone() && !mPrevFuture.isCancelled()) ||
				(mNextArtwork == null && mNextFuture != null && !mNextFuture.isDone() && !mNextFuture.isCancelled());
	}

	private void loadCurrentArtwork(){
		mCurrentArtwork = null;
		if(mCurrentFuture != null){
			mCurrentFuture.cancel(true);
		}
		// The current slot takes album, artist, path and album id straight from the service, so it
		// relies on mCurrentId being the service's playing track.
		String Key = ImageFetcher.generateAlbumCacheKey(mService.getAlbumName(), mService.getArtistName());
		String Path = mService.getData();
		ArtworkRequest request = new ArtworkRequest(
				Key, mService.getAlbumId(), mCurrentId, mFetcher, mCache, Path, 
				mCallbackHandeler, mSettings.preferTrackArtwork(), mSettings.enableCyrillicTagsRecog());
		mCurrentFuture = getExecutor().submit(request);		
	}

	private void loadNextArtwork(){
		mNextArtwork = null;
		if(mNextFuture != null){
			mNextFuture.cancel(true);
		}
		// A negative id means there is no neighbour, so no request is queued.
		if(mNextId < 0){    	 
			mNextFuture = null;
		}else{
			// A null key and path make the request look these up itself from MediaStore by track
			// id.
			ArtworkRequest request = new ArtworkRequest(
					null, -1, mNextId, mFetcher, mCache, null, 
					mCallbackHandeler, mSettings.preferTrackArtwork(), mSettings.enableCyrillicTagsRecog());
			mNextFuture = getExecutor().submit(request);		
		}
	}

	private void loadPrevArtwork(){
		mPrevArtwork = null;
		if(mPrevFuture != null){
			mPrevFuture.cancel(true);
		}
		if(mPrevId < 0){
			mPrevFuture = null;
		}else{
			ArtworkRequest request = new ArtworkRequest(
					null, -1, mPrevId, mFetcher, mCache, null, 
					mCallbackHandeler, mSettings.preferTrackArtwork(), mSettings.enableCyrillicTagsRecog());
			mPrevFuture = getExecutor().submit(request);		
		}
	}

	public void cancelAll(){
		mCurrentId = mNextId = mPrevId = -1;
		mCurrentArtwork = null;
		mNextArtwork = null;
		mPrevArtwork = null;
		if(mCurrentFuture != null){
			mCurrentFuture.cancel(true);
			mCurrentFuture = null;
		}
		if(mNextFuture != null){
			mNextFuture.cancel(true);
			mNextFuture = null;
		}
		if(mPrevFuture != null){
			mPrevFuture.cancel(true);
			mPrevFuture = null;
		}
		// Drops results already posted to the main thread, so cancelled loads are never delivered.
		mCallbackHandeler.removeCallbacksAndMessages(null);
		if(mExecutor != null){
			mExecutor.shutdownNow();
		}
	}

	/**
	 * Sends every loaded image again to each live listener, in the order previous, current, next.
	 */
	public void recall(){
		Iterator<WeakReference<ImageLoaderCallback>> reflisteners = mCallbacks.values().iterator();
		WeakReference<ImageLoaderCallback> reflistener;
		ImageLoaderCallback client;
		while(reflisteners.hasNext()){
			reflistener = reflisteners.next();
			client = reflistener.get();
			if(client != null){
				if(mPrevArtwork != null)
					client.OnPrevImageLoaded(mPrevArtwork);
				if(mCurrentArtwork != null)
					client.OnCurrentImageLoaded(mCurrentArtwork);
				if(mNextArtwork != null)
					client.OnNextImageLoaded(mNextArtwork);
			}
		}
	}

	private class ResponseHandler extends Handler{    	

		public ResponseHandler(){
			// Bound to the main looper, so slot updates and listener calls from loads happen on
			// the main thread.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case IMAGELOADED:{
				ArtworkRequest img = (ArtworkRequest)msg.obj;
				msg.obj = null;
				// Checked against all three slots, so one result can fill several slots with the
				// same id. A result for an id that has left the window is dropped.
				if(img.mId == mCurrentId){
					onCurrentArtLoaded(img.mImage);
				}
				if(img.mId == mNextId){
					onNextArtLoaded(img.mImage);
				}
				if(img.mId == mPrevId){
					onPrevArtLoaded(img.mImage);
				}
				break;
			}
			}
		}

	}

	private void onCurrentArtLoaded(final PalettureDrawable d){	
		mCurrentArtwork = d;
		Iterator<WeakReference<ImageLoaderCallback>> reflisteners = mCallbacks.values().iterator();
		WeakReference<ImageLoaderCallback> reflistener;
		ImageLoaderCallback client;
		while(reflisteners.hasNext()){
			reflistener = reflisteners.next();
			client = reflistener.get();
			if(client != null){
				client.OnCurrentImageLoaded(mCurrentArtwork);
			}
		}
		
		// Only a current-slot result notifies the service.
		if(mService != null){
			mService.onArtworkReady();						    	
		}
		
		checkAndShutdown();
	}

	private void onNextArtLoaded(final PalettureDrawable d){
		mNextArtwork = d;
		Iterator<WeakReference<ImageLoaderCallback>> reflisteners = mCallbacks.values().iterator();
		WeakReference<ImageLoaderCallback> reflistener;
		ImageLoaderCallback client;
		while(reflisteners.hasNext()){
			reflistener = reflisteners.next();
			client = reflistener.get();
			if(client != null){
				client.OnNextImageLoaded(mNextArtwork);
			}
		}
		checkAndShutdown();
	}

	private void onPrevArtLoaded(final PalettureDrawable d){
		mPrevArtwork = d;
		Iterator<WeakReference<ImageLoaderCallback>> reflisteners = mCallbacks.values().iterator();
		WeakReference<ImageLoaderCallback> reflistener;
		ImageLoaderCallback client;
		while(reflisteners.hasNext()){
			reflistener = reflisteners.next();
			client = reflistener.get();
			if(client != null){
				client.OnPrevImageLoaded(mPrevArtwork);
			}
		}
		checkAndShutdown();
	}    
	
	private static Palette getPalette(Bitmap bm){
		// The Palette is computed from a 64x64 unfiltered copy instead of the full bitmap.
		Bitmap smbm = Bitmap.createScaledBitmap(bm, 64, 64, false);
		return Palette.generate(smbm);
	}

	private void checkAndShutdown(){
		if(mCurrentFuture != null){
			if(mCurrentFuture.isDone() || mCurrentFuture.isCancelled()){
				mCurrentFuture = null;
			}
		}


		if(mNextFuture != null){
			if(mNextFuture.isDone() || mNextFuture.isCancelled()){
				mNextFuture = null;
			}
		}


		if(mPrevFuture != null){
			if(mPrevFuture.isDone() || mPrevFuture.isCancelled()){
				mPrevFuture = null;
			}
		}

		// Once no slot waits, the thread is released; getExecutor builds a new one on the next
		// load.
		if(mCurrentFuture == null && mNextFuture == null && mPrevFuture == null && mExecutor != null){
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	private ExecutorService getExecutor(){
		if(mExecutor == null || mExecutor.isShutdown())
			mExecutor = Executors.newSingleThreadExecutor();
		return mExecutor;
	}

	/**
	 * Runs on the executor thread. It leaves its result in mImage and sends itself to mResponder,
	 * which reads mId and mImage.
	 */
	static final class ArtworkRequest implements Runnable{
		private String mKey;
		private String mPath;
		private long mAlbumId, mId;
		private PalettureDrawable mImage;
		private ImageFetcher mFetcher;
		private ImageCache mCache;
		private Handler mResponder;
		private boolean mExtractMeta, mDecodeCyrillic;

		public ArtworkRequest(String key, long albumId, long Id,
				ImageFetcher fether, ImageCache cache, 
				String Path,
				Handler resposeHandler, boolean extractor, boolean Cyrillic){
			mKey = key;
			mAlbumId = albumId;
			mFetcher = fether;
			mCache = cache;
			mResponder = resposeHandler;
			mPath = Path;
			mExtractMeta = extractor;
			mDecodeCyrillic = Cyrillic;
			mId = Id;
		}

		@Override
		public void run() {
			if(mId < 0)
				return;
			Bitmap art = null;
			// Neighbour requests arrive without a key and fill key, path and album id from
			// MediaStore here.
			if(mKey == null){
				rsolverArtvorkData();
			}
			// cancel(true) interrupts this thread, so each check returns early without posting
			// anything.
			if ( Thread.currentThread().isInterrupted() ) {
				return;
			}   
			// The default artwork, chosen by track id, is used when the lookup found no row and
			// the key is still null. It is also used when the id equals Long.MAX_VALUE minus the
			// path's absolute hash and the key contains "Stream".
			if(mKey == null || (mPath != null && mId == Long.MAX_VALUE - Math.abs(mPath.hashCode()) && mKey.contains("Stream"))){
				art = mFetcher.getDefaultArtworkById(mId);
				if ( Thread.currentThread().isInterrupted() ) {
					return;
				}

				Palette p = getPalette(art);
				if ( Thread.currentThread().isInterrupted() ) {
					return;
				}
				mImage = new PalettureDrawable(mFetcher.getResources(), art, p);
				
				final Message resp = mResponder.obtainMessage(IMAGELOADED, this);
				resp.sendToTarget();
			}else{
				// Sources are tried in order: the embedded picture (only when preferTrackArtwork
				// is set), the disk cache by key, the artwork file by album id, and the default
				// artwork by album id.
				if(mExtractMeta){
					art = extractCurrentAlbumArt();
				}	
				if ( Thread.currentThread().isInterrupted() ) {
					// A bitmap extracted before the cancel is recycled, since nothing will use it.
					if(art != null)
						art.recycle();
					return;
				}
				if(art == null)
					art = mCache.getBitmapFromDiskCache(mKey);
				if(art == null){
					art = mCache.getArtworkFromFile(mFetcher.getWorkerContext(), mAlbumId);
				}
				if ( Thread.currentThread().isInterrupted() ) {
					return;
				}

				if(art == null){
					art = mFetcher.getDefaultArtworkById(mAlbumId);
				}
				if ( Thread.currentThread().isInterrupted() ) {
					return;
				}  
				Palette p = getPalette(art);

				if ( Thread.currentThread().isInterrupted() ) {
					return;
				}  
				mImage = new PalettureDrawable(mFetcher.getResources(), art, p);
				
				final Message resp = mResponder.obtainMessage(IMAGELOADED, this);
				resp.sendToTarget();
			}   	

		}    	 

		/**
		 * Returns null when there is no path, the file does not exist, or the retriever throws;
		 * such exceptions are ignored.
		 */
		private Bitmap extractCurrentAlbumArt(){
			Bitmap bitmap = null;
			if(mPath != null){
				File musfile = new File(mPath);
				if(musfile.exists()){
					MediaMetadataRetriever MMDR = new MediaMetadataRetriever();
					try{
						MMDR.setDataSource(mPath);
						byte [] data = MMDR.getEmbeddedPicture();
						bitmap = mFetcher.decodeBinnaryData(data);
					}catch(Exception e){

					}finally{
						try{ MMDR.release(); }catch(Exception e){ }
					}	
				}
			}
			return bitmap;
		}
		
		private void rsolverArtvorkData() {
			final String[] CursorCols = new String[]{
					AudioColumns.ARTIST,
					AudioColumns.ALBUM,	      		 
					AudioColumns.DATA,
					AudioColumns.ALBUM_ID
			};               
	         final ContentResolver resolver = mFetcher.getWorkerContext().getContentResolver();

	         // Looks up the single audio row with this id; the indexes read below follow the order
	         // of CursorCols.
	         final Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, CursorCols, "_id=" + mId, null, null);

	         if (c != null) {	            	
	        	 if(c.moveToFirst()){
	        		 mAlbumId = c.getLong(3);
	        		 mPath = c.getString(2);
					// With the Cyrillic option set, album and artist are decoded before they form
					// the cache key, so the key matches the one built for the current slot.
					String album = mDecodeCyrillic ? EncodingUtils.checkAndDecodeIfNeeded(c.getString(1), null, null) : c.getString(1);
	   	      		mKey = ImageFetcher.generateAlbumCacheKey(album, 
	   	      				mDecodeCyrillic ? EncodingUtils.checkAndDecodeIfNeeded(c.getString(0),null,null) : c.getString(0));
	   	      }
	        	 c.close();
	         }
	      }  
	}
	
	/**
	 * These methods are called on the main thread from ResponseHandler, and on the caller's thread
	 * from addCallback, recall and pushUpdate.
	 */
	public interface ImageLoaderCallback{
		public void OnCurrentImageLoaded(PalettureDrawable d);
		public void OnNextImageLoaded(PalettureDrawable d);
		public void OnPrevImageLoaded(PalettureDrawable d);
	}
}
