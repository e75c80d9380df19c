/*
 * Base activity for the library screens: it keeps a connection to the music playback service while
 * visible and passes service and download broadcasts on to its fragments. Fragments register
 * themselves as they attach, by the interface they implement. Broadcasts received between onStart
 * and onStop go through onDataUpdate, which refreshes the now-playing bar or asks the album,
 * artist or track fragments to update. The service is bound in onCreate, unbound in onStop and
 * bound again in onStart. The current audio id survives recreation through the saved state.
 */
package com.ellevik.newplayer.musiclibrary;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.Utils;

public class LibraryActivityBase extends ActionBarActivity implements ServiceConnection {
	
    private Utils.AlbumsInterface mAlbumsCallback;
    private Utils.ArtistInterface mArtistsCallback;
    private Utils.TracksInterface mTracksCallback;
	public static final int THIS_SHOULD_FINISH = 9;
	private MusicUtils.ServiceToken mToken = null;
	/**
	 * Id of the track last seen playing, -1 until one is known; comparing it with the service's id
	 * on reconnect means fragments are refreshed only when the track has actually changed.
	 */
	private long mCurId = -1;
	private boolean isStartedFromLib;
	private boolean ServiceBound = false; 
	private NowPlayingBarFragment mNowplayingBar;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the presence of the extra matters, not its value; callers read the result through
        // isStartedFromLibrary.
        isStartedFromLib = getIntent().hasExtra("THIS_SHOULD_FINISH");
        Utils.getImageFetcher(this);
        // Binding here sets mToken, so the first onStart sees a token and does not bind a second
        // time.
        mToken = MusicUtils.bindToService(this, this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Restoring the saved id lets onServiceConnected skip fragment updates after recreation if
        // the same track is still playing, e.g. saved 42 and the service reports 42.
        if (savedInstanceState != null)
        	mCurId = savedInstanceState.getLong("audioid");
    }
    
    @Override
    public void onAttachFragment(Fragment fragment) {
    	super.onAttachFragment(fragment);
    	// The checks are chained with else, so a fragment implementing several of these interfaces
    	// is stored only for the first match, in the order albums, artists, tracks, now-playing
    	// bar.
    	if(fragment instanceof Utils.AlbumsInterface)
        	mAlbumsCallback = (Utils.AlbumsInterface)fragment;
    	else if (fragment instanceof Utils.ArtistInterface)
    		mArtistsCallback = (Utils.ArtistInterface)fragment;
    	else if(fragment instanceof Utils.TracksInterface)
    		mTracksCallback = (Utils.TracksInterface)fragment;
    	else if(fragment instanceof NowPlayingBarFragment)
    	{
    		mNowplayingBar = (NowPlayingBarFragment)fragment;
    		// If the service connected before this fragment attached, onServiceConnected had no
    		// bar to refresh, so the bar is filled in here instead.
    		if (ServiceBound)
    		{
    			mNowplayingBar.RefreshInfo();
    			mNowplayingBar.setPauseButtonImage();
    			mNowplayingBar.setRepeatButtonImage();
    			mNowplayingBar.setShuffleButtonImage();
    		}
    	}
    }

    public void onStop() {
    	super.onStop();
        // The receiver is registered in onStart, so each stop undoes one start and no broadcasts
        // are handled while the activity is stopped.
        unregisterReceiver(mTrackListListener);
        MusicUtils.unbindFromService(mToken);
        // Clearing the token and the bound flag makes the next onStart bind again.
        mToken = null;
        ServiceBound = false;
        MusicUtils.notifyForegroundStateChanged(this, false);
    }

