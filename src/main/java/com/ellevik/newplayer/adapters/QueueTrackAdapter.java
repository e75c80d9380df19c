/*
 * Lists queue tracks with a name, an artist and a now-playing marker. getView records the position
 * being drawn, so bindView, which receives only the item, can compare it with the current play
 * position. In constrained mode, it instead compares the track Id with the current audio Id.
 * newView sets the now-playing background, ripple, drag-handle icon, text colors and marker
 * drawable once per inflated view.
 */
package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.loaders.content.Track;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.drawables.RippleSelector;

public class QueueTrackAdapter extends BaseListAdapter<Track> {

    private final Drawable mNowPlayingOverlay;
    private final String mUnknownArtist;
    private final Drawable mDragHandle;
    /**
     * When true, the current track is matched by audio Id; otherwise it is matched by queue
     * position.
     */
    private boolean mIsConstrainted;
    /**
     * Valid only during one getView call, where bindView reads it.
     */
    private int mCurrentPosition;

    private final int RippeColor;
    private final int PrimaryColor;
    private final int SecondaryColor;
    private final Themer mTheme;

    public QueueTrackAdapter(Context context, int layout) {
        super(context, layout);

        mTheme = ((Themer.Themeable) context).getThemer();

        mNowPlayingOverlay = mTheme.getDrawable("indicator_ic_mp_playing_list_np");
        mUnknownArtist = context.getString(R.string.unknown_artist_name);
        mDragHandle = mTheme.getDrawable("mp_list_drag_handle_np");

        RippeColor = mTheme.getColor("npq_ripple_selector_color");
        PrimaryColor = mTheme.getColor("text_npq_primary");
        SecondaryColor = mTheme.getColor("text_npq_secondary");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This must come before super.getView, because BaseListAdapter.getView calls bindView
        // within that same call.
        mCurrentPosition = position;
        return super.getView(position, convertView, parent);
    }

    @Override
    public View newView(Context context, Track item, ViewGroup parent) {

        View v = super.newView(context, item, parent);

        mTheme.themeListViewItemBgNp(v);
        RippleSelector.createRipple(v, RippeColor);

        final ImageView iv = (ImageView) v.findViewById(R.id.icon);
        // Every row shows the same drag handle, so it is set only when the view is inflated.
        iv.setImageDrawable(mDragHandle);

        ViewHolder vh = new ViewHolder();
        vh.line1 = (TextView) v.findViewById(R.id.line1);
        vh.line2 = (TextView) v.findViewById(R.id.line2);
        vh.line1.setTextColor(PrimaryColor);
        vh.line2.setTextColor(SecondaryColor);
        vh.duration = (TextView) v.findViewById(R.id.duration);
        vh.play_indicator = (ImageView) v.findViewById(R.id.play_indicator);
        // The marker drawable is set once; bindView only toggles its visibility.
        vh.play_indicator.setImageDrawable(mNowPlayingOverlay);
        v.setTag(vh);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Track item) {

        final ViewHolder vh = (ViewHolder) view.getTag();
        vh.line1.setText(item.Name);
        String artistname = item.Artist;
        // A null artist or the literal "<unknown>" is shown as the localized unknown-artist text.
        if (artistname == null || artistname.equals("<unknown>")) {
            vh.line2.setText(mUnknownArtist);
        } else {
            vh.line2.setText(artistname);
        }
        // Unconstrained: if the play position is 2, only the row at position 2 gets the marker,
        // even when the same track appears elsewhere. Constrained: every row whose Id equals the
        // current audio Id gets it.
        boolean isCurrent = mIsConstrainted
                ? item.Id == MusicUtils.getCurrentAudioId()
                : mCurrentPosition == MusicUtils.getCurrentPlayPosition();
        if (isCurrent) {
            vh.play_indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space, so the row layout is the same whether or not the
            // track is playing.
            vh.play_indicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rows are not refreshed here; the new mode shows on their next bind.
     */
    public void setConstrainted(boolean constrainted) {
        mIsConstrainted = constrainted;
    }

    @Override
    public long getItemId(int position) {
        final Track item = getItem(position);
        // Ids come from Track.Id, so repeated tracks in the queue share an id.
        return  item.Id;
    }

}
