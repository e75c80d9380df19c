/*
 * Draws an audio spectrum as columns of square dots. The level math runs on a background
 * HandlerThread and drawing happens on the UI thread. Layout fixes the band count and block size,
 * onSizeChanged packs them into an immutable params object, and start() sends that object to the
 * worker. Each REFRESH reads an FFT, turns it into target levels of 0 to 10 blocks and reschedules
 * itself through the view. onDraw then asks for a PROCESS step every 30 ms; each step eases the
 * shown levels toward the targets, then down to zero, and posts the frame back through a
 * main-thread handler.
 */
package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.ellevik.newplayer.audio.myplayer.MyPlayer;
import com.ellevik.newplayer.classes.MusicUtils;

import java.lang.ref.WeakReference;

public class MyVisualizerView extends View {
	
	/**
	 * Delay in ms between animation steps requested from onDraw, and the base unit for the next
	 * REFRESH delay.
	 */
	private static final long UPDATE_INTERVAL = 30;
	/**
	 * Upper bound in ms on the delay before the next FFT read.
	 */
	private static final long MAX_UPDATE_INTERVAL = 300;
	private int mNumderOfBands,blocksize,dotsize;
	/**
	 * Volatile copy of the playing state, read on the worker thread when it schedules refreshes or
	 * delivers levels; mIsPlaying is read and written only on the UI thread.
	 */
	private volatile boolean mSafeIsPlaying;
	private boolean mIsPlaying;
	private int mWith,mHeight;
	
	/**
	 * Volatile because the worker thread reads it in sheduleNextRefresh while onSizeChanged
	 * replaces it on the UI thread; it stays null until a usable size is known, and update()
	 * ignores null.
	 */
	private volatile VizualizationParams mParams;
	
	private Rect mRect = new Rect();
	private Rect mBlockRect = new Rect();
	
	private Paint mPaint;
	
	
	/**
	 * Frame last delivered by the worker; onDraw draws it once and then clears it.
	 */
	private int[] mLevels = null;
	
	
	private final DeliveryHandler mUIHandler;
	private final VizualizationWorker  mWorker;
	
	
	/**
	 * defStyle is not passed on. Each view starts its own worker thread, which runs until
	 * release() quits its looper.
	 */
	public MyVisualizerView(Context context,AttributeSet attrs,int defStyle)
	{
		super(context,attrs);
		mPaint = new Paint();
		mUIHandler = new DeliveryHandler();
		HandlerThread thread = new HandlerThread("MyVisualizationThread",1);
		thread.start();
		mWorker = new VizualizationWorker(this, thread.getLooper());
		mPaint.setStyle(Paint.Style.FILL);
		// Semi-transparent white dots (alpha 130 of 255).
		mPaint.setARGB(130, 255, 255, 255);
	}
	
	public MyVisualizerView(Context context,AttributeSet attrs)
	{
		this(context,attrs,0);
	}
	
	public MyVisualizerView(Context context)
	{
		this(context,null,0);
	}
	
	
	/**
	 * Drops frames already queued for the main thread, and the next onDraw draws nothing because
	 * mIsPlaying is false; the worker stops rescheduling because mSafeIsPlaying is false.
	 */
	public void stop()
	{
		mSafeIsPlaying = false;
		mIsPlaying = false;
		mUIHandler.removeCallbacksAndMessages(null);
		invalidate();
	}
	
	public void start()
	{
		mSafeIsPlaying = true;
		mIsPlaying = true;
		// Before the first usable size mParams is null and nothing is sent; onSizeChanged sends
		// the params once layout has run.
		mWorker.update(mParams);
	}
	
