/*
 * Application subclass that switches on ACRA crash reporting for the whole process.
 */
package com.ellevik.newplayer;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * In NOTIFICATION mode a crash first posts a notification using the resNotif strings; opening it
 * shows a dialog built from the resDialog strings, whose report is then sent by email.
 */
@ReportsCrashes(
		buildConfigClass = Object.class,
		mailTo = "crash-reports@mail.example",
		mode = ReportingInteractionMode.NOTIFICATION,
		resNotifTickerText = R.string.crash_notif_ticker_text,
	    resNotifTitle = R.string.crash_notif_title,
	    resNotifText = R.string.crash_notif_text,
	    resDialogText = R.string.crash_dialog_text,
	    resDialogTitle = R.string.crash_dialog_title,
	    resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
	    resDialogOkToast = R.string.crash_dialog_ok_toast)

public class MyApplication extends Application {

	 /**
	  * ACRA is set up before super.onCreate, so reporting is active for the rest of application
	  * startup.
	  */
	 @Override
     public void onCreate() {
         // The following line triggers the initialization of ACRA
         ACRA.init(this);
         super.onCreate();
     }
}
