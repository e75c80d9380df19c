/*
 * Builds and posts the media playback notification on API 21+ from the platform MediaSession's
 * metadata and playback state, drawing collapsed and expanded custom RemoteViews. The constructor
 * takes the session from RemoteControlsManager, saves its current state and metadata, and
 * registers a controller callback, so every later state or metadata change rebuilds the
 * notification through OnBuildFromMetadata. Two flags gate each rebuild. isCanceled is set by
 * killNotification and cleared by OnBuildNotification. isEnabled turns on when playback reaches
 * STATE_PLAYING or OnBuildNotification is called, and turns off on a stopped or null state. A
 * playing state posts through startForeground; any other state posts through the notification
 * manager.
 */
package com.ellevik.newplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.view.View;
import android.widget.RemoteViews;

import com.ellevik.newplayer.remotecontrols.RemoteControlsManager;

@TargetApi(21)
public class NotificationHelper21 extends NotificationHelper {

    /**
     * Controller callback that stores each new state or metadata and rebuilds the notification; it
     * is registered in the constructor and removes itself when the session is destroyed.
     */
    private MediaController.Callback mCallback;

    private RemoteControlsManager mRemotes;

    private MediaSession mSession;

    private MediaController mController;

    /**
     * Last playback state reported by the controller; it may be null until the session publishes
     * one.
     */
    private android.media.session.PlaybackState mState;

    /**
     * Last metadata reported by the controller; it may be null, and while it is null no
     * notification is built.
     */
    private MediaMetadata mData;

    /**
     * Whether rebuilds may post at all, driven by the playback state in the callback and forced on
     * by OnBuildNotification.
     */
    private boolean isEnabled;

    /**
     * Starts true, so callbacks arriving before the first OnBuildNotification post nothing.
     */
    private boolean isCanceled = true;

    public NotificationHelper21(MediaPlaybackService service,
            RemoteControlsManager manager) {
        super(service);
        mCallback = new MediaController.Callback() {
            @Override
            public void onPlaybackStateChanged(android.media.session.PlaybackState state) {
                super.onPlaybackStateChanged(state);
                mState = state;
                // While disabled, only a playing state enables the notification. While enabled,
                // only a stopped or null state disables it, so a paused state keeps it showing
                // with a play button.
                if (! isEnabled) {
                    isEnabled = state != null && state.getState() == android.media.session.PlaybackState.STATE_PLAYING;
                } else if (state == null || state.getState() == android.media.session.PlaybackState.STATE_STOPPED) {
                    isEnabled = false;
                }
                OnBuildFromMetadata();
            }

            @Override
            public void onMetadataChanged(MediaMetadata metadata) {
                super.onMetadataChanged(metadata);
                mData = metadata;
                OnBuildFromMetadata();
            }

            @Override
            public void onSessionDestroyed() {
                super.onSessionDestroyed();
                // Unregisters this callback from the controller of the destroyed session so it
                // gets no further events.
                mController.unregisterCallback(this);
            }
        };
        mRemotes = manager;
        mSession = (MediaSession) mRemotes.getSession();
        mController = mSession.getController();
        // Saves the controller's current values so a build requested before any callback fires
        // still has data; either value may be null.
        mState = mController.getPlaybackState();
        mData = mController.getMetadata();
        // Registered after the fields are set, so a callback that fires at once reads an
        // initialised mController.
        mController.registerCallback(mCallback);
    }

    @Override
    public void OnUpdatePlayState() {
    }

    @Override
    public void OnBuildNotification() {
        // An explicit build request clears the cancel flag and forces enabling even when the
        // session is not playing, so a paused track still gets a notification.
        isCanceled = false;
        if (! isEnabled) {
            isEnabled = true;
        }
        OnBuildFromMetadata();
    }

    @Override
    public void killNotification() {
        super.killNotification();
        // Set after the base class removes the notification, so later state or metadata callbacks
        // do not post it again.
        isCanceled = true;
    }