	/**
	 * Quits the worker looper, so no further REFRESH or PROCESS work runs for this view.
	 */
	public void release()
	{
		mSafeIsPlaying = false;
		mIsPlaying = false;
		mWorker.shutDown();
		mUIHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
	{
		int width = getDefaultSize(getSuggestedMinimumWidth(),widthMeasureSpec);
		if(width < 10)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			// Gives about 50 bands with a block size of at least 3 px. Width 1080: divider 21, 51
			// bands, block 21, dot 14, measured 1071 x 210. Width 100: divider 2 is raised to 3,
			// giving 33 bands, block 3, dot 2 and 99 x 30.
			int divider = width / 50;
			if(divider < 3)
				divider = 3;
			mNumderOfBands = (int)Math.floor(width / divider);
			blocksize = (int)Math.floor(width/mNumderOfBands);
			dotsize = (int)Math.floor(blocksize/1.5);
			mWith = mNumderOfBands * blocksize;
			// Ten blocks high, matching the worker's cap of 10 levels.
			mHeight = blocksize *10;
			setMeasuredDimension(mWith, mHeight);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(h,w, oldh, oldw);
		// Params are built only after onMeasure has set a nonzero grid, and a running worker
		// receives the new grid at once.
		if(blocksize != 0 && mHeight != 0 && mNumderOfBands != 0)
		{
			mRect.set(0, 0, getWidth(), getHeight());
			mParams = new VizualizationParams(blocksize, mHeight, mNumderOfBands);
			if(mIsPlaying)
				mWorker.update(mParams);		
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);		
		if(!mIsPlaying || mLevels == null)
			return;

		for(int i = 0;i < mLevels.length;i++)
		{
			// Column i starts at blocksize*i; each dot is dotsize square, which leaves a gap of
			// blocksize-dotsize, and dots stack upward from the bottom edge.
			float x1 = 0 + blocksize * i;
			float y1 = mRect.height();
			for(int j = 0; j < mLevels[i]; j++)
			{
				int y = (int) (y1 - blocksize * j);				
				mBlockRect.set((int)x1, y - dotsize, (int)(x1 + dotsize), y);
				canvas.drawRect(mBlockRect, mPaint);
			}
		}
		// Each drawn frame requests the next animation step, so steps run at most once per draw
		// and stop when no frame arrives.
		if(mIsPlaying)
			mWorker.processData(UPDATE_INTERVAL);
		// Cleared so that a redraw with another cause does not repeat the frame or request another
		// step.
		mLevels = null;
	}

	
	
	
	
	/**
	 * Runs on the view's HandlerThread and owns mData (the levels shown) and mLevels (the
	 * targets). Stage 0 eases toward the targets, stage 1 decays to zero and stage 2 is idle. It
	 * holds the view only weakly.
	 */
	final private static class VizualizationWorker extends Handler
	{
		final static int REFRESH =1;
		final static int PROCESS = 2;
		
		final private WeakReference<MyVisualizerView> mAudioVizualizer;
		
		private boolean isShutDown;
		
		private int WorkingBands; 
		
		private int[] mData = null;
		private int[] mLevels = null;
		private int Stage;
		
		VizualizationWorker(MyVisualizerView vizualizer,Looper looper)
		{
			super(looper);
			this.mAudioVizualizer = new WeakReference<MyVisualizerView>(vizualizer);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case REFRESH:
			{
				VizualizationParams params = (VizualizationParams) msg.obj;
				
				int BlockHeight = params.BlockSize;
				int TotalHeight = params.Height;
				
				// A zero band count, a zero block height or a missing FFT all lead to a retry
				// after UPDATE_INTERVAL.
				if(!ensureArrays(params))
				{
					sheduleRefresh(UPDATE_INTERVAL);
					break;
				}
				
				if(BlockHeight == 0)
				{
					sheduleRefresh(UPDATE_INTERVAL);
					break;
				}
					
				float[] Fft = MusicUtils.getFFT();
				if(Fft == null)
				{
					sheduleRefresh(UPDATE_INTERVAL);
					break;
				}
					
				
				// A new target restarts the ease-in stage and drops any pending step, so the
				// process() call below runs first.
				removeMessages(PROCESS);
				Stage = 0;

				int avg = 0;
								
				int samplingrate = MyPlayer.getNativeOutputSampleRate();
				// FFT bins covering roughly 500 Hz to 10 kHz
				int startbin = Fft.length*500*2/samplingrate;
				int lastusedbin = Fft.length*10000*2/samplingrate;
			    // With 1024 FFT values at 44100 Hz, startbin is 23 and lastusedbin 464; with 20
			    // bands, Step = 441/20 = 22, so each band takes the peak of 22 bins and bins from
			    // 463 on are unused.
			    int Step = (int) Math.floor((lastusedbin - startbin)/WorkingBands);
			    
				int b0 = startbin;
				for(int x=0;x<WorkingBands;x++){
	                float peak = 0;
	                int y;
	                int b1;
	                b1=startbin+(x+1)*Step;
	                if(b1>lastusedbin) b1=lastusedbin;
	                while (b0<b1) {
	                    if(peak<Fft[b0]) peak=Fft[b0];
	                    b0++;
	                }

	                // Converts the band peak to a count of blocks; since TotalHeight is 10 blocks
	                // this is sqrt(peak)*80. The lower two quarters of the bands are then damped
	                // by 0.7 and 0.8.
	                y = (int) (Math.sqrt(peak) * TotalHeight * 8.0);
	                y = (int)Math.floor(y/BlockHeight);
	                if(x < (WorkingBands/4)) y = (int)Math.round(y*0.7);
	                if((WorkingBands/4) <= x &&(x<(WorkingBands/2))) y = (int)Math.round(y*0.8);
					avg += y;
					mLevels[x] = y;

				}
				
				avg /= WorkingBands;
				float mult;
				// If the average exceeds 7 blocks, every level is scaled so the average becomes 7
				// (an average of 14 gives mult 0.5), and each level is then capped at 10, the grid
				// height.
				if(avg > 7)
					mult = (float) 7.0/avg;
				else
					mult = (float) 1.0;
				int diffMax = 0;
				for(int i = 0;i < WorkingBands;i++)
				{
					int lvl = (int)Math.floor(mLevels[i]*mult);
					if(lvl > 10)
						lvl = 10;
					mLevels[i] = lvl;
					int diff = Math.abs(lvl - mData[i]);
					if(diff > diffMax)
						diffMax = diff;
				}
				
				// Larger gaps between shown and target levels wait longer for the next FFT read,
				// which gives the easing time to finish: diffMax 3 gives 150 ms (the floor of 5
				// steps), 8 gives 240 ms, and 300 ms is the cap.
				long NextUpdateTime = Math.min(MAX_UPDATE_INTERVAL, UPDATE_INTERVAL*Math.max(5, diffMax));
				
				sheduleRefresh(NextUpdateTime);
				process();
				break;
			}
			case PROCESS:
			{
				// Steps only while easing or decaying; once Stage passes 1 the animation waits for
				// the next REFRESH.
				if(Stage <= 1)
					process();
			}
				
			}
		}

		private void sheduleRefresh(long delay)
		{
			MyVisualizerView vizualizer = mAudioVizualizer.get();
			if(vizualizer != null)
				vizualizer.sheduleNextRefresh(delay);
		}

		/**
		 * Moves each shown level one block per call. In stage 0 a level of 2 with target 5 goes 3,
		 * 4, 5; when all levels match, stage 1 lowers every level by one until all are zero. Stage
		 * 2 then delivers null, which blanks the view and stops further steps.
		 */
		private void process()
		{
			if(Stage == 0)
			{
				boolean equal = true;
				for(int i = 0;i < WorkingBands;i++)
				{
					int lvl = mLevels[i];
					int data = mData[i];				
					if(data < lvl)
					{
						data++;
						data = Math.min(data, lvl);
						if(data != lvl)
							equal = false;
						mData[i] = data;
					}
					else if(data > lvl)
					{
						data--;
						data = Math.max(data, lvl);
						if(data != lvl)
							equal = false;
						mData[i] = data;
					}
					
				}
				if(equal)
					Stage++;
			}
			else
			{
				int max = 0;
				for(int i = 0;i < WorkingBands;i++)
				{
					int cur = mData[i];
					cur--;
					if(cur < 0)
						cur = 0;
					if(cur > max)
						max = cur;
					mData[i] = cur;
				}
				if(max == 0)
					Stage++;
			}
			MyVisualizerView vizview = mAudioVizualizer.get();
			if(vizview != null)
			{
				// Sends a copy because mData keeps changing on this thread while the UI thread
				// draws.
				vizview.transanctLevels(Stage > 1 ? null : mData.clone());
			}
			
		}
		
		/**
		 * Guarded so that a second call does not touch the quit looper again.
		 */
		public void shutDown()
		{
			if(!isShutDown)
			{
				removeCallbacksAndMessages(null);
				getLooper().quit();
				isShutDown = true;
			}
		}
		
		/**
		 * Immediate refresh that also cancels pending steps; start() and onSizeChanged use it.
		 */
		public void update(VizualizationParams params)
		{
			if(params != null)
			{
				Message update = obtainMessage(REFRESH,params);
				removeMessages(PROCESS);
				removeMessages(REFRESH);
				update.sendToTarget();
			}
		}
		
		/**
		 * Delayed refresh scheduled from the worker itself; pending PROCESS steps are kept so the
		 * current animation continues.
		 */
		public void update(VizualizationParams params,long delay)
		{
			if(params != null)
			{
				Message update = obtainMessage(REFRESH,params);
				removeMessages(REFRESH);
				sendMessageDelayed(update, delay);
			}
		}
		
		public void processData(long delay)
		{
			Message decay = obtainMessage(PROCESS);
			removeMessages(PROCESS);
			sendMessageDelayed(decay,delay);
		}
		
		/**
		 * Reallocating when the band count changes resets the shown levels to zero.
		 */
		private boolean ensureArrays(VizualizationParams params)
		{
			int Bands = params.NumberOfBands;
		
			if(Bands == 0)
				return false;
			
			if(WorkingBands != Bands)
			{
				WorkingBands = Bands;
				mData = new int[WorkingBands];
				mLevels = new int[WorkingBands];
			}
		
			return true;
		}

	}
	
