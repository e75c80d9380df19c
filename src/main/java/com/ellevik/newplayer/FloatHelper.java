/*
 * Runs a draggable overlay player window for the playback service, placed over other apps through
 * the WindowManager. buildFloat must be called first: it reads the layout and lock-screen
 * preferences, attaches a FrameLayout window, inflates the chosen layout into it and caches its
 * child views. updateFloat, notifyChange and updateImage then copy the service's state into those
 * cached views. Touches on the container move the window, and the controls listener handles
 * expand, collapse, queue, fullscreen and close. The queue list is filled by a FloatLoaderTask
 * that calls back onCursorLoadded. killFloat detaches the window and drops every view reference,
 * so buildFloat must run again before any other call.
 */
package com.ellevik.newplayer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevik.newplayer.adapters.ServiceTrackAdapter;
import com.ellevik.newplayer.classes.FloatLoaderTask;
import com.ellevik.newplayer.classes.FloatingContext;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.uicomponents.AdaptiveImageView;
import com.ellevik.newplayer.uicomponents.controls.FdwRevButton;
import com.ellevik.newplayer.uicomponents.controls.MediaButton;
import com.ellevik.newplayer.uicomponents.controls.PlaybackProgressBar;

public class FloatHelper {

	/**
	 * Layout resource id read from preferences. It decides which views exist: only
	 * floating_player_classic has the separate "min" controls, and the other code paths check
	 * mArtBubble for null.
	 */
	private int Layout;
	private final MediaPlaybackService mService;
	private FrameLayout Container;
	private WindowManager windowManager;
	private FloatingContext mContext;
	private LayoutInflater mInflater;
	private ImageButton mCloseButtonMin, mCloseButtonMax, mFullscreenButtonMin, mFullscreenButtonMax, mExpandButton, mCollapseButton, mQueueButton;
	private TextView mTextMin1, mTextMax1, mTextMin2, mTextMax2;
	private MediaButton mPlayPauseButtonMin, mPlayPauseButtonMax;
	private AdaptiveImageView mArt;
	private PlaybackProgressBar mProgress;
	private ListView mListView;
	private ImageView mArtBubble;
	/**
	 * mExpanded gates progress syncing, and mQueueVisible decides whether a loaded cursor is kept
	 * or closed. mShowFloatWhenLocked picks the window type and whether hideOnLockIfNeeded hides
	 * the window.
	 */
	private boolean mExpanded, mQueueVisible, mShowFloatWhenLocked;
	private ServiceTrackAdapter mAdapter;
	/**
	 * Largest raw-pixel movement on either axis between down and up that still counts as a tap.
	 * Moving 3 px and 4 px is a tap; moving 6 px on one axis is a drag.
	 */
	private static final float CLICK_ACTION_THRESHHOLD = 5;
	
	public FloatHelper(MediaPlaybackService service){
		mService = service;
		// Themed wrapper over the service, so views inflated through mInflater pick up
		// FloatingTheme.
		mContext = new FloatingContext(mService, R.style.FloatingTheme);
		mInflater = LayoutInflater.from(mContext);
		windowManager = (WindowManager) mService.getSystemService(Context.WINDOW_SERVICE);
	}
	
