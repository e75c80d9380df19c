/*
 * Shows the play/pause, repeat and shuffle buttons, the previous/next buttons, a progress bar and
 * the elapsed and total time for the current track. onCreateView themes the views, gives each
 * media button an action code, makes this fragment their drawable factory and registers it for
 * music events. Service events call syncState on the buttons and the progress bar, and the
 * progress bar's callbacks update the elapsed-time text. setPaused and onResume work as a pair:
 * the first stops the progress bar and the second resyncs it once.
 */
package com.ellevik.newplayer.musiclibrary.nowplaying;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.musiclibrary.MusicServiceActivity;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.controls.FdwRevButton;
import com.ellevik.newplayer.uicomponents.controls.MediaButton;
import com.ellevik.newplayer.uicomponents.controls.PlaybackProgressBar;

public class ControlsFragment extends Fragment implements MusicServiceActivity.MusicEventListener,
		MediaButton.ActionStateDrawableFactory, PlaybackProgressBar.OnPlaybackProgressListener {
	private TextView mTotalTime;
	private TextView mCurrentTime;
	private MediaButton mRepeatButton;
	private MediaButton mShuffleButton;
	private PlaybackProgressBar mProgress; 
	/**
	 * Set by setPaused and cleared in onResume, so the progress bar is resynced only after an
	 * explicit pause.
	 */
	private boolean isPaused=false;
	/**
	 * Last whole-second position written to mCurrentTime, or -1 when there is none; unchanged
	 * values skip the text update.
	 */
	private long mPositionSeconds=-1;
	private Themer mTheme;
	private MediaButton mPlayPauseButton;
	
	public ControlsFragment() {
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host activity must implement Themer.Themeable and be a MusicServiceActivity, or
		// these casts throw ClassCastException.
		mTheme=((Themer.Themeable)getActivity()).getThemer();
		final View view=inflater.inflate(R.layout.audio_player_controls, null);
		mProgress=(PlaybackProgressBar)view.findViewById(android.R.id.progress);
		mProgress.setProgressDrawable(mTheme.getDrawable("progress_horizontal"));
		mProgress.setOnPlaybackProgressListener(this);
		
		//time
		String zeroTime=MusicUtils.makeTimeString(getActivity(), 0);
		mCurrentTime=(TextView)view.findViewById(R.id.line1);
		mCurrentTime.setText(zeroTime);
		mTotalTime=(TextView)view.findViewById(R.id.line2);			
		mTotalTime.setText(zeroTime);
		//controls: 1 = play/pause, 2 = repeat, 3 = shuffle
		mPlayPauseButton = (MediaButton)view.findViewById(R.id.playpause);
		// The action codes 1, 2 and 3 select the matching case in getActionDrawableForState
		// whenever the button asks for its icon.
		mPlayPauseButton.setAction(1).setActionStateDrawableFactory(this);		
		((FdwRevButton)view.findViewById(R.id.prev)).setRewind(true).setImageDrawable(mTheme.getDrawable("prev"));		
		((FdwRevButton)view.findViewById(R.id.next)).setImageDrawable(mTheme.getDrawable("next"));
		mRepeatButton=(MediaButton)view.findViewById(R.id.repeat);
		mRepeatButton.setAction(2).setActionStateDrawableFactory(this);
		mShuffleButton=(MediaButton)view.findViewById(R.id.shuffle);
		mShuffleButton.setAction(3).setActionStateDrawableFactory(this);
		
		((MusicServiceActivity)getActivity()).registerMusicListener(this);
		
		
		
		return view;
	}

	
	@Override
	public void onDestroyView() {
		// Progress updates are stopped before the listener is removed, so no callback reaches
		// views that are being torn down.
		mProgress.stop();
		((MusicServiceActivity)getActivity()).unregisterMusicListener(this);
		super.onDestroyView();
	}


	@Override
	public void onResume() {
		super.onResume();
		if (isPaused) {
			isPaused=false;			
			mProgress.syncState();
		}
	}
	

	protected void setPaused() {
		isPaused=true;
		mProgress.stop();
	}
	/**
	 * Does nothing when detached. It syncs the bar and then reads its duration in milliseconds,
	 * clamps negatives to 0 and shows whole seconds; for example 215000 ms shows as 215 s.
	 */
	void updateProgressAndTime() {
		Activity act=getActivity();
		if (act!=null) {
			mProgress.syncState();
			long dur = mProgress.getDuration();
			if (dur<=0) dur=0;
			mTotalTime.setText(MusicUtils.makeTimeString(getActivity(), dur / 1000));
		}
		
	}


	@Override
	public void onPlaybackProgressChanged(long position, long duration, boolean isPlaying) {
		long pos=position;
		// Milliseconds become whole seconds unless the position is the -1 sentinel; for example
		// 61500 becomes 61, while -1 stays -1 and shows as zero time.
		if (pos!=-1) pos=position/1000;
		if (mPositionSeconds!=pos) {
			mPositionSeconds=pos;
			Activity act=getActivity();
			if (act==null) return;
			if (mPositionSeconds!=-1)
				mCurrentTime.setText(MusicUtils.makeTimeString(act, mPositionSeconds));
			else mCurrentTime.setText(MusicUtils.makeTimeString(act, 0));		
		}
		int visibility=mCurrentTime.getVisibility();
		int newVisibility;
		if (isPlaying) {
			newVisibility=View.VISIBLE;
		}
		else {
			// When not playing, each callback flips between INVISIBLE and VISIBLE, so the elapsed
			// time blinks at the callback rate; GONE turns into INVISIBLE.
			newVisibility=visibility!=View.INVISIBLE ? View.INVISIBLE : View.VISIBLE;
		}
		if (visibility!=newVisibility) {
			mCurrentTime.setVisibility(newVisibility);
		}
		
	}
	
	@Override
	public void dispatchServiceBound() {
		boolean isAnimating=false;
		// getParentFragment is null when the fragment is not nested, and then isAnimating stays
		// false.
		PlayerFragment pf=(PlayerFragment)getParentFragment();
		if (pf!=null) isAnimating=pf.isAnimating();		
		mPlayPauseButton.syncState();
    	mRepeatButton.syncState();
    	mShuffleButton.syncState();
    	updateProgressAndTime();
    	// During the parent's animation the bar is synced once for its values and then stopped, so
    	// it does not keep updating.
    	if (isAnimating) {
    		mProgress.stop();
    	}		
	}

	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		if ("com.ellevik.newplayer.ncs.playstatechanged".equals(what)) {
			mPlayPauseButton.syncState();
			mProgress.syncPlayState();
			
		} else if ("com.ellevik.newplayer.ncs.repeatmodechanged".equals(what)) {
			mRepeatButton.syncState();
		} else if ("com.ellevik.newplayer.ncs.shufflemodechanged".equals(what)) {
			mShuffleButton.syncState();
		} else if ("com.ellevik.newplayer.ncs.metachanged".equals(what)) {
			updateProgressAndTime();
		}
		
	}


	@Override
	public Drawable getActionDrawableForState(int action, int state) {
		Drawable res=null;
		switch (action) {
		case 1:
			// Play/pause state 1 shows the pause icon; any other state shows play.
			if (state==1) {
				res=mTheme.getDrawable("pause");

			}
			else res=mTheme.getDrawable("play");
			break;
		case 2:
			switch (state) {
			case 1:
				res=mTheme.getDrawable("ic_mp_repeat_once_btn");
				break;
			case 2:
				res=mTheme.getDrawable("ic_mp_repeat_all_btn");
				break;
			default:
				res=mTheme.getDrawable("ic_mp_repeat_off_btn");
			}
			break;
		case 3:
			switch (state) {
			// Shuffle states 1 and 2 both show the shuffle-on icon.
			case 1:
			case 2:
				res=mTheme.getDrawable("ic_mp_shuffle_on_btn");
				break;
			default:
				res=mTheme.getDrawable("ic_mp_shuffle_off_btn");
			}
			break;
		}
		return res;
	}


}
