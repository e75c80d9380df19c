/*
 * Lists the entries of a folder browser. Each MusFileFold row shows a name, a display path and a
 * round icon picked by kind: a back bitmap for "..", a folder bitmap for folders, and otherwise
 * the name's first letter. Clicks on the icon, not the row, reach the OnInternalItemsClickListener
 * with the row position, which getView stores as a string in the icon's tag. The ".." row clears
 * both tag and listener so its icon reports nothing. Theme colors, background and ripple are
 * applied once per inflated view.
 */
package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.musicfold.MusFileFold;
import com.ellevik.newplayer.themes.Themer;
import com.ellevik.newplayer.uicomponents.drawables.RippleSelector;
import com.ellevik.newplayer.uicomponents.drawables.RoundCharacterDrawable;
import com.ellevik.newplayer.uicomponents.drawables.RoundOverlayBitmapDrawable;
import com.ellevik.newplayer.uicomponents.drawables.RoundShadowBitmapDrawable;

public class MusicFoldersAdapter extends ArrayAdapter<MusFileFold> implements View.OnClickListener {

    /**
     * Receives the clicked icon view and the adapter position parsed from its tag.
     */
    public interface OnInternalItemsClickListener {

        void OnClicked(View v, int i);
    }

    private static final int VIEW_TYPE_COUNT = 4;
    private final Themer mTheme;
    private final Bitmap Up;
    private final Bitmap Folder;
    private OnInternalItemsClickListener mClickListener;

    @Override
    public boolean hasStableIds() {
        // Rows are identified only by position, so ids are not declared stable.
        return false;
    }

    private final int mLayoutId;
    private final Resources mResources;
    private final int mIconBgColor;

    public MusicFoldersAdapter(Context context, int layout) {
        super(context, layout);
        mLayoutId = layout;
        mResources = context.getResources();
        mTheme = ((Themer.Themeable) context).getThemer();

        // These bitmaps are loaded once and shared by every icon drawable built in
        // getDrawableByFileType.
        Up = mTheme.getBitmap("music_list_back");
        Folder = mTheme.getBitmap("music_list_folder");
        mIconBgColor = mTheme.getColor("folder_icon_bground_color");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
            vh = new ViewHolder();
            vh.line1 = (TextView) convertView.findViewById(R.id.line1);
            vh.line2 = (TextView) convertView.findViewById(R.id.line2);
            vh.icon = (ImageView) convertView.findViewById(R.id.icon);

            vh.line1.setTextColor(mTheme.getColor("text_list_primary"));
            vh.line2.setTextColor(mTheme.getColor("text_list_secondary"));

            mTheme.themeListViewItemBg(convertView);
            RippleSelector.createRipple(convertView, mTheme.getColor("ripple_selector_color"));

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        MusFileFold CurrentFile = getItem(position);

        // A new drawable is built on each bind, so a recycled row never keeps the icon of its
        // previous entry.
        vh.icon.setImageDrawable(getDrawableByFileType(CurrentFile));
        final String name = CurrentFile.getName();
        // The parent entry shows the localized level-up text on line1 and the raw ".." on line2.
        if ("..".equals(name)) {
            vh.line1.setText(R.string.level_up);
            vh.line2.setText(name);
            vh.icon.setOnClickListener(null);
            vh.icon.setTag(null);
        } else {
            vh.line1.setText(name);
            vh.line2.setText(CurrentFile.getDisplayPath());
            vh.icon.setOnClickListener(this);
            // The position goes into the tag as a string and onClick parses it back; for example,
            // row 3 gets tag "3" and a click calls OnClicked(v, 3).
            vh.icon.setTag(String.valueOf(position));
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * ".." is checked before isFolder, so the parent entry gets the back icon even when it is a
     * folder.
     */
    private final Drawable getDrawableByFileType(MusFileFold file) {
        return file.getName().equals("..")
                ? new RoundOverlayBitmapDrawable(mResources, Up, mIconBgColor)
                : file.isFolder()
                ? new RoundShadowBitmapDrawable(mResources, Folder, mIconBgColor)
                : new RoundCharacterDrawable(file.getName().charAt(0), mIconBgColor);
    }

    @Override
    public void onClick(View v) {
        // The ".." row has a null tag, so its clicks are ignored, as are all clicks while no
        // listener is set.
        String Tag = (String) v.getTag();
        if (Tag != null) {
            final int position = Integer.valueOf(Tag);
            if (mClickListener != null) {
                mClickListener.OnClicked(v, position);
            }
        }
    }

    /**
     * Only one listener is kept; passing null stops click reports.
     */
    public void setOnInternalItemsClickListener(OnInternalItemsClickListener l) {
        mClickListener = l;
    }

    static class ViewHolder {

        TextView line1;
        TextView line2;
        ImageView play_indicator;
        ImageView icon;
        int position;
    }

}
