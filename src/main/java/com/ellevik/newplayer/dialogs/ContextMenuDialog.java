/*
 * Base class for the list-style context menus. onCreateDialog builds a fresh item list, lets the
 * subclass fill it through onCreateDialogMenu, then asks getDialogTitle, wraps the items in a
 * themed adapter and hooks clicks. A click looks the item up by position in that same list, hands
 * it to OnDialogItemSelected and dismisses. Because the menu hook runs before the title hook,
 * subclasses may set fields in the first and read them in the second.
 */
package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.themes.Themer;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Menu entry pairing an integer id, which subclasses switch on, with the text shown in the
	 * row.
	 */
	public static final class DialogItem {
		public final int Id;
		public final String Name;
		public DialogItem(int id, String name) {
			Id = id;
			Name = name;
		}
		
		/**
		 * Uses the string resource id itself as the item id, so subclasses can switch on R.string
		 * constants; the text is looked up through the given Resources.
		 */
		public static DialogItem createFromResource(int StringResource, Resources resources)
		{
			String name = resources.getString(StringResource);
			return new DialogItem(StringResource, name);
		}
	}
	private List<DialogItem>mItems;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity must implement Themer.Themeable, or this cast throws
		// ClassCastException.
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		// Rebuilt on each creation, so a re-created dialog does not keep stale or duplicated
		// items.
		mItems = new ArrayList<DialogItem>();
		onCreateDialogMenu(mItems);
		ListDialogAdapter Adapter = new ListDialogAdapter(getActivity(),R.layout.simple_list_item, android.R.id.text1, mItems);
		String title = getDialogTitle();
		MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity());
		// A null title, the default, builds the dialog without a title.
		if (title != null) {
			adb.title(title)
			.titleColor(theme.getColor("text_color_primary"));
		}
		adb.theme(theme.isThemeDark()?Theme.DARK:Theme.LIGHT)
		.adapter(Adapter);
		
		MaterialDialog d = adb.build();
		
		// The click listener is set on the built list view directly; row positions map one to one
		// onto mItems.
		ListView lv = d.getListView();
		lv.setDivider(new ColorDrawable(Color.TRANSPARENT));
		lv.setOnItemClickListener(this);
		return d;
	}

	/**
	 * The default adds nothing, which leaves an empty list.
	 */
	protected void onCreateDialogMenu(List<DialogItem> dialogItems) {
		
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Subclass handling runs first, and then the dialog closes after every selection.
		OnDialogItemSelected(mItems.get(position));
		dismiss();
	}

	protected void OnDialogItemSelected(DialogItem dialogItem) {
		
	}

	/**
	 * The default null leaves the dialog untitled.
	 */
	protected String getDialogTitle() {
		return null;
	}

	private static final class ListDialogAdapter extends ArrayAdapter<DialogItem> {
		

		private final int mTextColor;
		private int mLayoutId;
		private int mTextId;

		/**
		 * Builds an adapter that shows each item's name in the given text view.
		 * @param with The themed activity we're running in
		 * @param resource layout to inflate for each row
		 * @param textViewResourceId id of the text view inside that layout
		 * @param objects The list of items
		 */
		ListDialogAdapter(Context with, int resource, int textViewResourceId,
				List<DialogItem> objects) {
			super(with, resource, objects);
			// The color is read once here, so the context passed in must implement
			// Themer.Themeable.
			mTextColor = ((Themer.Themeable) with).getThemer().getColor("text_list_primary");
			mLayoutId = resource;
			mTextId = textViewResourceId;
			
		}

		static class ViewHolder
		{
			TextView line1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Text color is applied only when a row is first inflated; recycled rows keep it, so
			// only the text is set again below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
				vh = new ViewHolder();
				vh.line1 = (TextView) convertView.findViewById(mTextId);
				vh.line1.setTextColor(mTextColor);
				convertView.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) convertView.getTag();
			}
			DialogItem item  = getItem(position);
			vh.line1.setText(item.Name);
			return convertView;
		}
	}

}
