/*
 * Reads the ID3 tags of one MP3 file named by intent extras, shows them in editable fields, and
 * hands the fields the user changed to a background task that writes them. In onCreate, ReadFile
 * fills the mOriginal* strings, and then SetText or SetTextAutoDecoded copies them into the
 * EditTexts. Choosing a character set in the spinner calls onTagsEncodingChanged, which re-decodes
 * the raw tag bytes into the fields. The save button calls saveTags, which compares each field
 * with its mOriginal* value and passes null for any field left unchanged. The mOriginal* strings
 * are the shared baseline for both display and change detection, so they are also kept in the
 * saved-instance bundle.
 */
package com.ellevik.newplayer.mp3tags;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.TimerDialog;
import com.ellevik.newplayer.encoding.EncodingUtils;
import com.ellevik.newplayer.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3v1;
import com.ellevik.newplayer.mp3agic.ID3v2;
import com.ellevik.newplayer.mp3agic.Mp3File;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.ThemeableViewsHelper;
import com.ellevik.newplayer.themes.Themer;

import java.io.File;
import java.util.ArrayList;

public class TagEditActivity extends AppCompatActivity implements ServiceConnection,Themer.Themeable{
	
	/**
	 * Token returned by bindToService in onStart and released in onStop, so the binding lasts only
	 * while the activity is visible.
	 */
	private MusicUtils.ServiceToken mToken;
	
	private EditText mTrackname;
	private EditText mAlbum;
	private EditText mArtist;
	private EditText mAlbumArtist;
	private EditText mComposer;
	private EditText mYear;
	private EditText mTrackNumber;
	private EditText mGenre;
	private EditText mComment;
	
	/**
	 * Holds the unsynchronised lyrics text, which is read only from an ID3v2 tag.
	 */
	private EditText mALyrics;
	
	private Spinner mEncodingChooser;
	
	private PrefsHolder         			mSettings;
	
	/**
	 * Starts at -1 so that onCreate always applies the preferred orientation. onResume compares
	 * against it to detect a preference change.
	 */
	private int mOrientation = -1; 
	/**
	 * Stays false until the spinner's first selection callback has been swallowed, so that only
	 * later selections count as user choices.
	 */
	private boolean mApply = false;
	
	/**
	 * Index into Encodings. Index 0 is "Auto", which means re-read the file normally instead of
	 * forcing a character set.
	 */
	private int mEncoding = 0;
	private ArrayList<String> Encodings;
	
	private boolean mEncodingChanged = false;
	/**
	 * Tag values exactly as read from the file. saveTags compares the edited fields against these,
	 * so they must not be overwritten with re-decoded text.
	 */
	private String  mOriginalTitle;
	private String  mOriginalAlbum;
	private String  mOriginalArtist;
    private String  mOriginalAlbumArtist;
    private String  mOriginalComposer;
    private String  mOriginalYear;
    private String  mOriginalTrackNumber;
    private String  mOriginalGenre;
    private String  mOriginalComment;
    private String  mOriginalLyricsA;
	
	
	private String mID;
	private String mPath;
	
	private Themer theme;
	private ThemeableViewsHelper mVh;
	
