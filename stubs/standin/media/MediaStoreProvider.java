/*
 * Stand-in for the device's media provider (authority "media"), which Robolectric, the host here, does not have.
 * A plain SQLite-backed ContentProvider answering the MediaStore.Audio URIs of the external volume that the app
 * queries (media, albums, artists, artists/#/albums, genres(+members), playlists(+members)), with the columns the
 * app reads; it runs the caller's projection, selection, arguments and sort order as SQL. The app never registers
 * it: the start (StartApp) and the tests do, and fill it with scan() from a folder laid out Artist/Album/NN Title.wav.
 */
package standin.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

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
						+ "bookmark INTEGER)");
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
					values.put(col + "_key", android.provider.MediaStore.Audio.keyFor(values.getAsString(col)));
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
		notifyChange(uri);
		return Uri.withAppendedPath(uri, String.valueOf(id));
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
		int n = mHelper.getWritableDatabase().update(table, values, and(where, selection), args(args, selectionArgs));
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
	 * A change to the songs changes the albums and artists views built from them. (On a device a notice on
	 * content://media reaches their observers too; Robolectric passes notices only up the path, never down.)
	 */
	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		int match = MATCHER.match(uri);
		if (match == MEDIA || match == MEDIA_ID) {
			getContext().getContentResolver().notifyChange(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null);
			getContext().getContentResolver().notifyChange(android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** Fills the provider from a folder laid out Artist/Album/NN Title.wav; returns the number of songs added. */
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
				for (File song : songs) {
					String name = song.getName();
					if (!name.toLowerCase(Locale.ROOT).endsWith(".wav"))
						continue;
					String base = name.substring(0, name.length() - 4);
					int space = base.indexOf(' ');
					ContentValues v = new ContentValues();
					if (space > 0 && TextUtils.isDigitsOnly(base.substring(0, space))) {
						v.put("track", Integer.parseInt(base.substring(0, space)));
						base = base.substring(space + 1);
					}
					v.put("title", base);
					v.put("artist", artist.getName());
					v.put("album", album.getName());
					v.put("album_artist", artist.getName());
					v.put("_data", song.getAbsolutePath());
					v.put("_display_name", name);
					v.put("_size", song.length());
					v.put("mime_type", "audio/x-wav");
					v.put("is_music", 1);
					v.put("date_added", System.currentTimeMillis() / 1000);
					v.put("date_modified", song.lastModified() / 1000);
					v.put("duration", wavDurationMs(song));
					context.getContentResolver().insert(
							android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
					n++;
				}
			}
		}
		return n;
	}

	/** The length of a PCM WAV file in ms, from its fmt chunk's byte rate and its data chunk's size. */
	static long wavDurationMs(File wav) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(wav));
		try {
			in.skipBytes(12);
			long byteRate = 0;
			byte[] id = new byte[4];
			while (true) {
				in.readFully(id);
				int size = Integer.reverseBytes(in.readInt());
				String chunk = new String(id, "US-ASCII");
				if (chunk.equals("data"))
					return byteRate == 0 ? 0 : size * 1000L / byteRate;
				if (chunk.equals("fmt ")) {
					in.skipBytes(8);
					byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
					in.skipBytes(size - 12);
				} else {
					in.skipBytes(size + (size & 1));
				}
			}
		} finally {
			in.close();
		}
	}
}
