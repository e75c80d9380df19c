/*
 * Shows the header artwork for one library item whose type is Album, Artist, AlbumArtist, Playlist
 * or Genre, loading it through the shared ImageFetcher. setContent must run first, because every
 * later method calls equals on mContentType. It shows a cached or default image at once and either
 * starts the full load or, with postAnimation, parks it in mPendingRunnable with the disk cache
 * paused until processPostEvents runs it. selectOldPhoto and updateHeader reload the current item,
 * and parseResult and parseResult2 store a picked image under the item's cache key before
 * reloading. setImageDrawable reports palette drawables to the listener and crossfades new images
 * once mAnimateImageChanges is set.
 */
package com.ellevik.newplayer.uicomponents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.cache.ImageWorker;
import com.ellevik.newplayer.classes.AsyncDrawable;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.uicomponents.drawables.FadeInDrawable;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

public class HeaderImageView extends ImageView {

    /**
     * Receives each PalettureDrawable the view is given, including one already showing when the
     * listener is attached.
     */
    public interface OnDrawableChangeListener {
        public void OnDrawableChange(PalettureDrawable d);
    }

    private OnDrawableChangeListener mListener;
    /**
     * Compared against the literals Album, Artist, AlbumArtist, Playlist and Genre; any other
     * value makes setContent do nothing.
     */
    private String mContentType;
    private String mContentName;
    private String mContentSubName;
    /**
     * Parsed with Long.valueOf for every type except AlbumArtist, so a non-numeric id throws
     * NumberFormatException in those loads.
     */
    private String mContentID;
    private PrefsHolder mSettings;
    private ImageFetcher mFetcher;
    /**
     * Deferred full-size load stored by setContent when postAnimation is true; processPostEvents
     * runs it at most once and clears it.
     */
    private Runnable mPendingRunnable;
    /**
     * Once true, every later non-null drawable except an AsyncDrawable is crossfaded; only
     * parseResult and parseResult2 set it back to false.
     */
    private boolean mAnimateImageChanges;


