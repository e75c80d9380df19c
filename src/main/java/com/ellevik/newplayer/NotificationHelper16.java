/*
 * Jelly Bean and later variant of the notification helper: it builds the same collapsed
 * notification as the base class and, unless floating mode and the do-not-expand setting are both
 * on, attaches a second RemoteViews as bigContentView with track, artist, album, art and the same
 * buttons. updatePlayState keeps the play/pause icon of both layouts in step. Action numbers, the
 * tap intent and the foreground rules come unchanged from the base class.
 */
package com.ellevik.newplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

@TargetApi(16)
public class NotificationHelper16 extends NotificationHelper {

    /**
     * Expanded layout attached as bigContentView; null until a build attaches one, and
     * updatePlayState skips it while null.
     */
    private RemoteViews mExpandedView;

    public NotificationHelper16(MediaPlaybackService service) {
        super(service);
    }

    /**
     * Same art scaling and collapsed setup as the base class, but uses build() and setPriority,
     * both available from API 16. The expanded view is attached after initPlaybackActions and
     * before startForeground, so the posted notification already carries it.
     */
    @Override
    void buildNotification(String albumName, String artistName, String trackName, final Long albumId, final Bitmap albumArt, final boolean isPlaying) {

        Bitmap largeAlbumArt = null;
        final float densityMultiplier = mService.getResources().getDisplayMetrics().density;
        final int albumArtSize = (int) (64 * densityMultiplier);

        if (albumArt != null) {
            largeAlbumArt = Bitmap.createScaledBitmap(albumArt, albumArtSize, albumArtSize, false);
        }


        mNotificationTemplate = new RemoteViews(mService.getPackageName(), R.layout.notification);
        initCollapsedLayout(trackName, artistName, largeAlbumArt);

        mNotification = new Notification.Builder(mService)
                .setSmallIcon(R.drawable.stat_noty_mp)
                .setContentIntent(getPendingIntent())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContent(mNotificationTemplate)
                .build();


        initPlaybackActions(isPlaying);

        // No expanded layout in floating mode when the setting disables it
        if (!mService.getFloatingMode() || ! mSettings.donotexpandnotificationfloat()) {
            mExpandedView = new RemoteViews(mService.getPackageName(), R.layout.notification_expanded);
            mNotification.bigContentView = mExpandedView;

            initExpandedPlaybackActions(isPlaying);
            initExpandedLayout(trackName, albumName, artistName, largeAlbumArt);
        }



        mService.startForeground(PLAYBACKSERVICE_STATUS, mNotification);

    }

    @Override
    void updatePlayState(boolean isPlaying) {
        // Returns early before any build and after killNotification, since both leave
        // mNotification null.
        if (mNotification == null || mNotificationManager == null) {
            return;
        }
        final boolean buildWithlightIcons =  mSettings.isNotyControlsInverted();


        //Build icons depending on theme selected for the notification
        if (mNotificationTemplate != null) {
            if (!buildWithlightIcons) {
                mNotificationTemplate.setImageViewResource(R.id.notification_base_play,
                        isPlaying ? R.drawable.notification_panel_pause
                                : R.drawable.notification_panel_play);
            } else {
                mNotificationTemplate.setImageViewResource(R.id.notification_base_play,
                        isPlaying ? R.drawable.notification_panel_pause_light
                                : R.drawable.notification_panel_play_light);
            }
        }

        // Null when no build has attached the expanded layout.
        if(mExpandedView != null) {

            if (!buildWithlightIcons) {
                mExpandedView.setImageViewResource(R.id.notification_expanded_base_play,

                        isPlaying ? R.drawable.notification_panel_pause
                                : R.drawable.notification_panel_play);
            } else {
                mExpandedView.setImageViewResource(R.id.notification_expanded_base_play,
                        isPlaying ? R.drawable.notification_panel_pause_light
                                : R.drawable.notification_panel_play_light);
            }
        }

        // Keep the service in the foreground while playing
        if (isPlaying) {
            mService.startForeground(PLAYBACKSERVICE_STATUS, mNotification);
        } else {
            // Same id as startForeground, so notify replaces the posted notification in place.
            mNotificationManager.notify(PLAYBACKSERVICE_STATUS, mNotification);
        }
    }

    /**
     * Mirrors initPlaybackActions on the expanded layout's view ids with the same action numbers,
     * so both layouts send identical commands. mExpandedView must be set first, as
     * buildNotification does just before calling this.
     */
    private void initExpandedPlaybackActions(final boolean isPlaying) {
        final boolean buildWithlightIcons = mSettings.isNotyControlsInverted();

        // Play/pause and next actions
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_play,
                retreivePlaybackActions(1));
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_next,
                retreivePlaybackActions(2));
        mExpandedView.setImageViewResource(
                R.id.notification_expanded_base_next,
                !buildWithlightIcons ? R.drawable.notification_panel_next
                        : R.drawable.notification_panel_next_light);

        // Previous action
        mExpandedView
                .setOnClickPendingIntent(R.id.notification_expanded_base_previous,
                        retreivePlaybackActions(3));
        mExpandedView
                .setImageViewResource(
                        R.id.notification_expanded_base_previous,
                        !buildWithlightIcons ? R.drawable.notification_panel_prev
                                : R.drawable.notification_panel_prev_light);

        // Stop action
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_stop,
                retreivePlaybackActions(4));
        mExpandedView
                .setImageViewResource(
                        R.id.notification_expanded_base_stop,
                        !buildWithlightIcons ? R.drawable.notification_panel_stop
                                : R.drawable.notification_panel_stop_light);

        // Play/pause icon matching the current playback state
        if (!buildWithlightIcons) {
            mExpandedView.setImageViewResource(R.id.notification_expanded_base_play,
                    isPlaying ? R.drawable.notification_panel_pause
                            : R.drawable.notification_panel_play);
        } else {
            mExpandedView.setImageViewResource(R.id.notification_expanded_base_play,
                    isPlaying ? R.drawable.notification_panel_pause_light
                            : R.drawable.notification_panel_play_light);
        }


        // add floating controls
        if(mSettings.showNotyFloat()){
            mExpandedView.setViewVisibility(R.id.notification_expanded_base_float, View.VISIBLE);
            mExpandedView.setImageViewResource(R.id.notification_expanded_base_float, !buildWithlightIcons?
                    R.drawable.ic_ab_multiwindow_enabled : R.drawable.ic_ab_multiwindow_enabled_light);
            mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_float, retreivePlaybackActions(5));
        } else {
            mExpandedView.setViewVisibility(R.id.notification_expanded_base_float, View.GONE);
        }
    }

    /**
     * Lines run track, artist, album, whereas the collapsed layout puts artist first and track
     * second; with null art the image view keeps its layout default.
     */
    private void initExpandedLayout(String trackName, String albumName, String artistName, Bitmap albumArt){

        mExpandedView.setTextViewText(R.id.notification_expanded_base_line_one,
                trackName);
        mExpandedView.setTextViewText(R.id.notification_expanded_base_line_two,
                artistName);
        mExpandedView.setTextViewText(R.id.notification_expanded_base_line_three,
                albumName);
        if (albumArt != null) {
            mExpandedView.setImageViewBitmap(R.id.notification_expanded_base_image,
                    albumArt);
        }

    }
}