    /**
     * Builds the full notification from mData and mState and posts it. It returns early when the
     * notification is canceled, disabled, or either value is missing.
     */
    private void OnBuildFromMetadata() {
        if (isCanceled) {
            return;
        }

        if (! isEnabled) {
            return;
        }

        if (mData == null || mState == null) {
            return;
        }

        final boolean isPlaying = mState.getState() == android.media.session.PlaybackState.STATE_PLAYING;

        // Absent keys become empty strings, so the length checks below can decide which separators
        // and lines appear.
        final String trackName = mData.containsKey(MediaMetadata.METADATA_KEY_TITLE) ? mData.getString(MediaMetadata.METADATA_KEY_TITLE) : "";
        final String artistName = mData.containsKey(MediaMetadata.METADATA_KEY_ARTIST) ? mData.getString(MediaMetadata.METADATA_KEY_ARTIST) : "";
        final String albumName = mData.containsKey(MediaMetadata.METADATA_KEY_ALBUM) ? mData.getString(MediaMetadata.METADATA_KEY_ALBUM) : "";

        // MediaMetadata.getLong gives 0 for a missing key, and the cast keeps the low 32 bits as
        // an ARGB colour.
        int imgColor = (int)mData.getLong(RemoteControlsManager.METADATA_KEY_ART_COLOR);

        Bitmap albumArt = mData.getBitmap(MediaMetadata.METADATA_KEY_ART);
        // A recycled bitmap cannot be drawn, so it is treated as no art.
        if (albumArt != null && albumArt.isRecycled()) {
            albumArt = null;
        }

        // The art colour is only used together with art; with no art, or with colour 0, the
        // background falls back to dark gray.
        if (imgColor == 0 || albumArt == null) {
            imgColor = Color.DKGRAY;
        }

        Notification.Builder builder = new Notification.Builder(mService);
        builder.setShowWhen(false);
        builder.setSmallIcon(R.drawable.stat_noty_mp);
        // MediaStyle with the session token ties the notification to the media session.
        builder.setStyle(new Notification.MediaStyle().setMediaSession(mSession.getSessionToken()));
        // Fires when the user dismisses the notification; see getCollapceAction.
        builder.setDeleteIntent(getCollapceAction());

        builder.setContentIntent(getPendingIntent());
        // The accent colour stays dark gray whatever background style is chosen.
        builder.setColor(Color.DKGRAY);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        int Style = mSettings.LNotyStyle();
        boolean ShowClose = mSettings.showLClose();
        boolean ShowFloat = mSettings.showNotyFloat();

        // Style 1 is light, with a white background and secondary text color;
        // style 2 uses a dark gray background; any other value uses the art color. Text is white
        // except in style 1.
        final boolean isLight = Style == 1;
        final int TextColor = mService.getResources().getColor(isLight ? R.color.text_color_secondary : R.color.white);
        final int BgColor = Style == 1 ? Color.WHITE : Style == 2 ? Color.DKGRAY : imgColor;

        RemoteViews collapced = new RemoteViews(mService.getPackageName(),
                R.layout.notification_template_material_media);
        // The narrow expanded layout is used whenever a close or float button is shown.
        RemoteViews expanded = new RemoteViews(mService.getPackageName(),
                ShowClose || ShowFloat ? R.layout.notification_template_material_big_media_narrow : R.layout.notification_template_material_big_media);

        builder.setContent(collapced);
        // The built Notification's contentView and bigContentView are then assigned directly; the
        // expanded view is set only this way, not through the builder.
        mNotification = builder.build();

        mNotification.contentView = collapced;

        mNotification.bigContentView = expanded;

        // Tints each layout's background view with BgColor through its setColorFilter method.
        collapced.setInt(R.id.noty_background, "setColorFilter", BgColor);
        expanded.setInt(R.id.noty_background, "setColorFilter", BgColor);

        StringBuilder metaBuilder = new StringBuilder();

        // The collapsed view has one line joining the non-empty parts, e.g. "Song - Artist -
        // Album", or "Song - Album" when the artist is empty.
        metaBuilder.append(trackName);
        if (artistName.length() > 0)
            metaBuilder.append(" - ").append(artistName);
        if (albumName.length() > 0)
            metaBuilder.append(" - ").append(albumName);

        collapced.setTextViewText(R.id.notification_base_line_one, metaBuilder.toString());
        collapced.setTextColor(R.id.notification_base_line_one, TextColor);
        if (albumArt != null) {
            collapced.setViewVisibility(R.id.notification_base_image, View.VISIBLE);
            collapced.setImageViewBitmap(R.id.notification_base_image, albumArt);
        } else {
            collapced.setViewVisibility(R.id.notification_base_image, View.GONE);
        }
        // Button codes passed to retreivePlaybackActions are 1 play, 2 next, 3 previous, 4 stop
        // and 5 float; the expanded view uses the same codes for the same buttons.
        collapced.setOnClickPendingIntent(R.id.notification_base_play, retreivePlaybackActions(1));
        collapced.setOnClickPendingIntent(R.id.notification_base_next, retreivePlaybackActions(2));
        collapced.setImageViewResource(R.id.notification_base_next, isLight ? R.drawable.notification_panel_next_light : R.drawable.notification_panel_next);
        collapced.setOnClickPendingIntent(R.id.notification_base_previous, retreivePlaybackActions(3));
        collapced.setImageViewResource(R.id.notification_base_previous, isLight ? R.drawable.notification_panel_prev_light : R.drawable.notification_panel_prev);

        if (ShowClose) {
            collapced.setViewVisibility(R.id.notification_base_stop, View.VISIBLE);
            collapced.setOnClickPendingIntent(R.id.notification_base_stop, retreivePlaybackActions(4));
            collapced.setImageViewResource(R.id.notification_base_stop, isLight ? R.drawable.notification_panel_stop_light : R.drawable.notification_panel_stop);
        } else {
            collapced.setViewVisibility(R.id.notification_base_stop, View.GONE);
        }

        // The play button shows pause while playing and play otherwise, with light variants for
        // style 1.
        if (!isLight)
            collapced.setImageViewResource(R.id.notification_base_play, isPlaying ? R.drawable.notification_panel_pause : R.drawable.notification_panel_play);
        else
            collapced.setImageViewResource(R.id.notification_base_play, isPlaying ? R.drawable.notification_panel_pause_light : R.drawable.notification_panel_play_light);

        if (ShowFloat) {
            collapced.setViewVisibility(R.id.notification_base_float, View.VISIBLE);
            collapced.setImageViewResource(R.id.notification_base_float, isLight ? R.drawable.ic_ab_multiwindow_enabled_light : R.drawable.ic_ab_multiwindow_enabled);
            collapced.setOnClickPendingIntent(R.id.notification_base_float, retreivePlaybackActions(5));
        } else {
            collapced.setViewVisibility(R.id.notification_base_float, View.GONE);
        }

        // The expanded view shows title and artist on separate lines; the album gets a third line
        // that is hidden when empty.
        expanded.setTextViewText(R.id.notification_expanded_base_line_one, trackName);
        expanded.setTextColor(R.id.notification_expanded_base_line_one, TextColor);
        expanded.setTextViewText(R.id.notification_expanded_base_line_two, artistName);
        expanded.setTextColor(R.id.notification_expanded_base_line_two, TextColor);

        if (albumName.length() > 0) {
            expanded.setViewVisibility(R.id.notification_expanded_base_line_three, View.VISIBLE);
            expanded.setTextViewText(R.id.notification_expanded_base_line_three, albumName);
            expanded.setTextColor(R.id.notification_expanded_base_line_three, TextColor);
        } else {
            expanded.setViewVisibility(R.id.notification_expanded_base_line_three, View.GONE);
        }

        if (albumArt != null) {
            expanded.setViewVisibility(R.id.notification_expanded_base_image, View.VISIBLE);
            expanded.setImageViewBitmap(R.id.notification_expanded_base_image, albumArt);
        } else {
            expanded.setViewVisibility(R.id.notification_expanded_base_image, View.GONE);
        }

        expanded.setOnClickPendingIntent(R.id.notification_expanded_base_play, retreivePlaybackActions(1));
        expanded.setOnClickPendingIntent(R.id.notification_expanded_base_next, retreivePlaybackActions(2));
        expanded.setImageViewResource(R.id.notification_expanded_base_next, isLight ? R.drawable.notification_panel_next_light : R.drawable.notification_panel_next);
        expanded.setOnClickPendingIntent(R.id.notification_expanded_base_previous, retreivePlaybackActions(3));
        expanded.setImageViewResource(R.id.notification_expanded_base_previous, isLight ? R.drawable.notification_panel_prev_light : R.drawable.notification_panel_prev);

        if (ShowClose) {
            expanded.setViewVisibility(R.id.notification_expanded_base_stop, View.VISIBLE);
            expanded.setOnClickPendingIntent(R.id.notification_expanded_base_stop, retreivePlaybackActions(4));
            expanded.setImageViewResource(R.id.notification_expanded_base_stop, isLight ? R.drawable.notification_panel_stop_light : R.drawable.notification_panel_stop);
        } else {
            expanded.setViewVisibility(R.id.notification_expanded_base_stop, View.GONE);
        }

        if (!isLight)
            expanded.setImageViewResource(R.id.notification_expanded_base_play, isPlaying ? R.drawable.notification_panel_pause : R.drawable.notification_panel_play);
        else
            expanded.setImageViewResource(R.id.notification_expanded_base_play, isPlaying ? R.drawable.notification_panel_pause_light : R.drawable.notification_panel_play_light);

        if (ShowFloat) {
            expanded.setViewVisibility(R.id.notification_expanded_base_float, View.VISIBLE);
            expanded.setImageViewResource(R.id.notification_expanded_base_float, isLight ? R.drawable.ic_ab_multiwindow_enabled_light : R.drawable.ic_ab_multiwindow_enabled);
            expanded.setOnClickPendingIntent(R.id.notification_expanded_base_float, retreivePlaybackActions(5));
        } else {
            expanded.setViewVisibility(R.id.notification_expanded_base_float, View.GONE);
        }

        // Only the playing state calls startForeground; other states just post or replace the
        // notification under the same id.
        if (isPlaying)
            mService.startForeground(PLAYBACKSERVICE_STATUS, mNotification);
        else
            mNotificationManager.notify(PLAYBACKSERVICE_STATUS, mNotification);
    }

    /**
     * Delete intent is an explicit service intent with action "stop", extra kill_noty set to true
     * and request code 4.
     */
    private PendingIntent getCollapceAction() {
        Intent action = new Intent("stop");
        action.putExtra("kill_noty", true);
        action.setComponent(new ComponentName(mService, MediaPlaybackService.class));
        return PendingIntent.getService(mService, 4, action, 0);
    }
}
