/*
 * Keeps one process-wide handle to the playback service and lets every screen act through it.
 * bindToService starts the service, then binds with a ServiceBinder that stores the handle in
 * sService; each binding is filed under its own ContextWrapper until unbindFromService removes it,
 * and the handle is dropped once no binding is left. The playback, queue and effect forwarders
 * read sService and fall back to a fixed value when it is null or the call throws. Foreground,
 * shake-settings and shuffle-all are sent as intents through startService instead, so they need no
 * binding.
 */
package com.ellevik.newplayer.classes;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.ellevik.newplayer.IMediaPlaybackService;
import com.ellevik.newplayer.MediaPlaybackService;
import com.ellevik.newplayer.R;
import com.ellevik.newplayer.dialogs.ContextMenuDialog;
import com.ellevik.newplayer.loaders.ServiceToCursorAdaptor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers shared by the screens: the binding to MediaPlaybackService, calls forwarded to
 * it (safe while unbound), and the MediaStore queries.
 */
public final class MusicUtils {

	/**
	 * No instances; every member is static.
	 */
	private MusicUtils() { }

	/**
	 * Non-null while at least one binding is connected.
	 */
	public static IMediaPlaybackService sService = null;

	/**
	 * Index into the default artwork fills.
	 */
	public static int sDefArtCount = 0;

	/**
	 * These actions share the command prefix the widget buttons use, and each goes to the service
	 * as an explicit intent.
	 */
	private static final String FOREGROUND_COMMAND = "com.ellevik.newplayer.musicservicecommand.foreground";
	private static final String SHAKESETTINGS_COMMAND = "com.ellevik.newplayer.musicservicecommand.shakesettings";
	private static final String SHUFFLEALL_COMMAND = "com.ellevik.newplayer.musicservicecommand.shuffleall";

	// ------------------------------------------------------------------ binding

	public static final class ServiceToken {
		/**
		 * Both the key into sConnectionMap and the context that unbindService must later be called
		 * on.
		 */
		private final ContextWrapper mWrappedContext;

		private ServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	/**
	 * ContextWrapper keeps Object's equality, so each new wrapper is a distinct key even for the
	 * same screen.
	 */
	private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

	/**
	 * Sets sService before the caller's onServiceConnected runs, so the caller can use it at once.
	 */
	private static final class ServiceBinder implements ServiceConnection {
		/**
		 * May be null; the binder then only keeps sService up to date.
		 */
		private final ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// asInterface gives a proxy for a remote binder, or the local object when the service
			// runs in this process.
			sService = IMediaPlaybackService.Stub.asInterface(service);
			if (mCallback != null)
				mCallback.onServiceConnected(className, service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null)
				mCallback.onServiceDisconnected(className);
			// Cleared only after the callback, so the caller's disconnect handler still sees the
			// old handle.
			sService = null;
		}
	}

	/**
	 * Starts the service (so it outlives the screens' bindings) and binds to it. Null if the bind
	 * fails.
	 */
	public static ServiceToken bindToService(Context context, ServiceConnection callback) {
		// Each binding gets its own key, so one screen can be bound more than once.
		final ContextWrapper cw = new ContextWrapper(context);
		// The same explicit intent is used to start the service and to bind to it.
		final Intent intent = new Intent(cw, MediaPlaybackService.class);
		cw.startService(intent);
		final ServiceBinder sb = new ServiceBinder(callback);
		// With flags 0 the bind does not create the service by itself; it depends on the
		// startService call just before it.
		if (cw.bindService(intent, sb, 0)) {
			// Only a successful bind is recorded; a failed one yields null, and
			// unbindFromService(null) does nothing.
			sConnectionMap.put(cw, sb);
			return new ServiceToken(cw);
		}
		return null;
	}

