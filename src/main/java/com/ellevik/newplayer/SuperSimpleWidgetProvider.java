package com.ellevik.newplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.classes.Utils;

/**
 * Base of the home-screen widgets. A subclass names its layout, art size and text lines; this
 * class styles the views (light or dark, background alpha), wires the buttons to the service
 * commands and the body to the player screen. The system's update shows the placeholder text and
 * asks the service, with getUpdateCommand(), to send the current track; after that the service
 * calls performUpdate on every change.
 */
public abstract class SuperSimpleWidgetProvider extends AppWidgetProvider {

	private static final String SERVICECMD = "com.ellevik.newplayer.musicservicecommand.";

	protected abstract String getUpdateCommand();

	protected abstract int getLayout();

	protected abstract int getAlbumArtSize(Resources res);

	protected abstract void setUpTextViews(RemoteViews views, int TextColor, Resources res);

	protected abstract void updateTextViews(RemoteViews views, MediaPlaybackService service, int TextColor, CharSequence errorState);

	protected abstract void setPlaybackActivityIntent(RemoteViews views, PendingIntent pendingIntent);

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int[] params = new int[2];
		final RemoteViews views = buildViews(context, params, false);
		setUpTextViews(views, getTextColor(context.getResources(), params), context.getResources());
		appWidgetManager.updateAppWidget(appWidgetIds, views);
		final Intent intent = new Intent(getUpdateCommand());
		intent.setComponent(new ComponentName(context, MediaPlaybackService.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	/**
	 * Shows the service's current track, art and play state. A null appWidgetIds means every
	 * placed widget of this provider; with none placed nothing is built.
	 */
	void performUpdate(MediaPlaybackService service, int[] appWidgetIds, CharSequence errorState) {
		final AppWidgetManager manager = AppWidgetManager.getInstance(service);
		if (appWidgetIds == null) {
			appWidgetIds = manager.getAppWidgetIds(new ComponentName(service, getClass()));
		}
		if (appWidgetIds == null || appWidgetIds.length == 0) {
			return;
		}
		final Resources res = service.getResources();
		final int[] params = new int[2];
		final RemoteViews views = buildViews(service, params, service.isPlaying());
		// The art goes first, so a subclass clearing it for an error state wins.
		final Bitmap art = service.getAlbumArt();
		if (art != null) {
			final int size = getAlbumArtSize(res);
			views.setImageViewBitmap(R.id.albumart, ImageFetcher.makeWidgetImage(art, size, size / 16f));
		}
		updateTextViews(views, service, getTextColor(res, params), errorState);
		manager.updateAppWidget(appWidgetIds, views);
	}

	/**
	 * params receives the style (2 dark, any other light) and the background alpha.
	 */
	private RemoteViews buildViews(Context context, int[] params, boolean isPlaying) {
		PrefsUtils.loadWidgetsParams(context, params);
		final boolean light = params[0] != 2;
		final RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
		views.setInt(R.id.noty_background, "setColorFilter", light ? Color.WHITE : Color.DKGRAY);
		Utils.setRemoteViewAlpha(views, R.id.noty_background, params[1]);
		views.setImageViewResource(R.id.prev, light ? R.drawable.notification_panel_prev_light : R.drawable.notification_panel_prev);
		views.setImageViewResource(R.id.next, light ? R.drawable.notification_panel_next_light : R.drawable.notification_panel_next);
		if (isPlaying) {
			views.setImageViewResource(R.id.playpause, light ? R.drawable.notification_panel_pause_light : R.drawable.notification_panel_pause);
		} else {
			views.setImageViewResource(R.id.playpause, light ? R.drawable.notification_panel_play_light : R.drawable.notification_panel_play);
		}
		final ComponentName serviceName = new ComponentName(context, MediaPlaybackService.class);
		views.setOnClickPendingIntent(R.id.prev, PendingIntent.getService(context, 0,
				new Intent(SERVICECMD + "previous").setComponent(serviceName), 0));
		views.setOnClickPendingIntent(R.id.playpause, PendingIntent.getService(context, 0,
				new Intent(SERVICECMD + "togglepause").setComponent(serviceName), 0));
		views.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, 0,
				new Intent(SERVICECMD + "next").setComponent(serviceName), 0));
		setPlaybackActivityIntent(views, PendingIntent.getActivity(context, 0,
				new Intent("com.ellevik.newplayer.PLAYBACK_VIEWER").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
		return views;
	}

	@SuppressWarnings("deprecation")
	private static int getTextColor(Resources res, int[] params) {
		return res.getColor(params[0] != 2 ? R.color.text_color_secondary : R.color.white);
	}
}
