package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.view.View;

import com.ellevik.newplayer.loaders.content.Artist;

/**
 * Artist rows for list or grid layouts. Only the name is shown; the item id is Artist.Id.
 */
public class ArtistAdapter extends ArtworkAdapter<Artist> {

    public ArtistAdapter(Context context, int layout) {
        super(context, layout, true);
    }

    @Override
    public long getItemId(int position) {
        final Artist item = super.getItem(position);
        return item.Id;
    }

    @Override
    public void bindView(View view, Context context, Artist item) {

        final ViewHolder vh = (ViewHolder) view.getTag();
        String artist = artistName(item.Name);
        vh.line1.setText(artist);
        // The substituted name is also the key the artist page uses for its header image.
        mFetcher.loadArtistTumbnailImage(artist, vh.icon, item.Id);
    }

}