	/**
	 * An unknown or already released token returns early, so unbindService is never called twice
	 * for one binding.
	 */
	public static void unbindFromService(ServiceToken token) {
		if (token == null)
			return;
		final ContextWrapper cw = token.mWrappedContext;
		final ServiceBinder sb = sConnectionMap.remove(cw);
		if (sb == null)
			return;
		cw.unbindService(sb);
		// sService is shared by all bindings, so it is dropped only with the last one. Example:
		// two screens bound, the first unbinds, sService stays set.
		if (sConnectionMap.isEmpty())
			sService = null;
	}

	// ------------------------------------------------------------------ UI state signals

	private static boolean sNavigatingInside = false;
	/**
	 * Number of screens between onStart and onStop, never below zero.
	 */
	private static int sStartedScreens = 0;

	/**
	 * Set before an in-app activity switch; the next notifyForegroundStateChanged uses it up and
	 * announces nothing.
	 */
	public static void setNavigatingInside() {
		sNavigatingInside = true;
	}

	/**
	 * true from onStart, false from onStop. The service hears whether any screen is still
	 * started. Sent as a command, so it works before the bind and after the unbind.
	 */
	public static void notifyForegroundStateChanged(Context context, boolean foreground) {
		// The count changes even when the flag suppresses the message. Example: screen A started
		// (count 1, sends true); setNavigatingInside, B starts (count 2, nothing sent); A stops
		// (count 1, sends true). The clamp keeps a stop without a start from going negative.
		sStartedScreens = Math.max(0, sStartedScreens + (foreground ? 1 : -1));
		// The flag is used up by the next call whichever direction it reports.
		if (sNavigatingInside) {
			sNavigatingInside = false;
			return;
		}
		final Intent intent = new Intent(FOREGROUND_COMMAND);
		intent.setClass(context, MediaPlaybackService.class);
		// Carries whether any screen is started, not the state of the caller alone.
		intent.putExtra("foreground", sStartedScreens > 0);
		context.startService(intent);
	}

	public static void notifyShakeSettingsChanged(Context context) {
		final Intent intent = new Intent(SHAKESETTINGS_COMMAND);
		intent.setClass(context, MediaPlaybackService.class);
		context.startService(intent);
	}

	// ------------------------------------------------------------------ playback

	public static void Play() {
		// Each forwarder below does nothing, or returns a fixed default, when unbound or when the
		// remote call throws RemoteException.
		if (sService != null) {
			try {
				sService.play();
			} catch (RemoteException ex) { }
		}
	}

	public static void Pause() {
		if (sService != null) {
			try {
				sService.pause();
			} catch (RemoteException ex) { }
		}
	}

	public static void GotoNext() {
		if (sService != null) {
			try {
				sService.next();
			} catch (RemoteException ex) { }
		}
	}

	public static void GotoPrevious() {
		if (sService != null) {
			try {
				sService.prev();
			} catch (RemoteException ex) { }
		}
	}

	public static void seek(long pos) {
		if (sService != null) {
			try {
				sService.seek(pos);
			} catch (RemoteException ex) { }
		}
	}

	public static long position() {
		if (sService != null) {
			try {
				return sService.position();
			} catch (RemoteException ex) { }
		}
		// -1 when unbound or failed, unlike a real position of 0.
		return -1;
	}

	public static long duration() {
		if (sService != null) {
			try {
				return sService.duration();
			} catch (RemoteException ex) { }
		}
		// 0 when unbound or failed.
		return 0;
	}

	public static boolean isPlaying() {
		if (sService != null) {
			try {
				return sService.isPlaying();
			} catch (RemoteException ex) { }
		}
		return false;
	}

	public static int getCurrentRepeatMode() {
		if (sService != null) {
			try {
				return sService.getRepeatMode();
			} catch (RemoteException ex) { }
		}
		return 0;
	}

	public static int getCurrentShuffleMode() {
		if (sService != null) {
			try {
				return sService.getShuffleMode();
			} catch (RemoteException ex) { }
		}
		return 0;
	}

