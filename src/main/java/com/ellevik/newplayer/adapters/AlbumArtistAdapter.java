package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.loaders.content.AlbumArtist;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.AdaptiveImageView;
import com.ellevik.newplayer.uicomponents.drawables.RippleSelector;

/**
 * Album artist rows for list or grid layouts. The display name is shown; the raw tag (RealName)
 * is what the image lookup queries with.
 */
public class AlbumArtistAdapter extends BaseListAdapter<AlbumArtist> {

    private final Themer mTheme;
    private final ImageFetcher mFetcher;
    private final BitmapDrawable mDefaultAlbumIcon;
    private final String mUnknownArtist;

    public AlbumArtistAdapter(Context context, int layout) {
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
    public View newView(Context context, AlbumArtist item, ViewGroup parent) {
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
        final AlbumArtist item = super.getItem(position);
        return item.Id;
    }

    @Override
    public void bindView(View view, Context context, AlbumArtist item) {

        final ViewHolder vh = (ViewHolder) view.getTag();
        String name = item.Name;
        if (name == null || name.equals("<unknown>"))
            name = mUnknownArtist;
        vh.line1.setText(name);
        // The substituted name is also the key the album artist page uses for its header image.
        mFetcher.loadAlbumArtistTumbnailImage(name, vh.icon, item.RealName);
    }

    /**
     * Forwards the pause flag to the image fetcher's disk cache.
     */
    public void SetPaused(boolean paused) {
        mFetcher.setPauseDiskCache(paused);
    }

}