	@SuppressWarnings("deprecation") public void buildFloat(){
		Layout = PrefsUtils.getFloatingLayout(mContext);
		Container = new FrameLayout(mContext);
		mShowFloatWhenLocked = PrefsUtils.getFloatingOverLock(mContext);
		// Showing over the lock screen uses TYPE_SYSTEM_ERROR, and otherwise TYPE_PHONE.
		// FLAG_NOT_FOCUSABLE leaves key input with whatever is underneath.
		final WindowManager.LayoutParams params = 
				new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
						WindowManager.LayoutParams.WRAP_CONTENT, 
						mShowFloatWhenLocked ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_PHONE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
		// Origin is top-left, so x and y are plain pixel offsets; the window starts 100 px down.
		params.gravity = Gravity.TOP|Gravity.LEFT;
		params.x =0;
		params.y = 100;
		// Inflating with Container as the root attaches the layout's views directly to the
		// already-added window.
		windowManager.addView(Container, params);
		mInflater.inflate(Layout, Container);
		try {
			Container.setOnTouchListener(new View.OnTouchListener() {

				private int initialX, initialY;
				private float initialTouchX, initialTouchY;
				// Same object that was passed to addView, so drag updates mutate the window's own
				// params.
				private WindowManager.LayoutParams paramsF = params;
				
				@Override public boolean onTouch(View v, MotionEvent event) {
					// DOWN records the window and finger origins, and MOVE adds the raw finger
					// delta to them. For example, with a start of x 0, touched at raw 200 and
					// moved to 260, the window goes to x 60. Returning false leaves the event
					// unconsumed.
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						initialX = paramsF.x;
						initialY = paramsF.y;
						initialTouchX = event.getRawX();
						initialTouchY = event.getRawY();
						break;
					case MotionEvent.ACTION_UP:
						// A tap expands the window only in the bubble layout and only while it is
						// collapsed.
						if(Layout == R.layout.floating_player && !mExpanded)
							if(shouldClick(initialTouchX, event.getRawX(), initialTouchY, event.getRawY()))
								expand();
						break;
					case MotionEvent.ACTION_MOVE:
						paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
						paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
						windowManager.updateViewLayout(Container, paramsF);
						break;
					}
					return false;
				}
			});
		} catch (Exception e) {}
		Container.findViewById(R.id.content_main).setBackgroundResource(R.drawable.floating_player_bg);
		// These controls exist only in the classic layout; in other layouts the min fields stay
		// null.
		if(Layout == R.layout.floating_player_classic){
			mCloseButtonMin = (ImageButton)Container.findViewById(R.id.control_min_destroy);
			mCloseButtonMin.setOnClickListener(mControlsListener);
			mFullscreenButtonMin = (ImageButton)Container.findViewById(R.id.control_min_fullscreen);
			mFullscreenButtonMin.setOnClickListener(mControlsListener);
			mExpandButton = (ImageButton)Container.findViewById(R.id.control_float_expand);
			mExpandButton.setOnClickListener(mControlsListener);
			((FdwRevButton)Container.findViewById(R.id.control_prev_min)).setRewind(true);
			mTextMin1 = (TextView)Container.findViewById(R.id.text1_content_min);
			mTextMin2 = (TextView)Container.findViewById(R.id.text2_content_min);
			mPlayPauseButtonMin = (MediaButton)Container.findViewById(R.id.control_play_min);
			// Action 1 is play/pause, whose icons come from mPlayPauseFactory by state.
			mPlayPauseButtonMin.setAction(1).setActionStateDrawableFactory(mPlayPauseFactory);
		}
		// These views are looked up for every layout.
		mCloseButtonMax = (ImageButton)Container.findViewById(R.id.control_max_destroy);
		mCloseButtonMax.setOnClickListener(mControlsListener);
		mFullscreenButtonMax = (ImageButton)Container.findViewById(R.id.control_max_fullscreen);
		mFullscreenButtonMax.setOnClickListener(mControlsListener);
		mCollapseButton = (ImageButton)Container.findViewById(R.id.control_float_collapse);
		mCollapseButton.setOnClickListener(mControlsListener);
		mQueueButton = (ImageButton)Container.findViewById(R.id.control_max_queue);
		mQueueButton.setOnClickListener(mControlsListener);
		((FdwRevButton)Container.findViewById(R.id.control_prev_max)).setRewind(true);
		mArt = (AdaptiveImageView)Container.findViewById(R.id.albumart);
		mArtBubble = (ImageView)Container.findViewById(R.id.albumart_bubble);
		mTextMax1 = (TextView)Container.findViewById(R.id.text1_content_max);
		mTextMax2 = (TextView)Container.findViewById(R.id.text2_content_max);
		mPlayPauseButtonMax = (MediaButton)Container.findViewById(R.id.control_play_max);
		mPlayPauseButtonMax.setAction(1).setActionStateDrawableFactory(mPlayPauseFactory);
		mProgress = ((PlaybackProgressBar)Container.findViewById(android.R.id.progress));
		mListView = (ListView)Container.findViewById(android.R.id.list);
	}
	
	/**
	 * Artist and track come from the arguments, but the art is always read from the service. The
	 * progress bar is synced only while playing and expanded.
	 */
	public void updateFloat(String album, String artist, String track, long id, boolean playstate){
		if(Layout == R.layout.floating_player_classic){
			mTextMin1.setText(artist);
			mTextMin2.setText(track);
			// State 1 means playing, for which the factory shows the pause icon.
			mPlayPauseButtonMin.setState(playstate ? 1 : 0);
		}
		mTextMax1.setText(artist);
		mTextMax2.setText(track);
		Bitmap albumArt = mService.getAlbumArt();
		mArt.setImageBitmap(albumArt);
		if(mArtBubble != null) mArtBubble.setImageBitmap(albumArt);
		mPlayPauseButtonMax.setState(playstate ? 1 : 0);
		if(playstate && mExpanded) mProgress.syncState();
	}
	
	/**
	 * Dispatches on a broadcast action string. A play-state change re-syncs the buttons. A meta
	 * change re-reads the names and art from the service and redraws the queue rows. A queue
	 * change reloads the list only if the queue is showing.
	 */
	public void notifyChange(String what) {
		if(what.equals("com.ellevik.newplayer.ncs.playstatechanged")){
			if(mPlayPauseButtonMin != null) mPlayPauseButtonMin.syncState();
			mPlayPauseButtonMax.syncState();
			if(mExpanded)mProgress.syncState();
		} else if(what.equals("com.ellevik.newplayer.ncs.metachanged")){
			String artist = mService.getArtistName(), track = mService.getTrackName();
			if(Layout == R.layout.floating_player_classic){
				mTextMin1.setText(artist);
				mTextMin2.setText(track);
			}
			mTextMax1.setText(artist);
			mTextMax2.setText(track);
			Bitmap albumArt = mService.getAlbumArt();
			mArt.setImageBitmap(mService.getAlbumArt());
			if(mArtBubble != null) mArtBubble.setImageBitmap(albumArt);
			if(mAdapter != null) mAdapter.notifyDataSetChanged();
			if(mExpanded)mProgress.syncState();
		} else if(what.equals("com.ellevik.newplayer.ncs.queuechanged")){
			if(mQueueVisible) {
				FloatLoaderTask Loader = new FloatLoaderTask(mService, this);
				Loader.execute();
			}
		}
	}
	
	public void updateImage(Bitmap art){
		mArt.setImageBitmap(art);
		if(mArtBubble != null) mArtBubble.setImageBitmap(art);
	}
	
	/**
	 * The null check on Container turns repeat calls into no-ops. releseData runs before releaseUI
	 * because it still needs mListView, and the progress bar is stopped before its reference is
	 * dropped.
	 */
	public void killFloat(){
		if(Container != null){
			mExpanded = false;
			mQueueVisible = false;
			releseData();
			mProgress.stop();
			windowManager.removeView(Container);
			Container = null;
			releaseUI();
		}
	}
	
	/**
	 * Only hides the views; the window stays attached, so showFloat can bring it back.
	 */
	public void hideFloat(){
		Container.setVisibility(View.GONE);
	}
	
	public void hideOnLockIfNeeded(){
		if(!mShowFloatWhenLocked) hideFloat();
	}
	
	public void showFloat(){
		Container.setVisibility(View.VISIBLE);
	}
	
	/**
	 * In the bubble layout mArt is shown only while expanded. Syncing the progress bar starts its
	 * updates.
	 */
	private void expand(){
		Container.findViewById(R.id.float_expanded).setVisibility(View.VISIBLE);
		Container.findViewById(R.id.float_collapsed).setVisibility(View.GONE);
		if(mArtBubble != null) mArt.setVisibility(View.VISIBLE);
		mExpanded = true;
		mProgress.syncState();
	}
	
	/**
	 * Closing the queue here releases its cursor, so a collapsed window holds no queue data.
	 */
	private void collapse(){
		mExpanded = false;
		if(mQueueVisible) toggleQueue();
		Container.findViewById(R.id.float_expanded).setVisibility(View.GONE);
		Container.findViewById(R.id.float_collapsed).setVisibility(View.VISIBLE);
		if(mArtBubble != null) mArt.setVisibility(View.GONE);
		mProgress.stop();
	}
	
	/**
	 * When showing, the flag is set before the task runs so that onCursorLoadded keeps the result.
	 * When hiding, the cursor is closed at once.
	 */
	private void toggleQueue(){
		if(mQueueVisible){
			//destroy it 
			Container.findViewById(R.id.float_queue_container).setVisibility(View.GONE);
			releseData();
			mQueueVisible = false;
		} else {
			mQueueVisible = true;
			FloatLoaderTask Loader = new FloatLoaderTask(mService, this);
			Loader.execute();
			Container.findViewById(R.id.float_queue_container).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The adapter is detached from the list before its cursor is swapped out and closed.
	 */
	private void releseData(){
		if(mAdapter != null){
			mListView.setAdapter(null);
			Cursor data = mAdapter.swapCursor(null);
			if(data != null) data.close();
			mAdapter = null;
		}
	}
	
	private void releaseUI(){
		mCloseButtonMin = null;
		mCloseButtonMax = null;
		mFullscreenButtonMin = null;
		mFullscreenButtonMax = null;
		mExpandButton = null;
		mCollapseButton = null;
		mQueueButton = null;
		mArt = null;
		mArtBubble = null;
		mTextMin1 = null;
		mTextMax1 = null;
		mTextMin2 = null;
		mTextMax2 = null;
		mPlayPauseButtonMin = null;
		mPlayPauseButtonMax = null;
		mProgress = null;
		mListView = null;
	}
	
	/**
	 * If the queue was hidden while loading, the cursor is closed and dropped. The first load
	 * builds the adapter and scrolls to the service's current queue position. Later loads swap in
	 * the new cursor and close the old one.
	 */
	public void onCursorLoadded(Cursor data){
		if(mQueueVisible){
			if(mAdapter == null){
				int cur = mService.getQueuePosition();
				mAdapter = new ServiceTrackAdapter(mService, R.layout.track_list_item, data, new String[]{}, new int[]{}, 0);
				mListView.setAdapter(mAdapter);
				mListView.setSelection(cur);
			} else {
				Cursor old = mAdapter.swapCursor(data);
				if(old != null) old.close();
			}
		} else {
			data.close();
		}
	}
	
	/**
	 * The min and max ids share one action, so both layouts behave alike.
	 */
	private final View.OnClickListener mControlsListener = new View.OnClickListener() {

		@Override public void onClick(View v) {
			switch (v.getId()){
			case R.id.control_max_queue:
				toggleQueue();
				break;
			case R.id.control_max_fullscreen:
			case R.id.control_min_fullscreen:
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
				Intent intent = new Intent("com.ellevik.newplayer.PLAYBACK_VIEWER");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mService.startActivity(intent);
				break;
			case R.id.control_max_destroy:
			case R.id.control_min_destroy:
				// Closing goes through the service's floating-mode toggle rather than calling
				// killFloat directly.
				mService.toggleFloatingMode();
				break;
			case R.id.control_float_collapse:
				collapse();
				break;
			case R.id.control_float_expand:
				expand();
				break;
			}
		}
	};
	
	/**
	 * Both deltas must be at most the threshold, so a delta of exactly 5 still counts as a tap.
	 * For example, dx 5 and dy 2 gives true.
	 */
	private boolean shouldClick(float x1, float x2, float y1, float y2){
		float X = Math.abs(x1 - x2);
		float Y = Math.abs(y1 - y2);
		if(!(X > CLICK_ACTION_THRESHHOLD) && !(Y > CLICK_ACTION_THRESHHOLD)) return true;
		return false;
	}

	/**
	 * For action 1, state 1 (playing) gives the pause icon and any other state gives play. Other
	 * actions return null.
	 */
	private final MediaButton.ActionStateDrawableFactory mPlayPauseFactory = new MediaButton.ActionStateDrawableFactory() {
        @SuppressWarnings("deprecation")
		@Override public Drawable getActionDrawableForState(int action, int state) {
            switch(action) {
                case 1:
                    return state == 1 ? mContext.getResources().getDrawable(R.drawable.pause) : mContext.getResources().getDrawable(R.drawable.play);
                default:
                    return null;
            }
        }
    };
}
