package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.loaders.content.Album;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.AdaptiveImageView;
import com.ellevik.newplayer.uicomponents.drawables.RippleSelector;

/**
 * Album rows for list or grid layouts. The item id is Album.Id, and the row of the album now
 * playing shows the play indicator. In display mode (profile pages) line2 shows the year when it
 * is known.
 */
public class AlbumAdapter extends BaseListAdapter<Album> {

    private final Themer mTheme;
    private final ImageFetcher mFetcher;
    private final BitmapDrawable mDefaultAlbumIcon;
    private final String mUnknownAlbum;
    private final String mUnknownArtist;
    private final boolean mDisplayMode;

    public AlbumAdapter(Context context, int layout, boolean displayMode) {
        super(context, layout);
        mFetcher = ImageFetcher.getInstance(context);
        mDefaultAlbumIcon = new BitmapDrawable(context.getResources(), mFetcher.getGridImageTemplate());
        mDefaultAlbumIcon.setFilterBitmap(false);
        mDefaultAlbumIcon.setDither(false);
        mUnknownAlbum = context.getString(R.string.unknown_album_name);
        mUnknownArtist = context.getString(R.string.unknown_artist_name);
        mDisplayMode = displayMode;
        // The context must implement Themer.Themeable, or this cast throws.
        mTheme = ((Themer.Themeable) context).getThemer();
    }

    @Override
    public View newView(Context context, Album item, ViewGroup parent) {
        View v = super.newView(context, item, parent);
        ViewHolder vh = new ViewHolder();
        vh.line1 = (TextView) v.findViewById(R.id.line1);
        vh.line2 = (TextView) v.findViewById(R.id.line2);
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
        vh.play_indicator.setImageDrawable(mTheme.getDrawable("indicator_ic_mp_playing_list_light"));
        v.setTag(vh);
        return v;
    }

    @Override
    public long getItemId(int position) {
        final Album item = super.getItem(position);
        return item.Id;
    }

    @Override
    public void bindView(View view, Context context, Album item) {

        final ViewHolder vh = (ViewHolder) view.getTag();
        String album = item.Name;
        if (album == null || album.equals("<unknown>"))
            album = mUnknownAlbum;
        String artist = item.Artist;
        if (artist == null || artist.equals("<unknown>"))
            artist = mUnknownArtist;
        vh.line1.setText(album);
        if (mDisplayMode && item.Year > 0)
            vh.line2.setText(String.valueOf(item.Year));
        else
            vh.line2.setText(artist);
        // The same substituted names are the keys the album page uses for its header image.
        mFetcher.loadAlbumImage(artist, album, item.Id, vh.icon);
        vh.play_indicator.setVisibility(item.Id == MusicUtils.getCurrentAlbumId() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Forwards the pause flag to the image fetcher's disk cache.
     */
    public void SetPaused(boolean paused) {
        mFetcher.setPauseDiskCache(paused);
    }

}