    public void onStart() {
    	super.onStart();
    	MusicUtils.notifyForegroundStateChanged(this,true);
        IntentFilter f = new IntentFilter();
        f.addAction("com.ellevik.newplayer.ncs.metachanged");
        f.addAction("com.ellevik.newplayer.ncs.queuechanged");
        f.addAction("com.ellevik.newplayer.ncs.playstatechanged");
        f.addAction("com.ellevik.newplayer.ncs.repeatmodechanged");
        f.addAction("com.ellevik.newplayer.ncs.shufflemodechanged");
        f.addAction("com.ellevik.newplayer.download.imagedownloaded");
        f.addAction("com.ellevik.newplayer.download.artistimagedownloaded");
        f.addAction("com.ellevik.newplayer.download.requested_imagedownloaded");
        registerReceiver(mTrackListListener, f);
    	if (mToken == null && !ServiceBound)
    		mToken = MusicUtils.bindToService(this, this);
    }

    protected void onDestroy() {
    	super.onDestroy();
    }
	
    protected void onSaveInstanceState(Bundle outcicle) {
    	super.onSaveInstanceState(outcicle);
    	outcicle.putLong("audioid", mCurId);
    }
    
    
    public void onServiceConnected(ComponentName className, IBinder obj) {
    	// onDataUpdate drops every broadcast until this flag is set.
    	ServiceBound = true;
        if (mNowplayingBar != null)
        {
        	mNowplayingBar.RefreshInfo();
        	mNowplayingBar.setPauseButtonImage();
        	mNowplayingBar.setRepeatButtonImage();
        	mNowplayingBar.setShuffleButtonImage();
        }

       	// Album and track lists update only when the playing track differs from mCurId; on a fresh
       	// start mCurId is -1, so any other id triggers an update.
       	long newid = MusicUtils.getCurrentAudioId();
        if (newid != mCurId)
        {
        	mCurId = newid;
        	if (mAlbumsCallback != null)
        		mAlbumsCallback.PerformUpdate();
        	if (mTracksCallback != null)
        		mTracksCallback.PerformUpdate();
        }

    }
    
	public void onServiceDisconnected(ComponentName classname) {

	}
    
    public void onDataUpdate(String what) {
    	// Broadcasts arriving while unbound are dropped; onServiceConnected brings the bar and
    	// lists up to date once the connection is made.
    	if (!ServiceBound)
    		return;
		if ("com.ellevik.newplayer.ncs.playstatechanged".equals(what)) {
			if (mNowplayingBar != null)
				mNowplayingBar.setPauseButtonImage();
		} else if ("com.ellevik.newplayer.ncs.repeatmodechanged".equals(what)) {
			if (mNowplayingBar != null)
				mNowplayingBar.setRepeatButtonImage();
		} else if ("com.ellevik.newplayer.ncs.shufflemodechanged".equals(what)) {
			if (mNowplayingBar != null)
				mNowplayingBar.setShuffleButtonImage();
		} else if ("com.ellevik.newplayer.ncs.queuechanged".equals(what)) {
			if (mNowplayingBar != null)
				mNowplayingBar.RefreshInfo();
		} else if ("com.ellevik.newplayer.download.artistimagedownloaded".equals(what)) {
			if (mArtistsCallback != null)
				mArtistsCallback.PerformUpdate();
		} else if ("com.ellevik.newplayer.download.imagedownloaded".equals(what)) {
			if (mAlbumsCallback != null)
				mAlbumsCallback.PerformUpdate();
		} 
		else if ("com.ellevik.newplayer.ncs.metachanged".equals(what)) {
			// Unlike the other actions, a track change also records the new id, so a later
			// reconnect does not refresh the lists again for the same track.
			mCurId = MusicUtils.getCurrentAudioId();
			if (mNowplayingBar != null)
				mNowplayingBar.RefreshInfo();
        	if (mAlbumsCallback != null)
        		mAlbumsCallback.PerformUpdate();

        	if (mTracksCallback != null)
        		mTracksCallback.PerformUpdate();
		}
		
    }
    
    public boolean isStartedFromLibrary() {
        return isStartedFromLib;
    }

	private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Only the action string is passed on; the intent's extras are not read.
				String what = intent.getAction();
				onDataUpdate(what);
			}
		}
	};

 
}
