/*
 * Shows the current track in a single fixed row of the now-playing bar. createView inflates the
 * bar layout, colours the title and artist text from the theme, and wires the prev/next buttons
 * and three MediaButtons to this delegate, which builds their state drawables. Binding to the
 * service resyncs all three buttons, while each broadcast resyncs only the button its action
 * string concerns and then passes on to the base class. Metadata changes switch the artwork and
 * artist views on or off, and only the current artwork callback draws anything. createView must
 * run before the dispatch and meta methods, since they use the views without null checks.
 */
package com.ellevik.newplayer.musiclibrary;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.CurrentArtworkLoader;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.controls.FdwRevButton;
import com.ellevik.newplayer.uicomponents.controls.MediaButton;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

class NowPlayingBarLandTab extends NowPlayingBarDelegate{
	private ImageView mArt;
	private MusicPlayerActivity mHost;
	private TextView mSongTitle;	
	private Themer mTheme;
	private TextView mArtistTitle;
	private MediaButton mPlayPauseButton;
	private MediaButton mRepeatButton;
	private MediaButton mShuffleButton;
	NowPlayingBarLandTab(MusicPlayerActivity host){
        super(host);        
        mHost=host;
        mTheme=host.getThemer();
	}
	
	public View createView(LayoutInflater inflater,
            ViewGroup container) {
        View v = inflater.inflate(R.layout.nowplaying_bar, null);
        mSongTitle=(TextView) v.findViewById(R.id.title);            
        // The title's selected state follows the bar's visibility here and again in setVisible.
        mSongTitle.setSelected(isVisible());   
        mSongTitle.setTextColor(mTheme.getColor("text_npb_primary"));
        mArtistTitle=(TextView)v.findViewById(R.id.artist_title);  
        mArtistTitle.setTextColor(mTheme.getColor("text_npb_secondary"));
        v.findViewById(R.id.nowplaying_info).setOnClickListener(getInfoClickListener());
        mArt=(ImageView) v.findViewById(R.id.icon);
        ((FdwRevButton)v.findViewById(R.id.prev)).setRewind(true).setImageDrawable(mTheme.getDrawable("nb_prev_light"));        
        ((FdwRevButton)v.findViewById(R.id.next)).setImageDrawable(mTheme.getDrawable("nb_next_light"));
        mPlayPauseButton=(MediaButton)v.findViewById(R.id.playpause);
        // Each button gets its action code and uses this delegate to build its state drawables;
        // syncState later redraws it from the service.
        mPlayPauseButton.setAction(1).setActionStateDrawableFactory(this);
        mRepeatButton = (MediaButton)v.findViewById(R.id.repeat); 
        mRepeatButton.setAction(2).setActionStateDrawableFactory(this);
        mShuffleButton = (MediaButton)v.findViewById(R.id.shuffle);
        mShuffleButton.setAction(3).setActionStateDrawableFactory(this);
        return v;
	}

	@Override
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
		if(mSongTitle!=null)
			mSongTitle.setSelected(isVisible);
		// Hiding drops the artwork bitmap; OnCurrentImageLoaded fills it in again.
		if(mArt!=null && !isVisible){
            mArt.setImageDrawable(null);
		}
	}
	@Override
	public ImageView getArtView(){
		// Returns the icon only while the shared artwork loader is idle, so callers get null
		// before createView or during a load.
		return mArt!=null && !CurrentArtworkLoader.getInstance(mHost).isLoading() ? mArt : null;
	}

	@Override
	protected void requestNavigateToPlayer() {
	    super.navigateToPlayer(mArt);	    	    
	}
	
	public void dispatchServiceBound() { 
		super.dispatchServiceBound();
		// All three buttons are resynced once the service is bound, because their state comes from
		// it.
		mPlayPauseButton.syncState();
		mRepeatButton.syncState();
		mShuffleButton.syncState();
	}
	public void dispatchDataUpdate(Intent intent, String what) {		
		// Only the button matching the broadcast is resynced; other actions go straight to the
		// base class.
		if ("com.ellevik.newplayer.ncs.playstatechanged".equals(what)){			
			mPlayPauseButton.syncState();
		} 
		else 
		if ("com.ellevik.newplayer.ncs.repeatmodechanged".equals(what)){			
			mRepeatButton.syncState();
		}
		else 
		if ("com.ellevik.newplayer.ncs.shufflemodechanged".equals(what)){			
			mShuffleButton.syncState();
		}
		super.dispatchDataUpdate(intent, what);
	}

	@Override
	protected void onMetaChanged() {
		// An audio id of -1 means there is no track: art and artist are hidden and the placeholder
		// text is shown as the title.
		if(getAudioId()==-1){
			mArt.setImageBitmap(null);
			mArt.setVisibility(View.GONE);
			mArtistTitle.setVisibility(View.GONE);
			mSongTitle.setText(R.string.player_initial_text);
		}
		else{
			mArtistTitle.setVisibility(View.VISIBLE);
			mArt.setVisibility(View.VISIBLE);
			mSongTitle.setText(getTitle());				
			mArtistTitle.setText(getArtist());			
		}			
	}
	@Override
	public void OnCurrentImageLoaded(PalettureDrawable image) {
        mArt.setImageBitmap(image.getBitmap());
	}
	@Override
	public void OnNextImageLoaded(PalettureDrawable image) {
	}

	@Override
	public void OnPrevImageLoaded(PalettureDrawable image) {	
	}
}
