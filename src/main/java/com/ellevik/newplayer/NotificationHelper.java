/*
 * Builds and refreshes the foreground notification for MediaPlaybackService: a custom RemoteViews
 * layout showing artist, track and album art, with buttons that send playback command intents back
 * to the service. getCompatibleInstance picks a class by API level; the service then calls
 * OnBuildNotification to create and post the notification, OnUpdatePlayState to swap the
 * play/pause icon and republish, and killNotification to leave foreground. updatePlayState returns
 * early until a build has set mNotification. mNotificationTemplate and mNotification are shared
 * state replaced on every build.
 */
package com.ellevik.newplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.remotecontrols.RemoteControlsManager;
import com.ellevik.newplayer.settings.PrefsHolder;

public class NotificationHelper {

  /**
   * Single notification id for every startForeground and notify call, so each republish replaces
   * the posted notification instead of adding one; it comes from the Class object's hash code
   * rather than a literal.
   */
  protected static final int PLAYBACKSERVICE_STATUS =  NotificationHelper.class.hashCode();
  protected final MediaPlaybackService mService;
  protected final NotificationManager mNotificationManager;
  protected RemoteViews mNotificationTemplate;
  protected Notification mNotification = null;
  PrefsHolder mSettings;

  public NotificationHelper(final MediaPlaybackService service) {
    mService = service;
    mSettings = PrefsHolder.getInstance(mService);
    mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Checks the newest API first: Lollipop gets NotificationHelper21, the only choice that also
   * receives the remote controls manager; Jelly Bean gets NotificationHelper16; anything older
   * gets this base class.
   */
  public static NotificationHelper getCompatibleInstance(final MediaPlaybackService service, RemoteControlsManager controls) {
    if (Utils.hasLollipop()) {
      return new NotificationHelper21(service, controls);
    } else if (MusicUtils.hasJellyBean()) {
      return new NotificationHelper16(service);
    } else {
      return new NotificationHelper(service);
    }
  }

  public void OnBuildNotification() {
    buildNotification(mService.getAlbumName(), mService.getArtistName(), mService.getTrackName(), mService.getAlbumId(), mService.getAlbumArt(), mService.isPlaying());
  }

  /**
   * albumName and albumId are not used in this version; subclasses override with the same
   * signature. Art is scaled to a 64dp square without filtering, and the int cast truncates:
   * density 1.5 gives 96x96 pixels, density 2.0 gives 128x128. The template must exist before
   * initCollapsedLayout and initPlaybackActions write into it, and the actions are wired before
   * startForeground posts the notification.
   */
  void buildNotification(String albumName, String artistName, String trackName, final Long albumId, final Bitmap albumArt, final boolean isPlaying) {

    final float densityMultiplier = mService.getResources().getDisplayMetrics().density;
    final int albumArtSize = (int) (64 * densityMultiplier);
    Bitmap largeAlbumArt = null;
    if (albumArt != null) {
      largeAlbumArt = Bitmap.createScaledBitmap(albumArt, albumArtSize, albumArtSize, false);
    }

    mNotificationTemplate = new RemoteViews(mService.getPackageName(), R.layout.notification);
    initCollapsedLayout(trackName, artistName, largeAlbumArt);

    mNotification = new Notification.Builder(mService)
        .setSmallIcon(R.drawable.stat_noty_mp)
        .setContentIntent(getPendingIntent())
        .setContent(mNotificationTemplate)
        .getNotification();

    initPlaybackActions(isPlaying);

    mService.startForeground(PLAYBACKSERVICE_STATUS, mNotification);

  }

  /**
   * stopForeground(true) removes foreground status and its notification, and cancelAll clears
   * anything else this app posted. Nulling mNotification turns later updatePlayState calls into
   * no-ops until the next build.
   */
  public void killNotification() {
    mService.stopForeground(true);
    mNotificationManager.cancelAll();
    // Remove Notification
    mNotification = null;
  }

  public void OnUpdatePlayState() {
    updatePlayState(mService.isPlaying());
  }

  /**
   * Only the play/pause image changes; text, art and the other buttons keep whatever the last
   * build set.
   */
  void updatePlayState(final boolean isPlaying) {
    if (mNotification == null || mNotificationManager == null) {
      return;
    }

    //Build icons depending on theme selected for the notification
    if (mNotificationTemplate != null) {
      if (!mSettings.isNotyControlsInverted()) {
        mNotificationTemplate.setImageViewResource(R.id.notification_base_play,
            isPlaying ? R.drawable.notification_panel_pause
                : R.drawable.notification_panel_play);
      } else {
        mNotificationTemplate.setImageViewResource(R.id.notification_base_play,
            isPlaying ? R.drawable.notification_panel_pause_light
                : R.drawable.notification_panel_play_light);
      }
    }

    // Keep the service in the foreground while playing
    if (isPlaying) {
      mService.startForeground(PLAYBACKSERVICE_STATUS, mNotification);
    } else {
      // When paused the notification is republished under the same id with notify; nothing here
      // calls stopForeground, which only killNotification does.
      mNotificationManager.notify(PLAYBACKSERVICE_STATUS, mNotification);
    }
  }

  /**
   * Tapping the notification body either sends the floating-player toggle (action 5, the same as
   * the float button) when launchNotyFloat is set, or opens the activity handling the
   * PLAYBACK_VIEWER action; FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a
   * service context.
   */
  protected PendingIntent getPendingIntent() {
    PendingIntent pendingIntent;
    if (mSettings.launchNotyFloat()) {
      pendingIntent = retreivePlaybackActions(5);
    } else {
      final Intent notificationIntent = new Intent(
          "com.ellevik.newplayer.PLAYBACK_VIEWER")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      pendingIntent = PendingIntent.getActivity(mService, 0, notificationIntent, 0);
    }
    return pendingIntent;
  }

  /**
   * Wires the collapsed buttons to retreivePlaybackActions numbers 1 play/pause, 2 next, 3
   * previous, 4 stop and 5 float, choosing dark or light icons from isNotyControlsInverted.
   * mNotificationTemplate must already be created.
   */
  void initPlaybackActions(final boolean isPlaying){
    final boolean buildWithlightIcons = mSettings.isNotyControlsInverted();

    // Play/pause and next actions
    mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_play,
        retreivePlaybackActions(1));
    mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_next,
        retreivePlaybackActions(2));
    mNotificationTemplate.setImageViewResource(
        R.id.notification_base_next,
        !buildWithlightIcons ? R.drawable.notification_panel_next
            : R.drawable.notification_panel_next_light);