	public static void setRepeatMode(int mode) {
		if (sService != null) {
			try {
				sService.setRepeatMode(mode);
			} catch (RemoteException ex) { }
		}
	}

	public static void setShuffleMode(int mode) {
		if (sService != null) {
			try {
				sService.setShuffleMode(mode);
			} catch (RemoteException ex) { }
		}
	}

	/**
	 * -1 for none.
	 */
	public static long getCurrentAudioId() {
		if (sService != null) {
			try {
				return sService.getAudioId();
			} catch (RemoteException ex) { }
		}
		return -1;
	}

	public static long getCurrentAlbumId() {
		if (sService != null) {
			try {
				return sService.getAlbumId();
			} catch (RemoteException ex) { }
		}
		// AlbumAdapter compares each row's album id with this, so while unbound the -1 shows no
		// play indicator on any album row.
		return -1;
	}

	public static String getAlbumName() {
		if (sService != null) {
			try {
				return sService.getAlbumName();
			} catch (RemoteException ex) { }
		}
		// Null when unbound or failed; the same holds for getArtistName.
		return null;
	}

	public static String getArtistName() {
		if (sService != null) {
			try {
				return sService.getArtistName();
			} catch (RemoteException ex) { }
		}
		return null;
	}

	/**
	 * The current track's index in the queue, -1 for unknown.
	 */
	public static int getCurrentPlayPosition() {
		if (sService != null) {
			try {
				return sService.getQueuePosition();
			} catch (RemoteException ex) { }
		}
		return -1;
	}

	public static int getAudioSessionId() {
		if (sService != null) {
			try {
				return sService.getAudioSessionId();
			} catch (RemoteException ex) { }
		}
		return 0;
	}

	public static float[] getFFT() {
		if (sService != null) {
			try {
				return sService.getFFT();
			} catch (RemoteException ex) { }
		}
		// Null, not an empty array, when unbound or failed.
		return null;
	}

	public static void setVisualizer(boolean enabled) {
		if (sService != null) {
			try {
				sService.setVisualizer(enabled);
			} catch (RemoteException ex) { }
		}
	}

	/**
	 * Plays a URL or a file path that is not in the library.
	 */
	public static void playUrl(Context context, String url) {
		// While unbound the URL is dropped; unlike makeAllShuffle, nothing starts the service
		// here.
		if (sService != null) {
			try {
				sService.openUrl(url);
			} catch (RemoteException ex) { }
		}
	}

	// ------------------------------------------------------------------ queue

	/**
	 * Opens the list at pos (< 0: a random one) and plays it.
	 */
	public static void playAll(Context context, long[] list, int pos) {
		// A null or empty list is ignored, as is any call while unbound.
		if (sService == null || list == null || list.length == 0)
			return;
		try {
			sService.open(list, pos);
		} catch (RemoteException ex) { }
	}

	/**
	 * Ids from column 0. The cursor is left open.
	 */
	public static void playAll(Context context, Cursor cursor) {
		// A null cursor becomes an empty array, which the overload above ignores.
		playAll(context, readIds(cursor), 0);
	}

	/**
	 * The caller closes the cursor.
	 */
	public static void shuffleAll(Context context, Cursor cursor) {
		shuffleAll(context, readIds(cursor));
	}

	public static void shuffleAll(Context context, long[] list) {
		if (sService == null || list == null || list.length == 0)
			return;
		// The mode is set before open is called with -1, so opening already happens with shuffle
		// on.
		setShuffleMode(1);
		playAll(context, list, -1);
	}

	/**
	 * Every song, shuffled. Works unbound too: the command starts the service.
	 */
	public static void makeAllShuffle(Context context) {
		if (sService != null) {
			try {
				sService.shuffleAll();
			} catch (RemoteException ex) { }
		} else {
			// Explicit intent: startService both creates the service if needed and delivers the
			// command.
			final Intent intent = new Intent(SHUFFLEALL_COMMAND);
			intent.setClass(context, MediaPlaybackService.class);
			context.startService(intent);
		}
	}

