/*
 * Downloads album cover art and artist pictures in a background service, using URLs from a
 * separately installed companion package whose class is loaded by reflection in onCreate.
 * onStartCommand turns intent actions into messages for RequestHandler, which runs on its own
 * HandlerThread. Bulk jobs open a MediaStore cursor and post one NEXT message per row, while
 * single requests carry artist, album and id in a Bundle. Each fetched bitmap goes into the
 * ImageFetcher caches and is announced by broadcast. onJobDone stops the service once no bulk job
 * is flagged and no single request is queued, and onDestroy clears the shared mass-load flags and
 * quits the thread.
 */
package com.ellevik.newplayer.coverart;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.ellevik.newplayer.cache.ImageCache;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PluginUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.SharedPreferencesCompat;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.settings.PrefsHolder;

import java.lang.reflect.Method;

public class CoverArtWorkerService extends Service {
    /**
     * Intent extra keys for a DOWNLOADTHIS request. ALBUM_ID is also the long extra put on
     * outgoing broadcasts by notifyChange.
     */
    public static final String ARTIST = "com.ellevik.newplayer.download.artistname";
    public static final String ALBUM = "com.ellevik.newplayer.download.albumname";
    public static final String ALBUM_ID = "com.ellevik.newplayer.download.album_id_downloaded";
    /**
     * Broadcast actions sent after each lookup, whether or not a bitmap was obtained.
     */
    public static final String IMAGEDOWNLOADED = "com.ellevik.newplayer.download.imagedownloaded";
    public static final String ARTISTDOWNLOADED = "com.ellevik.newplayer.download.artistimagedownloaded";
    public static final String REQUESTEDIMAGEDOWNLOADED = "com.ellevik.newplayer.download.requested_imagedownloaded";
    /**
     * Actions accepted by onStartCommand; any other action is ignored and only START_NOT_STICKY is
     * returned.
     */
    public static final String DOWNLOADALL = "com.ellevik.newplayer.download_everything";
    public static final String DOWNLOADALLART = "com.ellevik.newplayer.download_everythingart";
    public static final String DOWNLOADTHIS = "com.ellevik.newplayer.download.this";
    public static final String STOPLOADING = "com.ellevik.newplayer.download.stop";
    public static final String STOPLOADINGART = "com.ellevik.newplayer.download.artstop";
    PrefsHolder mSettings;
    private RequestHandler mDownloadHandler;
    private ImageFetcher mImageFetcher;
    /**
     * Message codes for RequestHandler. INIT opens a cursor, NEXT handles one row and reposts
     * itself, and RELEAZE closes the cursor and ends that chain.
     */
    private static final int INIT_ALBUMS = 1;
    private static final int INIT_ARTISTS = 2;
    private static final int NEXT_ALBUM = 3;
    private static final int NEXT_ARTIST = 4;
    private static final int SINGLE_IMAGE = 5;
    private static final int RELEAZE_ALBUMS = 6;
    private static final int RELEAZE_ARTISTS = 7;
    
    /**
     * These reflection handles are filled only when the companion package exists and its signature
     * matches; otherwise they stay null.
     */
    private Class<?> mAlbumArtParserclazz;
    private Method mAlbumArtGetter;
    private Method mArtistPicGetter;
    private Object mAlbumArtParser;
    
