/*
 * Custom view that draws audio levels as columns of stacked translucent white squares, one column
 * per array entry. Callers set spacing with setVizualiserParams, push new levels with
 * updateVisualizer, and halt drawing with stop, which nothing in this class undoes.
 */
package com.ellevik.newplayer.uicomponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SimpleVisualizerView extends View {

	private int blocksize;
	private boolean mIsStopped;
	private Rect mRect = new Rect();
	private Rect mBlockRect = new Rect();
	private int dotsize;
	private Matrix mMatrix = new Matrix();
	private Paint mPaint = new Paint();
	private int[] mLevels = null;
	Canvas mCanvas;
	Bitmap mCanvasBitmap;

	public SimpleVisualizerView(final Context context) {
		this(context, null);
	}

	public SimpleVisualizerView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimpleVisualizerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs);
	}

	public void stop() {
		mIsStopped = true;
	}

	public void updateVisualizer(final int[] levels) {
		if (!mIsStopped) {
			// The array is kept by reference, and postInvalidate allows calls from a non-UI
			// thread; once stopped, new levels are ignored.
			mLevels = levels;
			postInvalidate();
		}
	}
	
	public void setVizualiserParams(int dotsize, int blocksize) {
		this.dotsize = dotsize;
		this.blocksize = blocksize;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (!mIsStopped) {
			mRect.set(0, 0, getWidth(), getHeight());
			// The offscreen bitmap and its canvas are created once, at the size of the first
			// canvas drawn to, and cleared every frame.
			if (mCanvasBitmap == null) {
				mCanvasBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
			}
			
			if (mCanvas == null) {
				mCanvas = new Canvas(mCanvasBitmap);
			}
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			mPaint.reset();
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setARGB(130, 255, 255, 255);
			int columnX;
			
			if (mLevels != null)
				for (int i = 0; i < mLevels.length; i++)
				{
					// Each level is a count of dots: column i starts at i*blocksize, and dot i2
					// sits blocksize*i2 above the bottom, dotsize wide and tall. With blocksize
					// 10, dotsize 8, height 100 and level 3 at i=2, the squares span x 20–28 and y
					// 92–100, 82–90 and 72–80.
					columnX = i*blocksize;
					float x = 0+columnX;
					float y = mRect.height();
					for (int i2 = 0; i2 < mLevels[i]; i2++) {
						int temp = (int)(y-(blocksize*i2));
						mBlockRect.set((int)x, temp-dotsize, (int)(x+dotsize), temp);

						canvas.drawRect(mBlockRect, mPaint);
					}
					
				}
			canvas.drawBitmap(mCanvasBitmap, mMatrix, null);
		}
	}
}
