/*
 * Phone portrait bar that shows the previous, current and next tracks as pages of a ViewPager, so
 * swiping skips tracks. mTracks holds up to three Items (0 previous, 1 current, 2 next), and mIds
 * holds the previous/next ids last requested. The current track comes from the base metadata,
 * while the neighbour ids come from CurrentArtworkLoader and their Track rows from a
 * PrevNextLoader run through the LoaderManager. onMetaChanged refreshes slot 1 and then lets
 * maybeRestartLoader reload the neighbours whose ids moved. tracksLoaded and the image callbacks
 * fill the slots and republish them to the adapter, and PageListener rotates the slots and calls
 * prev or next on the service after a swipe.
 */
package com.ellevik.newplayer.musiclibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.QueueSliderPagerAdapter;
import com.ellevik.newplayer.cache.CurrentArtworkLoader;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.loaders.TracksLoader;
import com.ellevik.newplayer.loaders.content.Track;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.controls.MediaButton;
import com.ellevik.newplayer.uicomponents.drawables.PalettureDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class NowPlayingBarPortPhone extends NowPlayingBarDelegate {
	/**
	 * Loader id used for every restartLoader call on the previous/next query.
	 */
	private static final int NPB_LOADER = 11;
	private final BarPagerAdapter mAdapter;	
    private final LoaderCallback mCallback;
    private final LoaderManager mLoaderManager;    
    /**
     * Previous and next ids as last seen from the artwork loader; -1 forces maybeRestartLoader to
     * treat the next id it sees as a change.
     */
    private final long[] mIds={-1L, -1L };
    /**
     * The pager page of the current track is 1 when slot 0 is filled, else 0.
     */
    private final Item[] mTracks = new Item[3];	
    private final CurrentArtworkLoader mArtLoader;
    private ViewPager mPager;
    
	NowPlayingBarPortPhone(MusicPlayerActivity host, LoaderManager lm) {
		super(host);
        mArtLoader = CurrentArtworkLoader.getInstance(host);  		
        mLoaderManager = lm;
        mCallback = new NowPlayingBarPortPhone.LoaderCallback(this);
        mAdapter = new BarPagerAdapter(host.getLayoutInflater());
	}
	@Override
	public View createView(LayoutInflater inflater,
                ViewGroup container) {
		View v = inflater.inflate(R.layout.nowplaying_bar, null);			
        mPager = (ViewPager) v.findViewById(R.id.now_playing_bar_pager);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new PageListener());
		return v;
	}
	
	@Override
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);
		// Hiding drops every bitmap and resets the ids, so the next onMetaChanged after showing
		// again rebuilds the pages and reloads the neighbours.
		if(!isVisible){
			mAdapter.clear();
			for(Item track : mTracks){
				if(track!=null)
					track.cover=null;
			}
			Arrays.fill(mTracks, null);
			Arrays.fill(mIds, -1L);
		}
	}
	private final class PageListener extends ViewPager.SimpleOnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int state) {
			// Acts only once the pager has settled and a current track exists.
			if(state==ViewPager.SCROLL_STATE_IDLE){	
				if(mTracks[1]!=null){
					final int currentPage = mPager.getCurrentItem();
					// For example, with a previous track present the current page is 1: settling
					// on page 0 means a swipe back, and settling on page 2 means a swipe forward.
					final int currentSongPage = mTracks[0]!=null ? 1 : 0;
					// Captured before skipping: if the loader's current id is unchanged after the
					// service call, onMetaChanged is called directly to refresh the bar.
					final long idBeforeSkip=mArtLoader.getCurrentItemId();
					if(currentPage==currentSongPage-1){
						// switch to prev on server
						// move 1 to 2, move 0 to 1, null 0, set ids 1 prev 0 next
						mTracks[2]=mTracks[1];
						mTracks[1]=mTracks[0];
						mTracks[0]=null;
						// The old current becomes next, so its id is recorded as the next id, and
						// the previous id is set to -1 so maybeRestartLoader fetches the new
						// previous track.
						mIds[1]=mTracks[2].getId();
						mIds[0]=-1L;
						if(MusicUtils.sService!=null){
						    try {
								MusicUtils.sService.prev();
							} catch (RemoteException e) {
								// On a remote failure the slots stay rotated and no refresh is
								// made.
								return;
							}
						    if(idBeforeSkip==mArtLoader.getCurrentItemId())
						    	onMetaChanged();
						}
					}
					else if(currentPage==currentSongPage+1){
						// switch to next on server
						// move 1 to 0, move 2 to 1, null 2, set ids 0 prev
						mTracks[0]=mTracks[1];
						mTracks[1]=mTracks[2];
						mTracks[2]=null;
						// Mirror of the backward case: the old current becomes previous, and the
						// next id is reset so the new next track is loaded.
						mIds[0]=mTracks[0].getId();
						mIds[1]=-1L;
						if(MusicUtils.sService!=null){
						    try {
								MusicUtils.sService.next();
							} catch (RemoteException e) {
								return;
							}
						    if(idBeforeSkip==mArtLoader.getCurrentItemId())
						    	onMetaChanged();
						}
					}				
				}				
			}
		}
	}
	@Override
	public ImageView getArtView() {
		// The view for the page now shown; its ViewHolder tag comes from newView, and null is
		// returned when the adapter has no view for that page.
		View v = mAdapter.getView(mPager.getCurrentItem());
		ImageView iv=null;
		if(v!=null){
			ViewHolder vh=(ViewHolder) v.getTag();
			iv=vh.iv;
		}
		return iv;
	}
	@Override
	protected void requestNavigateToPlayer() {
	    super.navigateToPlayer(getArtView());	
	}
	@Override
	public void dispatchServiceBound() {
		mAdapter.setIsPlaying(MusicUtils.isPlaying());
		super.dispatchServiceBound();
	}
	@Override
	public void dispatchDataUpdate(Intent intent, String what) {
		super.dispatchDataUpdate(intent, what);
		if ("com.ellevik.newplayer.ncs.playstatechanged".equals(what))
			mAdapter.setIsPlaying(MusicUtils.isPlaying());
	}
	@Override
	protected void onMetaChanged() {
		// Pages are rebuilt only when the current track changed or the adapter is empty, as on the
		// first show; the neighbours are checked either way.
		if(updateCurrentTrack() || mAdapter.getCount()==0){
			mAdapter.setContentNullSafe(mTracks);
			mPager.setCurrentItem(mTracks[0]!=null?1:0);
		}		
		maybeRestartLoader();		
	}
	private boolean updateCurrentTrack(){		
		final Track current = getCurrentTrack();		
		final boolean changed;
		// A new Item is made when there is no current track or Track.equals differs; the cover is
		// taken from the loader only for a real id.
		if(mTracks[1]==null || !current.equals(mTracks[1].track)){												
			final PalettureDrawable cover;
			if(current.Id!=-1L)
				cover  = mArtLoader.getCurrentArtwork();
			else
				cover=null;			
			mTracks[1]= new Item(current, cover!=null ? cover.getBitmap() : null);
			changed=true;
		}		
		else changed=false;		
		return changed;
	}
	private Track getCurrentTrack(){
		final Track track;
		final long id = getAudioId();
		if(id==-1L){
			// The placeholder track for id -1 carries the initial player text as its name;
			// bindView hides art, subtitle and button for it.
			track=new Track.Builder(id, getActivity().getString(R.string.player_initial_text), null).build();
		}
		else{
			final String title = getTitle();
			final String artist = getArtist();
			Track.Builder b = new Track.Builder(id, title, null);
			b.setArtist(artist);
			track = b.build();
		}
		return track;
	}
	private boolean hasValidCurrentTrack(){
		// True only when slot 1 is the track the artwork loader treats as current, which keeps
		// neighbours from being shown around a different track.
		return mTracks[1]!=null && mTracks[1].getId()==mArtLoader.getCurrentItemId();
	}
	private boolean maybeRestartLoader(){
		boolean changed=false;
		long id = mArtLoader.getPreviousItemId();
		// A moved id empties its slot so the old neighbour is not shown; after a forward swipe,
		// for example, mIds[1] is -1 and always differs from the loader's id.
		if(id!=mIds[0]){
			changed=true;
			mIds[0]=id;
			mTracks[0]=null;
		}
		id = mArtLoader.getNextItemId();
		if(id!=mIds[1]){
			changed=true;
			mIds[1]=id;
			mTracks[2]=null;
		}
		if(changed){
			// Republishes the emptied slots only when the current track matches.
			if(hasValidCurrentTrack()){
				mAdapter.setContentNullSafe(mTracks);
				mPager.setCurrentItem(mTracks[0]==null ? 0 : 1);
			}
			// Restarting makes onCreateLoader read the loader's present previous/next ids.
			mLoaderManager.restartLoader(NPB_LOADER, null, mCallback);
		}
		return changed;
	}
	private void tracksLoaded(Track[] prevAndNext){
		// Results for a hidden bar are dropped and the ids are reset so showing it again reloads.
		if(!isVisible())
			Arrays.fill(mIds, -1L);
		else{
			boolean dataSetChanged = false;
			// prevAndNext[0] fills slot 0 with the previous artwork, and prevAndNext[1] fills slot
			// 2 with the next artwork.
			if(updateItem(0, prevAndNext[0], mArtLoader.getPreviousArtwork()))
				dataSetChanged=true;
			if(updateItem(2, prevAndNext[1], mArtLoader.getNextArtwork()))
				dataSetChanged=true;		
			if(dataSetChanged && hasValidCurrentTrack()){
				mAdapter.setContentNullSafe(mTracks);
				mPager.setCurrentItem(mTracks[0]==null ? 0 : 1);
			}
		}
	}	
	private boolean updateItem(int index, Track newTrack, PalettureDrawable image){			
		final boolean changed;
		Track current=mTracks[index]!=null ? mTracks[index].track : null;
		// An unchanged track keeps its Item and cover; otherwise the slot is replaced, or emptied
		// when the loader found no row.
		if(Track.equal(current, newTrack)){
			changed=false;
		}		
		else{
			if(newTrack!=null){
				mTracks[index] = new Item(newTrack, image!=null ? image.getBitmap() : null);
			}
			else{
				mTracks[index] = null;
			}
			changed=true;
		}		
		return changed;
	}
	private void setImageByTrack(Item track, PalettureDrawable image){
		if(track!=null){				
			// Bitmaps are compared by reference, and only views bound to this Item are redrawn.
			if(track.cover!=image.getBitmap()){
				track.cover=image.getBitmap();
				mAdapter.invalidateViewsWithValue(track);
			}
		}			
	}
	@Override
	public void OnCurrentImageLoaded(PalettureDrawable image) {
		setImageByTrack(mTracks[1], image);		
	}
	@Override
	public void OnNextImageLoaded(PalettureDrawable image) {		
		// When the neighbour ids moved, the slots are cleared and reloaded instead of taking this
		// image.
		if(!maybeRestartLoader())
			setImageByTrack(mTracks[2], image);		
	}
	@Override
	public void OnPrevImageLoaded(PalettureDrawable image) {
		if(!maybeRestartLoader())
			setImageByTrack(mTracks[0], image);	
	}
	
	private static final class ViewHolder{
		ImageView iv;
		TextView title;
		TextView subtitle;
		MediaButton playButton;
	}
	private static final class Item{
		final Track track;
		Bitmap cover;
		Item(Track track, Bitmap cover){
			this.track=track;
			this.cover=cover;
		}
		long getId(){
			return track.Id;
		}
	}
	/**
	 * Pager adapter whose pages are the Items; setIsPlaying redraws all views only when the play
	 * state actually flips.
	 */
	private final class BarPagerAdapter extends QueueSliderPagerAdapter<Item>{
		private boolean mIsPlaying = false;
		public BarPagerAdapter(LayoutInflater inflater) {
			super(3);
			mInflater=inflater;
		}
		private final LayoutInflater mInflater;
		public void setIsPlaying(boolean isPlaying){
			if(isPlaying!=mIsPlaying){
				mIsPlaying=isPlaying;
				invalidateViews();
			}
		}
		@Override
		protected View newView() {
			View view = mInflater.inflate(R.layout.nowplaying_bar_item, null);
			ViewHolder vh = new ViewHolder();
			Themer theme = getTheme();
			vh.iv=(ImageView) view.findViewById(R.id.icon);            
            vh.title=(TextView) view.findViewById(R.id.title);            
            vh.title.setSelected(true);   
            vh.title.setTextColor(theme.getColor("text_npb_primary"));
            vh.subtitle=(TextView)view.findViewById(R.id.artist_title);  
            vh.subtitle.setTextColor(theme.getColor("text_npb_secondary"));
            vh.playButton=((MediaButton)view.findViewById(R.id.playpause));
            vh.playButton.setActionStateDrawableFactory(NowPlayingBarPortPhone.this).setAction(1);
            view.setTag(vh);
            view.setOnClickListener(getInfoClickListener());
            return view;
		}

		@Override
		protected void bindView(View view, NowPlayingBarPortPhone.Item content) {
			final ViewHolder vh = (ViewHolder) view.getTag();
			final Track track = content.track;
			if(track.Id==-1L){
				vh.iv.setVisibility(View.GONE);  
				vh.subtitle.setVisibility(View.GONE);
				vh.title.setText(track.Name);
				vh.playButton.setVisibility(View.GONE);
			}
			else{
				vh.iv.setVisibility(View.VISIBLE);  
				vh.playButton.setVisibility(MediaButton.VISIBLE);
				// The play button shows state 1 while playing and 0 otherwise.
				vh.playButton.setState(mIsPlaying ? 1 : 0);
				vh.iv.setImageBitmap(content.cover);
				vh.subtitle.setVisibility(View.VISIBLE);
				vh.title.setText(track.Name);
				vh.subtitle.setText(track.Artist);
			}
		}

		@Override
		protected void recycle(View view) {
			final ViewHolder vh = (ViewHolder) view.getTag();
			vh.iv.setVisibility(View.VISIBLE);  
			vh.subtitle.setVisibility(View.VISIBLE);
			vh.iv.setImageDrawable(null);
			vh.title.setText(null);
            vh.subtitle.setText(null);			
		}
		
		@Override
		protected boolean valuesEqual(Item first, Item second) {
			return Track.equal(first.track, second.track);
		}
		
		@Override
		protected int valueHashCode(Item value){
			return value.track.hashCode();
		}
	}
	private static final class PrevNextLoader extends TracksLoader {
		private final long[] dataIds;
		private PrevNextLoader(Context context, String where, long[] ids) {
			super(context, (String) null, where);
			dataIds=ids;
		}
		
		@Override
	    public final List<Track> loadInBackground() {
	        List<Track> result = new ArrayList<Track>(2);
	        result.add(null);
	        result.add(null);
	        if(dataIds[0]==-1L && dataIds[1]==-1L)
	        	return result;
	        
	        List<Track> tracks = super.loadInBackground();
	        if(tracks==null)
	        	return result;
	        
	        // Rows are looked up by id because an IN query does not return them in the order of
	        // the ids.
	        final LongSparseArray<Track> data = new LongSparseArray<Track>();
	        for(Track track : tracks)
	        	data.put(track.Id, track);	        
	        result.set(0, data.get(dataIds[0]));
	        result.set(1, data.get(dataIds[1]));	        
	        return result;
	    }
		/**
		 * For example, ids {12, -1} give the selection "_id IN (12,-1)".
		 */
		static final PrevNextLoader newInstance(Context context, long[] ids){
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append(BaseColumns._ID).append(" IN (");
			for(int i=0;i<2;++i){
				whereBuilder.append(ids[i]);
				if(i<1)
					whereBuilder.append(",");
			}
			whereBuilder.append(")");
			
			return new PrevNextLoader(context, whereBuilder.toString(), ids);
		}
	}
	private static final class LoaderCallback implements LoaderManager.LoaderCallbacks<List<Track>> {

        /**
         * A weak reference so the LoaderManager does not keep the bar alive; once it is gone, no
         * loader is created and results are ignored.
         */
        private final WeakReference<NowPlayingBarPortPhone> mRefClient;
        LoaderCallback(NowPlayingBarPortPhone client) {
            mRefClient = new WeakReference<NowPlayingBarPortPhone>(client);
        }

        @Override
        public Loader<List<Track>> onCreateLoader(int id, Bundle args) {
            NowPlayingBarPortPhone client;
            PrevNextLoader loader;
            if ((client = mRefClient.get()) == null) {
                loader = null;
            } else {
            	// The ids are read from the artwork loader when the load is created, not from
            	// mIds.
            	long[] ids = new long[]{client.mArtLoader.getPreviousItemId(),client.mArtLoader.getNextItemId()};
                loader =  PrevNextLoader.newInstance(client.getActivity(), ids);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<Track>> loader, List<Track> tracks) {
            final NowPlayingBarPortPhone client = mRefClient.get();
            if (client != null) {
            	Track[] data = new Track[2];
                client.tracksLoaded(tracks.toArray(data));
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Track>> loader) {
            // Do nothing
        }
    }
}
