/*
 * Holds static helpers for the UI and for services. API-level checks choose between newer and
 * older platform calls. Other helpers attach one-shot callbacks to layout, pre-draw and animation
 * events, do colour arithmetic, and send intents that start or stop downloads in
 * CoverArtWorkerService. isOnline reads the Wi-Fi-only setting from PrefsHolder, and several
 * helpers branch on MusicUtils.hasJellyBean. The bitmap helpers build square templates by drawing
 * one tile into four quadrants. No fields are kept, so calls share no state.
 */
package com.ellevik.newplayer.classes;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.RemoteViews;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.coverart.CoverArtWorkerService;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.uicomponents.drawables.RotatorBitmapDrawable;

import java.util.Locale;

public final class Utils {
	public static interface PagerDelegate {
		public void PerformUpdate();
	}

	// Runs the task on the thread pool where available, unless serial execution is requested
	@SafeVarargs
	@SuppressLint("NewApi")
	public static <T> void execute(final boolean forceSerial, final AsyncTask<T, ?, ?> task, final T... args) {
		// Below API 4 the call throws instead of running the task.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
			throw new UnsupportedOperationException("This class can only be used on API 4 and newer.");
		}
		// From Honeycomb, plain execute runs tasks one at a time, so parallel work has to name the
		// pool executor. Older releases, and forceSerial, take the execute branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !forceSerial) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		}
		else
			task.execute(args);
	}

	/**
	 * Checks Wi-Fi, then mobile, then the active network, and each later check overwrites the
	 * result. With onlyOnWifi set only the Wi-Fi check counts, so mobile data alone gives false.
	 * Otherwise the active network decides whenever one exists: Wi-Fi connecting, mobile down and
	 * no active network gives false from the mobile check. A null Context gives false.
	 */
	public static final boolean isOnline(Context c) {
		if (c == null)
			return false;
		boolean net = false;
		boolean onlyOnWifi = PrefsHolder.getInstance(c).onlyOnWifi();
		final ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (ni != null)
			net = ni.isConnectedOrConnecting();
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null && !onlyOnWifi)
			net = ni.isConnectedOrConnecting();
		ni = cm.getActiveNetworkInfo();
		if (ni != null && !onlyOnWifi)
			net = ni.isConnectedOrConnecting();
		return net;
	}

	public static final boolean hasJellyBeanMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
	public static final boolean hasJellyBeanMR2() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
	public static final boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	public static final boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	public static final boolean hasMarshmallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * View.setBackground exists only from Jelly Bean; older releases use setBackgroundDrawable.
	 */
	public static void setBackgroundDrawableCompat(View v, Drawable d) {
		if(MusicUtils.hasJellyBean()){
			v.setBackground(d);
		}
		else
			v.setBackgroundDrawable(d);
	}

	@SuppressLint("InlinedApi")
	public static boolean requestTranslucentUi(Activity a, boolean bar, boolean nav){
		// Acts only on KitKat or newer with at least one bar requested, and returns true only
		// after the flags are written.
		if(Utils.hasKitKat() && (bar || nav)){
			Window win = a.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			// A window already in fullscreen keeps its flags, and the method returns false.
			if((winParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0){
				if(bar)
					winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
				// The navigation bar is made translucent unless wide_layots is true and is_big is
				// false.
				if(nav && (!a.getResources().getBoolean(R.bool.wide_layots) || a.getResources().getBoolean(R.bool.is_big)))
					winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
				win.setAttributes(winParams);
				return true;
			}
		}
		return false;
	}

	public static interface onInsetsChangedListener{
		public void onInsetsChanged(Rect newInsets);
	}
	/**
	 * getInsets gives the current insets, and the listener set here is told of later changes.
	 */
	public static interface InsetsProvider{
		public Rect getInsets();
		public void setOnInsetsChangedListener(onInsetsChangedListener listener);
	}

	/**
	 * Runs the runnable once, after the next global layout pass, when view sizes are known. The
	 * listener removes itself before running the task, so later layouts do not repeat it.
	 */
	@SuppressLint("NewApi")
	public static void doAfterLayout(final View view, final Runnable runnable){
		android.view.ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// removeOnGlobalLayoutListener exists only from Jelly Bean; older releases use
				// removeGlobalOnLayoutListener.
				if(MusicUtils.hasJellyBean()){
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				else
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				runnable.run();
			}
		};
		view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}

	/**
	 * Runs the runnable once, just before the view's next frame is drawn; the listener removes
	 * itself first so the task does not run on every frame.
	 */
	public static void doInPreDraw(final View view, final Runnable runnable){
		ViewTreeObserver observer = view.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
            	view.getViewTreeObserver().removeOnPreDrawListener(this);
                runnable.run();
            	// Returning true lets the pending draw go ahead instead of cancelling that frame.
            	return true;
            }
        });
	}

	/**
	 * Adds a listener beside any others; only the end callback does work.
	 */
	public static void DoAfterAnimation(Animator animator,final Runnable runnable){
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				runnable.run();
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	/**
	 * setAnimationListener replaces any listener already set on the Animation.
	 */
	public static void DoAfterAnimation(Animation animator,final Runnable runnable){
		animator.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				runnable.run();
			}
		});
	}

	/**
	 * withEndAction exists from Jelly Bean; older releases use setListener, which replaces any
	 * listener already on the animator.
	 */
	public static void DoAfterAnimation(ViewPropertyAnimator animator,final Runnable runnable){
		if(MusicUtils.hasJellyBean()){
			animator.withEndAction(runnable);
		}
		else{
			animator.setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					runnable.run();
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}
	}

	/**
	 * Sets the recents-screen label, icon and colour on Lollipop and newer; earlier releases do
	 * nothing.
	 */
	public static final void tintRecentScreen(Activity activity,int tintColor){
		if(Utils.hasLollipop()){
			Resources r = activity.getResources();
			// The app_music drawable is cast to BitmapDrawable to get its bitmap, so it must be a
			// bitmap resource or a ClassCastException follows.
			ActivityManager.TaskDescription tinted = new ActivityManager.TaskDescription(r.getString(R.string.musicapplabel),((BitmapDrawable)r.getDrawable(R.drawable.app_music)).getBitmap(),tintColor);
			activity.setTaskDescription(tinted);
		}
	}

	/**
	 * RemoteViews calls the ImageView method by name: setImageAlpha from Jelly Bean, setAlpha
	 * before it, each taking 0 to 255.
	 */
	public static final void setRemoteViewAlpha(RemoteViews r,int id,int alpha){
		if(MusicUtils.hasJellyBean()){
			r.setInt(id, "setImageAlpha",alpha);
		}
		else{
			r.setInt(id, "setAlpha",alpha);
		}
	}

	public static interface ProfileFragmentInterface{
		public void dispatchAnimationStart();
		public void dispatchAnimationEnd();
	}

	public static interface TranslationListener {
		public void OnTranslationY(AbsListView view);
	}

	/**
	 * Hue and saturation stay the same, so a colour with value 1.0 ends at 0.8.
	 */
	public static int darkenColor(int color){
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f; // value component
		return Color.HSVToColor(hsv);
	}

	/**
	 * Compares instead of subtracting, so extreme values such as Long.MIN_VALUE against 1 cannot
	 * overflow into the wrong sign.
	 */
	public static int compareLongs(final long lhs,final long rhs){
		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}

	public static int compareInts(final int lhs,final int rhs){
		return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
	}

	/**
	 * Scales alpha and every colour channel by lvl and drops the input's own alpha: lvl 0.5 on red
	 * 200 gives alpha 127 and red 100, and lvl 1 keeps the channels fully opaque.
	 */
	public static int ColorForLevel(int color,float lvl){
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return Color.argb((int)(255*lvl), (int)(r*lvl), (int)(g*lvl), (int)(b*lvl));
	}

	/**
	 * Blends each channel from c1 toward c2: amount 0 gives c1 and 1 gives c2, and red 0 to 200 at
	 * 0.5 gives 100. The int cast truncates the difference toward zero.
	 */
	public static int mixColors(final int c1,final int c2,final float amount){
		final int a1 = Color.alpha(c1);
		final int r1 = Color.red(c1);
		final int g1 = Color.green(c1);
		final int b1 = Color.blue(c1);
		final int a2 = (int) ((Color.alpha(c2) - a1) * amount);
		final int r2 = (int) ((Color.red(c2) - r1) * amount);
		final int g2 = (int) ((Color.green(c2) - g1) * amount);
		final int b2 = (int) ((Color.blue(c2) - b1) * amount);
		return Color.argb(a1+a2,r1+r2,g1+g2,b1+b2);
	}

	/**
	 * Matches substrings of the language code, so any code containing be, ru or uk returns true.
	 */
	public static boolean isCyrillicLocale(Context c){
		final Locale cur = c.getResources().getConfiguration().locale;
		final String LocaleName = cur.getLanguage();
		return LocaleName.contains("be") || LocaleName.contains("ru") || LocaleName.contains("uk");
	}

	/**
	 * This and the start, stop and single-album helpers below differ only in the action string and
	 * extras they send to CoverArtWorkerService through startService.
	 */
	public static void StartDownLoadingCovers(Context c) {
		Intent download = new Intent(c, CoverArtWorkerService.class);
		download.setAction("com.ellevik.newplayer.download_everything");
		c.startService(download);
	}

	public static void StartDownLoadingArtists(Context c) {
		Intent download = new Intent(c, CoverArtWorkerService.class);
		download.setAction("com.ellevik.newplayer.download_everythingart");
		c.startService(download);
	}

	/**
	 * Artist, album and album id travel as extras under fixed keys.
	 */
	public static void DownloadAlbumCover(Context activity, String Artist, String Album,String AlbumId){
    	Intent download= new Intent(activity,CoverArtWorkerService.class);
    	download.setAction("com.ellevik.newplayer.download.this");
    	download.putExtra("com.ellevik.newplayer.download.artistname", Artist);
    	download.putExtra("com.ellevik.newplayer.download.albumname", Album);
    	download.putExtra("com.ellevik.newplayer.download.album_id_downloaded", AlbumId);
    	activity.startService(download);
    }

	/**
	 * Returns the versionCode of the separately installed downloader package, or 0 when that
	 * package is not found.
	 */
	public static final int getAlbumArtLoaderVersion(final Context c){
		PackageManager manager = c.getPackageManager();
		PackageInfo infos = null;
		int version = 0;
		try {
			infos = manager.getPackageInfo("com.ellevik.coverdownloader", 0);
			version = infos.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	public static void StopDownLoadingCovers(Context c){
		Intent download_this=new Intent(c,CoverArtWorkerService.class);
    	download_this.setAction("com.ellevik.newplayer.download.stop");
    	c.startService(download_this);
	}

	public static void StopDownLoadingArtists(Context c){
		Intent download_this=new Intent(c,CoverArtWorkerService.class);
    	download_this.setAction("com.ellevik.newplayer.download.artstop");
    	c.startService(download_this);
	}

	/**
	 * Takes half the longer screen side, rounds it down to even and caps it at 1200. A 1080x1920
	 * screen gives 960; a 1440x2560 screen gives 1280, capped to 1200.
	 */
	public static final int calculateHeaderImageSize(Context c){
		final DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		final int halfLongerSide = (metrics.heightPixels > metrics.widthPixels ? metrics.heightPixels / 2
				: metrics.widthPixels / 2);
		// Halving and then doubling with int division clears the lowest bit, so 961 becomes 960.
		int SIZE = halfLongerSide / 2;
		SIZE = SIZE * 2;
		if (SIZE > 1200)
			SIZE = 1200;
		return SIZE;
	}

	/**
	 * Keeps value within min and max, so clamp(5, 0, 3) returns 3.
	 */
	public static final float clamp(final float value,final float min,final float max){
		// If min exceeds max the result is min, since max is applied first.
		return Math.max(Math.min(value, max), min);
	}

	/**
	 * Draws the tile four times, top-left, top-right, bottom-right, bottom-left. Each copy is
	 * scaled to cover a quadrant, so a non-square tile overflows its quadrant and later copies
	 * paint over part of it.
	 */
	public static Bitmap makeHeaderImageTemplate(Context c, Bitmap tile) {
		
		final DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		// The side comes from the average of width and height: 1080x1920 gives 1500, stays 1500
		// after halving and doubling, then is capped to 1200.
		final int averageSide = (metrics.heightPixels + metrics.widthPixels) / 2;
		int SIZE = averageSide / 2;
		SIZE = SIZE * 2;
		if (SIZE > 1200)
			SIZE = 1200;

		final Bitmap result = Bitmap.createBitmap(SIZE, SIZE,
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		final Matrix matrix = new Matrix();
		for (int i = 0; i < 4; i++) {
			final float scalex = (float) SIZE / tile.getWidth();
			final float scaley = (float) SIZE / tile.getHeight();
			// The larger ratio makes the tile cover the whole square, and halving fits it to a
			// quadrant. A 300x200 tile at SIZE 1200 gives max(4, 6)=6, times 0.5 is 3, so the copy
			// is 900x600.
			float scale = Math.max(scalex, scaley);
			scale = scale * 0.5f;
			matrix.reset();
			matrix.postScale(scale, scale);
			if (i == 1)
				matrix.postTranslate(SIZE / 2, 0);
			else if (i == 2)
				matrix.postTranslate(SIZE / 2, SIZE / 2);
			else if (i == 3)
				matrix.postTranslate(0, SIZE / 2);
			canvas.drawBitmap(tile, matrix, null);
		}
		return result;
	}

	/**
	 * Uses the same four-quadrant tiling as makeHeaderImageTemplate, with the side taken from
	 * grid_view_cell_size and no 1200 cap.
	 */
	public static Bitmap makeGridImageTemplate(Context c, Bitmap tile) {
		int SIZE =c.getResources().getDimensionPixelSize(R.dimen.grid_view_cell_size);
		final Bitmap result = Bitmap.createBitmap(SIZE, SIZE,
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);
		final Matrix matrix = new Matrix();
		for (int i = 0; i < 4; i++) {
			final float scalex = (float) SIZE / tile.getWidth();
			final float scaley = (float) SIZE / tile.getHeight();
			float scale = Math.max(scalex, scaley);
			scale = scale * 0.5f;
			matrix.reset();
			matrix.postScale(scale, scale);
			if (i == 1)
				matrix.postTranslate(SIZE / 2, 0);
			else if (i == 2)
				matrix.postTranslate(SIZE / 2, SIZE / 2);
			else if (i == 3)
				matrix.postTranslate(0, SIZE / 2);
			canvas.drawBitmap(tile, matrix, null);
		}
		return result;
	}
	
	/**
	 * Decodes a new queue-icon bitmap on each call and wraps it in a RotatorBitmapDrawable.
	 */
	public static RotatorBitmapDrawable makeQueueButton(Context ctx){
		final Resources r = ctx.getResources();
		final Bitmap Queueimage = BitmapFactory.decodeResource(
				r,R.drawable.ic_ab_queue_enabled);
		return new RotatorBitmapDrawable(r,Queueimage);
	}
	/**
	 * Converts the theme's actionBarSize dimension to pixels using the current display metrics.
	 */
	public static final int getActionBarHeight(Context c){
		TypedValue typedValue = new TypedValue();
		c.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
		return TypedValue.complexToDimensionPixelSize(typedValue.data,c.getResources().getDisplayMetrics());
	}
}
