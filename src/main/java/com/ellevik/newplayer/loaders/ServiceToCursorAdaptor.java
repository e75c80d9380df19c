/*
 * Offers one set of queue operations over either the in-process MediaPlaybackService or an
 * IMediaPlaybackService. The wrap overload is chosen by the argument's static type, and each
 * adaptor forwards every call to the wrapped service. Only the IMediaPlaybackService adaptor
 * catches exceptions, replacing them with default results.
 */
package com.ellevik.newplayer.loaders;

import com.ellevik.newplayer.IMediaPlaybackService;
import com.ellevik.newplayer.MediaPlaybackService;

public abstract class ServiceToCursorAdaptor
{
	public static final ServiceToCursorAdaptor wrap(IMediaPlaybackService mService)
	{
		return new IServiceToCursorAdaptor(mService);
	}
	
	public static final  ServiceToCursorAdaptor wrap(MediaPlaybackService mService)
	{
		return new PlaybackServiceToCursorAdaptor(mService);
	}
	
	public abstract int removeTrack(long trackid);
	public abstract int removeTracks(int first, int last);
	public abstract long[] getQueue();
	public abstract void moveQueueItem(int from, int to);
	
	
	/**
	 * Passes calls straight through, so exceptions from the service reach the caller.
	 */
	private static final class PlaybackServiceToCursorAdaptor extends ServiceToCursorAdaptor
	{
		private final MediaPlaybackService mService;
		
		private PlaybackServiceToCursorAdaptor(MediaPlaybackService mService)
		{
			this.mService = mService;
		}

		@Override
		public final int removeTrack(long trackid)
		{
			return mService.removeTrack(trackid);
		}

		@Override
		public final int removeTracks(int first, int last)
		{
			return mService.removeTracks(first, last);
		}

		@Override
		public final long[] getQueue()
		{
			return mService.getQueue();
		}

		@Override
		public final void moveQueueItem(int from, int to)
		{
			mService.moveQueueItem(from, to);
		}
		
	}
	
	/**
	 * Swallows any exception: removeTrack and removeTracks then return 0, getQueue returns an
	 * empty array, and moveQueueItem does nothing.
	 */
	private static final class IServiceToCursorAdaptor extends ServiceToCursorAdaptor
	{
		private final IMediaPlaybackService mService;
		
		private IServiceToCursorAdaptor(IMediaPlaybackService mService)
		{
			this.mService = mService;
		}

		@Override
		public final int removeTrack(long trackid) 
		{
			int i = 0;
			try
			{
				i = mService.removeTrack(trackid);
			}catch(Exception ex) {}
			return i;
		}

		@Override
		public final int removeTracks(int first, int last) 
		{
			int i = 0;
			try
			{
				i = mService.removeTracks(first, last);
			}catch(Exception ex) {}
			return i;
		}

		@Override
		public final long[] getQueue() 
		{
			long[] ret = null;
			try 
			{
				ret = mService.getQueue();
			}
			catch(Exception ex)
			{
				ret = new long[0];
			}
			return ret;
		}

		@Override
		public final void moveQueueItem(int from, int to) 
		{
			try 
			{
				mService.moveQueueItem(from, to);
			}
			catch(Exception ex){}
		}
		
	}

}