    /**
     * Holds the mass_load_covers and mass_load_artpics flags; this class only ever writes false to
     * them.
     */
    private SharedPreferences mDownloadPrefs;
    private ImageCache mImageCache;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSettings = PrefsHolder.getInstance(this);
        // Downloads and sleeps run on this background-priority thread, so onStartCommand on the
        // main thread never blocks.
        HandlerThread WorkerThread = new HandlerThread("CoverArtDowLoaderThread", Process.THREAD_PRIORITY_BACKGROUND);
        WorkerThread.start();
        mDownloadHandler = new RequestHandler(WorkerThread.getLooper());
        // MODE_MULTI_PROCESS lets another process see the flags written here.
        mDownloadPrefs = getSharedPreferences("ImgLoader", Context.MODE_MULTI_PROCESS);
        mImageFetcher = ImageFetcher.getInstance(getApplicationContext());
        mImageCache = mImageFetcher.getImageCache();
        Context ctx = null;
		try {
			// The plugin code is loaded only when its signing certificate matches this app's,
			// since CONTEXT_INCLUDE_CODE runs that package's classes in this process.
			if (getPackageManager().checkSignatures(getPackageName(), "com.ellevik.coverdownloader")
					== PackageManager.SIGNATURE_MATCH) {
				ctx = createPackageContext("com.ellevik.coverdownloader", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			} else {
				Log.w("CoverArtWorker", "No Plugin found");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("CoverArtWorker", "No Plugin found");
		}
		if (ctx != null) {
			try {
				mAlbumArtParserclazz = ctx.getClassLoader().loadClass(
						"com.ellevik.coverdownloader.AlbumArtParser");
				mAlbumArtParser = PluginUtils.instantiate(mAlbumArtParserclazz);
				mAlbumArtGetter = PluginUtils.getMethod(mAlbumArtParserclazz,
						"getImage", String.class, String.class);
				mArtistPicGetter = PluginUtils.getMethod(mAlbumArtParserclazz,
						"getArtistImage", String.class);
			} catch (Exception e) {
				Log.w("CoverArtWorker", "Failed to load class: " + e.getMessage());
				stopSelf();
			}
		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getAction().equals(DOWNLOADALL)) {
            // The isWorking check skips a second INIT while a bulk album run is active, so a
            // repeated DOWNLOADALL does not restart the cursor.
            if (!mDownloadHandler.isWorkingAlbums()) mDownloadHandler.sendEmptyMessage(INIT_ALBUMS);
        } else if (intent.getAction().equals(STOPLOADING)) {
            mDownloadHandler.sendEmptyMessage(RELEAZE_ALBUMS);
        } else if (intent.getAction().equals(DOWNLOADALLART)) {
            if (!mDownloadHandler.isWorkingArtists()) mDownloadHandler.sendEmptyMessage(INIT_ARTISTS);
        } else if (intent.getAction().equals(STOPLOADINGART)) {
            mDownloadHandler.sendEmptyMessage(RELEAZE_ARTISTS);
        } else if (intent.getAction().equals(DOWNLOADTHIS)) {
            // When ALBUM is absent, downloadSingle treats the request as an artist picture and the
            // id as the artist id.
            String Artist = intent.getStringExtra(ARTIST);
            String Album = intent.getStringExtra(ALBUM);
            String AlbumID = intent.getStringExtra(ALBUM_ID);
            Bundle params = new Bundle();
            params.putString("Artist", Artist);
            params.putString("Album", Album);
            // ALBUM_ID arrives as a string and is parsed to a long here.
            params.putLong("Id", Long.valueOf(AlbumID));
            Message request = mDownloadHandler.obtainMessage(SINGLE_IMAGE);
            request.setData(params);
            mDownloadHandler.sendMessage(request);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flags are reset here as well, because a destroyed service never reaches
        // releaseAlbums or releaseArtists for a run still in progress.
        SharedPreferences.Editor edit = mDownloadPrefs.edit();
        edit.putBoolean("mass_load_covers", false);
        edit.putBoolean("mass_load_artpics", false);
        SharedPreferencesCompat.apply(edit);
        // Pending messages are dropped before quitting so no queued NEXT or SINGLE_IMAGE runs
        // against a stopped service.
        mDownloadHandler.removeCallbacksAndMessages(null);
        mDownloadHandler.getLooper().quit();
        super.onDestroy();
    }
    
    private class RequestHandler extends Handler {
        /**
         * Each cursor is owned by the worker thread, is non-null only during its bulk run, and is
         * closed in releaseAlbums or releaseArtists.
         */
        private Cursor mAlbumCursor;
        private Cursor mArtistCursor;
        private boolean mIsWorkingAlbums = false;
        private boolean mIsWorkingArtists = false;
        
        public RequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RELEAZE_ALBUMS:
                    releaseAlbums();
                    break;
                case RELEAZE_ARTISTS:
                    releaseArtists();
                    break;
                case INIT_ALBUMS:
                    // The flag is set before the null check, so if a cursor is already open the
                    // existing chain simply continues.
                    mIsWorkingAlbums = true;
                    if (mAlbumCursor != null) return;
                    final Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                    final String[] cols = new String[] {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM};
                    mAlbumCursor= MusicUtils.query(CoverArtWorkerService.this, uri, cols, null, null, 
                            PrefsUtils.getAlbumSortOrder(CoverArtWorkerService.this));
                    if (mAlbumCursor == null) {
                        Log.w("CoverArtWorker", "Failed to query albums");
                        mIsWorkingAlbums = false;
                        onJobDone();
                        break;
                    }
                    // An empty result is handled like a failed query: the cursor is closed and the
                    // job ends without any download.
                    int cnt = mAlbumCursor.getCount();
                    if (cnt <= 0) {
                        Log.w("CoverArtWorker", "Failed to query albums");
                        mAlbumCursor.close();
                        mAlbumCursor = null;
                        mIsWorkingAlbums = false;
                        onJobDone();
                        break;
                    }
                    mAlbumCursor.moveToFirst();
                    // Posting one NEXT at a time, rather than looping, lets RELEAZE and
                    // SINGLE_IMAGE messages interleave between rows.
                    sendEmptyMessage(NEXT_ALBUM);
                    break;
                case INIT_ARTISTS:
                    mIsWorkingArtists = true;
                    if (mArtistCursor != null) return;
                    final Uri artistUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
                    final String[] artistCols = new String[] {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST};
                    mArtistCursor= MusicUtils.query(CoverArtWorkerService.this, artistUri, artistCols, null, null, 
                            PrefsUtils.getArtistSortOrder(CoverArtWorkerService.this));
                    if (mArtistCursor == null) {
                        Log.w("CoverArtWorker", "Failed to query Artists");
                        mIsWorkingArtists = false;
                        onJobDone();
                        break;
                    }
                    int artistCount = mArtistCursor.getCount();
                    if (artistCount <= 0) {
                        Log.w("CoverArtWorker", "Failed to query Artists");
                        mArtistCursor.close();
                        mArtistCursor = null;
                        mIsWorkingArtists = false;
                        onJobDone();
                        break;
                    }
                    mArtistCursor.moveToFirst();
                    sendEmptyMessage(NEXT_ARTIST); 
                    break;
                case NEXT_ALBUM:
                    // A NEXT that arrives after release found no cursor, so it only marks the job
                    // finished.
                    if (mAlbumCursor == null) {
                        mIsWorkingAlbums = false;
                        onJobDone();
                        break;
                    }
                    downloadEnqueuedAlbum(mAlbumCursor);
                    onAlbumRequestHandled();
                    break;
                case NEXT_ARTIST:
                    if (mArtistCursor == null) {
                        mIsWorkingArtists = false;
                        onJobDone();
                        break;
                    }
                    downloadEnqueuedArtist(mArtistCursor);
                    onArtistRequestHandled();
                    break;
                case SINGLE_IMAGE:
                    Bundle RequestParams = msg.getData();
                    // A single request's artist and album are used exactly as sent, without the
                    // Cyrillic decoding applied to bulk rows.
                    downloadSingle(RequestParams.getString("Artist"), RequestParams.getString("Album"), RequestParams.getLong("Id"));
                    // onJobDone checks hasMessages(SINGLE_IMAGE) after this message has already
                    // been dequeued, so only other waiting single requests keep the service alive.
                    onJobDone();
                    break;
                default:
                    break;
            }
        }
        
        private void onAlbumRequestHandled() {
            // Example with three albums: INIT sits on row 1, each NEXT handles a row and
            // moveToNext reposts NEXT, and after row 3 moveToNext is false, so releaseAlbums
            // closes the cursor and onJobDone may stop the service.
            if (mAlbumCursor.moveToNext()) {
                // When Utils.isOnline returns false, the whole run is released rather than paused,
                // and a new DOWNLOADALL starts again from the first row.
                if (Utils.isOnline(CoverArtWorkerService.this)) sendEmptyMessage(NEXT_ALBUM);
                else {
                    releaseAlbums();
                }
            } else {
                releaseAlbums();
            }
        }
        
        private void onArtistRequestHandled() {
            if (mArtistCursor.moveToNext()) {
                if (Utils.isOnline(CoverArtWorkerService.this)) sendEmptyMessage(NEXT_ARTIST);
                else {
                    releaseArtists();
                }
            } else {
                releaseArtists();
            }
        }
        
        boolean isWorkingAlbums() {
            return mIsWorkingAlbums;
        }
        
        boolean isWorkingArtists() {
            return mIsWorkingArtists;
        }

        private void releaseArtists() {
            // Removing the queued NEXT breaks the self-reposting chain; a message already being
            // handled finishes first.
            removeMessages(NEXT_ARTIST);
            mIsWorkingArtists = false;
            if (mArtistCursor != null) {
                mArtistCursor.close();
                mArtistCursor = null;
            }
            SharedPreferences.Editor edit = mDownloadPrefs.edit();
            edit.putBoolean("mass_load_artpics", false);
            SharedPreferencesCompat.apply(edit);
            onJobDone();
        }

        private void releaseAlbums() {
            removeMessages(NEXT_ALBUM);
            mIsWorkingAlbums = false;
            if (mAlbumCursor != null) {
                mAlbumCursor.close();
                mAlbumCursor = null;
            }
            SharedPreferences.Editor edit = mDownloadPrefs.edit();
            edit.putBoolean("mass_load_covers", false);
            SharedPreferencesCompat.apply(edit);
            onJobDone();
        }
    }
    
