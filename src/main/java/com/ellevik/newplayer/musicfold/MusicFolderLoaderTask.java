/*
 * Collects MediaStore audio ids for a folder off the main thread and then acts on them: plays from
 * a position, schedules playback, opens an add-to-playlist dialog, or adds to the current queue,
 * chosen by the mode constants. The activity is held weakly, and the application context stands in
 * when it is gone. doInBackground takes either the whole folder tree or only the folder's direct
 * files, the latter sorted by the order stored in the preferences.
 */
package com.ellevik.newplayer.musicfold;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.ellevik.newplayer.classes.FileFolderUtils;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.PrefsUtils;
import com.ellevik.newplayer.dialogs.AddToPlaylistDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MusicFolderLoaderTask extends AsyncTask<Void, Void, long[]> {
    /**
     * Mode values for the constructor; any value other than PLAY, SHEDULE or ADDTOPLAYLIST,
     * ADDTOQUEUE included, appends the ids to the current playlist.
     */
    public static final int PLAY = 0;
    public static final int ADDTOQUEUE = 1;
    public static final int SHEDULE = 2;
    public static final int ADDTOPLAYLIST = 3;

    private final WeakReference<FragmentActivity> mActivity;
    private final Context mContext;
    private boolean mLoadSubs;
    private String mCurrentFolder;
    private int mCurrentmode;
    /**
     * Index in the returned id list where playback starts in PLAY mode; clamped in onPostExecute.
     */
    private int mPosition;

    public MusicFolderLoaderTask(FragmentActivity context, String folder, int mode, int position) {
        this(context, folder, mode, position, false);
    }
    public MusicFolderLoaderTask(FragmentActivity context, String folder, int mode, int position, boolean subs) {
        mLoadSubs = false;
        mActivity = new WeakReference<FragmentActivity>(context);
        mContext = context.getApplicationContext();
        mCurrentFolder = folder;
        mCurrentmode = mode;
        mPosition = position;
        mLoadSubs = subs;
    }

    @Override
    protected long[] doInBackground(Void...paramsss) {
        final String path = mCurrentFolder;
        long[] songlist;
        // With subfolders, the ids come from every row in the folder's tree in cursor order,
        // unsorted. Without them, only direct children are taken, sorted by the preferred order.
        if (mLoadSubs) {
            songlist = listForFolderAndSubs(path);
        } else {
            final ArrayList<MusFileFold> songs = new ArrayList<MusFileFold>();
            listForFolder(songs, path);
            final int cnt = songs.size();
            songlist = new long[cnt];
            for (int i = 0; i < cnt; i++) {
                songlist[i] = songs.get(i).getAudioId();
            }
        }
        return songlist;
    }

    @Override
    protected void onPostExecute(long[] result) {
        super.onPostExecute(result);
        if (!isCancelled()) {
            // Clamps the start index to the last id, e.g. position 7 with 5 ids becomes 4; with no
            // ids it becomes -1.
            if (mPosition > result.length - 1) {
                mPosition = result.length - 1;
            }
            // If the activity has been collected, the application context is used; it serves for
            // playback calls but not for showing a dialog.
            Context ctx = mActivity.get();
            if(ctx == null){
                ctx = mContext;
            }

            if (mCurrentmode == PLAY) {
                MusicUtils.playAll(ctx, result, mPosition);
            } else if (mCurrentmode == SHEDULE) {
                MusicUtils.shedulePlayback(ctx, result);
            } else if(mCurrentmode == ADDTOPLAYLIST){
                // Getting the application context here means the activity is gone, so no dialog is
                // shown; an empty id list is also skipped.
                if(ctx == mContext){
                    return;
                }
                if(result.length == 0){
                    return;
                }
                final FragmentActivity act = (FragmentActivity) ctx;

                // No dialog is shown while the activity is finishing or being recreated; any
                // exception from show is swallowed.
                if (!act.isChangingConfigurations() && !act.isFinishing()) {
                    try {
                        AddToPlaylistDialog.newInstance(result).show(act
                                .getSupportFragmentManager(), "fragment_add_to_playlist");
                    } catch (final Exception e) {
                    }
                }
            }

            else {
                MusicUtils.addToCurrentPlaylist(ctx, result);
            }
        }
    }

    private long[] listForFolderAndSubs(String Folderpath) {
        // Stays empty when the query yields no cursor or the task was cancelled.
        long[] result = new long[0];
        final String[] ccols = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA
        };
        Cursor cursor = MusicUtils.query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                ccols,
                MediaStore.Audio.Media.DATA + " LIKE ? AND " + MediaStore.Audio.Media.DATA + " != ''"
                        + " AND " + MediaStore.Audio.Media.DATA + " NOT NULL " ,
                new String[] {
                        // The folder's own tree only: "/music/%" leaves out a sibling such as "/music2".
                        Folderpath.endsWith("/") ? Folderpath + "%" : Folderpath + "/%"
                }, null);
        // A task cancelled while the query ran closes the cursor and returns no ids.
        if (isCancelled() && cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (cursor != null) {
            // Rows are read by position in query order with no sorting; the id is column 0 as in
            // ccols.
            final int cnt = cursor.getCount();
            result = new long[cnt];
            for (int i = 0; i < cnt; i++) {
                cursor.moveToPosition(i);
                result[i] = cursor.getLong(0);
            }
            cursor.close();
        }
        return result;
    }

    private void listForFolder(List<MusFileFold> result, String Folderpath) {

        final String[] ccols = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA
        };
        // Same prefix query and filtering as MusFileFoldLoader.listForFolder but with no ".."
        // entry, so every element added is a file with a real audio id.
        Cursor cursor = MusicUtils.query(mContext, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                ccols,
                MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[] {
                        Folderpath + "%"
                }, null);

        if (isCancelled() && cursor != null) {
            cursor.close();
            cursor = null;
        }

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    final String path = cursor.getString(1);
                    if (!TextUtils.isEmpty(path)) {
                        if (FileFolderUtils.belongsToParentPath(path, Folderpath)) {
                            result.add(new MusFileFold(path, Folderpath, FileFolderUtils
                                    .makeFileNameByPath(path), cursor.getLong(0), false));
                        }
                    }
                } while (cursor.moveToNext());
                // The comparator is read from the preferences on each call, so a changed sort
                // setting applies to the next run.
                if (!result.isEmpty()) {
                    Collections.sort(result, getSortOrder());
                }
            }
            cursor.close();
        }
    }
    private final Comparator<MusFileFold> getSortOrder(){
    	return MusFileFoldLoader.getPreferedSortingComparator(PrefsUtils.getFilesSortOrder(mContext));
    }
}
