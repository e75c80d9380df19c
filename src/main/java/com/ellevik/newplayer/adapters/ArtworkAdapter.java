/*
 * Builds artwork rows for its subclasses. newView finds each row's views once and keeps them in a
 * ViewHolder on the row's tag, which the subclasses' bindView reads back to set the text and ask
 * mFetcher for the image. Rows of any layout but grid_track_item also get the theme's background,
 * ripple and text colours.
 */
package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.AdaptiveImageView;
import com.ellevik.newplayer.uicomponents.drawables.RippleSelector;

/**
 * Rows with artwork for list or grid layouts, the base of the album, artist and album artist
 * adapters. Rows that show a name only have no second line and no play indicator.
 */
abstract class ArtworkAdapter<T> extends BaseListAdapter<T> {

    private final Themer mTheme;
    protected final ImageFetcher mFetcher;
    private final BitmapDrawable mDefaultAlbumIcon;
    private final String mUnknownArtist;
    private final boolean mNameOnly;

    /**
     * The context must implement Themer.Themeable, or the cast at the end of the constructor
     * throws.
     */
    ArtworkAdapter(Context context, int layout, boolean nameOnly) {
        super(context, layout);
        mFetcher = ImageFetcher.getInstance(context);
        // The fetcher's grid template becomes the placeholder behind every icon, drawn with
        // filtering and dithering off.
        mDefaultAlbumIcon = new BitmapDrawable(context.getResources(), mFetcher.getGridImageTemplate());
        mDefaultAlbumIcon.setFilterBitmap(false);
        mDefaultAlbumIcon.setDither(false);
        mUnknownArtist = context.getString(R.string.unknown_artist_name);
        mNameOnly = nameOnly;
        mTheme = ((Themer.Themeable) context).getThemer();
    }

    @Override
    public View newView(Context context, T item, ViewGroup parent) {
        View v = super.newView(context, item, parent);
        ViewHolder vh = new ViewHolder();
        vh.line1 = (TextView) v.findViewById(R.id.line1);
        vh.line2 = (TextView) v.findViewById(R.id.line2);
        // The layout must contain line2 and play_indicator, since both are used without a null
        // check.
        if (mNameOnly)
            vh.line2.setVisibility(View.GONE);
        final View ic = v.findViewById(R.id.icon);
        // Only an AdaptiveImageView gets artwork; otherwise vh.icon stays null.
        if (ic instanceof AdaptiveImageView) {
            vh.icon = (AdaptiveImageView) ic;
            vh.icon.setBackgroundDrawable(mDefaultAlbumIcon);
        }
        // The grid_track_item layout keeps its own background and text colours.
        if (mLayout != R.layout.grid_track_item){
            mTheme.themeListViewItemBg(v);
            RippleSelector.createRipple(v, mTheme.getColor("ripple_selector_color"));

            vh.line1.setTextColor(mTheme.getColor("text_list_primary"));
            vh.line2.setTextColor(mTheme.getColor("text_list_secondary"));
        }
        vh.play_indicator = (ImageView) v.findViewById(R.id.play_indicator);
        if (mNameOnly)
            vh.play_indicator.setVisibility(View.GONE);
        else
            vh.play_indicator.setImageDrawable(mTheme.getDrawable("indicator_ic_mp_playing_list_light"));
        // Subclasses cast this tag back in bindView, so every row must come through this method.
        v.setTag(vh);
        return v;
    }

    /**
     * The artist's name as shown: none or "<unknown>" gives the unknown artist's name.
     */
    protected String artistName(String artist) {
        // For example, null or "<unknown>" both return the unknown artist string, and any other
        // name is returned unchanged.
        if (artist == null || artist.equals("<unknown>"))
            artist = mUnknownArtist;
        return artist;
    }

    public void SetPaused(boolean paused) {
        mFetcher.setPauseDiskCache(paused);
    }

}
