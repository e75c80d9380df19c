/*
 * Loads, downloads and decodes artwork for image views through one process-wide instance that
 * extends ImageWorker. The load methods build a cache key with generateAlbumCacheKey and hand it
 * to the inherited loadImage. For remote data, processBitmap downloads a URL into a temporary file
 * under the "http" disk cache directory, decodes it and deletes the file. Every decode path reads
 * bounds first, picks a sample size with calculateInSampleSize and then decodes fully, shrinking
 * toward a screen-derived maximum. The static decode helpers read those maximum sizes, which the
 * constructor sets, so getInstance must have run before they are used.
 */
package com.ellevik.newplayer.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.ellevik.newplayer.classes.AsyncDrawable;
import com.ellevik.newplayer.classes.MarkedBitmapDrawable;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.uicomponents.drawables.FadeInDrawable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFetcher extends ImageWorker {

	private static final String DEFAULT_HTTP_CACHE_DIR = "http";
	/**
	 * Set by the constructor to the shorter screen side capped at 1200, e.g. 1080x2340 gives 1080
	 * and 1440x3040 gives 1200; the width bound is the same value, so the limit is a square.
	 */
	private static int DEFAULT_MAX_IMAGE_HEIGHT;
	private static int DEFAULT_MAX_IMAGE_WIDTH;
	public static final int IO_BUFFER_SIZE_BYTES = 1024;

	/**
	 * Created lazily and guarded by the class lock in getInstance, so concurrent first calls build
	 * only one instance.
	 */
	private static ImageFetcher sInstance = null;

	private ImageFetcher(Context context) {
		super(context);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int size = (metrics.heightPixels>metrics.widthPixels)?metrics.widthPixels:metrics.heightPixels;
		DEFAULT_MAX_IMAGE_HEIGHT = (size >1200)?1200:size;
		DEFAULT_MAX_IMAGE_WIDTH = DEFAULT_MAX_IMAGE_HEIGHT;
	}

	public static final ImageFetcher getInstance(Context context) {
		synchronized(ImageFetcher.class) {
			if(sInstance == null) {
				// Keeps the application context rather than the caller's, so this long-lived
				// instance does not hold an activity alive.
				sInstance =  new ImageFetcher(context.getApplicationContext());
			}
			return sInstance;
		}
	}


	@Override
	public Bitmap processBitmap(String data) {
		// Download a bitmap, write it to a file, then decode it to a bitmap with
		// the correct size
		Bitmap res = null;
		if(data != null) {
			File f = downloadBitmapToFile(mContext, data, DEFAULT_HTTP_CACHE_DIR);
			if(f!=null) {
				res = decodeSampledBitmapFromFile(f.toString());
				f.delete();
			}
		}
		return res;
	}
	
	public Bitmap copyBitmap(Bitmap src) {
		Bitmap res = null;
		if(src != null) {
			Bitmap.Config c = src.getConfig();
			// getConfig can return null for bitmaps whose format has no public config, so the copy
			// falls back to ARGB_8888.
			if(c==null) {
				c = Bitmap.Config.ARGB_8888;
			}
			try{

				// The copy is immutable; on OutOfMemoryError every cached bitmap is evicted and
				// null is returned.
				res =  src.copy(c, false);
			}catch(OutOfMemoryError e) {
				mImageCache.evictAll();
			}
		}
		return res;
	}

	/**
	 * Returns the placeholder resource mark of the view's current drawable as a string, or null
	 * when the view is null, the drawable carries no mark, or the mark is 0.
	 */
	public static String extractPlcResid(ImageView iv) {
		String plc = null;
		if(iv != null) { 
			Drawable ld = iv.getDrawable();

			if(ld instanceof FadeInDrawable) {
				// A FadeInDrawable wraps the image being faded in at layer index 1, so the mark is
				// read from that layer.
				ld = ((FadeInDrawable) ld).getDrawable(1);
			}
			if(ld instanceof MarkedBitmapDrawable) {
				int resid = ((MarkedBitmapDrawable)ld).getResMark();
				if(resid != 0) {
					plc = String.valueOf(resid);
				}
			}else if(ld instanceof AsyncDrawable) {
				int resid = ((AsyncDrawable)ld).plcmark();
				if(resid != 0) {
					plc = String.valueOf(resid);
				}
			}
		}

		return plc;
	}

	/**
	 * Draws a filled oval in BorderColor across the whole inSize square, then paints src over an
	 * oval inset by BorderRadius on every side, leaving a ring of that width; with inSize 100 and
	 * BorderRadius 4 the image oval spans 4 to 96. src must not be null.
	 */
	public static Bitmap makeWidgetImage(Bitmap src, int inSize, int BorderColor, float BorderRadius) {
        Bitmap output = Bitmap.createBitmap(inSize,
                inSize, Bitmap.Config.ARGB_8888);
        output.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(output);
        RectF BitmapRect = new RectF(0f, 0f, src.getWidth(), src.getHeight());
        RectF BorderRect = new RectF(0f, 0f, inSize, inSize);

        // Paint the background
        Paint BorderPaint = new Paint();
        BorderPaint.setStyle(Paint.Style.FILL);
        BorderPaint.setAntiAlias(true);
        BorderPaint.setColor(BorderColor);
        canvas.drawOval(BorderRect, BorderPaint);

        BitmapShader shader;
        shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        Matrix ShaderMatrix = new Matrix();
        // The shader maps all of src onto the full square with FILL, so aspect ratio is not kept,
        // and the inset oval hides the outer edge of the image rather than shrinking it.
        ShaderMatrix.setRectToRect(BitmapRect, BorderRect,Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(ShaderMatrix);

        // Paint the bitmap with the circular shader
        Paint BitmapPaint = new Paint();
        BitmapPaint.setStyle(Paint.Style.FILL);
        BitmapPaint.setAntiAlias(true);
        BitmapPaint.setShader(shader);

        BitmapRect.set(BorderRadius, BorderRadius, inSize - BorderRadius, inSize - BorderRadius);
        canvas.drawOval(BitmapRect, BitmapPaint);

        return output;
    }

	/**
	 * Center-crops src into an inSize square with rounded corners: the shorter side is scaled to
	 * fill the square and the longer side is centred and clipped.
	 */
	public  static Bitmap makeWidgetImage(Bitmap src, int inSize, float CornerRadius) {
		Bitmap output = Bitmap.createBitmap(inSize,
				inSize, Bitmap.Config.ARGB_8888);
		output.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(output);
		RectF BitmapRect = new RectF(0f, 0f, src.getWidth(), src.getHeight());
		RectF BorderRect = new RectF(0f, 0f, inSize, inSize);

		BitmapShader shader;
		shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);


		Matrix ShaderMatrix = new Matrix();
		float scale;
		float dx = 0;
		float dy = 0;

		// Example: src 200x400 and inSize 100 give scale 0.5, a scaled height of 200 and dy = (100
		// - 200) * 0.5 = -50, shifting the image up by 50 to centre it; a square source takes the
		// else branch with dx 0.
		if (BitmapRect.height() > BitmapRect.width()) {
			scale = BorderRect.width() / BitmapRect.width();
			dy = (BorderRect.height() - (BitmapRect.height() * scale)) * 0.5f;

		} else {
			scale = BorderRect.height() / BitmapRect.height();
			dx = (BorderRect.width() - (BitmapRect.width() * scale)) * 0.5f;
		}

		ShaderMatrix.setScale(scale, scale);

		// Offsets become whole pixels by adding 0.5 and truncating toward zero.
		ShaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
		shader.setLocalMatrix(ShaderMatrix);

		// Paint the bitmap with the rounded-rect shader
		Paint BitmapPaint = new Paint();
		BitmapPaint.setStyle(Paint.Style.FILL);
		BitmapPaint.setAntiAlias(true);
		BitmapPaint.setShader(shader);

		canvas.drawRoundRect(BorderRect, CornerRadius, CornerRadius, BitmapPaint);

		return output;
	}


	/**
	 * Every load method funnels into loadImage with a key, two name strings, an id as a string,
	 * the view, an ImageType and two flags; the thumbnail variants pass false as the first flag
	 * where the full-size variants pass true.
	 */
	public void loadAlbumImage(String artistName, String albumName, long albumId, ImageView imageView) {
		this.loadImage(generateAlbumCacheKey(albumName, artistName),artistName,albumName, String.valueOf(albumId), imageView, ImageType.ALBUM, false, false);
	}
	
	public void loadAlbumImageForcePalette(String artistName, String albumName, long albumId, ImageView imageView) {
		this.loadImage(generateAlbumCacheKey(albumName, artistName),artistName,albumName, String.valueOf(albumId), imageView, ImageType.ALBUM, true, true);
	}

	public void loadCurrentArtwork(ImageView iv) {
		// Reads album, artist and album id of the current track from MusicUtils in separate calls
		// each time it runs.
		loadImage(generateAlbumCacheKey(MusicUtils.getAlbumName(),MusicUtils.getArtistName()),MusicUtils.getArtistName(),MusicUtils.getAlbumName(), String.valueOf(MusicUtils.getCurrentAlbumId()), iv, ImageType.ALBUM, true, false);
	}

	public void loadArtistTumbnailImage(String ArtistKey, ImageView iv, long artistId) {
		// Artist keys pair the name with the constant "ARTIST", the same form the album-artist
		// methods use, so a name shared by both maps to one cache entry.
		loadImage(generateAlbumCacheKey(ArtistKey,"ARTIST"),ArtistKey,null, String.valueOf(artistId), iv, ImageType.ARTIST, false, false);
	}

	public void loadArtistImage(String ArtistKey, ImageView iv, long artistId) {
		loadImage(generateAlbumCacheKey(ArtistKey,"ARTIST"),ArtistKey,null, String.valueOf(artistId), iv, ImageType.ARTIST, true, false);
	}
	
	public void loadAlbumArtistTumbnailImage(String ArtistDisplayKey, ImageView iv, String querryName) {
		// The query name takes the slot that other methods fill with a numeric id.
		loadImage(generateAlbumCacheKey(ArtistDisplayKey,"ARTIST"),ArtistDisplayKey,null, querryName, iv, ImageType.ALBUM_ARTIST, false, false);
	}

	public void loadAlbumArtistImage(String ArtistDisplayKey, ImageView iv, String querryName) {
		loadImage(generateAlbumCacheKey(ArtistDisplayKey,"ARTIST"),ArtistDisplayKey,null, querryName, iv, ImageType.ALBUM_ARTIST, true, false);
	}

	public void loadPlaylistImage(String PlaylistName, long playlistId, ImageView iv) {
		// Playlist and genre keys combine the name with the id, and the name fills both name
		// arguments.
		loadImage(generateAlbumCacheKey(PlaylistName,String.valueOf(playlistId)),PlaylistName,PlaylistName, String.valueOf(playlistId), iv, ImageType.PLAYLIST, true, false);
	}

	public void loadPlaylistTumbnailImage(String PlaylistName, long playlistId, ImageView iv) {
		loadImage(generateAlbumCacheKey(PlaylistName,String.valueOf(playlistId)),PlaylistName,PlaylistName, String.valueOf(playlistId), iv, ImageType.PLAYLIST, false, false);
	}

	public void loadGenreImage(String genreName, long genreId, ImageView iv) {
		loadImage(generateAlbumCacheKey(genreName,String.valueOf(genreId)),genreName,genreName, String.valueOf(genreId), iv, ImageType.GENRE, true, false);
	}

	public void loadGenreTumbnailImage(String genreName, long genreId, ImageView iv) {
		loadImage(generateAlbumCacheKey(genreName,String.valueOf(genreId)),genreName,genreName, String.valueOf(genreId), iv, ImageType.GENRE, false, false);
	}
	
	public void setPauseDiskCache(boolean pause) {
		mImageCache.setPauseDiskCache(pause);
	}

	public void clearCaches() {
		mImageCache.clearCaches();
	}

	public void removeFromCache(String key) {
		mImageCache.removeFromCache(key);
	}
	
	public void removeFromMemCache(String key) {
		mImageCache.removeFromMemCache(key);
	}

	public Bitmap getCachedBitmap(String key) {
		return mImageCache.getCachedBitmap(key);
	}
	
	
	public Bitmap getCachedArtwork(String AlbumKey, String artistName) {
		// Looks up the album id through MusicUtils before delegating to the three-argument form.
		return getCachedArtwork(AlbumKey, artistName, MusicUtils.getIdForAlbum(mContext, AlbumKey, artistName));
	}

	public Bitmap getCachedArtwork(String AlbumKey, long albumId) {
		// Uses AlbumKey as the cache key unchanged, whereas the three-argument form combines it
		// with the artist name.
		return mImageCache.getCachedArtwork(mContext, AlbumKey, albumId);
	}

	public Bitmap getCachedArtwork(String AlbumKey, String artistName, long albumId) {
		return mImageCache.getCachedArtwork(mContext, generateAlbumCacheKey(AlbumKey, artistName), albumId);
	}
	
	/**
	 * Opens the content URI read-only, reads only the bounds first and then decodes the same
	 * descriptor with a sample size; exceptions are printed and give null, OutOfMemoryError
	 * empties the cache, and the descriptor is closed in every case.
	 */
	public Bitmap decodeUri(Uri uri) {
		Bitmap bmp = null;
		if(uri!=null){
			ParcelFileDescriptor pfd = null;
			try{
				pfd = mContext.getContentResolver().openFileDescriptor(uri, "r");
				if(pfd != null){
					FileDescriptor fd = pfd.getFileDescriptor();
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFileDescriptor(fd, null, options);
					options.inSampleSize = calculateInSampleSize(options, DEFAULT_MAX_IMAGE_WIDTH, DEFAULT_MAX_IMAGE_HEIGHT);
					options.inJustDecodeBounds = false;
					options.inDither = false;				
					options.inScaled = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bmp = BitmapFactory.decodeFileDescriptor(fd, null, options);
				}
			}catch(Exception e){
				e.printStackTrace();
			}catch(OutOfMemoryError e){
				mImageCache.evictAll();
			}finally{
				try {
					if(pfd != null)
						pfd.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}
	
	/**
	 * Same two-pass decode as decodeUri, applied to an in-memory encoded image; null input returns
	 * null without touching the cache.
	 */
	public Bitmap decodeBinnaryData(byte[] data) {
		if(data == null) {
			return null;
		}
		Bitmap bmp = null;
		try{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = calculateInSampleSize(options, DEFAULT_MAX_IMAGE_WIDTH, DEFAULT_MAX_IMAGE_HEIGHT);
			options.inJustDecodeBounds = false;
			options.inDither = false;				
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}catch(OutOfMemoryError e){
			mImageCache.evictAll();
		}
		return bmp;
	}

	/**
	 * Removes the cached entries for the given key and its placeholder variants.
	 *
	 * @param key The base cache key
	 */
	public void reliseCachedResources(String key) {
		removeFromCache(key);
		// String concatenation appends the literal text "false", so "abc" becomes "abcfalse".
		removeFromCache(key+false);	
		// The placeholder keys use the same form that getArtwork builds when it falls back to
		// default artwork.
		removeFromCache(generateAlbumCacheKey(key,"plchdrtrue"));
		removeFromCache(generateAlbumCacheKey(key,"plchdrfalse"));
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mImageCache.getBitmapFromMemCache(key);
	}

	public BitmapDrawable getDrawableFromMemCache(String key) {
		return mImageCache.getDrawableFromMemCache(key);
	}
	
	@Deprecated
	public Bitmap getArtwork(String album_name, long album_id, String artist_name) {
		String CacheKey = generateAlbumCacheKey(album_name, artist_name);

		Bitmap bitmap = mImageCache.getBitmapFromMemCache(CacheKey);
		if(bitmap == null) {
			bitmap = mImageCache.getBitmapFromDiskCache(CacheKey);
			if (bitmap == null && album_id >= 0) {
				bitmap = mImageCache.getArtworkFromFile(mContext, album_id);
			}

			if (bitmap != null) {
				addBitmapToMemoryCache(CacheKey, bitmap);
			}else{
				CacheKey = generateAlbumCacheKey(CacheKey,"plchdrtrue");
				bitmap = mImageCache.getBitmapFromMemCache(CacheKey);
				if(bitmap == null) {
					MarkedBitmapDrawable mbmd = getNextMarkedDefaultArtwork();
					bitmap = mbmd.getBitmap();
					addDrawableToMemoryCache(CacheKey,mbmd);
				}
			}

		}
		return bitmap;
	}

	public final static File downloadBitmapToFile(Context context, String urlString, String uniqueName) {
		HttpURLConnection urlConnection = null;

		// mkdir creates only the last directory level and its result is not checked; a missing
		// parent makes createTempFile throw and the method return null.
		File cacheDir = ImageCache.getDiskCacheDir(context, uniqueName);
		if(!cacheDir.exists()){
			cacheDir.mkdir();
		}

		File tmpFile = null;

		BufferedOutputStream out = null;
		try {
			// A null suffix makes createTempFile use ".tmp"; the caller owns the returned file and
			// must delete it, as processBitmap does.
			tmpFile = File.createTempFile("bitmap", null, cacheDir);
			final URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			// getResponseCode sends the request; only 200 and 307 proceed, and any other code
			// deletes the temporary file and returns null.
			if (urlConnection.getResponseCode()!=HttpURLConnection.HTTP_OK && urlConnection.getResponseCode()!=307) {
				Log.w("CoverArtWorker", "urlConnection.getResponseCode() " 
						+ urlConnection.getResponseCode());
				tmpFile.delete();
				return null;
			}
			// handle a redirect to another URL
			if (urlConnection.getResponseCode() == 307) {
				// Follows one 307 redirect by opening the Location target; the new connection's
				// input stream is then read.
				String redirect = urlConnection.getHeaderField("Location");
				URL redir = new URL(redirect);
				urlConnection.disconnect();
				urlConnection = (HttpURLConnection) redir.openConnection();
			}
			final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE_BYTES);

			out = new BufferedOutputStream(new FileOutputStream(tmpFile), IO_BUFFER_SIZE_BYTES);
			int b;
			// Copies one byte at a time; the 1 KiB buffers on both streams keep this from making a
			// system call per byte.
			while ((b = in.read()) != -1) {
				out.write(b);
			}

			// The finally block still runs before the caller gets the file, and closing out
			// flushes the buffer, so the file is complete when returned.
			return tmpFile;

		} catch (Exception e) {
			Log.w("CoverArtWorker", "Exception: " + e.getMessage());
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {}
			}
		}
		// Reached only after an exception, so a partial download is never left on disk.
		if (tmpFile != null) {
			tmpFile.delete();
		}
		return null;
	}

	/**
	 * Decode and sample down a bitmap from a file to the default maximum image size.
	 *
	 * @param filename The full path of the file to decode
	 * @return A bitmap sampled down to roughly the default maximum image size
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		// Relies on the static maximum sizes that the constructor sets.
		options.inSampleSize = calculateInSampleSize(options, DEFAULT_MAX_IMAGE_WIDTH, DEFAULT_MAX_IMAGE_HEIGHT);
		options.inJustDecodeBounds = false;
		options.inDither = false;				
		// inScaled false stops density scaling, so the sample size alone decides the output size;
		// ARGB_8888 uses four bytes per pixel.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
	 * bitmaps using the decode* methods from {@link BitmapFactory}. 
	 *
	 * @param options An options object with out* params already populated (run through a decode*
	 *            method with inJustDecodeBounds==true
	 * @param reqWidth The requested width of the resulting bitmap
	 * @param reqHeight The requested height of the resulting bitmap
	 * @return The value to be used for inSampleSize
	 */
	public final static int calculateInSampleSize(BitmapFactory.Options options,	int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image that fits within both bounds keeps a sample size of 1.
		if (height > reqHeight || width > reqWidth)	{

			// The ratio is taken from the shorter side, so that side ends near the request:
			// 4000x3000 against 1080 gives round(3000 / 1080) = 3, and BitmapFactory rounds
			// non-power-of-two values down, here to 2.
			if (width > height)	{
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}

			// Keep sampling down while the result still has more than twice
			// the requested number of pixels.
		    final float totalPixels = width * height;
		    // Caps the decoded pixel count at twice the request; for an 8000x1000 panorama with a
		    // 1080 request, round(1000 / 1080) = 1, but 8,000,000 pixels exceed the 2,332,800 cap,
		    // so the loop raises the size to 2, giving 2,000,000.
		    final float totalReqPixelsCap = reqWidth * reqHeight * 2;
		    while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
		        inSampleSize++;
		    }
		}
		return inSampleSize;
	}
}
