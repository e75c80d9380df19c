package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.loaders.content.Artist;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.AdaptiveImageView;
import com.ellevik.newplayer.uicomponents.drawables.RippleSelector;

/**
 * Artist rows for list or grid layouts. Only the name is shown; the item id is Artist.Id.
 */
public class ArtistAdapter extends BaseListAdapter<Artist> {

    private final Themer mTheme;
    private final ImageFetcher mFetcher;
    private final BitmapDrawable mDefaultAlbumIcon;
    private final String mUnknownArtist;

    public ArtistAdapter(Context context, int layout) {
        super(context, layout);
        mFetcher = ImageFetcher.getInstance(context);
        mDefaultAlbumIcon = new BitmapDrawable(context.getResources(), mFetcher.getGridImageTemplate());
        mDefaultAlbumIcon.setFilterBitmap(false);
        mDefaultAlbumIcon.setDither(false);
        mUnknownArtist = context.getString(R.string.unknown_artist_name);
        // The context must implement Themer.Themeable, or this cast throws.
        mTheme = ((Themer.Themeable) context).getThemer();
    }

    @Override
    public View newView(Context context, Artist item, ViewGroup parent) {
        View v = super.newView(context, item, parent);
        ViewHolder vh = new ViewHolder();
        vh.line1 = (TextView) v.findViewById(R.id.line1);
        vh.line2 = (TextView) v.findViewById(R.id.line2);
        vh.line2.setVisibility(View.GONE);
        final View ic = v.findViewById(R.id.icon);
        // Only an AdaptiveImageView gets artwork; otherwise vh.icon stays null.
        if (ic instanceof AdaptiveImageView) {
            vh.icon = (AdaptiveImageView) ic;
            vh.icon.setBackgroundDrawable(mDefaultAlbumIcon);
        }
        // The grid layout keeps its own background and text colors; only list rows are themed.
        if (mLayout != R.layout.grid_track_item){
            mTheme.themeListViewItemBg(v);
            RippleSelector.createRipple(v, mTheme.getColor("ripple_selector_color"));

            vh.line1.setTextColor(mTheme.getColor("text_list_primary"));
            vh.line2.setTextColor(mTheme.getColor("text_list_secondary"));
        }
        vh.play_indicator = (ImageView) v.findViewById(R.id.play_indicator);
        vh.play_indicator.setVisibility(View.GONE);
        v.setTag(vh);
        return v;
    }

    @Override
    public long getItemId(int position) {
        final Artist item = super.getItem(position);
        return item.Id;
    }

    @Override
    public void bindView(View view, Context context, Artist item) {

        final ViewHolder vh = (ViewHolder) view.getTag();
        String artist = item.Name;
        if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING))
            artist = mUnknownArtist;
        vh.line1.setText(artist);
        // The substituted name is also the key the artist page uses for its header image.
        mFetcher.loadArtistTumbnailImage(artist, vh.icon, item.Id);
    }

    /**
     * Forwards the pause flag to the image fetcher's disk cache.
     */
    public void SetPaused(boolean paused) {
        mFetcher.setPauseDiskCache(paused);
    }

}
