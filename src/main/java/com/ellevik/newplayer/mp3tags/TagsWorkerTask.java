/*
 * Rewrites the ID3 tags of one audio file on a background thread and asks the media scanner to
 * re-read it. doInBackground takes its strings in a fixed order (media id, path, then ten new tag
 * values), loads the file with getFile, writes each non-null new value into an ID3v2 tag and fills
 * still-empty fields from the ID3v1 tag, removes the v1 tag, and hands the file to saveFile. A
 * toast is shown before the work starts, and the context reference is cleared in onPostExecute.
 * updateMediaStore writes the same new values into the MediaStore row with that id instead of into
 * the file.
 */
package com.ellevik.newplayer.mp3tags;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3v1;
import com.ellevik.newplayer.mp3agic.ID3v24Tag;
import com.ellevik.newplayer.mp3agic.Mp3File;

import java.io.File;

public class TagsWorkerTask extends AsyncTask<String, Void, Void>{

	/**
	 * Tags read from the loaded file; mV2Tag is never null once the field copying starts, because
	 * a fresh ID3v2.4 tag is attached when the file has none.
	 */
	private ID3v1 mV1Tag = null;
	private AbstractID3v2Tag mV2Tag = null;
	private boolean mHasV1;
	private String mID;
	private String mPath;
	private String mNewTitle;
	private String mNewAlbum;
	private String mNewArtist;
	private String mNewAlbumArtist;
	private String mNewComposer;
	private String mNewYear;
	private String mNewTrackNumber;
	private String mNewGenre;
	private String mNewComment;
	private String mNewLyrcA;
	/**
	 * Suffixes are appended to the full path, so "song.mp3" gets "song.mp3.bak" and
	 * "song.mp3.retag" beside it in the same folder.
	 */
	private static final String BACKUP_EXTENSION = ".bak";
	private static final String RETAG_EXTENSION = ".retag";
	private Context mContext;
	
