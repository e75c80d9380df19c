/*
 * Opens network streams for BASS. On Marshmallow and later, https URLs are fetched with Java's
 * URLConnection and fed to BASS through these file callbacks as a buffered, non-seekable user
 * stream. All other URLs go straight to BASS_StreamCreateURL. In either case a return of 0 means
 * failure, and the caller reads the BASS error code.
 */
package com.ellevik.newplayer.audio.myplayer;

import android.util.Log;
import android.webkit.URLUtil;

import com.ellevik.newplayer.classes.Utils;
import com.un4seen.bass.BASS;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

final class UrlUserProcCompat implements BASS.BASS_FILEPROCS {

	private final URLConnection connection;
	private final InputStream stream;
	private final int contentLength;

	private UrlUserProcCompat(URLConnection connection) throws IOException {
		this.connection = connection;
		// An unknown length (-1) is reported to BASS as 0.
		this.contentLength = Math.max(0, connection.getContentLength());
		this.stream = new BufferedInputStream(connection.getInputStream(), NET_BUFFER_SIZE);
		this.temp = new byte[NET_BUFFER_SIZE];
	}

	@Override
	public void FILECLOSEPROC(Object user) {
		closeStreamSilently(stream);
		disconnectSilently(connection);
	}

	@Override
	public long FILELENPROC(Object user) {
		return contentLength;
	}

	@Override
	public int FILEREADPROC(ByteBuffer buffer, int length, Object user) {
		// Fills the request in chunks of at most NET_BUFFER_SIZE through temp. For example, a
		// 4096-byte request needs at least four reads, more if a read returns less. At end of
		// input it returns the bytes gathered so far, and every later call returns -1.
		if (!EOS) {
			int red = 0;
			while (red < length) {
				try {
					int toread = Math.min(length - red, NET_BUFFER_SIZE);
					int res = stream.read(temp, 0, toread);
					if (res < 0) {
						EOS = true;
						return red;
					}
					buffer.put(temp, 0, res);
					red += res;
				} catch (IOException e) {
					Log.i(LOG_TAG, "FILEREADPROC: " + e);
					// A network error is reported to BASS as -1; the bytes already put into the
					// buffer in this call are not counted.
					return -1;
				}
			}
			return red;
		}
		return -1;
	}

	@Override
	public boolean FILESEEKPROC(long offset, Object user) {
		// Seeking is always refused, matching the buffered stream mode used below.
		return false;
	}

	private boolean EOS = false;
	private final byte[] temp;

	private static final int NET_BUFFER_SIZE = 1024;
	private static final String LOG_TAG = "UrlUserProcCompat";

	public static final int createUrlUserCompat(String URLString, int flags) throws IOException {

		if (Utils.hasMarshmallow() && URLUtil.isHttpsUrl(URLString)) {
			return createUrlUser(URLString, flags);
		} else {
			return BASS.BASS_StreamCreateURL(URLString, 0, flags, null, null);
		}

	}

	private static final int createUrlUser(String URLString, int flags) throws IOException {

		final URLConnection connect = new URL(URLString).openConnection();

		// The connect and read timeouts are taken from BASS's network timeout, so both paths
		// share one setting.
		connect.setConnectTimeout(BASS.BASS_GetConfig(BASS.BASS_CONFIG_NET_TIMEOUT));
		connect.setReadTimeout(BASS.BASS_GetConfig(BASS.BASS_CONFIG_NET_TIMEOUT));
		if (connect instanceof HttpURLConnection) {
			((HttpURLConnection) connect).setInstanceFollowRedirects(true);
		}

		connect.connect();

		UrlUserProcCompat proc;
		try {
			proc = new UrlUserProcCompat(connect);
		} catch (IOException connErr) {
			disconnectSilently(connect);
			throw connErr;
		}
		int res = BASS.BASS_StreamCreateFileUser(BASS.STREAMFILE_BUFFER, flags, proc, null);
		if (res == 0) {
			// When BASS rejects the stream, it will not call the close callback, so the stream and
			// connection are closed here and 0 is returned.
			proc.FILECLOSEPROC(null);
		}
		return res;
	}

	private static final void disconnectSilently(
			final URLConnection connection) {
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).disconnect();
		}
	}

	private static final void closeStreamSilently(final InputStream stream) {
		try {
			stream.close();
		} catch (IOException e) {
			// do nothing
		}
	}


}
