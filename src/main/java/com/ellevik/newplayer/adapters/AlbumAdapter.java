package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.view.View;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.loaders.content.Album;

/**
 * Album rows for list or grid layouts. The item id is Album.Id, and the row of the album now
 * playing shows the play indicator. In display mode (profile pages) line2 shows the year when it
 * is known.
 */
public class AlbumAdapter extends ArtworkAdapter<Album> {

    private final String mUnknownAlbum;
    private final boolean mDisplayMode;

    public AlbumAdapter(Context context, int layout, boolean displayMode) {
        super(context, layout, false);
        mUnknownAlbum = context.getString(R.string.unknown_album_name);
        mDisplayMode = displayMode;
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
        String artist = artistName(item.Artist);
        vh.line1.setText(album);
        if (mDisplayMode && item.Year > 0)
            vh.line2.setText(String.valueOf(item.Year));
        else
            vh.line2.setText(artist);
        // The same substituted names are the keys the album page uses for its header image.
        mFetcher.loadAlbumImage(artist, album, item.Id, vh.icon);
        vh.play_indicator.setVisibility(item.Id == MusicUtils.getCurrentAlbumId() ? View.VISIBLE : View.INVISIBLE);
    }

}
