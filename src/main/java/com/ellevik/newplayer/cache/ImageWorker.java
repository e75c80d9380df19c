/*
 * Supplies album, artist, playlist and genre images to views, backed by a shared ImageCache and by
 * fallback artwork generated by Defart. The loadImage method is the entry point for views. It
 * first checks the memory cache, then reuses or cancels the BitmapWorkerTask attached to the view
 * through an AsyncDrawable, shows any cached placeholder, and starts a new task unless the disk
 * cache is paused. Composite images are drawn as four tiles from cursors made by the GetCursorFor
 * methods, whose rows hold album id, album and artist in that column order. Generated default
 * bitmaps are held through weak references and rebuilt when the garbage collector has cleared
 * them.
 */
package com.ellevik.newplayer.cache;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.widget.ImageView;

import com.ellevik.newplayer.NetRadioProvider;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.AsyncDrawable;
import com.ellevik.newplayer.classes.BitmapWorkerTask;
import com.ellevik.newplayer.classes.MarkedBitmapDrawable;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.loaders.content.Playlist;
import com.ellevik.newplayer.loaders.content.Track;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This class wraps up completing some arbitrary long running work when loading a bitmap to an
 * ImageView. It handles things like using a memory and disk cache, running the work in a background
 * thread and setting a placeholder image.
 */
public abstract class ImageWorker {
    /**
     * The constant's name becomes part of placeholder keys, because generatePlaceholderCacheKey
     * appends the type to the key as text.
     */
    public static enum ImageType {
        ARTIST, ALBUM, PLAYLIST, GENRE, ALBUM_ARTIST
    }

    // Placeholder bitmap identificator
    public static final String Placeholder = "plchdr";
    /**
     * Playlist id that GetCursorForPlaylist treats as a query over recently added media rather
     * than a stored playlist.
     */
    private static final long RECENTLY_ADDED_PLAYLIST = -1;
    protected final Context mContext;
    /**
     * Source of all fallback artwork when neither cache nor album artwork yields a bitmap.
     */
    private final Defart mDefaultArt;
    protected final ImageCache mImageCache;
    protected String mUnknownAlbum;
    protected String mUnknownArtist;
    private final Resources mResources;

    /**
     * The three weak references cache generated default bitmaps without pinning them; each getter
     * rebuilds its bitmap once the reference is cleared.
     */
    private WeakReference<Bitmap> mDefaultArtBg;
    private WeakReference<Bitmap> mSmallArt;
    private WeakReference<Bitmap> mGridTemplateArt;

    /**
     * Keeps the application context, so the worker holds no reference to the caller's context.
     */
    protected ImageWorker(final Context context) {
        mContext = context.getApplicationContext();
        mResources = mContext.getResources();
        mDefaultArt = new Defart(mContext);
        mUnknownAlbum = mContext.getString(R.string.unknown_album_name);
        mUnknownArtist = mContext.getString(R.string.unknown_artist_name);
        mImageCache = ImageCache.newInstance(context);
    }

    public ImageCache getImageCache(){
        return mImageCache;
    }

    public Context getWorkerContext() {
        return mContext;
    }

    public Resources getResources() {
        return mResources;
    }

    /**
     * Does nothing at this level; subclasses may override it.
     */
    public void flush() {
    }

    public void addBitmapToCache(final String key, final Bitmap bitmap) {
        mImageCache.addBitmapToCache(key, bitmap);
    }

    public void addBitmapToDiskCache(final String key, final Bitmap bitmap) {
        mImageCache.addBitmapToDiskCache(key, bitmap);
    }

    public void addBitmapToMemoryCache(final String key, final Bitmap bitmap) {
        mImageCache.addBitmapToMemCache(key, bitmap);
    }

    public void addDrawableToMemoryCache(final String key, final BitmapDrawable bitmap) {
        mImageCache.addDrawableToMemCache(key, bitmap);
    }

    /**
     * @return The placeholder bitmap
     */
    public Bitmap getDefaultArtwork() {
        Bitmap b;
        try {
            // An OutOfMemoryError empties the whole cache and the bitmap is built again once; a
            // second failure propagates to the caller.
            b = mDefaultArt.createDefaultArt();
        } catch (final OutOfMemoryError e) {
            mImageCache.evictAll();
            b = mDefaultArt.createDefaultArt();
        }
        return b;
    }

