/*
 * Gives playback commands one interface with two backends chosen from the Context passed to
 * getInstance. A FloatingContext gets a controller that calls the MediaPlaybackService it wraps
 * directly. Any other Context gets one shared controller that forwards every call to static
 * MusicUtils methods. The service-backed controller reaches the service only through a weak
 * reference, so it never keeps the service from being collected. Once the service is gone, each of
 * its commands does nothing and each query returns a fixed default.
 */
package com.ellevik.newplayer.classes;

import android.content.Context;

import com.ellevik.newplayer.MediaPlaybackService;

import java.lang.ref.WeakReference;

public abstract class PlaybackController
{
	public static PlaybackController getInstance(Context context)
	{
		// The service is read from the FloatingContext on every call, so instance() can hand back
		// a cached controller or build a new one.
		return context instanceof FloatingContext ? ServicePlaybackController.instance(((FloatingContext)context).getWrappedService()) : RemotePlaybackController.INSTANCE;
	}
	
	/**
	 * With a private constructor, only classes nested here can extend PlaybackController, so these
	 * two controllers are the only implementations.
	 */
	private PlaybackController() { }
	
	public abstract boolean isBoundToService();
	public abstract boolean isPlaying();
	public abstract void play();
	public abstract void pause();
	public abstract void next();
	public abstract void previous();
	public abstract void seek(long to);
	public abstract long position();
	public abstract long duration();
	public abstract int getRepeatMode();
	public abstract int getShuffleMode();
	public abstract void setRepeatMode(int mode);
	public abstract void setShuffleMode(int mode);
	
	private static final class RemotePlaybackController extends PlaybackController
	{
		/**
		 * This instance holds no state of its own; all playback state lives behind MusicUtils.
		 */
		static final RemotePlaybackController INSTANCE = new RemotePlaybackController();
		
		private RemotePlaybackController()
		{
			
		}
		
		public final boolean isBoundToService()
		{
			// The bound state depends only on whether MusicUtils currently holds a service
			// reference.
			return MusicUtils.sService != null;
		}
		
		public final boolean isPlaying()
		{
			return MusicUtils.isPlaying();
		}
		
		public final void play()
		{
			MusicUtils.Play();
		}
		
		public final void pause()
		{
			MusicUtils.Pause();
		}
		
		public final void next()
		{
			MusicUtils.GotoNext();
		}
		
		public final void previous()
		{
			MusicUtils.GotoPrevious();
		}
		
		public final void seek(long to)
		{
			MusicUtils.seek(to);
		}
		
		public final long position()
		{
			return MusicUtils.position();
		}
		
		public final long duration()
		{
			return MusicUtils.duration();
		}
		
		public final int getRepeatMode()
		{
			return MusicUtils.getCurrentRepeatMode();
		}
		
		public final int getShuffleMode()
		{
			return MusicUtils.getCurrentShuffleMode();
		}
		
		public final void setRepeatMode(int mode)
		{
			MusicUtils.setRepeatMode(mode);
		}
		
		public final void setShuffleMode(int mode)
		{
			MusicUtils.setShuffleMode(mode);
		}
	}
	
	private static final class ServicePlaybackController extends PlaybackController
	{
		/**
		 * This is a weak reference, so a controller that outlives its service sees null instead of
		 * keeping the service in memory.
		 */
		private final WeakReference<MediaPlaybackService> mService;
		
		private ServicePlaybackController(MediaPlaybackService service)
		{
			mService = new WeakReference<>(service);
		}
		
		public final boolean isBoundToService()
		{
			return mService.get() != null;
		}
		
		public final boolean isPlaying()
		{
			final MediaPlaybackService service = mService.get();
			// These are the fallbacks when the service has been collected: false here, -1 for
			// position, 0 for duration and 0 for both modes.
			return service != null ? service.isPlaying() : false;
		}
		
		public final void play()
		{
			final MediaPlaybackService service = mService.get();
			if (service != null)
				service.play();
		}
		
		public final void pause()
		{
			final MediaPlaybackService service = mService.get();
			if (service != null)
				service.pause();
		}
		
		public final void next()
		{
			final MediaPlaybackService service = mService.get();
			if (service != null)
				service.gotoNext(true);
		}
		
		public final void previous()
		{
			final MediaPlaybackService service = mService.get();
			if (service != null)
				service.prev();
		}
		
		public final void seek(long to)
		{
			final MediaPlaybackService service = mService.get();
			if (service != null)
				service.seek(to);
		}
		
		public final long position()
		{
			final MediaPlaybackService service = mService.get();
			return service != null ? service.position() : -1;
		}
		
		public final long duration()
		{
			final MediaPlaybackService service = mService.get();
			return service != null ? service.duration() : 0;
		}
		
		public final int getRepeatMode()
		{
			// 0 stays the result when the service is gone.
			int mode = 0;
			
			final MediaPlaybackService service = mService.get();
			if (service != null)
				mode = service.getRepeatMode();
			
			return mode;
		}
		
		public final int getShuffleMode()
		{
			int mode = 0;
			
			final MediaPlaybackService service = mService.get();
			if (service != null)
				mode = service.getShuffleMode();
			
			return mode;
		}
		
		public final void setRepeatMode(int mode)
		{
			final MediaPlaybackService service = mService.get();
			if (service != null)
				service.setRepeatMode(mode);
		}
		
		public final void setShuffleMode(int mode)
		{
			final MediaPlaybackService service = mService.get();
			if (service != null)
				service.setShuffleMode(mode);
		}
		
		/**
		 * The cache is held weakly, so the controller itself can be collected once no caller still
		 * holds it.
		 */
		private static WeakReference<ServicePlaybackController> sCachedInstance;
		
		private final boolean isValidInstance(MediaPlaybackService ValidService)
		{
			final MediaPlaybackService service = mService.get();
			// The check compares references, so a different service object never matches, even if
			// it is the same service class.
			return service != null && service == ValidService;
		}
		
		static ServicePlaybackController instance(MediaPlaybackService service)
		{
			// Example: a first call with service A creates and caches a controller, and a second
			// call with A returns that same controller. A call with service B, or with A after A
			// has been collected, fails isValidInstance, so a new controller is built and replaces
			// the cached one.
			ServicePlaybackController controller = sCachedInstance != null ? sCachedInstance.get() : null;
			if (controller == null || !controller.isValidInstance(service))
				sCachedInstance = new WeakReference<>((controller = new ServicePlaybackController(service)));
			
			return controller;
		}
	}
}