	/**
	 * Runs on the main thread; frames that arrive after stop() are dropped.
	 */
	private void updateVisualizer(int[] levels)
	{
		if(mIsPlaying)
		{
			mLevels = levels;
			invalidate();
		}
	}
	
	/**
	 * Called on the worker thread, which is why the flag and the params are volatile.
	 */
	private void sheduleNextRefresh(long delay)
	{
		if(mSafeIsPlaying)
		{
			mWorker.update(mParams, delay);
		}	
	}
	
	
	/**
	 * Called on the worker thread; it hands the frame to the main thread.
	 */
	private void transanctLevels(int[] levels)
	{
		if(mSafeIsPlaying)
		{
			mUIHandler.obtainMessage(DeliveryHandler.LEVELSDELIVERY, levels).sendToTarget();
		}
	}
	
	
	private final class DeliveryHandler extends Handler
	{
		
		public static final int LEVELSDELIVERY = 1;
		
		public DeliveryHandler()
		{
			super(Looper.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case LEVELSDELIVERY:
			{
				int[] levels = (int[]) msg.obj;
				// Clears the reference before the Message is recycled.
				msg.obj = null;
				updateVisualizer(levels);
				break;
			}
			}
		}
	}
	
	
	
	/**
	 * Immutable snapshot of the grid, handed to the worker thread inside a message.
	 */
	final private static class VizualizationParams
	{
		final int BlockSize,Height,NumberOfBands;

		VizualizationParams(int BlockSize,int Height,int NumberOfBands)
		{
			this.BlockSize = BlockSize;
			this.Height = Height;
			this.NumberOfBands = NumberOfBands;
		}
		
	}

}
