/*
 * Keeps three playback queues and decides which one drives playback: a main queue that always
 * exists, an optional override queue that plays in its place, and an optional pending queue
 * waiting to become the override. Reads, position changes and removals go to the override queue
 * while it is set, otherwise to the main queue. gotoNext promotes the pending queue to override,
 * and an override that ends or empties is dropped so control returns to the main queue. save and
 * reload move all three queues and the shared shuffle and repeat modes through SharedPreferences.
 */
package com.ellevik.newplayer.queue;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ellevik.newplayer.classes.MusicUtils;

public final class ServiceQueue {
	private final PlaybackQueue mMainQueue;
	/**
	 * Null unless tracks were scheduled and promoted; while non-null it answers position, id and
	 * queue queries in place of the main queue.
	 */
	private PlaybackQueue mOverrideQueue;
	/**
	 * Holds tracks from sheduleQueue until the next gotoNext turns them into the override queue.
	 */
	private PlaybackQueue mPendingQueue;
	public static final int ITEM_CHANGED = 1;
	public static final int ENQUEUE_CHANGED = 2;
	public static final int ENDED = 0;

	public ServiceQueue(){
		mMainQueue = new PlaybackQueue(false);
	}

	/**
	 * Positions and modes are written on every call; the serialized queue and history strings only
	 * when full is true. cardID is not written here.
	 */
	public void save(SharedPreferences.Editor ed, boolean full, int cardID) {
		ed.putInt("curpos", mMainQueue.getQueuePosition());
		ed.putInt("repeatmode", mMainQueue.getRepeatMode());
		ed.putInt("shufflemode", mMainQueue.getShuffleMode());
		if (mOverrideQueue != null)
			ed.putInt("curpos_o",mOverrideQueue.getQueuePosition());
		if (full) {
			ed.putString("queue",mMainQueue.getSaveableQueue());
			ed.putString("history",mMainQueue.getSaveableHistory());
			if (mOverrideQueue != null) {
				ed.putString("queue_o",mOverrideQueue.getSaveableQueue());
				ed.putString("history_o",mOverrideQueue.getSaveableHistory());
			} else {
				// Empty strings are written for an absent queue so reload finds nothing to restore
				// and leaves that queue null.
				ed.putString("queue_o","");
				ed.putString("history_o","");
			}
			if (mPendingQueue != null)
				ed.putString("queue_p",mPendingQueue.getSaveableQueue());
			else
				ed.putString("queue_p","");
		}
	}

	/**
	 * Restores the main queue first, then the override and pending queues only if the main queue
	 * came back non-empty. The stored modes are applied to every restored queue.
	 */
	public void reload(SharedPreferences prefs, int cardID) {
		int repeatmode = prefs.getInt("repeatmode", 0);
		int shufflemode = prefs.getInt("shufflemode", 0);
		// Out-of-range stored modes are coerced: repeat 3 becomes 0 and shuffle 5 becomes 0, while
		// repeat 1 or 2 and shuffle 1 are kept.
		if (repeatmode != 2 && repeatmode != 1) {
			repeatmode = 0;
		}
		if (shufflemode != 0 && shufflemode != 1) {
			shufflemode = 0;
		}
		int id = cardID;
		if (prefs.contains("cardid")) {
			// The default ~cardID always differs from cardID, but the contains check means it is
			// only used if the stored value is read as such.
			id = prefs.getInt("cardid", ~cardID);
		}
		String queue = "";
		String history = queue;
		int pos = 0;
		// With a different stored card id the main queue is restored from an empty queue and
		// history at position 0.
		if (id == cardID) {
			queue = prefs.getString("queue", queue);
			history = prefs.getString("history", history);
			pos = prefs.getInt("curpos", 0);
		}
		mMainQueue.restoreState(queue, history, pos, shufflemode, repeatmode);
		if (!mMainQueue.isEmpty()) {
			queue = prefs.getString("queue_o", "");
			history = prefs.getString("history_o", "");
			pos = prefs.getInt("curpos_o", 0);
			if (!TextUtils.isEmpty(queue)) {
				mOverrideQueue = new PlaybackQueue(true);
				mOverrideQueue.restoreState(queue, history, pos, shufflemode, repeatmode);
				if (mOverrideQueue.isEmpty())
					mOverrideQueue = null;
			}
			queue = prefs.getString("queue_p", "");
			history = "";
			pos = 0;
			if (!TextUtils.isEmpty(queue)) {
				mPendingQueue = new PlaybackQueue(true);
				mPendingQueue.restoreState(queue, history, pos, shufflemode, repeatmode);
				if (mPendingQueue.isEmpty())
					mPendingQueue = null;
			}
		}
	}

