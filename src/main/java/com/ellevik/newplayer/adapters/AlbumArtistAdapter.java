package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.view.View;

import com.ellevik.newplayer.loaders.content.AlbumArtist;

/**
 * Album artist rows for list or grid layouts. The display name is shown; the raw tag (RealName)
 * is what the image lookup queries with.
 */
public class AlbumArtistAdapter extends ArtworkAdapter<AlbumArtist> {

    public AlbumArtistAdapter(Context context, int layout) {
        super(context, layout, true);
    }

    @Override
    public long getItemId(int position) {
        final AlbumArtist item = super.getItem(position);
        return item.Id;
    }

    @Override
    public void bindView(View view, Context context, AlbumArtist item) {

        final ViewHolder vh = (ViewHolder) view.getTag();
        String name = artistName(item.Name);
        vh.line1.setText(name);
        // The substituted name is also the key the album artist page uses for its header image.
        mFetcher.loadAlbumArtistTumbnailImage(name, vh.icon, item.RealName);
    }

}