    // Previous action
    mNotificationTemplate
        .setOnClickPendingIntent(R.id.notification_base_previous,
            retreivePlaybackActions(3));
    mNotificationTemplate
        .setImageViewResource(
            R.id.notification_base_previous,
            !buildWithlightIcons ? R.drawable.notification_panel_prev
                : R.drawable.notification_panel_prev_light);

    // Stop action
    mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_stop,
        retreivePlaybackActions(4));
    mNotificationTemplate
        .setImageViewResource(
            R.id.notification_base_stop,
            !buildWithlightIcons ? R.drawable.notification_panel_stop
                : R.drawable.notification_panel_stop_light);

    // Play/pause icon matching the current playback state
    if (!buildWithlightIcons) {
      mNotificationTemplate.setImageViewResource(R.id.notification_base_play,
          isPlaying ? R.drawable.notification_panel_pause
              : R.drawable.notification_panel_play);
    } else {
      mNotificationTemplate.setImageViewResource(R.id.notification_base_play,
          isPlaying ? R.drawable.notification_panel_pause_light
              : R.drawable.notification_panel_play_light);
    }

    // add floating controls
    if(mSettings.showNotyFloat()){
      mNotificationTemplate.setViewVisibility(R.id.notification_base_float, View.VISIBLE);
      mNotificationTemplate.setImageViewResource(R.id.notification_base_float, !buildWithlightIcons?
          R.drawable.ic_ab_multiwindow_enabled : R.drawable.ic_ab_multiwindow_enabled_light);
      mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_float, retreivePlaybackActions(5));
    } else {
      // GONE rather than INVISIBLE, so the hidden float button takes no space in the row.
      mNotificationTemplate.setViewVisibility(R.id.notification_base_float, View.GONE);
    }

  }

  /**
   * Maps an action number to a PendingIntent that starts MediaPlaybackService with a command
   * action; the explicit component sends it to this service. Each case uses a different action
   * string, which keeps the PendingIntents apart. Any number outside 1 to 5 returns null.
   */
  protected final PendingIntent retreivePlaybackActions(final int which) {
    PendingIntent pendingIntent = null;
    final ComponentName serviceName = new ComponentName(mService, MediaPlaybackService.class);
    Intent intent;
    switch (which) {
      case 1:
        // Play and pause
        intent = new Intent("com.ellevik.newplayer.musicservicecommand.togglepause");
        intent.setComponent(serviceName);
        pendingIntent = PendingIntent.getService(mService, 1, intent, 0);
        break;
      case 2:
        // Skip tracks
        intent = new Intent("com.ellevik.newplayer.musicservicecommand.next");
        intent.setComponent(serviceName);
        pendingIntent = PendingIntent.getService(mService, 2, intent, 0);
        break;
      case 3:
        // Previous tracks
        intent = new Intent("com.ellevik.newplayer.musicservicecommand.previous");
        intent.setComponent(serviceName);
        pendingIntent = PendingIntent.getService(mService, 3, intent, 0);
        break;
      case 4:
        // Stop
        intent = new Intent("com.ellevik.newplayer.musicservicecommand.stop");
        intent.setComponent(serviceName);
        pendingIntent = PendingIntent.getService(mService, 4, intent, 0);
        break;
      case 5:
        // Toggle floating player
        intent = new Intent("com.ellevik.newplayer.musicservicecommand.togglefloat");
        intent.setComponent(serviceName);
        pendingIntent = PendingIntent.getService(mService, 4, intent, 0);
        break;
      default:
        break;
    }
    return pendingIntent;
  }

  /**
   * Artist goes on line one and track on line two; with null art no bitmap is set, so the image
   * view keeps its layout default.
   */
  void initCollapsedLayout(final String trackName,
                                   final String artistName, final Bitmap albumArt) {
    mNotificationTemplate.setTextViewText(R.id.notification_base_line_one, artistName);
    mNotificationTemplate.setTextViewText(R.id.notification_base_line_two, trackName);
    // Bind the album art if it exists

    if (albumArt != null) {
      mNotificationTemplate
          .setImageViewBitmap(R.id.notification_base_image, albumArt);
    }
  }
}
