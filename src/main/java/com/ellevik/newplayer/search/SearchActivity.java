/*
 * Runs a fresh library search each time the query box changes and shows all matches in one list.
 * search() queries MediaStore directly and adds rows in a fixed order: artists, albums, songs,
 * then folders. It rebuilds mSongs, the ids of the song rows, in the same call that replaces the
 * adapter's list. Clicks are routed by row kind: artists and albums go to NavigationUtils, a song
 * plays all the songs found starting from that one, and a folder is played through
 * MusicFolderLoaderTask. Only song and folder rows answer a long click.
 */
package com.ellevik.newplayer.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevik.newplayer.R;
import com.ellevik.newplayer.adapters.BaseListAdapter;
import com.ellevik.newplayer.classes.FileFolderUtils;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.classes.NavigationUtils;
import com.ellevik.newplayer.classes.Utils;
import com.ellevik.newplayer.dialogs.SearchFContextDialog;
import com.ellevik.newplayer.musicfold.MusicFolderLoaderTask;
import com.ellevik.newplayer.musiclibrary.MusicServiceActivity;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.ellevik.newplayer.themes.Themer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Searches the library as the query is typed: artists, albums, songs and the folders that hold
 * songs. "do_srach" starts empty; "do_srach_extended" brings a query ("extra_sconstr"), a mode
 * ("extra_smode", one of the MODE_ values) and optionally a folder ("search_folder") that limits
 * the songs and folders found, and then only those two kinds are searched.
 */