    public Bitmap getDefaultArtworkBackground(){
        // Looks in three places in turn: the memory cache under "def_art_bg", then the weak
        // reference, then a newly generated default artwork.
        Bitmap bitmap = mImageCache.getBitmapFromMemCache("def_art_bg");
        if  (bitmap == null){
            if (mDefaultArtBg != null){
                bitmap = mDefaultArtBg.get();
            }
        }
        if (bitmap == null) {
            bitmap = getDefaultArtwork();
            mDefaultArtBg = new WeakReference(bitmap);
        }
        // Runs on every call, including a cache hit, so the entry is written back each time the
        // background is requested.
        addBitmapToMemoryCache("def_art_bg", bitmap);
        return bitmap;
    }

    public Bitmap getSmallDefaultArtwork(){
        Bitmap bmp = null;
        if (mSmallArt != null)
            bmp = mSmallArt.get();
        if (bmp == null) {
            // Small artwork is sized to one grid cell, taken from the grid_view_cell_size
            // dimension in pixels.
            final int size = mResources.getDimensionPixelSize(R.dimen.grid_view_cell_size);
            bmp = getSizedDefaultArtwork(size);
            mSmallArt = new WeakReference(bmp);
        }
        return bmp;
    }

    public Bitmap getGridImageTemplate(){
        Bitmap templ = null;
        if (mGridTemplateArt != null)
            templ = mGridTemplateArt.get();
        if (templ == null){
            // Building the template may in turn rebuild the small default artwork if its reference
            // was also cleared.
            templ = Utils.makeGridImageTemplate(mContext, getSmallDefaultArtwork());
            mGridTemplateArt = new WeakReference(templ);
        }
        return templ;
    }

    public BitmapDrawable getDefaultArtworkDrawable() {
        return new BitmapDrawable(mResources, getDefaultArtwork());
    }

    public Bitmap getSizedDefaultArtwork(int size) {
        return mDefaultArt.createSizedDefaultArt(size);
    }

    public Bitmap getRandomDefaultArtwork(){
        return mDefaultArt.getDefaultArtwork();
    }

    public Bitmap getPseudoRandomDefaultArtwork(String key){
        return mDefaultArt.getPseudoRndDefaultArtwork(key);
    }

    public Bitmap getSizedPseudoRandomDefaultArtwork(String key, int size){
        return mDefaultArt.getSizedPseudoRndDefaultArtwork(size, key);
    }

    public Bitmap getSizedRandomDefaultArtwork(int size){
        return mDefaultArt.getSizedDefaultArtwork(size);
    }

    public Bitmap getDefaultArtworkById(long id){
        return mDefaultArt.getDefaultArtworkById(id);
    }

    public MarkedBitmapDrawable getSizedMarkedRandomDefaultArtwork(int size){
        return mDefaultArt.getSizedMarkedDefaultArtwork(size);
    }

    public Bitmap getSizedDefaultArtworkForId(int id, int size){
        return mDefaultArt.getSizedDefaultArtworkForID(id, size);
    }

    public Bitmap getDefaultArtworkforId(int id){
        return mDefaultArt.getDefaultArtworkForID(id);
    }

    public Bitmap getNamedDefaultArtwork(int i){
        return mDefaultArt.getExpectedDefaultArtwork(i);
    }

    public Bitmap getSizedNamedDefaultArtwork(int i, int size) {
        return mDefaultArt.getSizedExpectedDefaultArtwork(i, size);
    }

    public Bitmap getNextDefaultArtwork() {
        // Uses MusicUtils.sDefArtCount as the index, so the result follows whatever count that
        // shared field holds.
        return mDefaultArt.getExpectedDefaultArtwork(MusicUtils.sDefArtCount);
    }

    public MarkedBitmapDrawable getNextMarkedDefaultArtwork() {
        return mDefaultArt.getExpectedMarkedDefaultArtwork(MusicUtils.sDefArtCount);
    }

