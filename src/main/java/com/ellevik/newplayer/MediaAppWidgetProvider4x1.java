/*
 * Adapts the shared widget provider base to the 4x1 home-screen widget by supplying its update
 * command, layout, album-art size and a single info line. The instance is a lazily created
 * singleton.
 */
package com.ellevik.newplayer;

import android.app.PendingIntent;
import android.content.res.Resources;
import android.widget.RemoteViews;

public final class MediaAppWidgetProvider4x1 extends SuperSimpleWidgetProvider {

	public final static String CMDAPPWIDGETUPDATE = "dmappwidgetupdate4x1";
	static final String TAG = "MusicAppWidgetProvider4x1";
	private static MediaAppWidgetProvider4x1 sInstance;

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	static synchronized MediaAppWidgetProvider4x1 getInstance() {
		if (sInstance == null) {
			sInstance = new MediaAppWidgetProvider4x1();
		}
		return sInstance;
	}
	
	@Override protected String getUpdateCommand(){
		return CMDAPPWIDGETUPDATE;
	}
	
	@Override protected int getLayout(){
		return R.layout.appwidget4x1;
	}
	
	/**
	 * Album art is sized to the notification icon height dimension.
	 */
	@Override protected int getAlbumArtSize(Resources res){
		return res.getDimensionPixelSize(R.dimen.notification_icon_height);
	}
	
	@Override protected void setUpTextViews(RemoteViews views, int TextColor, Resources res){
		views.setTextViewText(R.id.np_text_info, res.getText(R.string.widget_initial_text));
		views.setTextColor(R.id.np_text_info, TextColor);
	}
	
	/**
	 * An error state replaces the text and clears the art with resource 0. Otherwise a null track
	 * shows the empty-playlist text, and a present track shows "Artist - Track". For example,
	 * artist A and track B give "A - B". String.valueOf turns a null artist into "null".
	 */
	@Override protected void updateTextViews(RemoteViews views, MediaPlaybackService service, int TextColor, CharSequence errorState){
		views.setTextColor(R.id.np_text_info, TextColor);
		if (errorState != null) {
			views.setTextViewText(R.id.np_text_info, errorState);
			views.setImageViewResource(R.id.albumart, 0);
		} else {
			CharSequence trackName = service.getTrackName();
            if (trackName == null) {
                trackName = service.getText(R.string.emptyplaylist);
                views.setTextViewText(R.id.np_text_info, trackName);
            } else {
            	trackName = new StringBuilder(String.valueOf(service.getArtistName())).append(" - ").append(trackName).toString();
            	views.setTextViewText(R.id.np_text_info, trackName);
            }
		}
	}

	/**
	 * Tapping either the art or the text opens the playback activity through the same pending
	 * intent.
	 */
	@Override
	protected void setPlaybackActivityIntent(RemoteViews views, PendingIntent pendingIntent) {
		views.setOnClickPendingIntent(R.id.albumart, pendingIntent);
        views.setOnClickPendingIntent(R.id.np_text_info, pendingIntent);
	}

}