	/**
	 * The action codes come from the wrappers below: 1 plays now, 2 inserts after the current
	 * track, 3 appends.
	 */
	private static void enqueue(long[] list, int action) {
		if (sService == null || list == null || list.length == 0)
			return;
		try {
			sService.enqueue(list, action);
		} catch (RemoteException ex) { }
	}

	/**
	 * "Add to queue": appended.
	 */
	public static void addToCurrentPlaylist(Context context, long[] list) {
		enqueue(list, 3);
	}

	/**
	 * "Play next": inserted after the current track.
	 */
	public static void sheduleSong(long id) {
		// A one-element array is never empty, so only the unbound check can stop it.
		enqueue(new long[] { id }, 2);
	}

	/**
	 * Added to the queue and played now.
	 */
	public static void playInQueue(long id, Context context) {
		enqueue(new long[] { id }, 1);
	}

	/**
	 * "Enqueue": a pending queue that takes over at the next track.
	 */
	public static void shedulePlayback(Context context, long[] list) {
		// Goes to sheduleQueue rather than enqueue, so it has no action code.
		if (sService == null || list == null || list.length == 0)
			return;
		try {
			sService.sheduleQueue(list);
		} catch (RemoteException ex) { }
	}

	public static void setNextTrack(int pos) {
		if (sService != null) {
			try {
				sService.setNextPosition(pos);
			} catch (RemoteException ex) { }
		}
	}

	public static void setQueuePlayPosition(int pos) {
		if (sService != null) {
			try {
				sService.setQueuePosition(pos);
			} catch (RemoteException ex) { }
		}
	}

	public static void setQueuePlayPositionById(long id) {
		// Empty while unbound, so the loop then does nothing.
		final long[] queue = getQueue();
		for (int i = 0; i < queue.length; i++) {
			// Only the first match counts. Example: queue {5, 9, 5} and id 5 select position 0; an
			// id not in the queue changes nothing.
			if (queue[i] == id) {
				setQueuePlayPosition(i);
				break;
			}
		}
	}

	public static void removeQueuePosition(int pos) {
		if (sService != null)
			ServiceToCursorAdaptor.wrap(sService).removeTracks(pos, pos);
	}

	public static void removeQueuePositionById(long id) {
		if (sService != null)
			ServiceToCursorAdaptor.wrap(sService).removeTrack(id);
	}

	public static void moveQueueItem(int from, int to) {
		if (sService != null)
			ServiceToCursorAdaptor.wrap(sService).moveQueueItem(from, to);
	}

	/**
	 * Empties the queue on screen: an override queue if there is one, else the main queue.
	 */
	public static void clearQueue() {
		// Integer.MAX_VALUE as the upper end covers any queue length without asking for the size
		// first.
		if (sService != null)
			ServiceToCursorAdaptor.wrap(sService).removeTracks(0, Integer.MAX_VALUE);
	}

	public static long[] getQueue() {
		// A fresh empty array when unbound, so callers can loop over the result without a null
		// check.
		return sService != null ? ServiceToCursorAdaptor.wrap(sService).getQueue() : new long[0];
	}

	public static boolean isQueueOverriden() {
		if (sService != null) {
			try {
				return sService.isQueueOverriden();
			} catch (RemoteException ex) { }
		}
		return false;
	}

	public static void skipEnqueued() {
		if (sService != null) {
			try {
				sService.skipEnqueued();
			} catch (RemoteException ex) { }
		}
	}

	/**
	 * True once if the queue changed since the last call.
	 */
	public static boolean takeQueueChange() {
		if (sService != null) {
			try {
				return sService.takeQueueChange();
			} catch (RemoteException ex) { }
		}
		return false;
	}

	// ------------------------------------------------------------------ floating mode, effects

	public static boolean getFloatingMode() {
		if (sService != null) {
			try {
				return sService.getFloatingMode();
			} catch (RemoteException ex) { }
		}
		return false;
	}

