/*
 * Extends the fixed bar with a horizontal NotifyingScrollView that holds the info panel and the
 * controls panel side by side, each sized to the full screen width so they form two pages. mCurPos
 * records the page (1 or 2), is saved and restored through the instance Bundle, and is reapplied
 * after createView by a posted scroll. When a scroll ends, onEndScroll snaps to whichever page
 * covers more than half the width and updates mCurPos.
 */
package com.ellevik.newplayer.musiclibrary;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.uicomponents.NotifyingScrollView;

class NowPlayingBarPortPhone1 extends NowPlayingBarLandTab implements NotifyingScrollView.OnScrollChangedListener{
	private NotifyingScrollView mScroll;
	private MusicPlayerActivity mHost;
	NowPlayingBarPortPhone1(MusicPlayerActivity host) {
		super(host);
		mHost=host;
	}
	/**
	 * -1 means no state was restored; createView then starts on page 1.
	 */
	private int mCurPos = -1;
	public void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);
		if(savedInstanceState!=null)
			mCurPos = savedInstanceState.getInt("curposScrl",1);
	}
	public void saveInstanceState(Bundle outcicle){
		super.saveInstanceState(outcicle);
		outcicle.putInt("curposScrl", mCurPos);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		View v = super.createView(inflater, container);
		mScroll = findScroll(v);
		if(mCurPos!=-1){
			ScrollTo();
		}
		else
			mCurPos=1;
		mScroll.setOnScrollChangedListener(this);
		
		View info = v.findViewById(R.id.nowplaying_info);
		View controls = v.findViewById(R.id.nowplaying_bar_controls);
		DisplayMetrics metrics = new DisplayMetrics();
		mHost.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Both panels get the display width, so on a 1080-pixel screen the scroll range is one
		// 1080-pixel page.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.widthPixels, LinearLayout.LayoutParams.MATCH_PARENT);
		controls.setLayoutParams(params);
		info.setLayoutParams(params);
		
		return v;
	}
	/**
	 * Depth-first search that returns the first NotifyingScrollView in the tree, or null; the
	 * inflated layout must contain one.
	 */
	private static NotifyingScrollView findScroll(View v){
		if(v instanceof NotifyingScrollView)
			return (NotifyingScrollView)v;
		if(v instanceof ViewGroup){
			ViewGroup g=(ViewGroup)v;
			for(int i=0;i<g.getChildCount();i++){
				NotifyingScrollView s=findScroll(g.getChildAt(i));
				if(s!=null)
					return s;
			}
		}
		return null;
	}
	private void ScrollTo(){
		// Posted so the scroll runs after layout; page 1 maps to x=0 and page 2 to the measured
		// width.
		mScroll.post(new Runnable() {			
			@Override
			public void run() {
				mScroll.scrollTo(mCurPos==1 ? 0 : mScroll.getMeasuredWidth(), 0);
			}
		});
	}
	@Override
	public void onScrollChanged(NotifyingScrollView who, int l, int t, int oldl,
			int oldt) {
		
	}

	@Override
	public void onEndScroll() {
		int scroll=mScroll.getScrollX();
		int witdth=mScroll.getMeasuredWidth();
		if(mCurPos==1){
			// With a width of 1080, a scrollX of 600 (more than 540) snaps to page 2, while 300
			// snaps back to 0.
			if(scroll>witdth/2){
				mScroll.post((new Runnable() {
					@Override
					public void run() {
						mScroll.smoothScrollTo(mScroll.getMeasuredWidth(), 0);
						// mCurPos changes only inside the posted runnable, when the snap actually
						// crosses pages.
						mCurPos=2;
					}
				}));
			}			
			else{
				mScroll.post((new Runnable() {
					
					@Override
					public void run() {
						mScroll.smoothScrollTo(0, 0);
					}
				}));
			}
		}
		else{
			if(scroll>witdth/2){
				mScroll.post((new Runnable() {
					@Override
					public void run() {
						mScroll.smoothScrollTo(mScroll.getMeasuredWidth(), 0);
					}
				}));
			}			
			else{
				mScroll.post((new Runnable() {
					
					@Override
					public void run() {
						mScroll.smoothScrollTo(0, 0);
						mCurPos=1;
					}
				}));
			}
		}		
	}

}
