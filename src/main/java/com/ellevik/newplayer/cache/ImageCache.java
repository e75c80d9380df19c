/*
 * Keeps album artwork bitmaps in two tiers: an in-memory LRU of BitmapDrawables keyed by the raw
 * string and sized in bytes, and an optional disk cache keyed by the MD5 hex of that string.
 * Lookups go to memory, then disk, then the media store's album art for a given album id. Disk and
 * media store reads decode either at full size or subsampled toward a size hint. Background
 * threads that read from disk or the media store block through a shared lock while disk access is
 * paused, but the main thread never waits. The memory tier is shrunk or cleared on system memory
 * trim callbacks and when a decode runs out of memory.
 */
package com.ellevik.newplayer.cache;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.ellevik.newplayer.classes.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ImageCache {
  private static final String TAG = ImageCache.class.getSimpleName();

  /**
   * Used here only as a threshold: the disk tier is created only if the cache directory has more
   * than this many usable bytes (200 MiB).
   */
  public static final int DISK_CACHE_SIZE = 1024 * 1024 * 200;
  public static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
  public static final int COMPRESS_QUALITY = 98;

  private static final float MEM_CACHE_DIVIDER = 0.25f;
  private static final Uri mArtworkUri = Uri.parse("content://media/external/audio/albumart");

  private final Resources mResources;
  private final MemoryCache mLruCache;
  /**
   * Null when the free-space check fails; every disk operation checks for null and then skips the
   * disk tier.
   */
  private final SimplestCache mDiskCache;
  public boolean mPauseDiskAccess = false;
  /**
   * Guards mPauseDiskAccess and is the monitor that paused readers wait on.
   */
  private final Object mPauseLock = new Object();

  private ImageCache(final Context context) {

    mResources = context.getResources();

    // Set up disk cache
    File diskCacheDir = getDiskCacheDir(context, TAG);
    SimplestCache tmpDiskCache = null;
    if (diskCacheDir != null) {
      if (!diskCacheDir.exists()) {
        diskCacheDir.mkdirs();
      }
      long diskFreeSpace = getUsableSpace(diskCacheDir);
      if (diskFreeSpace > DISK_CACHE_SIZE) {
        tmpDiskCache = new SimplestCache(diskCacheDir);
      }
    }
    mDiskCache = tmpDiskCache;

    // Set up memory cache
    final ActivityManager am = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);
    // The budget is in bytes because MemoryCache measures entries in bytes. For example, a 64 MB
    // memory class gives 0.25 * 64 * 1024 * 1024 = 16,777,216 bytes.
    final int lruCacheSize = Math.round(MEM_CACHE_DIVIDER * am.getMemoryClass() * 1024 * 1024);
    mLruCache = new MemoryCache(lruCacheSize);
  }

  /* package */static final ImageCache newInstance(final Context context) {
    // Using the application context keeps the cache and its registered callbacks from holding on
    // to the caller's context.
    final Context app = context.getApplicationContext();
    final ImageCache instance = new ImageCache(app);
    instance.registerCallBacks(app);
    return instance;

  }

  private void registerCallBacks(final Context context) {
    context.registerComponentCallbacks(new ComponentCallbacks2() {

      @Override
      public void onTrimMemory(final int level) {
        // Levels are ordered: MODERATE and above clear the whole memory tier, BACKGROUND up to
        // MODERATE evicts least recently used entries until half the current bytes remain, and
        // lower levels such as UI hidden or running-low leave the tier as is.
        if (level >= TRIM_MEMORY_MODERATE) {
          evictAll();
        } else if (level >= TRIM_MEMORY_BACKGROUND) {
          mLruCache.trimToSize(mLruCache.size() / 2);
        }
      }

      @Override
      public void onLowMemory() {
      }

      @Override
      public void onConfigurationChanged(final Configuration configuration) {
      }
    });
  }

  public void addBitmapToCache(final String data, final Bitmap bitmap, boolean saveInMem) {
    if (data == null || bitmap == null) {
      return;
    }

    // The disk tier is written under the hashed key whether or not saveInMem is set.
    if (saveInMem)
      addBitmapToMemCache(data, bitmap);

    if (mDiskCache != null) {
      final String key = hashKeyForDisk(data);
      mDiskCache.add(key, bitmap);
    }
  }

  public void addBitmapToCache(final String data, final Bitmap bitmap) {
    addBitmapToCache(data, bitmap, true);
  }

  public void addBitmapToDiskCache(final String data, final Bitmap bitmap) {
    addBitmapToCache(data, bitmap, false);
  }

  public void addBitmapToMemCache(final String data, final Bitmap bitmap) {
    if (data == null || bitmap == null)
      return;

    // An existing entry is kept, not replaced, so a second add for the same key does not update
    // the stored drawable.
    if (getBitmapFromMemCache(data) == null) {
      final BitmapDrawable drw = new BitmapDrawable(mResources, bitmap);
      mLruCache.put(data, drw);
    }
  }

  public void addDrawableToMemCache(final String data, final BitmapDrawable bitmap) {
    if (data == null || bitmap == null)
      return;

    if (getBitmapFromMemCache(data) == null) {
      mLruCache.put(data, bitmap);
    }
  }

  public final Bitmap getBitmapFromMemCache(final String data) {
    Bitmap bitmap = null;

    if (data != null) {
      // A hit also marks the entry as most recently used in the LRU.
      final BitmapDrawable lruBitmap = mLruCache.get(data);
      if (lruBitmap != null) {
        bitmap = lruBitmap.getBitmap();
      }
    }

    return bitmap;
  }

  public final BitmapDrawable getDrawableFromMemCache(final String data) {
    if (data == null)
      return null;
    else
      return mLruCache.get(data);
  }

  public final Bitmap getBitmapFromDiskCache(final String data) {
    if (data == null)
      return null;
    else if (getBitmapFromMemCache(data) != null) return getBitmapFromMemCache(data);
    // The wait comes after the memory check, so memory hits are served even while disk access is
    // paused.
    waitUntilUnpaused();

    final String key = hashKeyForDisk(data);
    Bitmap bitmap = null;
    if (mDiskCache != null) {
      try {
        File f = mDiskCache.getDirect(key);
        if (f != null) {
          // Decodes at full size, and the result is not put into the memory tier.
          bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
          if (bitmap != null)
            return bitmap;
        }
      } catch (final Exception e) {
        Log.e(TAG, "getBitmapFromDiskCache - " + e);
      } catch (final OutOfMemoryError e) {
        // Running out of memory clears the memory tier, and the method then returns null.
        evictAll();
      }
    }
    return null;
  }

  public final Bitmap getSizedBitmapFromDiskCache(final String data, int sizeHint) {
    if (data == null)
      return null;
    else {
      // A memory hit is returned at whatever size it was cached; sizeHint only applies to disk
      // decodes.
      Bitmap res = getBitmapFromMemCache(data);
      if (res != null)
        return res;
    }
    waitUntilUnpaused();

    final String key = hashKeyForDisk(data);
    if (mDiskCache != null) {
      File f = mDiskCache.getDirect(key);
      if (f != null) {
        try {
          String path = f.getAbsolutePath();
          final BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          // The first pass reads only the dimensions, so the sample factor can be computed before
          // any pixels are allocated.
          BitmapFactory.decodeFile(path, options);
          options.inSampleSize = ImageFetcher.calculateInSampleSize(options, sizeHint, sizeHint);
          options.inJustDecodeBounds = false;
          options.inDither = false;
          options.inScaled = false;
          options.inPreferredConfig = Bitmap.Config.ARGB_8888;

          return BitmapFactory.decodeFile(path, options);

        } catch (final Exception e) {
          Log.e(TAG, "getBitmapFromDiskCache - " + e);
        } catch (final OutOfMemoryError e) {
          evictAll();
        }
      }
    }
    return null;
  }

  public final Bitmap getCachedBitmap(final String data) {
    if (data == null)
      return null;
    Bitmap cachedImage = getBitmapFromMemCache(data);
    if (cachedImage == null) {
      cachedImage = getBitmapFromDiskCache(data);
    }
    return cachedImage;
  }

  public final Bitmap getCachedArtwork(final Context context, final String data, final long id) {
    if (context == null || data == null)
      return null;

    Bitmap cachedImage = getCachedBitmap(data);

    // The media store is the last resort and is only tried for non-negative album ids; its result
    // is not cached here.
    if (cachedImage == null && id >= 0) {
      cachedImage = getArtworkFromFile(context, id);
    }

    return cachedImage;
  }

  /**
   * Retrieves a sized version of the artwork for an audio file.
   * First looks in the caches. Else reads the album artwork from the media store.
   *
   * @param context to look for artwork
   * @param data key to identify the artwork
   * @param id of the album for the artwork
   * @param sizeHint
   * @return {@link Bitmap} with the artwork or null
   */
  public final Bitmap getSizedCachedArtwork(final Context context, final String data, final long id,
                                            final int sizeHint) {
    if (context == null || data == null)
      return null;

    Bitmap cachedImage = getSizedBitmapFromDiskCache(data, sizeHint);

    if (cachedImage == null && id >= 0) {
      cachedImage = getSizedArtworkFromFile(context, id, sizeHint);
    }

    return cachedImage;
  }

  public final Bitmap getArtworkFromFile(final Context context, final long albumId) {
    if (albumId < 0)
      return null;

    final Uri uri = ContentUris.withAppendedId(mArtworkUri, albumId);
    Bitmap bitmap = null;
    ParcelFileDescriptor parcelFileDescriptor = null;

    waitUntilUnpaused();

    try {
      parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
      if (null != parcelFileDescriptor) {
        final FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
        bitmap = BitmapFactory.decodeFileDescriptor(fd);
      }
    } catch (final Exception e) {
      // That's ok, return null
    } catch (final OutOfMemoryError e) {
      evictAll();
    } finally {
      // The descriptor is closed on every path, including after an out-of-memory error.
      if (parcelFileDescriptor != null) {
        try {
          parcelFileDescriptor.close();
        } catch (final Exception e) {
          e.printStackTrace();
        }
      }
    }

    return bitmap;
  }

  public final Bitmap getSizedArtworkFromFile(final Context context, final long albumId, final int sizeHint) {
    if (albumId < 0)
      return null;

    final Uri uri = ContentUris.withAppendedId(mArtworkUri, albumId);
    Bitmap bitmap = null;
    ParcelFileDescriptor parcelFileDescriptor = null;

    waitUntilUnpaused();

    try {
      parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
      if (null != parcelFileDescriptor) {
        final FileDescriptor fd = parcelFileDescriptor.getFileDescriptor();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two-pass decode as the disk path: bounds first, then pixels with the computed
        // sample factor.
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = ImageFetcher.calculateInSampleSize(options, sizeHint, sizeHint);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
      }
    } catch (final Exception e) {
      // That's ok, return null
    } catch (final OutOfMemoryError e) {
      evictAll();
    } finally {
      if (parcelFileDescriptor != null) {
        try {
          parcelFileDescriptor.close();
        } catch (final Exception e) {
          e.printStackTrace();
        }
      }
    }

    return bitmap;
  }

  public void flush() {
  }

  public void clearCaches() {
    Utils.execute(false, new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(final Void... unused) {
        try {
          if (mDiskCache != null) {
            // The disk directory is deleted first, and a failure there is only logged, so the
            // memory tier is still evicted.
            mDiskCache.delete();
          }
        } catch (final Exception e) {
          Log.e(TAG, "clearCaches - " + e);
        }
        evictAll();
        return null;
      }
    }, null);
  }

  public void evictAll() {
    mLruCache.evictAll();
    // Asks the runtime to collect the bitmaps that the cleared entries referenced.
    System.gc();
  }

  public void removeFromCache(final String key) {
    if (key != null) {

      mLruCache.remove(key);
      try {
        if (mDiskCache != null) {
          // Memory entries use the raw key and disk entries the hashed one, so both forms are
          // needed to remove the same item from both tiers.
          mDiskCache.remove(hashKeyForDisk(key));
        }

      } catch (final Exception e) {
        Log.e(TAG, "remove - " + e);
      }
    }
  }

  public void removeFromMemCache(String key) {
    if (key != null) {
      mLruCache.remove(key);
    }
  }

  public void setPauseDiskCache(final boolean pause) {
    synchronized (mPauseLock) {
      if (mPauseDiskAccess != pause) {
        mPauseDiskAccess = pause;
        // Waiters are woken only on unpause, and each one rechecks the flag in its loop.
        if (!pause) {
          mPauseLock.notifyAll();
        }
      }
    }
  }

  private void waitUntilUnpaused() {
    synchronized (mPauseLock) {
      // The main thread skips the wait, so a pause never blocks it.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        while (mPauseDiskAccess) {
          try {
            // An interrupt does not end the wait; the loop keeps waiting until the flag clears.
            mPauseLock.wait();
          } catch (final InterruptedException e) {
          }
        }
      }
    }
  }

  public boolean isDiskCachePaused() {
    synchronized (mPauseLock) {
      return mPauseDiskAccess;
    }
  }

  public static final File getDiskCacheDir(final Context context, final String uniqueName) {
    // The external cache is preferred; when it is unavailable, the app's internal cache directory
    // is used.
    final String cachePath = getExternalCacheDir(context) != null ? getExternalCacheDir(context)
        .getPath() : context.getCacheDir().getPath();
    return new File(cachePath, uniqueName);
  }

  public static final File getDiskCacheDir(final Context context) {
    return getDiskCacheDir(context, TAG);
  }

  public static final boolean isExternalStorageRemovable() {
    return Environment.isExternalStorageRemovable();
  }

  public static final File getExternalCacheDir(final Context context) {
    return context.getExternalCacheDir();
  }

  public static final long getUsableSpace(final File path) {
    return path.getUsableSpace();
  }

  public static final String hashKeyForDisk(final String key) {
    String cacheKey;
    try {
      // MD5 gives a fixed 32-character hex name whatever the key length. The key's bytes come from
      // the platform default charset, and if MD5 is unavailable the decimal String hashCode is
      // used instead.
      MessageDigest mDigest = MessageDigest.getInstance("MD5");
      mDigest.update(key.getBytes());
      cacheKey = bytesToHexString(mDigest.digest());
    } catch (NoSuchAlgorithmException e) {
      cacheKey = String.valueOf(key.hashCode());
    }
    return cacheKey;
  }

  private static final String bytesToHexString(final byte[] bytes) {
    final StringBuilder builder = new StringBuilder();
    for (byte b : bytes) {
      // Masking with 0xFF turns the signed byte into 0..255, and padding keeps two digits. For
      // example, byte 10 becomes "0a" and byte -1 becomes "ff".
      String hx = Integer.toHexString(0xFF & b);
      if (hx.length() == 1) {
        builder.append('0');
      }
      builder.append(hx);
    }
    return builder.toString();
  }

  public final static class MemoryCache extends LruCache<String, BitmapDrawable> {

    public MemoryCache(final int maxSize) {
      super(maxSize);
    }

    /**
     * Measure item size in bytes rather than units which is more practical for
     * a bitmap cache
     */
    @Override
    protected int sizeOf(final String key, final BitmapDrawable value) {
      // For example, a 500x500 ARGB_8888 bitmap counts 500 * 500 * 4 = 1,000,000 against the byte
      // budget.
      return getBitmapSize(value.getBitmap());
    }

    /**
     * Get the size in bytes of a bitmap.
     * 
     * @param bitmap
     * @return size in bytes
     */
    public static final int getBitmapSize(final Bitmap bitmap) {
      // From KitKat on, the allocation size is used, which can exceed getByteCount when a bitmap's
      // memory is reused for a smaller image.
      if (Utils.hasKitKat()) {
        return bitmap.getAllocationByteCount();
      }
      return bitmap.getByteCount();
    }
  }
}
