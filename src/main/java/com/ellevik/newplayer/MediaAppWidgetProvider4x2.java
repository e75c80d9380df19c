/*
 * Adapts the shared widget provider base to the 4x2 home-screen widget, which shows track, artist
 * and album on separate rows plus art. The instance is a lazily created singleton.
 */
package com.ellevik.newplayer;

import android.app.PendingIntent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

public final class MediaAppWidgetProvider4x2 extends SuperSimpleWidgetProvider {

	public final static String CMDAPPWIDGETUPDATE = "dmappwidgetupdate4x2";
	static final String TAG = "MusicAppWidgetProvider4x2";
	private static MediaAppWidgetProvider4x2 sInstance;

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	static synchronized MediaAppWidgetProvider4x2 getInstance() {
		if (sInstance == null) {
			sInstance = new MediaAppWidgetProvider4x2();
		}
		return sInstance;
	}
	
	@Override protected String getUpdateCommand(){
		return CMDAPPWIDGETUPDATE;
	}
	
	@Override protected int getLayout(){
		return R.layout.appwidget4x2;
	}
	
	/**
	 * Art uses the expanded-notification height, which is larger than the 4x1 size.
	 */
	@Override protected int getAlbumArtSize(Resources res){
		return res.getDimensionPixelSize(R.dimen.notification_expanded_height);
	}
	
	/**
	 * Before any playback data arrives, the album and track rows are hidden and the artist row
	 * carries the placeholder text.
	 */
	@Override protected void setUpTextViews(RemoteViews views, int TextColor, Resources res){
		views.setViewVisibility(R.id.albumname, View.GONE);
		views.setTextColor(R.id.albumname, TextColor);
		views.setViewVisibility(R.id.trackname, View.GONE);
		views.setTextColor(R.id.trackname, TextColor);
		views.setTextViewText(R.id.artistname, res.getText(R.string.widget_initial_text));
		views.setTextColor(R.id.artistname, TextColor);
	}

	/**
	 * A null track is folded into the error path using the empty-playlist text. In the error path
	 * only the artist row stays visible, holding the message, and the art is cleared with resource
	 * 0. Otherwise all three rows are shown with the service's values.
	 */
	@Override protected void updateTextViews(RemoteViews views, MediaPlaybackService service, int TextColor, CharSequence errorState){
		views.setTextColor(R.id.albumname, TextColor);
		views.setTextColor(R.id.trackname, TextColor);
		views.setTextColor(R.id.artistname, TextColor);
		CharSequence artistName = service.getArtistName();
		CharSequence albumName = service.getAlbumName();
		CharSequence trackName = service.getTrackName();
		if (trackName == null) errorState = service.getText(R.string.emptyplaylist);
		if (errorState != null) {
			views.setViewVisibility(R.id.trackname, View.GONE);
			views.setTextViewText(R.id.artistname, errorState);
			views.setViewVisibility(R.id.albumname, View.GONE);
			views.setImageViewResource(R.id.albumart, 0);
		} else {
			views.setViewVisibility(R.id.albumname, View.VISIBLE);
			views.setViewVisibility(R.id.trackname, View.VISIBLE);
			views.setTextViewText(R.id.trackname, trackName);
			views.setTextViewText(R.id.artistname, artistName);
			views.setTextViewText(R.id.albumname, albumName);
		}
	}

	/**
	 * The art and the info container share one click target that opens playback.
	 */
	@Override
	protected void setPlaybackActivityIntent(RemoteViews views, PendingIntent pendingIntent) {
		views.setOnClickPendingIntent(R.id.albumart, pendingIntent);
        views.setOnClickPendingIntent(R.id.info, pendingIntent);
	}
}
