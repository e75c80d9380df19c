/*
 * Checks that new art for the album First Light reaches its album row and its profile header. Art
 * comes either from the cover plug-in, downloading from a local HTTP server, or from a gallery
 * pick returned as an activity result. Each test builds its own AppHost and opens First Light's
 * profile page from the library's Albums tab. It then uses the change-artwork dialog and polls
 * until the image views hold a 40x30 bitmap. Colours are checked at the centre pixel (20,15).
 */
package com.ellevik.newplayer;

import static com.ellevik.newplayer.ContextMenuTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.musiclibrary.profile.MusicLibraryProfileActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Album art, downloaded through the plug-in or picked from the gallery, from the album-art edit dialog of an album's profile page. */
@RunWith(RobolectricTestRunner.class)
public class CoverArtTest {
	/**
	 * Created only by the download test; stop shuts it down when present.
	 */
	private HttpServer server;
	private AppHost host;
	private ActivityController<MusicPlayerActivity> main;
	private MusicPlayerActivity library;

	@After
	public void stop() {
		// A system property outlives the test in the JVM, so it is cleared after each one.
		System.clearProperty("coverdownloader.baseurl");
		if (server != null)
			server.stop(0);
	}

	@Test
	public void aDownloadedCoverShowsInTheAlbumRow() throws Exception {
		// a red 40x30 cover for Alpha Band's First Light, under the address the plug-in gives; anything else is a 404
		ByteArrayOutputStream png = png(0xFF0000);
		// Port 0 lets the system pick a free port, read back below when building the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The path has the names URL-encoded, a space becoming a plus sign.
		server.createContext("/album/Alpha+Band/First+Light.png", exchange -> {
			// The content length is the PNG's byte count; closing the body ends the exchange.
			exchange.sendResponseHeaders(200, png.size());
			OutputStream body = exchange.getResponseBody();
			png.writeTo(body);
			body.close();
		});
		server.start();
		// Points the plug-in's download address at the local server's port.
		System.setProperty("coverdownloader.baseurl", "http://127.0.0.1:" + server.getAddress().getPort());

		host = new AppHost(null);
		// the device is on Wi-Fi (the app downloads art only on Wi-Fi by default)
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MusicLibraryProfileActivity profile = openFirstLight();

		shadowOf(profile).clickMenuItem(R.id.change_artwork);
		host.idle();
		DialogFragment edit = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("albart_context_menu");
		// Before the plug-in is installed, the dialog has no Download artwork row, so find returns
		// null.
		assertNull("no plug-in, no download", find(edit, "Download artwork"));
		// Dismissed so that the tag lookup below finds the dialog opened by the second click.
		edit.dismiss();

		installPlugin(host);
		shadowOf(profile).clickMenuItem(R.id.change_artwork);
		host.idle();
		clickRow(((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("albart_context_menu"))
				.getDialog().getWindow().getDecorView(), "Download artwork");
		// Polls until the row shows a bitmap 40 wide, the width of the served cover.
		host.waitFor(() -> rowImage(library, "First Light") != null && rowImage(library, "First Light").getWidth() == 40);
		Bitmap cover = rowImage(library, "First Light");
		assertEquals(30, cover.getHeight());
		// Opaque red at the centre of the 40x30 image.
		assertEquals(0xFFFF0000, cover.getPixel(20, 15));
	}

	@Test
	public void aPickedImageShowsInTheHeaderAndTheAlbumRow() throws Exception {
		host = new AppHost(null);
		MusicLibraryProfileActivity profile = openFirstLight();
		// The library is paused while the profile page is in front, and resumed below before its
		// row is checked.
		main.pause();
		shadowOf(profile).clickMenuItem(R.id.change_artwork);
		host.idle();
		clickRow(((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("albart_context_menu"))
				.getDialog().getWindow().getDecorView(), "Choose from gallery");
		// The gallery choice starts an ACTION_GET_CONTENT activity; its result is delivered as a
		// file URI.
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// the gallery gives a green 40x30 PNG file
		File picked = File.createTempFile("picked", ".png");
		Files.write(picked.toPath(), png(0x00FF00).toByteArray());
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ImageView header = (ImageView) profile.findViewById(R.id.content_header_image);
		// The header may hold a fading LayerDrawable; bitmap reads its top layer.
		host.waitFor(() -> bitmap(header.getDrawable()) != null && bitmap(header.getDrawable()).getWidth() == 40);
		assertTrue(green(bitmap(header.getDrawable())));
		// back in the library
		main.resume();
		host.waitFor(() -> rowImage(library, "First Light") != null && rowImage(library, "First Light").getWidth() == 40);
		assertTrue(green(rowImage(library, "First Light")));
	}

	/** The library's Albums tab, and the profile page that a tap on First Light opens. */
	private MusicLibraryProfileActivity openFirstLight() throws Exception {
		main = host.launch();
		library = main.get();
		find(library, "Albums").performClick();
		// The albums list loads asynchronously, so the test waits for the First Light row to show.
		host.waitFor(() -> find(library, "First Light") != null);
		clickRow(library.getWindow().getDecorView(), "First Light");
		host.idle();
		// A row tap only records the started intent here; the profile activity is built from that
		// intent by the test.
		MusicLibraryProfileActivity profile = Robolectric.buildActivity(MusicLibraryProfileActivity.class,
				shadowOf(library).getNextStartedActivity()).setup().get();
		host.idle();
		return profile;
	}

	/** Green in the middle (the disk cache may store it as a JPEG, a shade off). */
	private static boolean green(Bitmap image) {
		int pixel = image.getPixel(20, 15);
		// Thresholds of 240 and 16 leave room for the shade drift of a lossy copy.
		return Color.green(pixel) > 240 && Color.red(pixel) < 16 && Color.blue(pixel) < 16;
	}

	/** A 40x30 PNG of one colour. */
	private static ByteArrayOutputStream png(int rgb) throws Exception {
		// TYPE_INT_RGB has no alpha, so the written PNG is fully opaque.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png;
	}

	/** The plug-in app, signed like this app, with an activity answering its action in the default category. */
	private static void installPlugin(AppHost host) {
		ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
		Signature[] signatures = {new Signature("0123456789abcdef")};
		// The same signature array goes on this app's own package info and on the plug-in's.
		pm.getInternalMutablePackageInfo(host.app.getPackageName()).signatures = signatures;
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.ellevik.coverdownloader";
		plugin.applicationInfo = new ApplicationInfo();
		plugin.applicationInfo.packageName = plugin.packageName;
		plugin.signatures = signatures;
		pm.installPackage(plugin);
		ResolveInfo fetcher = new ResolveInfo();
		fetcher.activityInfo = new ActivityInfo();
		fetcher.activityInfo.packageName = plugin.packageName;
		fetcher.activityInfo.name = plugin.packageName + ".MainActivity";
		// An intent with action com.ellevik.coverdownloader in the default category resolves to
		// the plug-in's MainActivity.
		pm.addResolveInfoForIntent(new Intent("com.ellevik.coverdownloader").addCategory(Intent.CATEGORY_DEFAULT), fetcher);
	}

	private static View find(Activity a, String text) {
		return shown(a.getWindow().getDecorView(), text);
	}

	private static View find(DialogFragment dialog, String text) {
		return shown(dialog.getDialog().getWindow().getDecorView(), text);
	}

	/** The list row holding the text. */
	private static View row(View root, String text) {
		View row = shown(root, text);
		// Walks up from the matched text until the parent is an AdapterView; that ancestor is the
		// row. A text that is not shown gives a NullPointerException.
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		return row;
	}

	/** Taps the list row holding the text, as a finger does. */
	static void clickRow(View root, String text) {
		View row = row(root, text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		// The list maps the row view to its adapter position, and performItemClick gets the same
		// arguments a tap would give.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static Bitmap rowImage(Activity a, String text) {
		// The row's picture is the ImageView with id icon inside the row.
		return bitmap(((ImageView) row(a.getWindow().getDecorView(), text).findViewById(R.id.icon)).getDrawable());
	}

	/** The picture a drawable shows (a fading-in one shows its top layer). */
	private static Bitmap bitmap(Drawable d) {
		if (d instanceof LayerDrawable)
			d = ((LayerDrawable) d).getDrawable(((LayerDrawable) d).getNumberOfLayers() - 1);
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}
}
