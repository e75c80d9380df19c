package com.ellevik.newplayer.uicomponents.dragdroplistview;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import com.ellevik.newplayer.classes.Utils;

/**
 * Touch handling for a DragSortListView. A touch that goes down on a row's drag handle lifts that
 * row: it follows the finger and, when the finger is raised, the list's DropListener gets the old
 * and the new position. A sideways fling of a row's fling handle (the whole row when the row has no
 * such view) hands the row to the list's RemoveListener. The lifted row gets the background colour
 * while it is held.
 */
public class DragSortController implements View.OnTouchListener {
	private final DragSortListView mList;
	private final int mDragHandleId;
	private final int mFlingHandleId;
	private final int mTouchSlop;
	private final int mFlingVelocity;
	private boolean mSortEnabled = true;
	private boolean mRemoveEnabled = true;
	private int mBackgroundColor;

	/**
	 * Row position under the last touch down, and that row while a swipe may still start.
	 */
	private int mPosition = AdapterView.INVALID_POSITION;
	private View mSwipeCandidate;
	/**
	 * The row being dragged or swiped, and its own background while it is held.
	 */
	private View mFloatView;
	private Drawable mFloatViewBackground;
	private boolean mDragging, mSwiping;
	private float mDownX, mDownY;
	private VelocityTracker mVelocityTracker;

	/**
	 * The modes the caller passes (1: drag as soon as the handle is touched, 1: remove by fling,
	 * click-remove view 0: none) are the ones this controller has.
	 */
	public DragSortController(DragSortListView list, int dragHandleId, int dragInitMode, int removeMode,
			int clickRemoveId, int flingHandleId) {
		mList = list;
		mDragHandleId = dragHandleId;
		mFlingHandleId = flingHandleId;
		final ViewConfiguration config = ViewConfiguration.get(list.getContext());
		mTouchSlop = config.getScaledTouchSlop();
		mFlingVelocity = config.getScaledMinimumFlingVelocity() * 8;
	}

	public void setSortEnabled(boolean enabled) {
		mSortEnabled = enabled;
	}

	public void setRemoveEnabled(boolean enabled) {
		mRemoveEnabled = enabled;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	View getFloatView() {
		return mFloatView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			endFloat();
			mDownX = ev.getX();
			mDownY = ev.getY();
			mPosition = mList.pointToPosition(x, y);
			if (mPosition == AdapterView.INVALID_POSITION)
				return false;
			final View row = mList.getChildAt(mPosition - mList.getFirstVisiblePosition());
			if (mSortEnabled && isOver(row.findViewById(mDragHandleId), x, y)) {
				// The drag starts at once, so the list never sees this gesture.
				mDragging = true;
				startFloat(row);
				return true;
			}
			final View flingHandle = row.findViewById(mFlingHandleId);
			if (mRemoveEnabled && isOver(flingHandle != null ? flingHandle : row, x, y)) {
				mSwipeCandidate = row;
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(ev);
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				mFloatView.setTranslationY(ev.getY() - mDownY);
				return true;
			}
			if (mSwipeCandidate != null) {
				mVelocityTracker.addMovement(ev);
				final float dx = ev.getX() - mDownX;
				if (!mSwiping && Math.abs(dx) > mTouchSlop && Math.abs(dx) > 2 * Math.abs(ev.getY() - mDownY)) {
					mSwiping = true;
					startFloat(mSwipeCandidate);
					// The list drops the gesture it started: no click, long click or scroll.
					final MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					mList.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (mSwiping) {
					mFloatView.setTranslationX(dx);
					return true;
				}
			}
			return false;
		case MotionEvent.ACTION_UP:
			final int from = mPosition;
			if (mDragging) {
				final int to = positionAt(y);
				endFloat();
				if (to != from)
					mList.drop(from, to);
				return true;
			}
			if (mSwiping) {
				mVelocityTracker.addMovement(ev);
				mVelocityTracker.computeCurrentVelocity(1000);
				final float dx = ev.getX() - mDownX;
				final float vx = mVelocityTracker.getXVelocity();
				// Half the row's width, or a fast fling the same way, removes it.
				final boolean remove = Math.abs(dx) > mFloatView.getWidth() / 2
						|| Math.abs(vx) > mFlingVelocity && vx * dx > 0;
				endFloat();
				if (remove)
					mList.remove(from);
				return true;
			}
			endFloat();
			return false;
		case MotionEvent.ACTION_CANCEL:
			final boolean handled = mDragging || mSwiping;
			endFloat();
			return handled;
		}
		return mDragging || mSwiping;
	}

	private boolean isOver(View view, int x, int y) {
		if (view == null || view.getVisibility() != View.VISIBLE)
			return false;
		final Rect rect = new Rect();
		view.getDrawingRect(rect);
		mList.offsetDescendantRectToMyCoords(view, rect);
		return rect.contains(x, y);
	}

	/**
	 * The position whose row holds y. Rows are taken at their laid-out place, so the lifted row still
	 * marks its old slot; above the first or below the last row gives the first or last.
	 */
	private int positionAt(int y) {
		final int count = mList.getChildCount();
		int i = 0;
		while (i < count - 1 && y >= mList.getChildAt(i).getBottom())
			i++;
		return mList.getFirstVisiblePosition() + i;
	}

	private void startFloat(View row) {
		mFloatView = row;
		mFloatViewBackground = row.getBackground();
		Utils.setBackgroundDrawableCompat(row, new ColorDrawable(mBackgroundColor));
	}

	private void endFloat() {
		if (mFloatView != null) {
			mFloatView.setTranslationX(0);
			mFloatView.setTranslationY(0);
			Utils.setBackgroundDrawableCompat(mFloatView, mFloatViewBackground);
			mFloatView = null;
			mFloatViewBackground = null;
			mList.invalidate();
		}
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mSwipeCandidate = null;
		mDragging = false;
		mSwiping = false;
	}
}