    public Bitmap getTile(final String albumName, final long albumId, final String artistName) {
        // Disk cache first, then the album art file, then a default artwork
        Bitmap b = null;
        {
            if (b == null) {
                if (albumName != null) {
                    // The key needs both names; if artistName is null, generateAlbumCacheKey
                    // returns null here.
                    final String key = generateAlbumCacheKey(albumName, artistName);
                    b = mImageCache.getBitmapFromDiskCache(key);
                }
            }
        }
        // A negative album id skips the artwork lookup by id, leaving only the default fallback.
        if (b == null && albumId >= 0) {
            b = mImageCache.getArtworkFromFile(mContext, albumId);
        }
        if (b == null) {
            // Unlike getImageTile, this method ends in a default artwork rather than returning
            // null.
            b = mDefaultArt.getDefaultArtwork();
        }
        return b;
    }

    /**
     * Same lookup order as getTile, but every source is asked for a bitmap of the given size.
     */
    public Bitmap getSizedTile(final String albumName, final long albumId, final String artistName, int size) {
        // Disk cache first, then the album art file, then a default artwork
        Bitmap b = null;
        {
            if (b == null) {
                if (albumName != null) {
                    final String key = generateAlbumCacheKey(albumName, artistName);
                    b = mImageCache.getSizedBitmapFromDiskCache(key, size);
                }
            }
        }
        if (b == null && albumId >= 0) {
            b = mImageCache.getSizedArtworkFromFile(mContext, albumId, size);
        }
        if (b == null) {
            b = mDefaultArt.getSizedDefaultArtwork(size);
        }
        return b;
    }

    /**
     * Returns null when neither the disk cache nor the album artwork has an image, so callers such
     * as createFourTileBitmapforCursor can choose their own fallback.
     */
    public Bitmap getImageTile(final String albumName, final long albumId, final String artistName){
        Bitmap b = null;
        {
            if (b == null && albumName != null) {
                final String key = generateAlbumCacheKey(albumName, artistName);
                b = mImageCache.getBitmapFromDiskCache(key);
            }
        }
        if (b == null && albumId >= 0) {
            b = mImageCache.getArtworkFromFile(mContext, albumId);
        }
        return b;
    }

    public Bitmap getSizedImageTile(final String albumName, final long albumId, final String artistName, int size){
        Bitmap b = null;
        {
            if (b == null && albumName != null) {
                final String key = generateAlbumCacheKey(albumName, artistName);
                b = mImageCache.getSizedBitmapFromDiskCache(key, size);
            }
        }
        if (b == null && albumId >= 0) {
            b = mImageCache.getSizedArtworkFromFile(mContext, albumId, size);
        }
        return b;
    }

    public Bitmap getCachedPlaceholder(String key, ImageType type) {
        if (key == null)
            return null;
        // The true flag selects the full-size placeholder. For example, key "42" with type ALBUM
        // becomes "42ALBUM_plchdrtrue_album".
        return mImageCache.getBitmapFromMemCache(generatePlaceholderCacheKey(key, type, true));
    }

    public Bitmap getSmallCachedPlaceholder(String key, ImageType type) {
        if (key == null)
            return null;
        // The false flag selects the small placeholder, "42ALBUM_plchdrfalse_album" for the same
        // input.
        return mImageCache.getBitmapFromMemCache(generatePlaceholderCacheKey(key, type, false));
    }

    public BitmapDrawable getSmallCachedPlaceholderDrawable(String key, ImageType type) {
        if (key == null)
            return null;
        return mImageCache.getDrawableFromMemCache(generatePlaceholderCacheKey(key, type, false));
    }

