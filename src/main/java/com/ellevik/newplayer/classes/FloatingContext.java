/*
 * A theme-wrapping context around the playback service that also hands back the service itself.
 */
package com.ellevik.newplayer.classes;

import android.view.ContextThemeWrapper;

import com.ellevik.newplayer.MediaPlaybackService;

public final class FloatingContext extends ContextThemeWrapper{
	private final MediaPlaybackService Service;
	
	public FloatingContext(MediaPlaybackService service,int Theme) {
	  super(service, Theme);
	  this.Service = service;
	  // getTheme builds and applies the theme now rather than on first use.
	  super.getTheme();
	}
	
	public MediaPlaybackService getWrappedService() {
		return Service;
	}
}