	public static void toggleFloatingMode() {
		if (sService != null) {
			try {
				sService.toggleFloatingMode();
			} catch (RemoteException ex) { }
		}
	}

	public static boolean isEffectEnabled(int fx) {
		if (sService != null) {
			try {
				return sService.isEffectEnabled(fx);
			} catch (RemoteException ex) { }
		}
		return false;
	}

	public static float getEffectParamValue(int fx, int param) {
		if (sService != null) {
			try {
				return sService.getEffectParamValue(fx, param);
			} catch (RemoteException ex) { }
		}
		// 0 when unbound or failed, the same as a parameter set to zero.
		return 0f;
	}

	public static void setEffectEnabled(int fx, boolean enabled) {
		if (sService != null) {
			try {
				sService.setEffectEnabled(fx, enabled);
			} catch (RemoteException ex) { }
		}
	}

	public static void adjustEffectParam(int fx, int param, float value) {
		if (sService != null) {
			try {
				sService.adjustEffectParam(fx, param, value);
			} catch (RemoteException ex) { }
		}
	}

	public static void saveEffectState(int fx) {
		if (sService != null) {
			try {
				sService.saveEffectState(fx);
			} catch (RemoteException ex) { }
		}
	}

	// ------------------------------------------------------------------ MediaStore

	/**
	 * Null on failure. Only an unsupported uri or a missing resolver is swallowed; other errors
	 * (an unknown column, say) reach the caller.
	 */
	public static Cursor query(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		try {
			// Inside the try, so an exception from getContentResolver is handled the same way.
			final ContentResolver resolver = context.getContentResolver();
			if (resolver == null)
				return null;
			// ContentResolver.query can itself return null, for example when no provider answers
			// the uri, so callers must check the result.
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (UnsupportedOperationException ex) {
			return null;
		}
	}

	/**
	 * Ids from column 0; the cursor stays open. Empty for null.
	 */
	private static long[] readIds(Cursor cursor) {
		// A null cursor gives an empty array rather than null.
		if (cursor == null)
			return new long[0];
		// The array is sized from getCount and each row read by absolute position. Example: 3 rows
		// give the ids from column 0 at positions 0, 1 and 2.
		final long[] list = new long[cursor.getCount()];
		for (int i = 0; i < list.length; i++) {
			cursor.moveToPosition(i);
			list[i] = cursor.getLong(0);
		}
		return list;
	}

	/**
	 * Ids from column 0; closes the cursor.
	 */
	public static long[] getSongListForCursor(Cursor cursor) {
		final long[] list = readIds(cursor);
		if (cursor != null)
			cursor.close();
		return list;
	}

	private static long[] getSongList(Context context, Uri uri, String column, String selection,
			String[] selectionArgs, String sortOrder) {
		// The projection has the one id column only, so column 0 in readIds is that column.
		return getSongListForCursor(query(context, uri, new String[] { column }, selection,
				selectionArgs, sortOrder));
	}

	public static long[] getSongListForAlbum(Context context, long id) {
		// IS_MUSIC=1 leaves out non-music audio; the order within the album follows the user's
		// sort preference.
		return getSongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ALBUM_ID + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
				new String[] { String.valueOf(id) }, PrefsUtils.getSongInAlbumSortOrder(context));
	}

