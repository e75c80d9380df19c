/*
 * Shows genres as list rows or grid cells. newView builds a ViewHolder once per inflated view and
 * gives the icon a template bitmap as a placeholder background. It applies theme colors and a
 * ripple only for layouts other than the grid item. bindView then writes the genre name and asks
 * the ImageFetcher to load a thumbnail for that name and Id into the icon. SetPaused forwards a
 * pause flag to the fetcher's disk cache.
 */
package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.loaders.content.Genre;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.AdaptiveImageView;
import com.ellevik.newplayer.uicomponents.drawables.RippleSelector;

public class GenresAdapter extends BaseListAdapter<Genre> {

    private final Themer mTheme;
    private final ImageFetcher mFetcher;
    private final BitmapDrawable mDefaultAlbumIcon;

    public GenresAdapter(Context context, int layout) {
        super(context, layout);
        mFetcher = ImageFetcher.getInstance(context);
        // One placeholder drawable, built from the fetcher's grid template, backs every icon until
        // its thumbnail arrives; filtering and dithering are turned off.
        Bitmap bg = mFetcher.getGridImageTemplate();

        mDefaultAlbumIcon = new BitmapDrawable(context.getResources(), bg);
        mDefaultAlbumIcon.setFilterBitmap(false);
        mDefaultAlbumIcon.setDither(false);

        // The context must implement Themer.Themeable, or this cast throws ClassCastException.
        mTheme = ((Themer.Themeable) context).getThemer();
    }

    @Override
    public View newView(Context context, Genre intem, ViewGroup parent) {
        View v = super.newView(context, intem, parent);
        ViewHolder vh = new ViewHolder();
        vh.line1 = (TextView) v.findViewById(R.id.line1);
        vh.line2 = (TextView) v.findViewById(R.id.line2);
        // Genres use only the first text line.
        vh.line2.setVisibility(View.GONE);
        final View ic = v.findViewById(R.id.icon);
        // For layouts without an AdaptiveImageView, vh.icon stays null, and bindView passes that
        // null to loadGenreTumbnailImage.
        if (ic instanceof AdaptiveImageView) {
            vh.icon = (AdaptiveImageView) ic;
            vh.icon.setBackgroundDrawable(mDefaultAlbumIcon);
        }
        // The grid item layout keeps its own styling; only list rows get the themed background,
        // ripple and text colors.
        if (mLayout != R.layout.grid_track_item){
            mTheme.themeListViewItemBg(v);
            RippleSelector.createRipple(v, mTheme.getColor("ripple_selector_color"));

            vh.line1.setTextColor(mTheme.getColor("text_list_primary"));
            vh.line2.setTextColor(mTheme.getColor("text_list_secondary"));
        }
        vh.play_indicator = (ImageView) v.findViewById(R.id.play_indicator);
        v.setTag(vh);
        return v;
    }

    @Override
    public long getItemId(int position) {
        final Genre item = super.getItem(position);
        // Ids come from Genre.Id, so the stable ids promised by BaseListAdapter survive
        // reordering.
        return  item.Id;
    }

    @Override
    public void bindView(View view, Context context, Genre intem) {

        final ViewHolder vh = (ViewHolder) view.getTag();
        String genre = intem.Name;
        vh.line1.setText(genre);
        mFetcher.loadGenreTumbnailImage(genre, intem.Id, vh.icon);
    }

    public void SetPaused(boolean paused) {
        mFetcher.setPauseDiskCache(paused);
    }

}