    /**
     * Called after every job ends. stopSelf without a start id stops the service even if newer
     * start commands are still in flight.
     */
    public void onJobDone() {
        if (mDownloadHandler.isWorkingArtists() || mDownloadHandler.isWorkingAlbums() || mDownloadHandler.hasMessages(SINGLE_IMAGE)) return;
        stopSelf();
    }

    void notifyChange(String what, long id) {
        Intent i = new Intent(what);
        // Passing -1 leaves out the ALBUM_ID extra, as the REQUESTEDIMAGEDOWNLOADED broadcast
        // does.
        if (id != -1) i.putExtra(ALBUM_ID, id);
        sendBroadcast(i);
    }
    
    private void downloadSingle(String Artname, String Albname, long id) {
        if (Albname != null) downloadSingleAlbum(Artname, Albname, id);
        else downloadSingleArtist(Artname, id);
    }
    
    private void downloadSingleAlbum(String Artist, String Album, long albid) {
        Bitmap b = null;
        // Together with the 1100 ms in requestUrl, a single album waits at least 2.6 s before its
        // lookup; a single artist waits only the 1100 ms.
        SystemClock.sleep(1500);
        String ImageUrl = requestUrl(Artist, Album);
        try {
            b = mImageFetcher.processBitmap(ImageUrl);
        } catch (OutOfMemoryError oom) {
            Log.e("CoverArtWorker", "OutOfMemoryError - while downloading - ", oom);
            mImageCache.evictAll();
        }
        String key = ImageFetcher.generateAlbumCacheKey(Album, Artist);
        if (b != null) {
            // The entry for this key goes through reliseCachedResources before the new bitmap is
            // stored with addBitmapToCache; bulk downloads skip that step and write with
            // addBitmapToDiskCache.
            mImageFetcher.reliseCachedResources(key);
            mImageFetcher.addBitmapToCache(key, b);
        }
        notifyChange(IMAGEDOWNLOADED, albid);
        notifyChange(REQUESTEDIMAGEDOWNLOADED, -1);
    }
    