	public static long[] getSongListForArtist(Context context, long id) {
		// Sorted by album key, then track number, so each album's songs stay together and in
		// order.
		return getSongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST_ID + "=? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
				new String[] { String.valueOf(id) },
				MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK);
	}

	public static long[] getSongListForGenre(Context context, long id) {
		// AUDIO_ID, not the member row's own _ID, so the result holds song ids the service can
		// open.
		return getSongList(context, MediaStore.Audio.Genres.Members.getContentUri("external", id),
				MediaStore.Audio.Genres.Members.AUDIO_ID, MediaStore.Audio.Media.IS_MUSIC + "=1",
				null, null);
	}

	public static long[] getSongListForPlaylist(Context context, long id) {
		// PLAY_ORDER keeps the playlist's order; no IS_MUSIC filter is applied.
		return getSongList(context, MediaStore.Audio.Playlists.Members.getContentUri("external", id),
				MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null,
				MediaStore.Audio.Playlists.Members.PLAY_ORDER);
	}

	/**
	 * Takes the raw tag value; "<unknown>" stands for an empty or missing album artist.
	 */
	public static long[] getSongListForAlbumArtist(Context context, String name) {
		// Both projections hold only _ID, so column 0 is the song id whichever query runs; no
		// match gives a null cursor and thus an empty array.
		return getSongListForCursor(getCursorForAlbumArtist(context, name,
				new String[] { MediaStore.Audio.Media._ID }, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK));
	}

	/**
	 * Never null.
	 */
	public static long[] getAllSongs(Context context) {
		return getSongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
	}

	/**
	 * The songs whose album artist is name (projection). Where the provider has no album_artist
	 * column, the songs whose artist is name (fallbackProjection). Null when nothing matches or
	 * the query fails.
	 */
	public static Cursor getCursorForAlbumArtist(Context context, String name, String[] projection,
			String[] fallbackProjection, String sortOrder) {
		final String[] args = { name };
		final String music = " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
		Cursor cursor;
		try {
			// For "<unknown>" the row matches a null, empty or literal "<unknown>" album artist;
			// any other name must match exactly.
			final String where = MediaStore.UNKNOWN_STRING.equals(name)
					? "(album_artist IS NULL OR album_artist='' OR album_artist=?)"
					: "album_artist=?";
			cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
					where + music, args, sortOrder);
		} catch (Exception ex) {
			try {
				cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, fallbackProjection,
						MediaStore.Audio.Media.ARTIST + "=?" + music, args, sortOrder);
			} catch (Exception ex2) {
				cursor = null;
			}
		}
		// An empty result is closed and turned into null, so callers test only for null.
		if (cursor != null && cursor.getCount() == 0) {
			cursor.close();
			cursor = null;
		}
		return cursor;
	}

	/**
	 * The album's _id, or -1.
	 */
	public static long getIdForAlbum(Context context, String album, String artist) {
		// Stays -1 when the query fails or finds no row; with several matches the first row wins.
		long id = -1;
		final Cursor cursor = query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Albums._ID },
				MediaStore.Audio.Albums.ALBUM + "=? AND " + MediaStore.Audio.Albums.ARTIST + "=?",
				new String[] { album, artist }, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				id = cursor.getLong(0);
			cursor.close();
		}
		return id;
	}

	/**
	 * content:// gives the row's file path, file:// its path, a plain path itself; null otherwise.
	 */
	public static String resolvePath(Context context, String uri) {
		final Uri u = Uri.parse(uri);
		final String scheme = u.getScheme();
		if (scheme == null)
			return uri;
		if (ContentResolver.SCHEME_FILE.equals(scheme))
			return u.getPath();
		String path = null;
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			final Cursor cursor = query(context, u, new String[] { MediaStore.Audio.Media.DATA }, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					path = cursor.getString(0);
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * Appends the songs to the playlist after its last member.
	 */
	public static void addToPlaylist(Context context, long[] ids, long playlistId) {
		if (ids == null || ids.length == 0)
			return;
		final ContentResolver resolver = context.getContentResolver();
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		// New members start after the highest play order. Example: existing orders 0 to 4 give
		// base 5, so two new songs get 5 and 6; when the query fails or returns no row, numbering
		// starts at 0.
		int base = 0;
		final Cursor cursor = query(context, uri,
				new String[] { "max(" + MediaStore.Audio.Playlists.Members.PLAY_ORDER + ")" }, null, null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				base = cursor.getInt(0) + 1;
			cursor.close();
		}
		final ContentValues[] values = new ContentValues[ids.length];
		for (int i = 0; i < ids.length; i++) {
			values[i] = new ContentValues(2);
			values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
			values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
		}
		// One bulkInsert writes all new members in a single provider call.
		resolver.bulkInsert(uri, values);
	}

	/**
	 * Takes the songs out of the queue, then deletes their rows and their files.
	 */
	public static void deleteTracks(Context context, long[] list) {
		if (list == null || list.length == 0)
			return;
		// One placeholder per id, bound through args; the same where and args serve both the query
		// and the delete.
		final String where = MediaStore.Audio.Media._ID + " IN ("
				+ FileFolderUtils.makePlaceholders(list.length) + ")";
		final String[] args = new String[list.length];
		for (int i = 0; i < list.length; i++)
			args[i] = String.valueOf(list[i]);
		final Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA }, where, args, null);
		if (cursor == null)
			return;
		// The paths are read before the rows go: a cursor reads its rows only when first moved.
		final ArrayList<String> paths = new ArrayList<String>();
		while (cursor.moveToNext())
			paths.add(cursor.getString(1));
		cursor.close();
		// Every listed id is passed to the queue removal, whether or not it had a row in the
		// query.
		for (long id : list)
			removeQueuePositionById(id);
		context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, args);
		for (String path : paths) {
			// Rows with no stored path are skipped when the files are deleted.
			if (path != null)
				new File(path).delete();
		}
		// A single notification on the media root after the whole batch, not one per song.
		context.getContentResolver().notifyChange(Uri.parse("content://media"), null);
	}

	/**
	 * Marks the song as a ringtone and, once writing settings is allowed, makes it the default.
	 */
	public static void setRingtone(Context context, long id) {
		final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		final ContentValues values = new ContentValues(1);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
		// The ringtone flag is written even when the default ringtone cannot be changed.
		context.getContentResolver().update(uri, values, null, null);
		// Without the write-settings permission only the IS_RINGTONE flag is set.
		if (PermissionUtils.ensureWriteSettingsPermission(context))
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
	}

	/**
	 * The same chooser as TrackContextDialog's send item, for the current track.
	 */
	public static void shareCurrentTrack(Context context) {
		final long id = getCurrentAudioId();
		// -1 means nothing is playing or the service is unbound.
		if (id == -1)
			return;
		final Uri uri = Uri.parse("content://media/external/audio/media/" + id);
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("audio/*");
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		context.startActivity(Intent.createChooser(sendIntent, context.getText(R.string.send_title)));
	}

	// ------------------------------------------------------------------ dialogs

	/**
	 * Picks the current artist or album: enqueue schedules its songs, otherwise its profile opens.
	 */
	public static void showGotoENQDialog(FragmentActivity activity, boolean enqueue) {
		// enqueue selects ENQUEUE mode, otherwise GOTO; the tag differs from the search dialog's.
		NowPlayingPickDialog.newInstance(enqueue ? NowPlayingPickDialog.ENQUEUE : NowPlayingPickDialog.GOTO)
				.show(activity.getSupportFragmentManager(), "fragment_goto_enq");
	}

	/**
	 * Picks the current artist, album or track for an external media search.
	 */
	public static void showSearchDialog(FragmentActivity activity, boolean external) {
		// Always opens in SEARCH mode, under its own fragment tag.
		NowPlayingPickDialog.newInstance(NowPlayingPickDialog.SEARCH)
				.show(activity.getSupportFragmentManager(), "fragment_search_external");
	}

	/**
	 * A ContextMenuDialog over the current track's artist, album and (for search) title.
	 */
	public static final class NowPlayingPickDialog extends ContextMenuDialog {
		/**
		 * Modes travel in the fragment arguments, so they survive the dialog being re-created.
		 */
		static final int GOTO = 0;
		static final int ENQUEUE = 1;
		static final int SEARCH = 2;

		/**
		 * Item ids for the menu entries, read back in OnDialogItemSelected.
		 */
		private static final int ARTIST = 0;
		private static final int ALBUM = 1;
		private static final int TRACK = 2;

		private int mMode;
		private String mArtist;
		private String mAlbum;
		private String mTrack;
		/**
		 * -1 until read from the service; entries that need an id stay hidden while it is -1.
		 */
		private long mArtistId = -1;
		private long mAlbumId = -1;

		/**
		 * A public no-argument constructor lets the framework re-create the fragment, with its
		 * state in the arguments.
		 */
		public NowPlayingPickDialog() {

		}

		static NowPlayingPickDialog newInstance(int mode) {
			final NowPlayingPickDialog fragment = new NowPlayingPickDialog();
			final Bundle arguments = new Bundle();
			arguments.putInt("mode", mode);
			fragment.setArguments(arguments);
			return fragment;
		}

		@Override
		protected void onCreateDialogMenu(List<DialogItem> dialogItems) {
			// Everything is read again from the service each time the menu is built; while unbound
			// the names stay null and no entry is added.
			mMode = getArguments().getInt("mode");
			if (sService != null) {
				try {
					mArtist = sService.getArtistName();
					mAlbum = sService.getAlbumName();
					mTrack = sService.getTrackName();
					mArtistId = sService.getArtistId();
					mAlbumId = sService.getAlbumId();
				} catch (RemoteException ex) { }
			}
			final boolean search = mMode == SEARCH;
			// Goto and enqueue need an id, search only a name. Example: an album name with id -1
			// is listed only in SEARCH mode.
			if (mArtist != null && (search || mArtistId != -1))
				dialogItems.add(new DialogItem(ARTIST, mArtist));
			if (mAlbum != null && (search || mAlbumId != -1))
				dialogItems.add(new DialogItem(ALBUM, mAlbum));
			if (mTrack != null && search)
				dialogItems.add(new DialogItem(TRACK, mTrack));
		}

		@Override
		protected void OnDialogItemSelected(DialogItem dialogItem) {
			// TRACK reaches the final else branch, and only SEARCH mode adds it.
			if (mMode == SEARCH) {
				if (dialogItem.Id == ARTIST)
					NavigationUtils.ExternalSearchArtist(getActivity(), mArtist);
				else if (dialogItem.Id == ALBUM)
					NavigationUtils.ExternalSearchAlbum(getActivity(), mAlbum, mArtist);
				else
					NavigationUtils.ExternalSearchTrack(getActivity(), mArtist, mTrack);
			} else if (mMode == ENQUEUE) {
				// ARTIST schedules the artist's songs; any other item schedules the album's.
				shedulePlayback(getActivity(), dialogItem.Id == ARTIST
						? getSongListForArtist(getActivity(), mArtistId)
						: getSongListForAlbum(getActivity(), mAlbumId));
			} else if (dialogItem.Id == ARTIST) {
				// The ids are passed on as strings.
				NavigationUtils.displayArtist(getActivity(), mArtist, String.valueOf(mArtistId), null);
			} else {
				NavigationUtils.displayAlbum(getActivity(), mAlbum, mArtist, String.valueOf(mAlbumId), null);
			}
		}
	}

	// ------------------------------------------------------------------ misc

	/**
	 * m:ss, or h:mm:ss from one hour.
	 */
	public static String makeTimeString(Context context, long secs) {
		// Example: 125 seconds gives "2:05"; 3725 gives 3725/3600 = 1 hour, 125/60 = 2 minutes and
		// 5 seconds, so "1:02:05".
		if (secs < 3600)
			return String.format("%d:%02d", secs / 60, secs % 60);
		return String.format("%d:%02d:%02d", secs / 3600, secs % 3600 / 60, secs % 60);
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * JELLY_BEAN is API level 16.
	 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasJellyBeanMR2() {
		return Utils.hasJellyBeanMR2();
	}
}
