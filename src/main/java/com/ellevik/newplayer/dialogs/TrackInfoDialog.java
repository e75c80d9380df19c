/*
 * Shows MediaStore details for one track and offers a tag editor for MP3 files. onCreate queries
 * the row by id through Load and turns it into one text block in initInfo, also keeping the file
 * path; after a restore both come from the saved bundle instead of a new query. onCreateDialog
 * shows the text and adds an edit button only for a .mp3 path, which must also be writable when
 * Utils.hasKitKat() is true. The negative button starts TagEditActivity with the id and path.
 */
package com.ellevik.newplayer.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.mp3tags.TagEditActivity;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.Themer;

import java.io.File;

public class TrackInfoDialog extends DialogFragment implements DialogInterface.OnClickListener, MaterialDialog.Callback {
	
	/**
	 * Formatted details text; stays null when the query returned no row.
	 */
	private String mInfo;
	private static final String Content = "content_description";
	private String mID;
	/**
	 * File path from the DATA column; it also decides whether editing is offered.
	 */
	private String mPath;
	private static final String Path = "content_path";
	
	public TrackInfoDialog() {
		
	}

	public static TrackInfoDialog newInstance(String mID) {

    	TrackInfoDialog fragment = new TrackInfoDialog();
        Bundle arguments = new Bundle();
        arguments.putString("id_of_the_track", mID);
        fragment.setArguments(arguments);
        return fragment;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is read from the arguments on every creation, so it survives restores without
		// being saved.
		mID = getArguments().getString("id_of_the_track");
		if (savedInstanceState != null) {
		mInfo = savedInstanceState.getString(Content);
		mPath = savedInstanceState.getString(Path);
		} else {
			initInfo(Load(mID));
			
		}
		
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Themer theme = ((Themer.Themeable)getActivity()).getThemer();
		MaterialDialog.Builder adb = new MaterialDialog.Builder(getActivity()).title(R.string.info_fragment_title_track)
				.positiveText(R.string.delete_confirm_button_text)
				.titleColor(theme.getColor("text_color_primary"))
				.theme(theme.isThemeDark() ? Theme.DARK : Theme.LIGHT)
				.positiveColor(theme.getColor("tint"));
		// With a null path neither branch adds the edit button.
		if (mPath != null && Utils.hasKitKat()){
				File f = new File(mPath);
			if (mPath.endsWith(".mp3") && f.canWrite()) {
				adb.negativeText(R.string.edit_playlist_menu).negativeColor(theme.getColor("tint"));
				}
			}
		else if (mPath != null && mPath.endsWith(".mp3")) {
			adb.negativeText(R.string.edit_playlist_menu).negativeColor(theme.getColor("tint"));
		}
		adb.content(mInfo).callback(this);
		return adb.build();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outcicle) {
		super.onSaveInstanceState(outcicle);
		outcicle.putString(Content, mInfo);
		outcicle.putString(Path, mPath);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
			if (which == DialogInterface.BUTTON_NEGATIVE) {
			Intent intent = new Intent(getActivity(), TagEditActivity.class);
			// The id is parsed and written back as a decimal string, so a non-numeric id throws
			// NumberFormatException here.
			intent.putExtra("trackid", Long.valueOf(mID).toString());
			intent.putExtra("trackpath", mPath);
			startActivity(intent);
			}
		
		dismiss();
	}
	