	public long getCurrentId(){
		return mOverrideQueue != null ? mOverrideQueue.getCurrentId() : mMainQueue.getCurrentId();
	}

	public int getQueuePosition(){
		return mOverrideQueue != null ? mOverrideQueue.getQueuePosition() : mMainQueue.getQueuePosition();
	}

	/**
	 * A result of -1 from the override queue falls through to the pending queue's current track,
	 * or to the main queue's next one, matching what gotoNext will actually play.
	 */
	public long getNextId(){
		long res = mOverrideQueue != null ? mOverrideQueue.getNextId() : -1;
		if (res == -1) {
			res = mPendingQueue != null ? mPendingQueue.getCurrentId() : mMainQueue.getNextId();
		}
		return res;
	}

	/**
	 * When the override queue has nothing earlier, going back lands on the main queue's current
	 * track, which is where previous() returns after dropping the override.
	 */
	public long getPreviousId(){
		long res;
		if (mOverrideQueue != null) {
			res = mOverrideQueue.getPreviousId();
			if (res == -1)
				res = mMainQueue.getCurrentId();
		} else {
			res = mMainQueue.getPreviousId();
		}
		return res;
	}

	public long[] getQueue(){
		return mOverrideQueue != null ? mOverrideQueue.getQueue() : mMainQueue.getQueue();
	}

	/**
	 * Any override or pending queue is discarded; the result is true if the main queue reports a
	 * change or one of them was discarded.
	 */
	public boolean open(long[] list, int position){
		boolean overriden = false;
		if (mPendingQueue != null || mOverrideQueue != null) {
			mPendingQueue = null;
			mOverrideQueue = null;
			overriden = true;
		}
		return mMainQueue.open(list, position) || overriden;
	}

	/**
	 * An override queue that reports ENDED is dropped and ENQUEUE_CHANGED tells the caller the
	 * active queue switched to the main one.
	 */
	public int previous() {
		int res;
		if (mOverrideQueue != null) {
			res = mOverrideQueue.previous();
			if (res == PlaybackQueue.ENDED) {
				mOverrideQueue = null;
				res = ENQUEUE_CHANGED;
			}
		} else {
			res = mMainQueue.previous();
		}
		return res;
	}

	/**
	 * With a pending queue and no override, the pending queue is promoted without advancing the
	 * main queue, so the main queue resumes from its current track later.
	 */
	public int gotoNext(boolean manual){
		int res;
		if (mOverrideQueue != null) {
			res = mOverrideQueue.gotoNext(manual);
			if (res == PlaybackQueue.ENDED) {
				mOverrideQueue = null;
				// The recursive call runs with the override cleared, so it either promotes the
				// pending queue or advances the main queue; its own result is replaced by
				// ENQUEUE_CHANGED.
				gotoNext(manual);
				res = ENQUEUE_CHANGED;
			}
		} else if (mPendingQueue != null) {
			mOverrideQueue = mPendingQueue;
			mPendingQueue = null;
			res = ENQUEUE_CHANGED;
		} else {
			res = mMainQueue.gotoNext(manual);
		}
		return res;
	}

	/**
	 * Tracks always go into the main queue and, while an override is active, into it as well, so
	 * they survive the override ending.
	 */
	public void enqueue(long [] list , int action){
		if( mOverrideQueue != null){
			mOverrideQueue.enqueue(list, action);
		}
		mMainQueue.enqueue(list, action);
	}