    /**
     * Expects cursor columns in the order album id, album, artist, as the GetCursorFor methods
     * produce them. When Cyrillic tag recognition is enabled, album and artist names are passed
     * through EncodingUtils before cache keys are built from them.
     */
    public Bitmap createFourTileBitmapforCursor(final Cursor cursor, int size, boolean sized, String key) {
        Bitmap tiles = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final PrefsHolder ph = PrefsHolder.getInstance(mContext);

        Canvas c = new Canvas(tiles);
        Matrix matrix = new Matrix();
        cursor.moveToFirst();
        // A count of zero or one takes this branch, which draws a single image into all four
        // quadrants.
        if (cursor.getCount() <= 1) {
            Bitmap b = null;
            if (sized)
                b = getSizedImageTile(ph.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(1), null, null) :
                        cursor.getString(1), cursor.getLong(0), ph.
                        enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(2), null, null) :
                        cursor.getString(2), size);
            else
                b = getImageTile(ph.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(1), null, null) :
                        cursor.getString(1), cursor.getLong(0), ph.
                        enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(2), null, null) :
                        cursor.getString(2));
            // The pseudo-random fallback is chosen from the key, so the same key is meant to give
            // the same artwork.
            if (b == null) {
                if (sized)
                    b = getSizedPseudoRandomDefaultArtwork(key, size);
                else
                    b = getPseudoRandomDefaultArtwork(key);
            }
            for (int i = 0; i < 4; i++) {
                // Each source is scaled to half the target size on each axis. For example, size
                // 200 with a 400x300 bitmap gives scalex 0.25 and scaley about 0.333, so the tile
                // is 100x100.
                float scalex = (((float) size / (float) b.getWidth()) * 0.5f);
                float scaley = (((float) size / (float) b.getHeight()) * 0.5f);
                matrix.reset();
                matrix.postScale(scalex, scaley);
                // Quadrants are filled in the order top-left, top-right, bottom-right,
                // bottom-left. size / 2 is integer division, so size 201 gives an offset of 100.
                if (i == 1) {
                    matrix.postTranslate(size / 2, 0);
                }
                else if (i == 2) {
                    matrix.postTranslate(size / 2, size / 2);
                }
                else if (i == 3) {
                    matrix.postTranslate(0, size / 2);
                }
                c.drawBitmap(b, matrix, null);
            }
            return tiles;
        }
        for (int i = 0; i < 4; i++) {
            // The cursor starts on row 0 and moves before each read, so the first tile shows row 1
            // and wrapping repeats rows. With 2 rows the tiles show rows 1, 0, 1, 0; with 3 rows
            // they show rows 1, 2, 0, 1.
            if (cursor.isLast()) {//we don't most of the time have 4 new albums
                cursor.moveToFirst();
            }
            else {
                cursor.moveToNext();
            }
            Bitmap b = null;
            if (sized)
                b= getSizedImageTile(ph.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(1), null, null) :
                        cursor.getString(1), cursor.getLong(0), ph.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(2), null, null) :
                        cursor.getString(2), size);
            else
                b= getImageTile(ph.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(1), null, null) :
                        cursor.getString(1), cursor.getLong(0), ph.enableCyrillicTagsRecog() ? EncodingUtils.checkAndDecodeIfNeeded(cursor.getString(2), null, null) :
                        cursor.getString(2));
            // A missing tile falls back to the named default for its quadrant index, so the four
            // gaps can get different artwork.
            if (b == null){
                if (sized)
                    b = getSizedNamedDefaultArtwork(i, size);
                else
                    b = getNamedDefaultArtwork(i);
            }
            // Same half-size scaling and quadrant placement as the single-row branch.
            float scalex = (((float) size / (float) b.getWidth()) * 0.5f);
            float scaley = (((float) size / (float) b.getHeight()) * 0.5f);
            matrix.reset();
            matrix.postScale(scalex, scaley);
            if (i == 1) {
                matrix.postTranslate(size / 2, 0);
            }
            else if (i == 2) {
                matrix.postTranslate(size / 2, size / 2);
            }
            else if (i == 3) {
                matrix.postTranslate(0, size / 2);
            }
            c.drawBitmap(b, matrix, null);
        }
        return tiles;
    }

    public Cursor GetCursorForPlaylist(long plid) {
        Cursor mcursor = null;
        // Net radio has no media store rows, so a MatrixCursor with the same three columns is
        // built from up to four stations.
        if (plid == Playlist.NET_RADIO_PLAYLIST){
            // net radio stations
            ArrayList<Track> rad = new ArrayList<Track>();
            NetRadioProvider.getInstance(getWorkerContext()).loadIfNeeded().getRadios(rad);
            final int cnt = Math.min(rad.size(), 4);
            mcursor = new MatrixCursor(new String[]{
                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.ARTIST
            });
            for (int i = 0;i < cnt; i++){
                Track cur = rad.get(i);
                ArrayList<Object> arr = new ArrayList();
                // Derives a fixed id from the station's file path hash, so the same station always
                // maps to the same id.
                long id = Long.MAX_VALUE - Math.abs(cur.FilePath.hashCode());
                arr.add(id);
                arr.add(cur.Artist);
                arr.add(cur.Album);
                ((MatrixCursor) mcursor).addRow(arr);
            }
            return mcursor;
        }
        Uri baseuri = null;
        String where = null;
        String[] CursorCols = null;
        if (plid == RECENTLY_ADDED_PLAYLIST) {
            baseuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The preference is in weeks and is converted to seconds. The default of 2 gives
            // 1,209,600, which is compared with DATE_ADDED against the current time in seconds.
            final int numweeks = PrefsUtils.getIntPref(mContext, "numweeks", 2)
                    * (3600 * 24 * 7);
            where = "title != ''" + " AND " + MediaStore.MediaColumns.DATE_ADDED + ">"
                    + (System.currentTimeMillis() / 1000 - numweeks);

            CursorCols = new String[] {
                    "DISTINCT " + AudioColumns.ALBUM_ID, AudioColumns.ALBUM,
                    AudioColumns.ARTIST
            };

        } else {
            baseuri = MediaStore.Audio.Playlists.Members.getContentUri(
                    "external", Long.valueOf(plid));
            where = "title != ''";
            CursorCols = new String[] {
                    "DISTINCT " + AudioColumns.ALBUM_ID, AudioColumns.ALBUM,
                    AudioColumns.ARTIST
            };
        }
        // Concatenating null yields the text "null LIMIT 4", which is passed as the sixth query
        // argument and caps the rows at four, one per tile.
        final String limit = null + " LIMIT 4";
        mcursor = MusicUtils.query(mContext, baseuri, CursorCols, where, null, limit);
        return mcursor;
    }

    public Cursor GetCursorForArtist(long aid) {
        final Uri baseuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Selects tracks by artist id; "DISTINCT " then reduces them to one row per album id,
        // album and artist combination.
        final String where = AudioColumns.ARTIST_ID + "=" + Long.valueOf(aid);

        final String[] CursorCols = new String[] {
                "DISTINCT " + AudioColumns.ALBUM_ID, AudioColumns.ALBUM,
                AudioColumns.ARTIST
        };
        final String limit = null + " LIMIT 4";
        return MusicUtils
                .query(mContext, baseuri, CursorCols, where, null, limit);
    }

    public Cursor GetCursorForGenre(long gid) {
        final Uri baseuri = MediaStore.Audio.Genres.Members.getContentUri("external",
                Long.valueOf(gid));
        final StringBuilder selection = new StringBuilder();
        // Restricts the genre's members to music tracks with a non-empty title.
        selection.append(AudioColumns.IS_MUSIC + "=1");
        selection.append(" AND " + MediaColumns.TITLE + "!=''");

        final String[] CursorCols = new String[] {
                "DISTINCT " + AudioColumns.ALBUM_ID, AudioColumns.ALBUM,
                AudioColumns.ARTIST
        };
        final String limit = null + " LIMIT 4";
        return MusicUtils.query(mContext, baseuri, CursorCols,
                selection.toString(), null, limit);
    }

    public Cursor GetCursorForAlbumArtist(String querryName) {
        // Orders by _id, with LIMIT 4 appended to the same argument to cap the rows at four.
        return MusicUtils.getCursorForAlbumArtist(mContext, querryName,
                new String[]{"DISTINCT " + AudioColumns.ALBUM_ID, AudioColumns.ALBUM, "album_artist"},
                new String[]{"DISTINCT " + AudioColumns.ALBUM_ID, AudioColumns.ALBUM, "album_artist"},
                BaseColumns._ID + " LIMIT 4");

    }

    public static final void cancelWork(final ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            // Passing true lets the running task be interrupted, not just kept from starting.
            bitmapWorkerTask.cancel(true);
        }
    }

    public static final BitmapWorkerTask getBitmapWorkerTask(final ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // A task is found only while the view still shows the AsyncDrawable created by
            // loadImage; once the image is replaced, this returns null.
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Subclasses turn the given data into a bitmap.
     */
    protected abstract Bitmap processBitmap(final String data);

    protected void loadImage(final String key, final String artistName, final String albumName,
                             final String albumId, final ImageView imageView, final ImageType imageType,
                             boolean onlyCurrentSong, boolean usePaletture) {

        if (key == null || imageView == null) {
            return;
        }
        BitmapDrawable lruBitmap;
        final String keyToSearch;
        // Memory keys differ by mode. Key "7" is looked up as "7" for the current song and as
        // "7false" otherwise.
        if (onlyCurrentSong) {
            keyToSearch = key;
        } else {
            keyToSearch = key + onlyCurrentSong;
        }

        lruBitmap = mImageCache.getDrawableFromMemCache(keyToSearch);

        if (lruBitmap != null) {
            // A palette hit is always shown through a new wrapper. A plain hit is shown only when
            // no palette is wanted; otherwise it falls through so a task can produce the palette
            // version.
            if (lruBitmap instanceof PalettureDrawable) {
                imageView.setImageDrawable(new PalettureDrawable(mResources, lruBitmap));
                return;
            }
            if (!usePaletture) {
                imageView.setImageDrawable(lruBitmap.getConstantState().newDrawable(mResources));
                return;
            }
        }
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        //reuse a pending task for the same key, otherwise cancel it
        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.mKey;
            // A task already bound to this key is kept. If it is still pending, for example
            // because the disk cache was paused when it was created, it is started now with the
            // album id as its source.
            if (key.equals(bitmapData)) {
                if (bitmapWorkerTask.getStatus().equals(AsyncTask.Status.PENDING)
                        && !mImageCache.isDiskCachePaused()) {
                    final String[] sources = {albumId};
                    Utils.execute(true, bitmapWorkerTask, sources);
                }
                return;
            }
            // A task bound to a different key would deliver the wrong image to this view, so it is
            // cancelled.
            bitmapWorkerTask.cancel(true);
        }

        String placeHolderCacheKey = generatePlaceholderCacheKey(key, imageType, onlyCurrentSong);
        lruBitmap = mImageCache.getDrawableFromMemCache(placeHolderCacheKey);
        if (lruBitmap != null) { //found placeholder
            // Without a palette, the cached placeholder is shown at once and its key is cleared,
            // so the task receives null instead of the key.
            if (!usePaletture) {
                imageView.setImageDrawable(new PalettureDrawable(mResources, lruBitmap));
                placeHolderCacheKey = null;
            }
        } else if (onlyCurrentSong) {
            // With no cached placeholder for the current song, the image already on the view stays
            // visible as the base of the AsyncDrawable.
            lruBitmap = (BitmapDrawable) imageView.getDrawable();
        }

        final BitmapWorkerTask task = new BitmapWorkerTask(mContext, imageView, imageType, key, onlyCurrentSong, placeHolderCacheKey);

        // Wrapping the task in the drawable ties it to the view, which lets getBitmapWorkerTask
        // and cancelWork find it later.
        final AsyncDrawable asyncDrawable = AsyncDrawable.CreateSelf(mResources, lruBitmap, task);
        imageView.setImageDrawable(asyncDrawable);

        // While the disk cache is paused the task stays pending; a later loadImage call with the
        // same key starts it.
        if (!mImageCache.isDiskCachePaused()) {
            final String[] sources = {albumId};
            Utils.execute(true, task, sources);
        }
    }

    public static String generateAlbumCacheKey(final String albumName, final String artistName) {
        // Returns null if either name is null. Otherwise "Album" and "Artist" become
        // "Album_Artist_album".
        if (albumName == null || artistName == null) {
            return null;
        }
        return albumName + "_" + artistName + "_" + "album";
    }

    public static String generatePlaceholderCacheKey(String key, ImageType type, boolean forMe) {
        // Appends the type name to the key and the mode flag to the placeholder marker, so
        // full-size and small placeholders for the same key are stored under separate entries.
        return generateAlbumCacheKey(key + type, Placeholder + forMe);
    }
}