	public void onStop() {
		super.onStop();
		MusicUtils.unbindFromService(mToken);
		MusicUtils.notifyForegroundStateChanged(this,false);
	}
	public void onStart() {
		super.onStart();
		MusicUtils.notifyForegroundStateChanged(this,true);
		mToken = MusicUtils.bindToService(this, this);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		theme = new Themer(this);
        mVh = new ThemeableViewsHelper(this, theme);
        theme.setCommTheme(this);
	    // Set before super.onCreate so that this activity's onCreateView becomes the inflater's
	    // factory before any view is inflated. A LayoutInflater accepts only one factory, and the
	    // compat base class would otherwise install its own.
	    super.getLayoutInflater().setFactory(this);
		super.onCreate(savedInstanceState); 
		
		mSettings = PrefsHolder.getInstance(this);
        Utils.requestTranslucentUi(this,mSettings.enableSbTint(), mSettings.enablenNbTint());
        mOrientation = mSettings.getPreferedOrientation();
        setRequestedOrientation(mOrientation); 
        setContentView(R.layout.tagger);  
        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        bar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(bar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        theme.themeActionBar(getSupportActionBar());
        theme.themeActionBarUp(getSupportActionBar());
        InitUi();
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		theme.themeWindowBackgroundComm(this);
		
		// On recreation the tags are not re-read from disk. The originals and the encoding choice
		// come back from the bundle written by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			mID    = savedInstanceState.getString("trackid");
			mPath  = savedInstanceState.getString("trackpath");
			mOriginalTitle = savedInstanceState.getString("tracTitle");
	        mOriginalAlbum = savedInstanceState.getString("trackAlbum");
	        mOriginalArtist = savedInstanceState.getString("trackArtist");
	        mOriginalAlbumArtist = savedInstanceState.getString("trackAlbArtist");
	        mOriginalComposer = savedInstanceState.getString("trackComposer");
	        mOriginalYear = savedInstanceState.getString("trackYear");
	        mOriginalTrackNumber = savedInstanceState.getString("trackTRCKNum");
	        mOriginalGenre = savedInstanceState.getString("trackGenre");
	        mOriginalComment = savedInstanceState.getString("trackComment");
	        mOriginalLyricsA  = savedInstanceState.getString("trackLyrcA");
	        mEncoding         = savedInstanceState.getInt("curEncoding", 0);
	        mEncodingChanged = savedInstanceState.getBoolean("EncodingChanged", false);
		}
		else
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				mID = intent.getStringExtra("trackid");
		        mPath = intent.getStringExtra("trackpath");
		        // Both extras are required, because the ID goes to the writer task and the path is
		        // needed to read the file. Without them the screen closes.
		        if (mID == null || mPath == null)
		        {
		        	finish();
		        }
		        else
		        {
		        	// The first else pairs with the Cyrillic check and the final else pairs with
		        	// this ReadFile check, so a read failure finishes the activity.
		        	if (ReadFile(mPath) == true)
		        	if (mSettings.enableCyrillicTagsRecog() == true){
		        		SetTextAutoDecoded();
		        	}
		        	else{
		        	      SetText();
		        	}
		        	else finish();
		        }	       	
			}
		}
		

    }


	public void onPause() {
		super.onPause();
	}
	protected void onSaveInstanceState(Bundle outcicle) {
		super.onSaveInstanceState(outcicle);
		outcicle.putString("trackid", mID);
		outcicle.putString("trackpath", mPath);
		outcicle.putString("tracTitle", mOriginalTitle);
        outcicle.putString("trackAlbum", mOriginalAlbum);
        outcicle.putString("trackArtist", mOriginalArtist);
        outcicle.putString("trackAlbArtist",mOriginalAlbumArtist);
        outcicle.putString("trackComposer",mOriginalComposer);
        outcicle.putString("trackYear", mOriginalYear);
        outcicle.putString("trackTRCKNum", mOriginalTrackNumber);
        outcicle.putString("trackGenre", mOriginalGenre);
        outcicle.putString("trackComment", mOriginalComment);
        outcicle.putString("trackLyrcA", mOriginalLyricsA);
        // The keys used here must match the ones read back in onCreate. Note that "tracTitle" is
        // spelled differently from the other keys.
        outcicle.putInt("curEncoding",mEncoding);
        outcicle.putBoolean("EncodingChanged", mEncodingChanged);
	}

	public void onResume() {
		super.onResume();
		 // Re-applies the orientation only if the preference changed while the activity was in the
		 // background.
		 if (mOrientation != mSettings.getPreferedOrientation()){
		    	mOrientation = mSettings.getPreferedOrientation();
		    	setRequestedOrientation(mOrientation);
		    }
	}
	
	protected void onDestroy(){
		super.onDestroy();
	}
	
	private void InitUi(){
		mTrackname   = (EditText)findViewById(R.id.new_track_name);
        mAlbum       = (EditText)findViewById(R.id.new_album_name);
        mArtist      = (EditText)findViewById(R.id.new_artist_name);
        mAlbumArtist = (EditText)findViewById(R.id.new_album_artist_name);
        mComposer    = (EditText)findViewById(R.id.new_composer_name);
        mYear        = (EditText)findViewById(R.id.new_year);
        mTrackNumber = (EditText)findViewById(R.id.new_trck_num);
        mGenre       = (EditText)findViewById(R.id.new_genre);
        mComment     = (EditText)findViewById(R.id.new_comment);
        mALyrics     = (EditText)findViewById(R.id.new_lyrc_async);
        mEncodingChooser = (Spinner)findViewById(R.id.edit_enc_spin);
        
        Encodings = new ArrayList<String>();
        // The position in this list is the value stored in mEncoding, so the order must stay in
        // step with the check that treats 0 as "Auto". Each entry after index 0 is passed as a
        // charset name to EncodingUtils.decode.
        Encodings.add("Auto");
        Encodings.add("ISO-8859-1");
        Encodings.add("windows-1251");
        Encodings.add("KOI8-R");
        Encodings.add("ISO-8859-5");
        Encodings.add("ISO-8859-6");
        Encodings.add("ISO-8859-7");
        Encodings.add("Shift_JIS");
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple_list_item, android.R.id.text1, Encodings);
        mEncodingChooser.setAdapter(adapter);
        // mEncoding is still 0 here even after a restore, because InitUi runs before the bundle is
        // read, so the spinner always starts on "Auto".
        mEncodingChooser.setSelection(mEncoding);
        mEncodingChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
				// the first callback comes from the initial layout, not from the user
				if (mApply == true){
					// Compares the position with the previous index before overwriting it.
					// Reselecting the current item therefore leaves the text untouched.
					mEncodingChanged = position != mEncoding;
					mEncoding = position;
					if (mEncodingChanged == true)
						onTagsEncodingChanged();
				}
				else
					mApply = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });
        
        Button saveButton = (Button)findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				saveTags();
			}
        	
        });
	}
	
	private void SetText(){
	    mTrackname.setText(mOriginalTitle);
        mAlbum.setText(mOriginalAlbum);
        mArtist.setText(mOriginalArtist);
        mAlbumArtist.setText(mOriginalAlbumArtist);
        mComposer.setText(mOriginalComposer);
        mYear.setText(mOriginalYear);
        mTrackNumber.setText(mOriginalTrackNumber);
        mGenre.setText(mOriginalGenre);
        mComment.setText(mOriginalComment);
        mALyrics.setText(mOriginalLyricsA);
	}
	
	/**
	 * Year, track number and lyrics are shown unchanged. Every other field passes through
	 * checkAndDecodeIfNeeded with both extra arguments null.
	 */
	private void SetTextAutoDecoded(){
	    mTrackname.setText(EncodingUtils.checkAndDecodeIfNeeded(mOriginalTitle, null, null));
        mAlbum.setText(EncodingUtils.checkAndDecodeIfNeeded(mOriginalAlbum, null, null));
        mArtist.setText(EncodingUtils.checkAndDecodeIfNeeded(mOriginalArtist, null, null));
        mAlbumArtist.setText(EncodingUtils.checkAndDecodeIfNeeded(mOriginalAlbumArtist, null, null));
        mComposer.setText(EncodingUtils.checkAndDecodeIfNeeded(mOriginalComposer, null, null));
        mYear.setText(mOriginalYear);
        mTrackNumber.setText(mOriginalTrackNumber);
        mGenre.setText(EncodingUtils.checkAndDecodeIfNeeded(mOriginalGenre, null, null));
        mComment.setText(EncodingUtils.checkAndDecodeIfNeeded(mOriginalComment, null, null));
        mALyrics.setText(mOriginalLyricsA);
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		 switch (item.getItemId()) {
	        // The toolbar's up arrow behaves exactly like the back button.
	        case android.R.id.home:
	        	onBackPressed();
	            break;
	        case R.id.sleeptimer:
				TimerDialog timer = new TimerDialog();
				timer.show(getSupportFragmentManager(), "sleep_timer_dialog");
				break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
	            break;
		 }
		 return handled;
      
    }
	
	/**
	 * Returns false only when an exception is thrown. A file with neither tag type still returns
	 * true and leaves the originals unchanged, which are null on the first read. An ID3v2 tag
	 * takes precedence over an ID3v1 tag.
	 */
	private boolean ReadFile(String PathFrom){
		boolean success = true;
		try {
			Mp3File mp3file = new Mp3File(PathFrom);
			if (mp3file.hasId3v2Tag()){
				ID3v2 id3v2Tag = mp3file.getId3v2Tag();
				mOriginalTitle      = id3v2Tag.getTitle();
                mOriginalAlbum      = id3v2Tag.getAlbum();
                mOriginalArtist     = id3v2Tag.getArtist();
                mOriginalAlbumArtist = id3v2Tag.getAlbumArtist();
                mOriginalComposer    = id3v2Tag.getComposer();
                mOriginalYear       = id3v2Tag.getYear();
                mOriginalTrackNumber = id3v2Tag.getTrack();
                mOriginalGenre       = id3v2Tag.getGenreDescription();
                mOriginalComment     = id3v2Tag.getComment();
                mOriginalLyricsA     = id3v2Tag.getUnsyncLyrics();
			}
			else if (mp3file.hasId3v1Tag()){
				ID3v1 id3v1Tag = mp3file.getId3v1Tag();
				mOriginalTitle      = id3v1Tag.getTitle();
                mOriginalAlbum      = id3v1Tag.getAlbum();
                mOriginalArtist     = id3v1Tag.getArtist();
                // ID3v1 has no album-artist or composer, so these are cleared. The lyrics field is
                // not assigned in this branch and keeps whatever value it held before.
                mOriginalAlbumArtist = null;
                mOriginalComposer    = null;
                mOriginalYear       = id3v1Tag.getYear();
                mOriginalTrackNumber = id3v1Tag.getTrack();
                mOriginalGenre       = id3v1Tag.getGenreDescription();
                mOriginalComment     = id3v1Tag.getComment();
			}
		} catch (Exception e) {
			Log.w("TagEditor","Failed to read tags, exeption occured");
			success = false;
		}
		return success;
	}
	
	private void onTagsEncodingChanged(){
		// "Auto" rebuilds the fields from a fresh read, which undoes any forced decoding.
		if (mEncoding == 0){
			ReadFile(mPath);
        	if (mSettings.enableCyrillicTagsRecog() == true){
        		SetTextAutoDecoded();
        	}
        	else{
        	      SetText();
        	}
		}
		else{
		// If the file cannot be opened, or has no ID3v2 tag, the fields are left as they are.
		Mp3File mp3file = null;
		try {
			mp3file = new Mp3File(mPath);
		} catch (Exception e) {
		
		}
		if (mp3file != null && mp3file.hasId3v2Tag()){
			AbstractID3v2Tag id3v2Tag = (AbstractID3v2Tag) mp3file.getId3v2Tag();
			// Only title, album, artist, album-artist, composer and comment are re-decoded from
			// their raw bytes. mOriginal* is not updated, so any field whose decoded text differs
			// from the original counts as changed when saving.
			mTrackname.setText(EncodingUtils.decode(Encodings.get(mEncoding), id3v2Tag.getTitleBinnary()));
	        mAlbum.setText(EncodingUtils.decode(Encodings.get(mEncoding), id3v2Tag.getAlbumBinnary()));
	        mArtist.setText(EncodingUtils.decode(Encodings.get(mEncoding), id3v2Tag.getArtistBinnary()));
	        mAlbumArtist.setText(EncodingUtils.decode(Encodings.get(mEncoding), id3v2Tag.getAlbumArtistBinnary()));
	        mComposer.setText(EncodingUtils.decode(Encodings.get(mEncoding), id3v2Tag.getComposerBinnary()));
	        mComment.setText(EncodingUtils.decode(Encodings.get(mEncoding), id3v2Tag.getCommentBinnary()));
		}
	 }
	}
	
	private void saveTags(){
		String newTitle = mTrackname.getText().toString();
		// Each field follows the same rule. The value is null when the original is null and the
		// field is empty, or when the text equals the original, and otherwise the new text is
		// sent. For example, original "Rock" with field "Rock" gives null, while original "Rock"
		// with an empty field sends "" to clear the tag.
		if (mOriginalTitle == null && newTitle.length() == 0){
			newTitle = null;
		} 
		else if (newTitle.equals(mOriginalTitle)){
			newTitle = null;
		}
		
		String newAlbum = mAlbum.getText().toString();
		if (mOriginalAlbum == null && newAlbum.length() == 0){
			newAlbum = null;
		} 
		else if (newAlbum.equals(mOriginalAlbum)){
			newAlbum = null;
		}
		
		String newArtist = mArtist.getText().toString();
		if (mOriginalArtist == null && newArtist.length() == 0){
			newArtist = null;
		} 
		else if (newArtist.equals(mOriginalArtist)){
			newArtist = null;
		}
		
		String newAlbumArtist = mAlbumArtist.getText().toString();
		if (mOriginalAlbumArtist == null && newAlbumArtist.length() == 0){
			newAlbumArtist = null;
		} 
		else if (newAlbumArtist.equals(mOriginalAlbumArtist)){
			newAlbumArtist = null;
		}
		
		String newComposer = mComposer.getText().toString();
		if (mOriginalComposer == null && newComposer.length() == 0){
			newComposer = null;
		} 
		else if (newComposer.equals(mOriginalComposer)){
			newComposer = null;
		}
		
		String newYear = mYear.getText().toString();
		if (mOriginalYear == null && newYear.length() == 0){
			newYear = null;
		} 
		else if (newYear.equals(mOriginalYear)){
			newYear = null;
		}
		
		String newTrackNumber = mTrackNumber.getText().toString();
		if (mOriginalTrackNumber == null && newTrackNumber.length() == 0){
			newTrackNumber = null;
		} 
		else if (newTrackNumber.equals(mOriginalTrackNumber)){
			newTrackNumber = null;
		}
		
		String newGenre = mGenre.getText().toString();
		// Genre also treats an original of "Unknown" with an empty field as unchanged.
		if ((mOriginalGenre == null || mOriginalGenre.equals("Unknown")) && newGenre.length() == 0){
			newGenre = null;
		} 
		else if (newGenre.equals(mOriginalGenre)){
			newGenre = null;
		}
		
		String newComment = mComment.getText().toString();
		if (mOriginalComment == null && newComment.length() == 0){
			newComment = null;
		} 
		else if (newComment.equals(mOriginalComment)){
			newComment = null;
		}
		
		String newLyrcA = mALyrics.getText().toString();
		if (mOriginalLyricsA == null && newLyrcA.length() == 0){
			newLyrcA = null;
		} 
		else if (newLyrcA.equals(mOriginalLyricsA)){
			newLyrcA = null;
		}
		
		// A task starts only if at least one field differs, so saving with no edits touches
		// nothing.
		if (newTitle != null
			|| newAlbum != null 
			|| newArtist != null 
	        || newAlbumArtist != null 
	        || newComposer != null
	        || newYear != null 
	        || newTrackNumber != null 
	        || newGenre != null 
	        || newComment != null 
	        || newLyrcA != null){
			// The argument array starts with the ID and path, followed by the ten fields in a
			// fixed order, with null meaning "leave as is". The task reads the values by position.
			TagsWorkerTask tagWorker = new TagsWorkerTask(this);
            if (Utils.hasKitKat()) {
            	final File f = new File(mPath);
            	// On KitKat and later the task is started only when the file reports it can be
            	// written. Otherwise nothing runs and no message is shown.
            	if (f.canWrite()){
            		Utils.execute(false, tagWorker, 
            			       new String[]{mID, mPath,newTitle, newAlbum, newArtist, newAlbumArtist 
            			       , newComposer, newYear, newTrackNumber
            			       , newGenre, newComment, newLyrcA});
            	}
            }	
            else
			Utils.execute(false, tagWorker, 
					new String[]{mID, mPath,newTitle, newAlbum, newArtist, newAlbumArtist 
					, newComposer, newYear, newTrackNumber
					, newGenre, newComment, newLyrcA});
		}
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {	}
	@Override
	public void onServiceDisconnected(ComponentName name) {}
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		View view;
		if (!"fragment".equals(name)){
			if (!Utils.hasLollipop()){
				final View v = getDelegate().createView(null, name, context, attrs);
				if (v != null)
					return mVh.ThemeViewEQ(v);
			}
			view = mVh.createAndThemeViewEQ(name, context, attrs);
		}else
			view =  super.onCreateView(name, context, attrs);
		return view;
	}
	@Override
	public Themer getThemer() {
		return theme;
	}

}