	/**
	 * Column indexes follow the projection order in Load: 0 path, 1 size, 2 MIME type, 3 title, 4
	 * artist, 5 album, 6 year, 7 track.
	 */
	private void initInfo(Cursor cur) {
		if (cur != null) {
			PrefsHolder settings = PrefsHolder.getInstance(getActivity());
			String Title1 = getString(R.string.info_fragment_path);
			String Content1;
			String Title2 = getString(R.string.info_fragment_size);
			String Content2;
			String Title3 = getString(R.string.info_fragment_type);
			String Content3;
			String Title4 = getString(R.string.info_fragment_title);
			String Content4;
			String Title5 = getString(R.string.info_fragment_artist);
			String Content5;
			String Title6 = getString(R.string.info_fragment_album);
			String Content6;
			String Title7 = getString(R.string.info_fragment_year);
			String Content7;
			String Title8 = getString(R.string.info_fragment_trcknumber);
			String Content8;
			// An empty result closes the cursor and leaves mInfo and mPath null.
			if (!cur.moveToFirst()) {
				cur.close();
				return;
			}
			Content1 = cur.getString(0);
			mPath = Content1;
			// Size in bytes divided by 1000 with integer division, so 5,242,880 bytes shows as
			// 5242.
			Content2 = getString(R.string.info_fragment_sizekb, String.valueOf(cur.getInt(1)/1000));
			Content3 = cur.getString(2);
			
			// When this preference is on, the title, artist and album are passed through
			// EncodingUtils before display.
			if (settings.enableCyrillicTagsRecog()) {
				Content4 = EncodingUtils.checkAndDecodeIfNeeded(cur.getString(3), null, null);
			} else {
			Content4 = cur.getString(3);
			}
			
			if (settings.enableCyrillicTagsRecog()) {
				Content5 = EncodingUtils.checkAndDecodeIfNeeded(cur.getString(4), null, null);
			} else {
			Content5 = cur.getString(4);
			}
			if (settings.enableCyrillicTagsRecog()) {
				Content6 = EncodingUtils.checkAndDecodeIfNeeded(cur.getString(5), null, null);
			} else {
			Content6 = cur.getString(5);
			}
			Content7 = cur.getString(6);
			// Values of 2000 or more lose 2000 and values from 1000 to 1999 lose 1000, so 2005
			// shows as 5, 1012 as 12 and 7 as 7.
			int trck = cur.getInt(7);
	    	if (trck >= 2000)
	        	Content8 = String.valueOf(trck - 2000);
	    	else if (trck >= 1000 && trck < 2000)
	        	Content8 = String.valueOf(trck - 1000);
	    	else
	        	Content8 = String.valueOf(trck);
			
			cur.close();
			// Each label and value are joined by three spaces, with a blank line between entries.
			mInfo = Title1 + "   " + Content1 + "\n" + "\n" + Title2 + "   " + Content2 + "\n" + "\n" + Title3 + "   " + Content3 + "\n" + "\n" +
					Title4 + "   " + Content4 + "\n" + "\n" + Title5 + "   " + Content5 + "\n" + "\n" +
					Title6 + "   " + Content6 + "\n" + "\n" + Title7 + "   " + Content7 + "\n" + "\n" +
					Title8 + "   " + Content8 ;
		}
	}
	
	private Cursor Load(String id) {
		
				String[] ccols = new String[] {
					    MediaStore.Audio.Media.DATA,                
					    MediaStore.Audio.Media.SIZE,             
					    MediaStore.Audio.Media.MIME_TYPE,        
					    MediaStore.Audio.Media.TITLE,         
					    MediaStore.Audio.Media.ARTIST,   		  
					    MediaStore.Audio.Media.ALBUM,    		 
					    MediaStore.Audio.Media.YEAR, 
					    MediaStore.Audio.Media.TRACK
					    
					};
				// The id is spliced directly into the selection string, with no selection
				// arguments.
				String where = MediaStore.Audio.Media._ID + "=" + id;
					
				return MusicUtils.query(getActivity(),
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, where, null,
						null);
			
			
		} 

	@Override
	public void onPositive(MaterialDialog dialog) {
		
		
	}
	@Override
	public void onNegative(MaterialDialog dialog) {
		// Opens the tag editor with the same extras that onClick sends for its negative button.
		Intent intent = new Intent(getActivity(), TagEditActivity.class);
		intent.putExtra("trackid", Long.valueOf(mID).toString());
		intent.putExtra("trackpath", mPath);
		startActivity(intent);
	}
}