	/**
	 * The first call creates the pending queue with the main queue's modes and opens it at index
	 * 0; later calls append with action 0.
	 */
	public void sheduleQueue(long [] list){
		if (mPendingQueue == null) {
			mPendingQueue = new PlaybackQueue(true);
			mPendingQueue.setShuffleMode(mMainQueue.getShuffleMode());
			mPendingQueue.setRepeatMode(mMainQueue.getRepeatMode());
			mPendingQueue.open(list, 0);
		}else{
			mPendingQueue.enqueue(list, 0);
		}
	}

	public boolean isQueueOverriden() {
		return mOverrideQueue != null;
	}

	/**
	 * Returns false and changes nothing when no override queue is active.
	 */
	public boolean skipEnqueued(){
		boolean overriden = false;
		if (mOverrideQueue != null) {
			mOverrideQueue = null;
			gotoNext(false);
			overriden = true;
		}
		return overriden;
	}

	/**
	 * The index applies to the override queue while set, otherwise to the main queue.
	 */
	public void setQueuePosition( int index ){
		if (mOverrideQueue != null) {
			mOverrideQueue.setQueuePosition(index);
		} else
    	mMainQueue.setQueuePosition(index);
	}
	
	public boolean moveQueueItem( int index1, int index2){
		return mOverrideQueue != null ? mOverrideQueue.moveQueueItem(index1, index2) : mMainQueue.moveQueueItem(index1, index2);
	}
	
	/**
	 * An override emptied by the removal is dropped; an emptied main queue also clears the
	 * override and pending queues.
	 */
	public int removeTracks(int first, int last){
		int res;
		if (mOverrideQueue != null) {
			res = mOverrideQueue.removeTracks(first, last);
			if (mOverrideQueue.isEmpty()) {
				mOverrideQueue = null;
			}
		} else {
			res= mMainQueue.removeTracks(first, last);
			if (mMainQueue.isEmpty()) {
				mOverrideQueue = null;
				mPendingQueue = null;
			}
		}
		return res;
	}
	
	public int removeTrack(long id){
		int res;
		if (mOverrideQueue != null) {
			res =  mOverrideQueue.removeTrack(id);
			if (mOverrideQueue.isEmpty())
				mOverrideQueue = null;
		} else {
			res = mMainQueue.removeTrack(id);
			if (mMainQueue.isEmpty()) {
				mOverrideQueue = null;
				mPendingQueue = null;
			}
		}
		return res;
	}

	/**
	 * The mode is pushed to every existing queue, but only the main queue's result is returned.
	 */
	public boolean setShuffleMode(int shufflemode) {
		if (mOverrideQueue != null)
			mOverrideQueue.setShuffleMode(shufflemode);
		if (mPendingQueue != null)
			mPendingQueue.setShuffleMode(shufflemode);
		return mMainQueue.setShuffleMode(shufflemode);
	}

	public int getShuffleMode(){
		return mMainQueue.getShuffleMode();
	}

	public boolean setRepeatMode(int repeatmode) {
		if (mOverrideQueue != null)
			mOverrideQueue.setRepeatMode(repeatmode);
		if (mPendingQueue != null)
			mPendingQueue.setRepeatMode(repeatmode);
		return mMainQueue.setRepeatMode(repeatmode);
	}

	public int getRepeatMode(){
		return mMainQueue.getRepeatMode();
	}

	public boolean setNextPosition(int position){
		return mOverrideQueue != null ? mOverrideQueue.setNextPosition(position) : mMainQueue.setNextPosition(position);
	}
	
	public int size(){
		return mOverrideQueue != null ? mOverrideQueue.size() : mMainQueue.size();
	}

	/**
	 * Reflects only the main queue, regardless of any override or pending queue.
	 */
	public boolean isEmpty() {
		return mMainQueue.isEmpty();
	}

	/**
	 * Returns true only if the device returned songs and the main queue is non-empty after opening
	 * them at position -1.
	 */
	public boolean shuffleAll(Context ctx){
		boolean success = false;
		long[] list = MusicUtils.getAllSongs(ctx);
		if (list.length != 0) {
			open(list, -1);
			if(!mMainQueue.isEmpty()){
				success = true;
			}
		}
		return success;
	}

}