public class SearchActivity extends MusicServiceActivity implements Themer.Themeable, TextWatcher,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * MODE_ALL queries all four kinds and each other mode queries exactly one; any other value
	 * from the intent matches no branch in search() and gives an empty list.
	 */
	public static final int MODE_ALL = 0;
	public static final int MODE_ARTISTS = 1;
	public static final int MODE_ALBUMS = 2;
	public static final int MODE_SONGS = 3;
	public static final int MODE_FOLDERS = 4;

	/**
	 * Row kinds stored in Result.Kind, separate from the MODE_ values; both click handlers switch
	 * on them.
	 */
	private static final int ARTIST = 0, ALBUM = 1, SONG = 2, FOLDER = 3;

	private Themer mTheme;
	private EditText mQuery;
	private ResultAdapter mAdapter;
	private int mMode = MODE_ALL;
	/**
	 * Null means no limit. When set, artists and albums are skipped and file paths must begin with
	 * this folder plus "/".
	 */
	private String mFolder;
	/**
	 * Song ids of the last search in row order; a song row's Pos indexes this array.
	 */
	private long[] mSongs = new long[0];

	/** One row: for songs Pos is the index into mSongs, for folders Path is the folder. */
	private static final class Result {
		final int Kind;
		final long Id;
		final String Name;
		final String Detail;
		/**
		 * For album rows this holds the album's artist, which onItemClick passes on to
		 * displayAlbum.
		 */
		String Path;
		int Pos;
		Result(int kind, long id, String name, String detail) {
			Kind = kind;
			Id = id;
			Name = name;
			Detail = detail;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mTheme = new Themer(this);
		mTheme.setCommTheme(this);
		super.onCreate(savedInstanceState);
		PrefsHolder settings = PrefsHolder.getInstance(this);
		Utils.requestTranslucentUi(this, settings.enableSbTint(), settings.enablenNbTint());
		setRequestedOrientation(settings.getPreferedOrientation());

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setFitsSystemWindows(true);
		Toolbar bar = new Toolbar(this);
		bar.setTitleTextColor(Color.WHITE);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mQuery = new EditText(this);
		mQuery.setSingleLine(true);
		mQuery.setHint(R.string.dlg_search_hint);
		mTheme.ThemeEditTextCmpt(mQuery);
		root.addView(mQuery, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ListView list = new ListView(this);
		// themeListView themes the fast scroller, so it must exist first.
		list.setFastScrollEnabled(true);
		mTheme.themeListView(list);
		// A height of 0 with weight 1 lets the list take all the space left below the toolbar and
		// the query box.
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);

		setSupportActionBar(bar);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.search_title);
		mTheme.themeActionBar(getSupportActionBar());
		mTheme.themeActionBarUp(getSupportActionBar());
		mTheme.themeWindowBackgroundComm(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mAdapter = new ResultAdapter(this, mTheme);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		final Intent intent = getIntent();
		// Only the extended action sets mode, folder and query; any other action keeps MODE_ALL,
		// no folder and an empty box.
		if ("do_srach_extended".equals(intent.getAction())) {
			mMode = intent.getIntExtra("extra_smode", MODE_ALL);
			mFolder = intent.getStringExtra("search_folder");
			mQuery.setText(intent.getStringExtra("extra_sconstr"));
		}
		// The listener is added after setText, so the initial text does not start a search through
		// afterTextChanged; the next line runs that one search.
		mQuery.addTextChangedListener(this);
		search(mQuery.getText().toString().trim());
	}

	@Override
	public Themer getThemer() {
		return mTheme;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds every row from a trimmed query, and an empty query clears the list and mSongs. Each
	 * query runs synchronously inside this call.
	 */
	private void search(String constraint) {
		final List<Result> results = new ArrayList<Result>();
		final ArrayList<Long> songs = new ArrayList<Long>();
		if (constraint.length() > 0) {
			// The query is a bound LIKE argument wrapped in %, so "beat" matches "The Beatles"; a
			// % or _ typed by the user also acts as a wildcard.
			final String like = "%" + constraint + "%";
			final boolean all = mMode == MODE_ALL;
			// Artists and albums have no file path, so any folder limit skips them.
			if (mFolder == null && (all || mMode == MODE_ARTISTS)) {
				Cursor c = MusicUtils.query(this, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST },
						MediaStore.Audio.Artists.ARTIST + " LIKE ?", new String[] { like },
						MediaStore.Audio.Artists.ARTIST);
				if (c != null) {
					while (c.moveToNext())
						results.add(new Result(ARTIST, c.getLong(0), c.getString(1), getString(R.string.dlg_search_artist)));
					c.close();
				}
			}
			if (mFolder == null && (all || mMode == MODE_ALBUMS)) {
				Cursor c = MusicUtils.query(this, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST },
						MediaStore.Audio.Albums.ALBUM + " LIKE ?", new String[] { like },
						MediaStore.Audio.Albums.ALBUM);
				if (c != null) {
					while (c.moveToNext()) {
						Result r = new Result(ALBUM, c.getLong(0), c.getString(1), getString(R.string.dlg_search_album) + " - " + c.getString(2));
						r.Path = c.getString(2);
						results.add(r);
					}
					c.close();
				}
			}
			// Songs and folders may be limited to the files under mFolder.
			String where = MediaStore.Audio.Media.IS_MUSIC + "=1 AND ";
			// The args must follow the order of the placeholders. With mFolder "/music", the song
			// query becomes IS_MUSIC=1 AND DATA LIKE ? AND TITLE LIKE ?, with the args "/music/%"
			// and the wrapped query.
			String[] args = { like };
			if (mFolder != null) {
				where += MediaStore.Audio.Media.DATA + " LIKE ? AND ";
				args = new String[] { mFolder + "/%", like };
			}
			if (all || mMode == MODE_SONGS) {
				Cursor c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST },
						where + MediaStore.Audio.Media.TITLE + " LIKE ?", args, MediaStore.Audio.Media.TITLE);
				if (c != null) {
					while (c.moveToNext()) {
						Result r = new Result(SONG, c.getLong(0), c.getString(1), getString(R.string.dlg_search_song) + " - " + c.getString(2));
						// Pos is taken before the id is added, so it is the index the id gets in
						// songs and later in mSongs.
						r.Pos = songs.size();
						songs.add(r.Id);
						results.add(r);
					}
					c.close();
				}
			}
			if (all || mMode == MODE_FOLDERS) {
				// Every folder above a matching path (below mFolder) whose own name holds the query.
				final TreeSet<String> folders = new TreeSet<String>();
				// Lower-casing both the query and each folder name makes the name check ignore
				// case.
				final String lower = constraint.toLowerCase(Locale.getDefault());
				// The query is matched against the whole file path, so a hit in any folder name or
				// in the file name returns the file; the walk below keeps only the folders whose
				// own name matches.
				Cursor c = MusicUtils.query(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Audio.Media.DATA },
						where + MediaStore.Audio.Media.DATA + " LIKE ?", args, null);
				if (c != null) {
					while (c.moveToNext()) {
						File dir = new File(c.getString(0)).getParentFile();
						// Walks up to mFolder or to the root. With no limit, mFolder is null, so
						// every ancestor is checked. With mFolder "/music", the file
						// /music/rock/a.mp3 checks only /music/rock.
						while (dir != null && !dir.getPath().equals(mFolder)) {
							if (dir.getName().toLowerCase(Locale.getDefault()).contains(lower))
								folders.add(dir.getPath());
							dir = dir.getParentFile();
						}
					}
					c.close();
				}
				// The TreeSet holds each path once, in sorted order, so a folder with many
				// matching files yields one row.
				for (String path : folders) {
					File dir = new File(path);
					// A folder has no MediaStore id, so -1 fills Id and Path carries the folder.
					Result r = new Result(FOLDER, -1, dir.getName(), getString(R.string.dlg_search_folder) + " - " + dir.getParent());
					r.Path = path;
					results.add(r);
				}
			}
		}
		// The boxed ids are copied into the array that onItemClick hands to playAll; with no song
		// rows it is empty.
		mSongs = new long[songs.size()];
		for (int i = 0; i < mSongs.length; i++)
			mSongs[i] = songs.get(i);
		// The list is swapped only after mSongs is replaced, so each Pos on screen points into the
		// current array.
		mAdapter.swapList(results);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the adapter directly, since this list has no header rows.
		final Result r = mAdapter.getItem(position);
		switch (r.Kind) {
		case ARTIST:
			NavigationUtils.displayArtist(this, r.Name, String.valueOf(r.Id), null);
			break;
		case ALBUM:
			NavigationUtils.displayAlbum(this, r.Name, r.Path, String.valueOf(r.Id), null);
			break;
		case SONG:
			// Queues every song the last search found and starts at the clicked one.
			MusicUtils.playAll(this, mSongs, r.Pos);
			break;
		case FOLDER:
			new MusicFolderLoaderTask(this, r.Path, MusicFolderLoaderTask.PLAY, 0, true).execute();
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Result r = mAdapter.getItem(position);
		// Artist and album rows return false, so their long press is not consumed.
		if (r.Kind == FOLDER) {
			SearchFContextDialog.newInstance(r.Path, r.Name).show(getSupportFragmentManager(), "search_fold_menu");
			return true;
		} else if (r.Kind == SONG) {
			return FileFolderUtils.ShowMusFileMenu(r.Id, this);
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit reruns the whole search with the trimmed text.
		search(s.toString().trim());
	}

	private static final class ResultAdapter extends BaseListAdapter<Result> {
		private final Themer mTheme;

		ResultAdapter(Context context, Themer theme) {
			super(context, R.layout.track_list_item);
			mTheme = theme;
		}

		@Override
		public View newView(Context context, Result item, ViewGroup parent) {
			View v = super.newView(context, item, parent);
			mTheme.themeListViewItemBg(v);
			// The track row layout is reused with its icon, play indicator and duration hidden, so
			// only the name and detail lines show.
			v.findViewById(R.id.icon).setVisibility(View.GONE);
			v.findViewById(R.id.play_indicator).setVisibility(View.GONE);
			v.findViewById(R.id.duration).setVisibility(View.GONE);
			((TextView) v.findViewById(R.id.line1)).setTextColor(mTheme.getColor("text_list_primary"));
			((TextView) v.findViewById(R.id.line2)).setTextColor(mTheme.getColor("text_list_secondary"));
			return v;
		}

		@Override
		public void bindView(View view, Context context, Result item) {
			((TextView) view.findViewById(R.id.line1)).setText(item.Name);
			((TextView) view.findViewById(R.id.line2)).setText(item.Detail);
		}
	}
}
