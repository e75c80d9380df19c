/*
 * An ArrayAdapter base that splits row building into two steps: getView inflates a new row through
 * newView only when the list passes no recycled view, and then always calls bindView. Here
 * bindView is empty, and subclasses fill it in. Item ids default to the row position. swapList
 * replaces the whole contents at once. The RecyclerListener from getRecycler clears the icon of
 * any row being moved to the scrap heap whose tag holds a ViewHolder.
 */
package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BaseListAdapter<T> extends ArrayAdapter<T> {

    protected final int mLayout;
    protected final LayoutInflater mInflator;
    private Context mContext;


    public BaseListAdapter(Context context, int layout) {
        super(context, layout);
        mLayout = layout;
        mInflator = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final T item = super.getItem(position);
        if (convertView == null) {
            convertView = newView(mContext, item, parent);
        }

        bindView(convertView, mContext, item);
        return convertView;
    }

    public View newView(Context context, T item, ViewGroup parent) {
        // Passing parent with attachToRoot false gives the row its layout params but leaves adding
        // it to the list itself.
        return mInflator.inflate(mLayout, parent, false);
    }

    public void bindView(View view, Context context, T item) {

    }

    @Override
    public boolean hasStableIds() {
        // Ids equal positions unless overridden, so they stay stable only while items keep their
        // order; GenresAdapter, PlaylistAdapter and QueueTrackAdapter return the item's own Id
        // instead.
        return true;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void swapList(List<T> objects) {
        // swap the underlying list with the new one
        super.clear();
        // A null or empty list leaves the adapter empty after the clear.
        if (objects != null && !objects.isEmpty()) {
            super.addAll(objects);
        }
    }

    public int currentLayout() {
        return mLayout;
    }

    /**
     * Shared by subclasses, each filling only the fields its layout has.
     */
    static final class ViewHolder {
        TextView line1;
        TextView line2;
        ImageView play_indicator;
        ImageView icon;
        TextView duration;
    }

    public AbsListView.RecyclerListener getRecycler() {
        return new Recycler();
    }

    static class Recycler implements AbsListView.RecyclerListener {

        @Override
        public void onMovedToScrapHeap(View view) {
            // The cast requires every row tag to be this ViewHolder; icon is null for layouts
            // whose icon is not an AdaptiveImageView.
            ViewHolder vh = (ViewHolder) view.getTag();
            if (vh != null && vh.icon != null){
                vh.icon.setImageDrawable(null);
            }
        }
    }

}
