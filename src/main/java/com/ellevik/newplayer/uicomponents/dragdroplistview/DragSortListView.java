package com.ellevik.newplayer.uicomponents.dragdroplistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be reordered and removed by touch. The gestures are read by a
 * DragSortController, which the host sets both as the float view manager and as the touch listener;
 * the list reports their results to its DropListener and RemoveListener.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragSortController mFloatViewManager;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	public void setFloatViewManager(DragSortController manager) {
		mFloatViewManager = manager;
	}

	void drop(int from, int to) {
		if (mDropListener != null)
			mDropListener.drop(from, to);
	}

	void remove(int which) {
		if (mRemoveListener != null)
			mRemoveListener.remove(which);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The row being dragged or swiped is drawn once more on top, so it floats over its
		// neighbours.
		final View floatView = mFloatViewManager != null ? mFloatViewManager.getFloatView() : null;
		if (floatView != null)
			drawChild(canvas, floatView, getDrawingTime());
	}
}
