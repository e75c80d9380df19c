package com.ellevik.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.musiclibrary.profile.MusicLibraryProfileActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/** Job 15: cover-art download through the plug-in, from the album-art edit dialog of an album's profile page. */
@RunWith(RobolectricTestRunner.class)
public class CoverArtTest {
	private HttpServer server;

	@After
	public void stop() {
		System.clearProperty("coverdownloader.baseurl");
		server.stop(0);
	}

	@Test
	public void aDownloadedCoverShowsInTheAlbumRow() throws Exception {
		// a red 40x30 cover for Alpha Band's First Light, under the address the plug-in gives; anything else is a 404
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 30; y++)
				image.setRGB(x, y, 0xFF0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/album/Alpha+Band/First+Light.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			OutputStream body = exchange.getResponseBody();
			png.writeTo(body);
			body.close();
		});
		server.start();
		System.setProperty("coverdownloader.baseurl", "http://127.0.0.1:" + server.getAddress().getPort());

		AppHost host = new AppHost(null);
		// the device is on Wi-Fi (the app downloads art only on Wi-Fi by default)
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MusicPlayerActivity library = host.launch().get();
		find(library, "Albums").performClick();
		host.waitFor(() -> find(library, "First Light") != null);
		clickRow(library.getWindow().getDecorView(), "First Light");
		host.idle();
		MusicLibraryProfileActivity profile = Robolectric.buildActivity(MusicLibraryProfileActivity.class,
				shadowOf(library).getNextStartedActivity()).setup().get();
		host.idle();

		shadowOf(profile).clickMenuItem(R.id.change_artwork);
		host.idle();
		DialogFragment edit = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("albart_context_menu");
		assertNull("no plug-in, no download", find(edit, "Download artwork"));
		edit.dismiss();

		installPlugin(host);
		shadowOf(profile).clickMenuItem(R.id.change_artwork);
		host.idle();
		clickRow(((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("albart_context_menu"))
				.getDialog().getWindow().getDecorView(), "Download artwork");
		host.waitFor(() -> rowImage(library, "First Light") != null && rowImage(library, "First Light").getWidth() == 40);
		Bitmap cover = rowImage(library, "First Light");
		assertEquals(30, cover.getHeight());
		assertEquals(0xFFFF0000, cover.getPixel(20, 15));
	}

	/** The plug-in app, signed like this app, with an activity answering its action in the default category. */
	private static void installPlugin(AppHost host) {
		ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
		Signature[] signatures = {new Signature("0123456789abcdef")};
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
		pm.addResolveInfoForIntent(new Intent("com.ellevik.coverdownloader").addCategory(Intent.CATEGORY_DEFAULT), fetcher);
	}

	private static View find(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text);
	}

	private static View find(DialogFragment dialog, String text) {
		return find(dialog.getDialog().getWindow().getDecorView(), text);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The list row holding the text. */
	private static View row(View root, String text) {
		View row = find(root, text);
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		return row;
	}

	private static void clickRow(View root, String text) {
		View row = row(root, text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static Bitmap rowImage(Activity a, String text) {
		Drawable image = ((ImageView) row(a.getWindow().getDecorView(), text).findViewById(R.id.icon)).getDrawable();
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
	}
}