    public HeaderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFetcher = ImageFetcher.getInstance(context);
        mSettings = PrefsHolder.getInstance(context);
    }

    public HeaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFetcher = ImageFetcher.getInstance(context);
        mSettings = PrefsHolder.getInstance(context);
    }

    public HeaderImageView(Context context) {
        super(context);
        mFetcher = ImageFetcher.getInstance(context);
        mSettings = PrefsHolder.getInstance(context);
    }

    /**
     * Records the item, then for each type shows the quickest image available and starts or defers
     * the full load. Album uses name plus subname as its cache key, Artist and AlbumArtist share
     * name plus ARTIST, and Playlist and Genre use name plus id.
     */
    public void setContent(String type, String name, String subname, String id, String Placeholder, boolean postAnimation) {
        mContentType = type;
        mContentName = name;
        mContentSubName = subname;
        mContentID = id;
        if (mContentType.equals("Album")) {
            if (postAnimation) {
                String key = ImageFetcher.generateAlbumCacheKey(mContentName, mContentSubName);
                // The deferred path looks up the key with the text false appended, an entry
                // distinct from the plain key the immediate Artist, Playlist and Genre branches
                // use.
                Drawable b = mFetcher.getDrawableFromMemCache(new StringBuilder(String.valueOf(key)).append(false).toString());
                if (b == null) {
                    // Fallback order is memory cache, then small cached placeholder, then the
                    // default artwork bitmap.
                    b = mFetcher.getSmallCachedPlaceholderDrawable(key, ImageWorker.ImageType.ALBUM);
                    if (b == null)
                        setImageBitmap(mFetcher.getDefaultArtwork());
                }
                if (b != null)
                    setImageDrawable(b);
                // The disk cache stays paused until processPostEvents runs the runnable below,
                // which unpauses it before loading.
                mFetcher.setPauseDiskCache(true);
                // The runnable reads the fields when it runs, not the values they hold at this
                // call.
                mPendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mFetcher.setPauseDiskCache(false);
                        mFetcher.loadAlbumImageForcePalette(mContentSubName, mContentName, Long.valueOf(mContentID),
                                HeaderImageView.this);
                    }
                };
            } else {
                // The immediate Album branch skips the cache lookups and leaves
                // mAnimateImageChanges unchanged.
                mFetcher.loadAlbumImageForcePalette(mContentSubName, mContentName, Long.valueOf(mContentID), this);
            }
        } else if (mContentType.equals("Artist")) {
            setScaleType(ScaleType.CENTER_CROP);
            // Artist and AlbumArtist items with the same name share this key, so they share
            // memory-cache entries and any picked image.
            String key = ImageFetcher.generateAlbumCacheKey(mContentName, "ARTIST");
            if (postAnimation) {
                Drawable SmallImage = mFetcher.getDrawableFromMemCache(new StringBuilder(String.valueOf(key)).append(false).toString());
                if (SmallImage == null) {
                    SmallImage = mFetcher.getSmallCachedPlaceholderDrawable(
                            key, ImageWorker.ImageType.ARTIST);
                    if (SmallImage == null)
                        setImageBitmap(mFetcher.getDefaultArtwork());
                    else
                        setImageDrawable(SmallImage);
                } else
                    setImageDrawable(SmallImage);
                mFetcher.setPauseDiskCache(true);
                mPendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mFetcher.setPauseDiskCache(false);
                        mFetcher.loadArtistImage(mContentName,
                                HeaderImageView.this, Long.valueOf(mContentID));
                    }
                };
            } else {
                Drawable Image = mFetcher.getDrawableFromMemCache(key);
                if (Image != null)
                    setImageDrawable(Image);
                else {
                    setImageBitmap(mFetcher.getDefaultArtwork());
                    mFetcher.loadArtistImage(mContentName,
                            HeaderImageView.this, Long.valueOf(mContentID));
                    // Set after the default artwork is shown, so only the loaded image that
                    // arrives later fades in.
                    mAnimateImageChanges = true;
                }
            }
        } else if (mContentType.equals("AlbumArtist")) {
            setScaleType(ScaleType.CENTER_CROP);
            String key = ImageFetcher.generateAlbumCacheKey(mContentName, "ARTIST");
            if (postAnimation) {
                Drawable SmallImage = mFetcher.getDrawableFromMemCache(new StringBuilder(String.valueOf(key)).append(false).toString());
                if (SmallImage == null) {
                    SmallImage = mFetcher.getSmallCachedPlaceholderDrawable(
                            key, ImageWorker.ImageType.ALBUM_ARTIST);
                    if (SmallImage == null)
                        setImageBitmap(mFetcher.getDefaultArtwork());
                    else
                        setImageDrawable(SmallImage);
                } else
                    setImageDrawable(SmallImage);
                mFetcher.setPauseDiskCache(true);
                mPendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mFetcher.setPauseDiskCache(false);
                        // AlbumArtist passes the id as a string, so this path does not parse it.
                        mFetcher.loadAlbumArtistImage(mContentName,
                                HeaderImageView.this, mContentID);
                    }
                };
            } else {
                Drawable Image = mFetcher.getDrawableFromMemCache(key);
                if (Image != null)
                    setImageDrawable(Image);
                else {
                    setImageBitmap(mFetcher.getDefaultArtwork());
                    mFetcher.loadAlbumArtistImage(mContentName,
                            HeaderImageView.this, mContentID);
                    mAnimateImageChanges = true;
                }
            }
        } else if (mContentType.equals("Playlist")) {
            String key = ImageFetcher.generateAlbumCacheKey(mContentName, mContentID);
            if (postAnimation) {
                Drawable SmallImage = mFetcher.getDrawableFromMemCache(new StringBuilder(String.valueOf(key)).append(false).toString());
                // Playlist and Genre have no small placeholder step; a miss shows a header
                // template built from the default artwork.
                if (SmallImage == null)
                    setImageBitmap(Utils.makeHeaderImageTemplate(getContext(),
                            mFetcher.getDefaultArtwork()));
                else
                    setImageDrawable(SmallImage);
                mFetcher.setPauseDiskCache(true);
                mPendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mFetcher.setPauseDiskCache(false);
                        mFetcher.loadPlaylistImage(mContentName, Long.valueOf(mContentID),
                                HeaderImageView.this);
                    }
                };
            } else {
                Drawable Image = mFetcher.getDrawableFromMemCache(key);
                if (Image != null)
                    setImageDrawable(Image);
                else {
                    setImageBitmap(Utils.makeHeaderImageTemplate(getContext(),
                            mFetcher.getDefaultArtwork()));
                    mFetcher.loadPlaylistImage(mContentName, Long.valueOf(mContentID),
                            HeaderImageView.this);
                    mAnimateImageChanges = true;
                }
            }
        } else if (mContentType.equals("Genre")) {
            String key = ImageFetcher.generateAlbumCacheKey(mContentName, mContentID);
            if (postAnimation) {
                Drawable SmallImage = mFetcher.getDrawableFromMemCache(new StringBuilder(String.valueOf(key)).append(false).toString());
                if (SmallImage == null)
                    setImageBitmap(Utils.makeHeaderImageTemplate(getContext(),
                            mFetcher.getDefaultArtwork()));
                else
                    setImageDrawable(SmallImage);
                mFetcher.setPauseDiskCache(true);
                mPendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mFetcher.setPauseDiskCache(false);
                        mFetcher.loadGenreImage(mContentName, Long.valueOf(mContentID),
                                HeaderImageView.this);
                    }
                };
            } else {
                Drawable Image = mFetcher.getDrawableFromMemCache(key);
                if (Image != null)
                    setImageDrawable(Image);
                else {
                    setImageBitmap(Utils.makeHeaderImageTemplate(getContext(),
                            mFetcher.getDefaultArtwork()));
                    mFetcher.loadGenreImage(mContentName, Long.valueOf(mContentID),
                            HeaderImageView.this);
                    mAnimateImageChanges = true;
                }
            }
        }
    }

    /**
     * Call after the entry animation; does nothing when setContent ran without postAnimation or
     * the runnable has already run.
     */
    public void processPostEvents() {
        if (mPendingRunnable != null) {
            mPendingRunnable.run();
            mPendingRunnable = null;
        }
    }

    /**
     * Drops the cached image for the item's key, blanks the view and enables crossfading, blocks
     * the calling thread for 70 ms, then posts a fresh load and raises the albums or artists
     * refresh flag in PrefsHolder. Playlist and Genre are ignored.
     */
    public void selectOldPhoto() {
        if (mContentType.equals("Album")) {
            String key = ImageFetcher.generateAlbumCacheKey(mContentName, mContentSubName);
            mFetcher.reliseCachedResources(key);
            setImageDrawable(null);
            mAnimateImageChanges = true;
            SystemClock.sleep(70);
            post(new Runnable() {
                @Override
                public void run() {
                    mFetcher.loadAlbumImageForcePalette(mContentSubName, mContentName, Long.valueOf(mContentID), HeaderImageView.this);
                    mSettings.SetRefreshAlbums(true);
                }
            });
        } else if (mContentType.equals("Artist")) {
            String key = ImageFetcher.generateAlbumCacheKey(mContentName, "ARTIST");
            mFetcher.reliseCachedResources(key);
            setImageDrawable(null);
            mAnimateImageChanges = true;
            SystemClock.sleep(70);
            post(new Runnable() {
                @Override
                public void run() {
                    mFetcher.loadArtistImage(mContentName, HeaderImageView.this, Long.valueOf(mContentID));
                    mSettings.SetRefreshArtists(true);
                }
            });
        } else if (mContentType.equals("AlbumArtist")) {
            String key = ImageFetcher.generateAlbumCacheKey(mContentName, "ARTIST");
            mFetcher.reliseCachedResources(key);
            setImageDrawable(null);
            mAnimateImageChanges = true;
            SystemClock.sleep(70);
            post(new Runnable() {
                @Override
                public void run() {
                    mFetcher.loadAlbumArtistImage(mContentName, HeaderImageView.this, mContentID);
                    mSettings.SetRefreshArtists(true);
                }
            });
        }
    }

    /**
     * Same steps as selectOldPhoto but without releasing the cached resources for the key.
     */
    public void updateHeader() {
        if (mContentType.equals("Album")) {
            setImageDrawable(null);
            mAnimateImageChanges = true;
            SystemClock.sleep(70);
            post(new Runnable() {
                @Override
                public void run() {
                    mFetcher.loadAlbumImageForcePalette(mContentSubName, mContentName, Long.valueOf(mContentID), HeaderImageView.this);
                    mSettings.SetRefreshAlbums(true);
                }
            });
        } else if (mContentType.equals("Artist")) {
            setImageDrawable(null);
            mAnimateImageChanges = true;
            SystemClock.sleep(70);
            post(new Runnable() {
                @Override
                public void run() {
                    mFetcher.loadArtistImage(mContentName, HeaderImageView.this, Long.valueOf(mContentID));
                    mSettings.SetRefreshArtists(true);
                }
            });
        } else if (mContentType.equals("AlbumArtist")) {
            setImageDrawable(null);
            mAnimateImageChanges = true;
            SystemClock.sleep(70);
            post(new Runnable() {
                @Override
                public void run() {
                    mFetcher.loadAlbumArtistImage(mContentName, HeaderImageView.this, mContentID);
                    mSettings.SetRefreshArtists(true);
                }
            });
        }
    }

    /**
     * Loads the header image again after a picked one was stored, from the album or artist
     * cache.
     */
    private final Runnable mLoadPickedImage = new Runnable() {
        @Override
        public void run() {
            // Every type other than Album and AlbumArtist falls to the artist load, which parses
            // the id as a long.
            if (mContentType.equals("Album")) {
                mFetcher.loadAlbumImageForcePalette(mContentSubName, mContentName, Long.valueOf(mContentID), HeaderImageView.this);
                mSettings.SetRefreshAlbums(true);
                // Turned on here after parseResult turned it off, so images set from this point
                // fade in.
                mAnimateImageChanges = true;
            } else {
                if (mContentType.equals("AlbumArtist")) {
                    mFetcher.loadAlbumArtistImage(mContentName, HeaderImageView.this, mContentID);
                } else {
                    mFetcher.loadArtistImage(mContentName, HeaderImageView.this, Long.valueOf(mContentID));
                }
                mSettings.SetRefreshArtists(true);
                mAnimateImageChanges = true;
            }
        }
    };

    /**
     * Handles an image-picker result: on RESULT_OK it decodes the returned Uri, and only if
     * decoding yields a bitmap replaces the disk-cache entry for the item's key and reloads. Album
     * keys use name plus subname; every other type uses name plus ARTIST.
     */
    public void parseResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Precondition: data is non-null whenever resultCode is RESULT_OK.
            Uri selectedImage = data.getData();
            String key;
            if (mContentType.equals("Album"))
                key = ImageFetcher.generateAlbumCacheKey(mContentName, mContentSubName);
            else
                key = ImageFetcher.generateAlbumCacheKey(mContentName,
                        "ARTIST");
            // A null result leaves both the cache and the view untouched.
            Bitmap bitmap = mFetcher.decodeUri(selectedImage);
            if (bitmap != null) {
                mFetcher.reliseCachedResources(key);
                mFetcher.addBitmapToDiskCache(key, bitmap);
                mAnimateImageChanges = false;
                // The bitmap is recycled once written to the disk cache, so it must not be used
                // after this line.
                bitmap.recycle();
                // Crossfading was turned off just above so this default artwork appears at once;
                // mLoadPickedImage turns it back on.
                setImageDrawable(mFetcher.getDefaultArtworkDrawable());
                SystemClock.sleep(70);
                post(mLoadPickedImage);
            }
        }

    }

    /**
     * Resolves the picked Uri to a file path through the MediaStore DATA column and decodes that
     * file with sampling. A null cursor, an empty cursor or a null path leaves the header
     * unchanged.
     */
    public void parseResult2(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContext().getContentResolver().query(
                    selectedImage, filePathColumn, null, null, null);
            if (cursor != null && !cursor.moveToFirst())
                cursor.close();
            else if (cursor != null) {
                // Only the first row is read.
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                if (picturePath != null) {
                    String key;
                    if (mContentType.equals("Album"))
                        key = ImageFetcher.generateAlbumCacheKey(mContentName, mContentSubName);
                    else
                        key = ImageFetcher.generateAlbumCacheKey(mContentName, "ARTIST");
                    // Unlike parseResult, the cached resources are released before decoding, so
                    // they are released even when the decode returns null.
                    mFetcher.reliseCachedResources(key);
                    Bitmap bitmap = ImageFetcher.decodeSampledBitmapFromFile(picturePath);
                    if (bitmap != null) {
                        mFetcher.addBitmapToDiskCache(key, bitmap);
                        mAnimateImageChanges = false;
                        setImageDrawable(mFetcher.getDefaultArtworkDrawable());
                        SystemClock.sleep(70);
                        post(mLoadPickedImage);
                    }
                }
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable b) {
        // The listener sees the unwrapped drawable, before any crossfade wrapping.
        if (b instanceof PalettureDrawable && mListener != null) {
            mListener.OnDrawableChange((PalettureDrawable) b);
        }
        // AsyncDrawable and null are set directly, without a fade.
        if (mAnimateImageChanges && !(b instanceof AsyncDrawable) && b != null) {
            // The new image fades in over a transparent layer rather than over the previous image.
            Drawable out = new ColorDrawable(Color.TRANSPARENT);
            super.setImageDrawable(makeCrossfadeDrawable(out, b));
        } else {
            super.setImageDrawable(b);
        }
    }

    /**
     * Layer 0 is the outgoing drawable and layer 1 the incoming one; setOnDrawableChangeListener
     * relies on layer 1 holding the real image.
     */
    private FadeInDrawable makeCrossfadeDrawable(Drawable out, Drawable in) {
        Drawable[] layers = new Drawable[2];
        layers[0] = out;
        layers[1] = in;
        FadeInDrawable crossfade = new FadeInDrawable(layers);
        crossfade.setInitialAlpha(200);
        crossfade.startTransition(500);
        return crossfade;
    }

    /**
     * Reports the drawable already on screen right away, so a listener attached after the image
     * arrived still receives its palette; passing null only detaches.
     */
    public void setOnDrawableChangeListener(OnDrawableChangeListener l) {
        mListener = l;
        if (mListener != null) {
            Drawable d = getDrawable();
            if (d instanceof FadeInDrawable) {
                d = ((FadeInDrawable) d).getDrawable(1);
            }
            if (d instanceof PalettureDrawable) {
                mListener.OnDrawableChange((PalettureDrawable) d);
            }
        }
    }

}
