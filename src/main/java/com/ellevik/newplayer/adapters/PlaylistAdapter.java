/*
 * Shows playlists as list rows or grid cells. newView builds a ViewHolder once per inflated view,
 * hides the second text line and the play indicator, and gives the icon a placeholder background.
 * Only layouts other than the grid item get theme colors and a ripple. bindView writes the
 * playlist name and asks the ImageFetcher to load a thumbnail keyed by name and Id. SetPaused
 * forwards a pause flag to the fetcher's disk cache.
 */
package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.loaders.content.Playlist;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.AdaptiveImageView;
import com.ellevik.newplayer.uicomponents.drawables.RippleSelector;

public class PlaylistAdapter extends BaseListAdapter<Playlist> {

    private final Themer mTheme;
    private final BitmapDrawable mDefaultAlbumIcon;
    private final ImageFetcher mImageFetcher;

    public PlaylistAdapter(Context context, int layout) {
        super(context, layout);

        mImageFetcher = ImageFetcher.getInstance(context);
        Resources r = context.getResources();
        // The grid template bitmap becomes a shared placeholder background for every icon until
        // its thumbnail loads.
        Bitmap b = mImageFetcher.getGridImageTemplate();
        mDefaultAlbumIcon = new BitmapDrawable(r, b);
        mDefaultAlbumIcon.setFilterBitmap(false);
        mDefaultAlbumIcon.setDither(false);

        // The context must implement Themer.Themeable, or this cast throws ClassCastException.
        mTheme = ((Themer.Themeable) context).getThemer();
    }

    @Override
    public View newView(Context context, Playlist item, ViewGroup parent) {
        View v = super.newView(context, item, parent);
        ViewHolder vh = new ViewHolder();
        vh.line1 = (TextView) v.findViewById(R.id.line1);
        vh.line2 = (TextView) v.findViewById(R.id.line2);
        // The layout must contain line2 and play_indicator views; if findViewById returns null,
        // these setVisibility calls throw NullPointerException.
        vh.line2.setVisibility(View.GONE);
        vh.play_indicator = (ImageView) v.findViewById(R.id.play_indicator);
        vh.play_indicator.setVisibility(View.GONE);
        final View ic = v.findViewById(R.id.icon);
        // For layouts without an AdaptiveImageView, vh.icon stays null, and bindView passes that
        // null to loadPlaylistTumbnailImage.
        if (ic instanceof AdaptiveImageView) {
            vh.icon = (AdaptiveImageView) ic;
            vh.icon.setBackgroundDrawable(mDefaultAlbumIcon);
        }
        // The grid item layout keeps its own styling; only list rows are themed.
        if (mLayout != R.layout.grid_track_item){
            mTheme.themeListViewItemBg(v);
            RippleSelector.createRipple(v, mTheme.getColor("ripple_selector_color"));

            vh.line1.setTextColor(mTheme.getColor("text_list_primary"));
            vh.line2.setTextColor(mTheme.getColor("text_list_secondary"));
        }
        v.setTag(vh);
        return v;
    }

    @Override
    public long getItemId(int position) {
        final Playlist item = super.getItem(position);
        // Ids come from Playlist.Id, so the stable ids promised by BaseListAdapter survive
        // reordering.
        return  item.Id;
    }

    @Override
    public void bindView(View view, Context context, Playlist item) {

        final ViewHolder vh = (ViewHolder) view.getTag();
        final String name = item.Name;
        vh.line1.setText(name);
        mImageFetcher.loadPlaylistTumbnailImage(name, item.Id, vh.icon);

    }

    /**
     * Only toggles the fetcher's disk-cache pause flag; rows are not rebound here.
     */
    public void SetPaused(boolean paused) {
        mImageFetcher.setPauseDiskCache(paused);
    }

}