    private void downloadEnqueuedAlbum(Cursor c) {
        // Column order follows the projection built in INIT_ALBUMS: 0 is _ID, 1 is ARTIST, 2 is
        // ALBUM.
        long AlbumId = c.getLong(0);
        String ArtistName;
        // With the setting on, both names pass through checkAndDecodeIfNeeded before the cache key
        // and lookup are built from them.
        if (mSettings.enableCyrillicTagsRecog()) {
            ArtistName = EncodingUtils.checkAndDecodeIfNeeded(c.getString(1), null, null);
        } else {
            ArtistName = c.getString(1);
        }
        String AlbumName;
        if (mSettings.enableCyrillicTagsRecog()) {
            AlbumName = EncodingUtils.checkAndDecodeIfNeeded(c.getString(2), null, null);
        } else {
            AlbumName = c.getString(2);
        }
        Bitmap CurrentArtwork = mImageCache.getSizedCachedArtwork(this, ImageFetcher.generateAlbumCacheKey(AlbumName, ArtistName), AlbumId, 20);
        // Albums that already have cached artwork return before any sleep, lookup or broadcast, so
        // a rerun only spends time on missing covers.
        if (CurrentArtwork != null) return;
        SystemClock.sleep(1500);
        String ImageUrl = requestUrl(ArtistName, AlbumName);
        try {
            CurrentArtwork = mImageFetcher.processBitmap(ImageUrl);
        } catch (OutOfMemoryError oom) {
            Log.e("CoverArtWorker", "OutOfMemoryError - while downloading - ", oom);
            mImageCache.evictAll();
        }
        String key = ImageFetcher.generateAlbumCacheKey(AlbumName, ArtistName);
        if (CurrentArtwork != null) {
            mImageFetcher.addBitmapToDiskCache(key, CurrentArtwork);
        }
        notifyChange(IMAGEDOWNLOADED, AlbumId);
    }
    
