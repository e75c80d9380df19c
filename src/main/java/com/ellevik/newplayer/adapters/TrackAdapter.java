/*
 * Binds Track rows for a list: newView inflates through the base adapter, themes the row, fills
 * the icon slot and caches its child views in a ViewHolder tag, and bindView fills that holder for
 * each track. Edit mode shows a drag handle, display mode shows duration text, and the default
 * mode with the image layout loads album art through the shared ImageFetcher. mFetcher is kept
 * only in that last case, so SetPaused and updateImages act only when art is loaded.
 */
package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.loaders.content.Track;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.drawables.RippleSelector;

public class TrackAdapter extends BaseListAdapter<Track> {
	private final Drawable mNowPlayingOverlay;
	private final StringBuilder mBuilder = new StringBuilder();
	private final String mUnknownArtist;
	private final Themer mTheme;
	private ImageFetcher mFetcher;
	private final Drawable mDragHandle;
	private boolean mDisplayMode, mEditMode;
	private final Drawable mDefaultAlbumIcon;

	public TrackAdapter(Context context, int layout, boolean displaymode, boolean editmode) {
		super(context, layout);
		// The context must implement Themer.Themeable; any other context fails this cast with a
		// ClassCastException.
		mTheme = ((Themer.Themeable) context).getThemer();
		mFetcher = ImageFetcher.getInstance(context);
		mNowPlayingOverlay = mTheme.getDrawable("indicator_ic_mp_playing_list_light");
		mUnknownArtist = context.getString(R.string.unknown_artist_name);
		mDisplayMode = displaymode;
		mEditMode = editmode;

		mDragHandle = editmode ? mTheme.getDrawable("mp_list_drag_handle_light") : null;
		// Default artwork exists only for the image row layout outside display and edit modes;
		// e.g. editmode true gives null here, which then drops mFetcher so bindView loads no art.
		mDefaultAlbumIcon = layout == R.layout.track_list_item_image_view && !mDisplayMode
				&& !mEditMode ? new BitmapDrawable(context.getResources(), mFetcher.getSmallDefaultArtwork()) : null;
		if (mDefaultAlbumIcon != null) {
			mDefaultAlbumIcon.setFilterBitmap(false);
			mDefaultAlbumIcon.setDither(false);
		}else{
			mFetcher = null;
		}
	}

	@Override
	public View newView(Context context, Track item, ViewGroup parent) {
		View v = super.newView(context, item, parent);
		mTheme.themeListViewItemBg(v);
		RippleSelector.createRipple(v, mTheme.getColor("ripple_selector_color"));
		ImageView iv = (ImageView) v.findViewById(R.id.icon);
		// Edit mode wins over artwork, and rows with neither hide the icon so it takes no space.
		if (mEditMode) {
			iv.setImageDrawable(mDragHandle);
		} else if (mDefaultAlbumIcon != null) {
			{
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The default art goes in the background, so an album image the fetcher later sets
				// on this ImageView draws over it.
				Utils.setBackgroundDrawableCompat(iv, mDefaultAlbumIcon);
			}
		} else {
			iv.setVisibility(View.GONE);
		}

		ViewHolder vh = new ViewHolder();
		vh.line1 = (TextView) v.findViewById(R.id.line1);
		vh.line2 = (TextView) v.findViewById(R.id.line2);
		int primaryColor = mTheme.getColor("text_list_primary");
		vh.line1.setTextColor(primaryColor);
		vh.line2.setTextColor(mTheme.getColor("text_list_secondary"));
		vh.duration = (TextView) v.findViewById(R.id.duration);
		vh.duration.setTextColor(primaryColor);
		vh.play_indicator = (ImageView) v.findViewById(R.id.play_indicator);
		vh.play_indicator.setImageDrawable(mNowPlayingOverlay);
		vh.icon = iv;
		// bindView reads this holder back from the tag, so every row it binds must come from this
		// method.
		v.setTag(vh);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Track item) {
		ViewHolder vh = (ViewHolder) view.getTag();
		if (mDisplayMode) {
			vh.line1.setText(item.Name);
			// Duration is in milliseconds; e.g. 215000 becomes 215 seconds, while anything under
			// 1000 truncates to 0 and leaves the field blank.
			int secs = (int) (item.Duration / 1000);
			if (secs == 0) {
				vh.duration.setText("");
			} else {
				vh.duration.setText(MusicUtils.makeTimeString(context, secs));
			}
			final StringBuilder builder = mBuilder;
			builder.delete(0, builder.length());

			String Artistname = item.Artist;
			// A null artist or MediaStore's unknown marker shows the localized unknown-artist text
			// instead.
			if (Artistname == null || Artistname.equals(MediaStore.UNKNOWN_STRING)) {
				Artistname = mUnknownArtist;
			}
			vh.line2.setText(Artistname);
		} else {
			vh.line1.setText(item.Name);
			String artistname = item.Artist;
			if (artistname != null && !artistname.equals(MediaStore.UNKNOWN_STRING)) {
				vh.line2.setText(artistname);
			} else {
				// The substituted name is also the artist passed to the fetcher for the album
				// lookup.
				artistname = mUnknownArtist;
				vh.line2.setText(mUnknownArtist);
			}
			if (mFetcher != null) {
				mFetcher.loadAlbumImage(artistname, item.Album, item.AlbumID, vh.icon);
			}
		}

		// INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether or not
		// they hold the current track.
		long id = MusicUtils.getCurrentAudioId();
		if (item.Id == id) {
			vh.play_indicator.setVisibility(View.VISIBLE);
		} else {
			vh.play_indicator.setVisibility(View.INVISIBLE);
		}
	}

	public void SetPaused(boolean paused) {
		if(mFetcher != null)
			mFetcher.setPauseDiskCache(paused);
	}
	
	/**
	 * Rebinding every row makes bindView request album images again.
	 */
	public void updateImages(){
		if(mFetcher != null)
			this.notifyDataSetChanged();
	}
}
