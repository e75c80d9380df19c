/*
 * A string adapter for dialog lists. It inflates the given layout and caches the text view in a
 * ViewHolder stored in the view tag, so recycled rows skip findViewById. The text color is read
 * from the theme once, in the constructor.
 */
package com.ellevik.newplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ellevik.newplayer.themes.Themer;

import java.util.List;

public class ListDialogAdapter extends ArrayAdapter<String> {

    private int mTextId;
    private int mLayoutId;
    private final int mTextColor;

    public ListDialogAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
        // The context must implement Themer.Themeable for this cast to succeed.
        mTextColor = ((Themer.Themeable) context).getThemer().getColor("text_list_primary");
        mLayoutId = resource;
        mTextId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
            vh = new ViewHolder();
            vh.line1 = (TextView) convertView.findViewById(mTextId);
            // The color is set only when a view is inflated, because a recycled view keeps it.
            vh.line1.setTextColor(mTextColor);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        vh.line1.setText(getItem(position));
        return convertView;
    }

    static class ViewHolder {
        TextView line1;
    }

}
