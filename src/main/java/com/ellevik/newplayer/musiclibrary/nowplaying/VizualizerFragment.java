/*
 * Runs the visualizer view only while the fragment is resumed and a track is playing. mIsPaused
 * follows the lifecycle, and mIsPlaying is read from MusicUtils.isPlaying on service bind and on
 * play-state events. applyRunState starts or stops the view from these two flags.
 * MusicUtils.setVisualizer is switched on and off alongside the view.
 */
package com.ellevik.newplayer.musiclibrary.nowplaying;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.musiclibrary.MusicServiceActivity;
import com.ellevik.newplayer.uicomponents.MyVisualizerView;

public class VizualizerFragment extends Fragment implements MusicServiceActivity.MusicEventListener{
	private boolean mIsPlaying=false;
	/**
	 * Starts true, so nothing runs before the first onResume.
	 */
	private boolean mIsPaused=true;
	
	private MyVisualizerView mVizualizerView;

    public VizualizerFragment() {
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view=inflater.inflate(R.layout.audio_player_vizualizer, null);
		mVizualizerView=(MyVisualizerView)view.findViewById(R.id.visualizerView);
		((MusicServiceActivity)getActivity()).registerMusicListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsPaused=false;
		MusicUtils.setVisualizer(true);
		// applyRunState decides from state alone. It starts the view only
		// when resumed and playing, and stops it otherwise.
		if (mIsPlaying) {
			applyRunState();
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		mIsPaused=true;	
		// mIsPaused is already true here, so applyRunState stops the view.
		MusicUtils.setVisualizer(false);
		if (mIsPlaying) {
			applyRunState();					
		}
	}


	@Override
	public void onDestroyView() {
		((MusicServiceActivity)getActivity()).unregisterMusicListener(this);
		// Teardown releases the view and turns the visualizer off, whatever the current state.
		mVizualizerView.release();
		MusicUtils.setVisualizer(false);
		super.onDestroyView();
	}


	@Override
	public void dispatchServiceBound() {		
		UpdateState();
		
	}


	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		if ("com.ellevik.newplayer.ncs.playstatechanged".equals(what)) {
			UpdateState();
		} 
		
	}

	private void applyRunState() {
		if (!mIsPaused && mIsPlaying) { 
			// The visualizer is switched on again before each start, even if onResume already did
			// so.
			MusicUtils.setVisualizer(true);
			mVizualizerView.start();
		} else {
			if (mVizualizerView!=null)
				mVizualizerView.stop();
		}
		
	}
	
    public void UpdateState() {
		PlayerFragment pf=(PlayerFragment)getParentFragment();
		// Updates are skipped while the parent animates; the state is refreshed on the next bind
		// or play-state event.
		if (pf==null || !pf.isAnimating()) {		
			mIsPlaying = MusicUtils.isPlaying();
			applyRunState();
		}		
    }

	/**
	 * Marks the fragment paused and not playing, so later applyRunState calls only stop the
	 * view.
	 */
	public void stop() {
		mIsPaused = true;
		mIsPlaying = false;		
		mVizualizerView.release();
		MusicUtils.setVisualizer(false);		
	}
}
