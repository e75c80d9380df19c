package com.ellevik.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;

import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

/**
 * A crash posts ACRA's notification, whose dialog mails the report. ACRA sets itself up once a process, in
 * statics; Robolectric makes a new Application for each test but shares loaded classes between tests of one
 * configuration, so this test gets classes (a process) of its own through the instrumentedPackages entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.acra")
public class CrashReportTest {

	@Test
	public void anUncaughtExceptionPostsTheCrashNotification() throws Exception {
		AppHost host = new AppHost(null);
		MusicPlayerActivity activity = host.launch().get();
		new Handler(Looper.getMainLooper()).post(() -> {
			throw new IllegalStateException("boom");
		});
		try {
			host.idle();
			fail("no crash");
		} catch (IllegalStateException e) {
			// what the runtime does with an exception that leaves the main looper
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), e);
		}
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.waitFor(() -> activity.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		Notification crash = posted.get(0);
		assertEquals("Music Player crashed", crash.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Tap to send a crash report", crash.extras.getString(Notification.EXTRA_TEXT));

		// tapping it opens ACRA's dialog; OK mails the report with the stack trace
		Robolectric.buildActivity(CrashReportDialog.class, shadowOf(crash.contentIntent).getSavedIntent()).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppHost.screen(dialog.getWindow().getDecorView()).contains("The app crashed. Send a crash report by e-mail?"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
		Intent mail = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("crash-reports@mail.example", mail.getData().getSchemeSpecificPart());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
	}
}