    private void downloadSingleArtist(String Artname, long ArtID) {
        Bitmap b = null;
        String ImageUrl = requestUrl(Artname, null);
        try {
            b = mImageFetcher.processBitmap(ImageUrl);
        } catch (OutOfMemoryError oom) {
            Log.e("CoverArtWorker", "OutOfMemoryError - while downloading - ", oom);
            mImageCache.evictAll();
        }
        // Artist pictures share the album key scheme, with the artist name in the album slot and
        // the literal ARTIST in the artist slot.
        String key = ImageFetcher.generateAlbumCacheKey(Artname, "ARTIST");
        if (b != null) {
            mImageFetcher.reliseCachedResources(key);
            mImageFetcher.addBitmapToDiskCache(key, b);
        }
        notifyChange(ARTISTDOWNLOADED, ArtID);
        notifyChange(REQUESTEDIMAGEDOWNLOADED, -1);
    }

    private void downloadEnqueuedArtist(Cursor c) {
        long ArtistId = c.getLong(0);
        String ArtistName;
        if (mSettings.enableCyrillicTagsRecog()) {
            ArtistName = EncodingUtils.checkAndDecodeIfNeeded(c.getString(1), null, null);
        } else {
            ArtistName = c.getString(1);
        }
        // The artist id is not passed to the cache lookup; 0 is used instead, unlike the album
        // path, which passes AlbumId.
        Bitmap CurrentArtwork = mImageCache.getSizedCachedArtwork(this, ImageFetcher.generateAlbumCacheKey(ArtistName, "ARTIST"), 0, 20);
        if (CurrentArtwork != null) return;
        // The artist loop sleeps like the album loop, so each missing picture costs at least 2.6
        // s.
        SystemClock.sleep(1500);
        String ImageUrl = requestUrl(ArtistName, null);
        try {
            CurrentArtwork = mImageFetcher.processBitmap(ImageUrl);
        } catch (OutOfMemoryError oom) {
            Log.e("CoverArtWorker", "OutOfMemoryError - while downloading - ", oom);
            mImageCache.evictAll();
        }
        String key = ImageFetcher.generateAlbumCacheKey(ArtistName, "ARTIST");
        if (CurrentArtwork != null) {
            mImageFetcher.addBitmapToDiskCache(key, CurrentArtwork);
        }
        notifyChange(ARTISTDOWNLOADED, ArtistId);
    }
    
    // Serialized and delayed so the plugin's lookups are spaced out
    synchronized String requestUrl(String artist, String album) {
        // The synchronized sleep spaces out calls from any thread; a non-null album picks
        // getImage, a null album picks getArtistImage, and the result is cast to String.
        SystemClock.sleep(1100);
        return album != null ? (String) PluginUtils.invokeMethod(mAlbumArtGetter, mAlbumArtParser,
				artist, album) : (String) PluginUtils.invokeMethod(
				mArtistPicGetter, mAlbumArtParser, artist);
    }

}
