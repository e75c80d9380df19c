/*
 * Stand-in for the device's media provider (authority "media"), which Robolectric, the host here, does not have.
 * A plain SQLite-backed ContentProvider answering the MediaStore.Audio URIs of the external volume that the app
 * queries (media, albums, artists, artists/#/albums, genres(+members), playlists(+members)), with the columns the
 * app reads; it runs the caller's projection, selection, arguments and sort order as SQL. The app never registers
 * it: the start (StartApp) and the tests do, and fill it with scan() from a folder laid out Artist/Album/NN Title.wav
 * (or .mp3). As the device's media scanner, it reads the songs' ID3 tags (through the mp3agic library), files them
 * under their genres, and re-reads a file the app names in an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast.
 */
package standin.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {

	private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUMS_ID = 4, ARTISTS = 5, ARTISTS_ID = 6,
			ARTIST_ALBUMS = 7, GENRES = 8, GENRES_ID = 9, GENRE_MEMBERS = 10, PLAYLISTS = 11, PLAYLISTS_ID = 12,
			PLAYLIST_MEMBERS = 13, PLAYLIST_MEMBER_ID = 14;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String[] paths = {"audio/media", "audio/media/#", "audio/albums", "audio/albums/#", "audio/artists",
				"audio/artists/#", "audio/artists/#/albums", "audio/genres", "audio/genres/#", "audio/genres/#/members",
				"audio/playlists", "audio/playlists/#", "audio/playlists/#/members", "audio/playlists/#/members/#"};
		for (int i = 0; i < paths.length; i++)
			MATCHER.addURI("media", "*/" + paths[i], i + 1);
	}

	/** The leading number of a tag's text: "3/12" is track 3, "1999-05-01" year 1999. */
	private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(\\d+)");

	private static final String AUDIO_COLS = "_data, _display_name, _size, mime_type, title, title_key, artist, artist_id, "
			+ "artist_key, album, album_id, album_key, album_artist, composer, track, year, duration, is_music, is_podcast, "
			+ "is_ringtone, is_alarm, is_notification, date_added, date_modified, bookmark";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, "
						+ "mime_type TEXT, title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, "
						+ "album_id INTEGER, album_key TEXT, album_artist TEXT, composer TEXT, track INTEGER, year INTEGER, "
						+ "duration INTEGER, is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, "
						+ "is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER, "
						+ "bookmark INTEGER, genre TEXT)");
				db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id, artist_key, "
						+ "MIN(year) AS minyear, MAX(year) AS maxyear, COUNT(*) AS numsongs, NULL AS album_art "
						+ "FROM audio WHERE is_music=1 GROUP BY album_id");
				db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, "
						+ "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks "
						+ "FROM audio WHERE is_music=1 GROUP BY artist_id");
				db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
				db.execSQL("CREATE TABLE genres_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, genre_id INTEGER)");
				db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT, date_added INTEGER, "
						+ "date_modified INTEGER)");
				db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, playlist_id INTEGER, "
						+ "play_order INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		IntentFilter scanFile = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanFile.addDataScheme("file");
		getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					scanFile(context, new File(intent.getData().getPath()));
				} catch (IOException e) {
					// a file that cannot be read keeps its row as it was
				}
			}
		}, scanFile);
		return true;
	}

	/** The table (or sub-select) a URI reads, and the id condition it adds; args collects the id values. */
	private String source(Uri uri, int match, StringBuilder where, ArrayList<String> args) {
		java.util.List<String> seg = uri.getPathSegments();
		switch (match) {
		case MEDIA_ID: case ALBUMS_ID: case ARTISTS_ID: case GENRES_ID: case PLAYLISTS_ID:
			where.append("_id=?");
			args.add(uri.getLastPathSegment());
			break;
		case ARTIST_ALBUMS: case GENRE_MEMBERS: case PLAYLIST_MEMBERS: case PLAYLIST_MEMBER_ID:
			args.add(seg.get(3));
			if (match == PLAYLIST_MEMBER_ID) {
				where.append("_id=?");
				args.add(uri.getLastPathSegment());
			}
			break;
		}
		switch (match) {
		case MEDIA: case MEDIA_ID: return "audio";
		case ALBUMS: case ALBUMS_ID: return "albums";
		case ARTISTS: case ARTISTS_ID: return "artists";
		case ARTIST_ALBUMS:
			return "(SELECT albums.*, a.cnt AS numsongs_by_artist FROM albums JOIN (SELECT album_id, COUNT(*) AS cnt "
					+ "FROM audio WHERE is_music=1 AND artist_id=? GROUP BY album_id) a ON albums._id=a.album_id)";
		case GENRES: case GENRES_ID: return "genres";
		case GENRE_MEMBERS:
			return "(SELECT audio._id AS _id, audio._id AS audio_id, genre_id, " + AUDIO_COLS
					+ " FROM audio JOIN genres_map ON audio._id=genres_map.audio_id WHERE genre_id=?)";
		case PLAYLISTS: case PLAYLISTS_ID: return "playlists";
		case PLAYLIST_MEMBERS: case PLAYLIST_MEMBER_ID:
			return "(SELECT playlist_map._id AS _id, audio_id, playlist_id, play_order, " + AUDIO_COLS
					+ " FROM playlist_map JOIN audio ON audio._id=playlist_map.audio_id WHERE playlist_id=?)";
		}
		throw new UnsupportedOperationException("Unknown URI " + uri);
	}

	private static String and(StringBuilder where, String selection) {
		if (TextUtils.isEmpty(selection))
			return where.toString();
		return where.length() == 0 ? selection : where + " AND (" + selection + ")";
	}

	private static String[] args(ArrayList<String> args, String[] selectionArgs) {
		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));
		return args.toArray(new String[args.size()]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		StringBuilder where = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM "
				+ source(uri, MATCHER.match(uri), where, args);
		String w = and(where, selection);
		if (!TextUtils.isEmpty(w))
			sql += " WHERE " + w;
		if (!TextUtils.isEmpty(sortOrder))
			sql += " ORDER BY " + sortOrder;
		Cursor c = mHelper.getReadableDatabase().rawQuery(sql, args(args, selectionArgs));
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int match = MATCHER.match(uri);
		values = new ContentValues(values);
		String table;
		switch (match) {
		case MEDIA:
			table = "audio";
			song(db, values);
			break;
		case GENRES: table = "genres"; break;
		case PLAYLISTS: table = "playlists"; break;
		case GENRE_MEMBERS:
			table = "genres_map";
			values.put("genre_id", Long.parseLong(uri.getPathSegments().get(3)));
			break;
		case PLAYLIST_MEMBERS:
			table = "playlist_map";
			values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
			break;
		default:
			throw new UnsupportedOperationException("Unknown URI " + uri);
		}
		long id = db.insert(table, null, values);
		if (id < 0)
			return null;
		if (match == MEDIA)
			fileGenre(db, Arrays.asList(id), values.getAsString("genre"));
		notifyChange(uri);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	/** A song's names give its artist and album ids and its sort keys. */
	private static void song(SQLiteDatabase db, ContentValues values) {
		// As the device's provider does, a song without an artist or album gets "<unknown>".
		for (String col : new String[]{"artist", "album"})
			if (values.getAsString(col) == null)
				values.put(col, "<unknown>");
		values.put("artist_id", idFor(db, "artist", values.getAsString("artist"), null));
		// as MediaStore does, albums of one title but of different album artists are different albums
		values.put("album_id", idFor(db, "album", values.getAsString("album"), values.getAsString("album_artist")));
		// MediaStore's sort keys: case and accents ignored, a leading "the", "an" or "a" dropped
		for (String col : new String[]{"title", "artist", "album"})
			if (values.getAsString(col) != null)
				values.put(col + "_key", MediaStore.Audio.keyFor(values.getAsString(col)));
	}

	/** Files the songs under their genre, one row a genre name, as the device's scanner does; genres left empty go. */
	private static void fileGenre(SQLiteDatabase db, List<Long> songs, String genre) {
		long genreId = -1;
		if (!TextUtils.isEmpty(genre)) {
			Cursor c = db.rawQuery("SELECT _id FROM genres WHERE name=?", new String[]{genre});
			try {
				if (c.moveToFirst())
					genreId = c.getLong(0);
			} finally {
				c.close();
			}
			if (genreId == -1) {
				ContentValues g = new ContentValues();
				g.put("name", genre);
				genreId = db.insert("genres", null, g);
			}
		}
		for (long song : songs) {
			db.delete("genres_map", "audio_id=?", new String[]{String.valueOf(song)});
			if (genreId != -1) {
				ContentValues m = new ContentValues();
				m.put("audio_id", song);
				m.put("genre_id", genreId);
				db.insert("genres_map", null, m);
			}
		}
		db.delete("genres", "_id NOT IN (SELECT genre_id FROM genres_map)", null);
	}

	/** The artist or album id of a name (of an album artist, for albums): the id it already has, else a new one. */
	private static long idFor(SQLiteDatabase db, String col, String name, String albumArtist) {
		Cursor c = albumArtist == null
				? db.rawQuery("SELECT " + col + "_id FROM audio WHERE " + col + " IS ? LIMIT 1", new String[]{name})
				: db.rawQuery("SELECT " + col + "_id FROM audio WHERE " + col + " IS ? AND album_artist IS ? LIMIT 1",
						new String[]{name, albumArtist});
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		c = db.rawQuery("SELECT IFNULL(MAX(" + col + "_id), 0) + 1 FROM audio", null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	/** The table rows of a URI can be written in, and the id condition it adds. */
	private String writable(Uri uri, StringBuilder where, ArrayList<String> args) {
		int match = MATCHER.match(uri);
		switch (match) {
		case MEDIA: case MEDIA_ID: case GENRES: case GENRES_ID: case PLAYLISTS: case PLAYLISTS_ID:
			source(uri, match, where, args);
			return match <= MEDIA_ID ? "audio" : match <= GENRES_ID ? "genres" : "playlists";
		case PLAYLIST_MEMBERS: case PLAYLIST_MEMBER_ID:
			where.append("playlist_id=?");
			args.add(uri.getPathSegments().get(3));
			if (match == PLAYLIST_MEMBER_ID) {
				where.append(" AND _id=?");
				args.add(uri.getLastPathSegment());
			}
			return "playlist_map";
		case GENRE_MEMBERS:
			where.append("genre_id=?");
			args.add(uri.getPathSegments().get(3));
			return "genres_map";
		}
		throw new UnsupportedOperationException("Unknown URI " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		StringBuilder where = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		String table = writable(uri, where, args);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		if (table.equals("audio") || table.equals("playlists")) {
			// rows of the maps that point at deleted songs or playlists go with them
			String ids = "SELECT _id FROM " + table + " WHERE " + (TextUtils.isEmpty(and(where, selection)) ? "1" : and(where, selection));
			String[] a = args(new ArrayList<String>(args), selectionArgs);
			String key = table.equals("audio") ? "audio_id" : "playlist_id";
			db.delete("playlist_map", key + " IN (" + ids + ")", a);
			if (table.equals("audio"))
				db.delete("genres_map", "audio_id IN (" + ids + ")", a);
		}
		int n = db.delete(table, and(where, selection), args(args, selectionArgs));
		notifyChange(uri);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		if (match == PLAYLIST_MEMBER_ID && "true".equals(uri.getQueryParameter("move")))
			return move(uri, values.getAsInteger("play_order"));
		StringBuilder where = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		String table = writable(uri, where, args);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String w = and(where, selection);
		String[] a = args(args, selectionArgs);
		// new names of songs (the tag editor's, or a file read again) give them their artist and album anew
		if (table.equals("audio") && values.containsKey("artist") && values.containsKey("album")) {
			values = new ContentValues(values);
			song(db, values);
		}
		// a genre is filed for the songs that the update reaches
		List<Long> songs = new ArrayList<Long>();
		if (table.equals("audio") && values.containsKey("genre")) {
			Cursor c = db.query("audio", new String[]{"_id"}, w, a, null, null, null);
			try {
				while (c.moveToNext())
					songs.add(c.getLong(0));
			} finally {
				c.close();
			}
		}
		int n = db.update(table, values, w, a);
		if (values.containsKey("genre"))
			fileGenre(db, songs, values.getAsString("genre"));
		notifyChange(uri);
		return n;
	}

	/** Playlists.Members.moveItem: the member at play position "from" (the last path segment) goes to position "to". */
	private int move(Uri uri, int to) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String playlist = uri.getPathSegments().get(3);
		int from = Integer.parseInt(uri.getLastPathSegment());
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor c = db.rawQuery("SELECT _id FROM playlist_map WHERE playlist_id=? ORDER BY play_order", new String[]{playlist});
		try {
			while (c.moveToNext())
				ids.add(c.getLong(0));
		} finally {
			c.close();
		}
		if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size())
			return 0;
		ids.add(to, ids.remove(from));
		db.beginTransaction();
		try {
			for (int i = 0; i < ids.size(); i++) {
				ContentValues v = new ContentValues();
				v.put("play_order", i);
				db.update("playlist_map", v, "_id=?", new String[]{String.valueOf(ids.get(i))});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange(uri);
		return 1;
	}

	/**
	 * A change to the songs changes the albums, artists and genres built from them. (On a device a notice on
	 * content://media reaches their observers too; Robolectric passes notices only up the path, never down.)
	 */
	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		int match = MATCHER.match(uri);
		if (match == MEDIA || match == MEDIA_ID) {
			getContext().getContentResolver().notifyChange(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, null);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** Fills the provider from a folder laid out Artist/Album/NN Title.wav (or .mp3); returns the number of songs added. */
	public static int scan(Context context, File folder) throws IOException {
		int n = 0;
		File[] artists = folder.listFiles();
		if (artists == null)
			return 0;
		Arrays.sort(artists);
		for (File artist : artists) {
			File[] albums = artist.listFiles();
			if (albums == null)
				continue;
			Arrays.sort(albums);
			for (File album : albums) {
				File[] songs = album.listFiles();
				if (songs == null)
					continue;
				Arrays.sort(songs);
				for (File song : songs)
					if (scanFile(context, song))
						n++;
			}
		}
		return n;
	}

	/**
	 * Reads a WAV or MP3 file into its row (a new one for a file not listed yet), as the device's scanner does: the
	 * names from its ID3 tag (a WAV's in its "id3 " chunk), else from the layout Artist/Album/NN Title. False for
	 * other files.
	 */
	public static boolean scanFile(Context context, File song) throws IOException {
		String name = song.getName();
		boolean mp3 = name.toLowerCase(Locale.ROOT).endsWith(".mp3");
		if (!mp3 && !name.toLowerCase(Locale.ROOT).endsWith(".wav"))
			return false;
		String base = name.substring(0, name.length() - 4);
		int space = base.indexOf(' ');
		ContentValues v = new ContentValues();
		if (space > 0 && TextUtils.isDigitsOnly(base.substring(0, space))) {
			v.put("track", Integer.parseInt(base.substring(0, space)));
			base = base.substring(space + 1);
		}
		v.put("title", base);
		v.put("album", song.getAbsoluteFile().getParentFile().getName());
		v.put("artist", song.getAbsoluteFile().getParentFile().getParentFile().getName());
		v.put("album_artist", v.getAsString("artist"));
		v.put("_data", song.getAbsolutePath());
		v.put("_display_name", name);
		v.put("_size", song.length());
		v.put("mime_type", mp3 ? "audio/mpeg" : "audio/x-wav");
		v.put("date_modified", song.lastModified() / 1000);
		ID3v1 tag = null;
		try {
			if (mp3) {
				Mp3File file = new Mp3File(song);
				v.put("duration", file.getLengthInMilliseconds());
				tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
			} else {
				byte[][] id3 = new byte[1][];
				v.put("duration", readWav(song, id3));
				if (id3[0] != null)
					tag = ID3v2TagFactory.createTag(id3[0]);
			}
		} catch (UnsupportedTagException | InvalidDataException | NoSuchTagException e) {
			// listed by its file name alone
		}
		v.putNull("genre");
		if (tag != null) {
			String[] cols = {"title", "artist", "album", "album_artist", "genre"};
			String[] names = {tag.getTitle(), tag.getArtist(), tag.getAlbum(),
					tag instanceof ID3v2 ? ((ID3v2) tag).getAlbumArtist() : null, tag.getGenreDescription()};
			for (int i = 0; i < cols.length; i++)
				if (!TextUtils.isEmpty(names[i]))
					v.put(cols[i], names[i]);
			String[] numbers = {tag.getTrack(), tag.getYear()};
			for (int i = 0; i < numbers.length; i++) {
				Matcher m = LEADING_NUMBER.matcher(numbers[i] == null ? "" : numbers[i]);
				if (m.find())
					v.put(i == 0 ? "track" : "year", Integer.parseInt(m.group(1)));
			}
		}
		ContentResolver resolver = context.getContentResolver();
		if (resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "_data=?", new String[]{song.getAbsolutePath()}) == 0) {
			v.put("is_music", 1);
			v.put("date_added", System.currentTimeMillis() / 1000);
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		}
		return true;
	}

	/** The length of a PCM WAV file in ms, from its fmt chunk's byte rate and its data chunk's size; id3[0] gets its "id3 " chunk. */
	static long readWav(File wav, byte[][] id3) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(wav));
		try {
			in.skipBytes(12);
			long byteRate = 0, data = 0;
			byte[] id = new byte[4];
			while (in.read(id) == 4) {
				int size = Integer.reverseBytes(in.readInt());
				String chunk = new String(id, "US-ASCII");
				if (chunk.equals("fmt ")) {
					in.skipBytes(8);
					byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
					in.skipBytes(size - 12);
				} else if (chunk.equalsIgnoreCase("id3 ")) {
					id3[0] = new byte[size];
					in.readFully(id3[0]);
					in.skipBytes(size & 1);
				} else {
					if (chunk.equals("data"))
						data = size & 0xffffffffL;
					in.skipBytes(size + (size & 1));
				}
			}
			return byteRate == 0 ? 0 : data * 1000 / byteRate;
		} finally {
			in.close();
		}
	}
}