	public TagsWorkerTask(Context ctx){
		// Keeps the application context rather than the caller's context for the toast, broadcast
		// and content resolver.
		mContext = ctx.getApplicationContext();
	}
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		MusicUtils.showToast(mContext,R.string.working_tags);
		
	}
	@Override
	protected Void doInBackground(String... params) {
		// params must hold at least twelve entries: id, path, title, album, artist, album artist,
		// composer, year, track, genre, comment, lyrics. A null id or path ends the task before
		// any later index is read.
		mID = params[0];
		mPath = params[1];
		if(mID == null || mPath == null){
			return null;
		}
		// A null value leaves that field untouched; an empty string is not null, so it is still
		// passed to the setter.
		mNewTitle = params[2];
		mNewAlbum = params[3];
		mNewArtist = params[4];
		mNewAlbumArtist = params[5];
		mNewComposer = params[6];
		mNewYear = params[7];
		mNewTrackNumber = params[8];
		mNewGenre = params[9];
		mNewComment = params[10];
		mNewLyrcA = params[11];
		// A file that cannot be parsed is logged inside getFile and comes back as null, ending the
		// task with no change.
		Mp3File musicFile = getFile(mPath);
		if(musicFile == null){
			return null;
		}
		mHasV1 = musicFile.hasId3v1Tag();
		if (mHasV1) {
            mV1Tag = musicFile.getId3v1Tag();
        }
        // All edits go to an ID3v2 tag; when the file has none, a new v2.4 tag is set on the file
        // so the setters below have a target.
        if (musicFile.hasId3v2Tag()) {
            mV2Tag = (AbstractID3v2Tag) musicFile.getId3v2Tag();
        } else {
            mV2Tag = new ID3v24Tag();
            musicFile.setId3v2Tag(mV2Tag);
        }
        
        if(mNewTitle != null){
        	mV2Tag.setTitle(mNewTitle);
        }
        else if(mV2Tag.getTitle() == null && mHasV1){
        	mV2Tag.setTitle(mV1Tag.getTitle());
        }
        
        if(mNewAlbum != null){
        	mV2Tag.setAlbum(mNewAlbum);
        }
        else if(mV2Tag.getAlbum() == null && mHasV1){
        	mV2Tag.setAlbum(mV1Tag.getAlbum());
        }
        
        if(mNewArtist != null){
        	mV2Tag.setArtist(mNewArtist);
        }
        else if(mV2Tag.getArtist() == null && mHasV1){
        	mV2Tag.setArtist(mV1Tag.getArtist());
        }
        
        if(mNewAlbumArtist != null){
        	mV2Tag.setAlbumArtist(mNewAlbumArtist);
        }
        
        if(mNewComposer != null){
        	mV2Tag.setComposer(mNewComposer);
        }
        
        if(mNewYear != null){
        	mV2Tag.setYear(mNewYear);
        }
        else if(mV2Tag.getYear() == null && mHasV1){
        	mV2Tag.setYear(mV1Tag.getYear());
        }
        
        if(mNewTrackNumber != null){
        	mV2Tag.setTrack(mNewTrackNumber);
        }
        else if(mV2Tag.getTrack() == null && mHasV1){
        	mV2Tag.setTrack(mV1Tag.getTrack());
        }
        
        if(mNewGenre != null){
        	// The setGenreDescriptionCorrect setter is tried first; when it returns false,
        	// setGenreDescriptionAnyway stores the text instead.
        	if(!mV2Tag.setGenreDescriptionCorrect(mNewGenre)){
        		mV2Tag.setGenreDescriptionAnyway(mNewGenre);
        	}
        }
        else if(mV2Tag.getGenreDescription() == null && mHasV1){
        	// A v1 genre of -1 or one described as "Unknown" is not carried over.
        	if(mV1Tag.getGenre() != -1 && !mV1Tag.getGenreDescription().equals("Unknown")){
        		mV2Tag.setGenreDescriptionCorrect(mV1Tag.getGenreDescription());
        	}
        }
        
        if(mNewComment != null){
        	mV2Tag.setComment(mNewComment);
        }
        else if(mV2Tag.getComment() == null && mHasV1){
        	mV2Tag.setComment(mV1Tag.getComment());
        }
        
        if(mNewLyrcA != null){
        	// Lyrics are stored with the language code "eng".
        	mV2Tag.setUnsyncLyrics(mNewLyrcA, "eng");
        }

        // The v1 tag is removed only after every v1 value it could supply was copied above.
        if (mHasV1) {
            musicFile.removeId3v1Tag();
        }

       // The writability check is on the original path; when it fails, nothing is saved and no
       // scan is requested.
       File f = new File(mPath).getAbsoluteFile(); 
       if (!f.canWrite()) {
            Log.w("TagEditor", "Failed to save tags, the file is not writable");
        } else if(saveFile(musicFile)){
                File savedFile = new File(mPath);
                // Rescan the rewritten file
                Uri toBeScanned = Uri.fromFile(savedFile.getAbsoluteFile());
                Intent toScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, toBeScanned);

                mContext.sendBroadcast(toScan);
        }
		return null;
	}
	
	@Override
	 protected void onPostExecute(Void result){
	 super.onPostExecute(result);
	 // Releases the context reference once the background work has finished.
	 mContext = null;
	 }
	/**
	 * Writes the tagged copy to "<path>.retag", moves the original to "<path>.bak", moves the copy
	 * onto the original name, then deletes the backup. The original is renamed only after the copy
	 * was saved, so a failing save leaves it in place. Returns false when an exception is thrown
	 * or the copy cannot be moved onto the original name; then the backup is moved back.
	 */
	private boolean saveFile(Mp3File mp3File) {
        boolean saved = true;
        try {
            File orgFile = new File(mPath);
            File backupFile = new File(mPath + BACKUP_EXTENSION);
            File tmpFile = new File(mPath + RETAG_EXTENSION);
            // Remove any stale backup file
            if (backupFile.exists()) {
                // A leftover backup from an earlier run is removed so the backup name is free for
                // this run's original.
                backupFile.delete();
            }
            // Save new file
            mp3File.save(tmpFile.getAbsolutePath());
            // Rename original to backup
            orgFile.renameTo(backupFile);
            // Rename tmp file to original name
            if (!tmpFile.renameTo(orgFile)) {
                // Put the original back in place
                backupFile.renameTo(orgFile);
                Log.w("TagEditor", "Failed to save tags, could not rename the tagged copy");
                return false;
            }
            // Delete backup file
            backupFile.delete();
        } catch (Exception e) {
            Log.w("TagEditor", "Failed to save tags, exeption occured " + e.getMessage());
            saved = false;
        }

        return saved;
    }
	
	 /**
	  * Parses the file at the given path; any exception is logged and turned into null for the
	  * caller to check.
	  */
	 private Mp3File getFile(String PathFrom) {
		 Mp3File musicFile = null;
		 try {
	            musicFile = new Mp3File(PathFrom);
	        } catch (Exception e) {
	            Log.w("TagEditor", "Failed to get the file, exeption occured " + e.getMessage());
	        }
		return musicFile;
	 }
	 /**
	  * Writes the new values into the MediaStore row whose _ID equals mID. Each non-null new value
	  * replaces the stored one; an empty title falls back to the display name, an empty album,
	  * artist or composer becomes "<unknown>", and an empty year or track becomes null. Album
	  * artist, genre, comment and lyrics are not written here.
	  */
	 private void updateMediaStore(){
		 Log.i("TagEditor", "While failed to save tags directly, updating mediastore");
		 final String[] ccols = new String[] {
	                MediaStore.Audio.Media.ALBUM,
	                MediaStore.Audio.Media.ARTIST,
	                MediaStore.Audio.Media.COMPOSER,
	                MediaStore.Audio.Media.TITLE,
	                MediaStore.Audio.Media.TRACK,
	                MediaStore.Audio.Media.YEAR,
	                MediaStore.MediaColumns.DISPLAY_NAME 
	        };
		 // The column indexes read below follow the order of ccols: 0 album, 1 artist, 2 composer,
		 // 3 title, 4 track, 5 year, 6 display name.
		 final Cursor init = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				 ccols, MediaStore.Audio.Media._ID + "=?", new String[]{mID}, null);
		 if(init != null && init.moveToFirst()){

			 final String Album = init.getString(0);
			 final String Artist = init.getString(1);
			 final String Composer = init.getString(2);
			 final String Title = init.getString(3);
			 final String Track = init.getString(4);
			 final String Year = init.getString(5);
			 final String FileName = init.getString(6);
			 init.close();
			 String NAlbum = Album;
			 String NArtist = Artist;
			 String NComposer = Composer;
			 String NTitle = Title;
			 String NTrack = Track;
			 String NYear = Year;
			 if(mNewTitle != null){
				 NTitle = mNewTitle.length() != 0? mNewTitle:FileName;
			 }
			 if(mNewAlbum != null){
				 NAlbum = mNewAlbum.length() != 0? mNewAlbum:"<unknown>";
			 }
			 if(mNewArtist != null){
				 NArtist = mNewArtist.length() != 0? mNewArtist:"<unknown>";
			 }
			 if(mNewComposer != null){
				 NComposer = mNewComposer.length() != 0? mNewComposer:"<unknown>";
			 }
			 if(mNewYear != null){
				 NYear = mNewYear.length() != 0? mNewYear:null;
			 }
			 if(mNewTrackNumber != null){
				 NTrack = mNewTrackNumber.length() != 0? mNewTrackNumber:null;
			 }
			 final ContentValues values = new ContentValues();
	       	 values.put(MediaStore.Audio.Media.TITLE, NTitle);
	       	 values.put(MediaStore.Audio.Media.ALBUM,NAlbum);
	       	 values.put(MediaStore.Audio.Media.ARTIST, NArtist);
	       	 values.put(MediaStore.Audio.Media.COMPOSER, NComposer);
	       	 values.put(MediaStore.Audio.Media.TRACK, NTrack);
	       	 values.put(MediaStore.Audio.Media.YEAR, NYear);
	       	 mContext.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + "=?", new String[]{mID});
		 }
	 }
}
