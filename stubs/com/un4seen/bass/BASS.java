/*
 * Stand-in for BASS (com.un4seen.bass), the native audio engine the player is built on: it is on no
 * package registry. Plain Java, written from this project's calls and nothing more. It plays WAV
 * (uncompressed PCM, 8/16-bit or float, any channels and rate) and MP3 (MPEG audio, decoded by the
 * JLayer library) from a file, an http URL or the caller's file procs, and gives an MP3's ID3v2 tag,
 * or a WAV file's "id3 " chunk, as its ID3v2 tag, as BASS does; other formats fail with BASS's error
 * codes. Push and STREAMPROC streams, syncs, positions and FFT data work for real; effects and their
 * parameters are kept and read back, not applied. The mixer is in BASSmix. Every call is thread-safe
 * (one lock, the class).
 */
package com.un4seen.bass;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class BASS {

	public static final int BASS_ERROR_FILEOPEN = 2;
	public static final int BASS_ERROR_HANDLE = 5;
	public static final int BASS_ERROR_FORMAT = 6;
	public static final int BASS_ERROR_POSITION = 7;
	public static final int BASS_ERROR_ALREADY = 14;
	public static final int BASS_ERROR_NOTAVAIL = 37;
	public static final int BASS_ERROR_FILEFORM = 41;
	public static final int BASS_ERROR_ENDED = 45;

	public static final int BASS_CONFIG_UPDATEPERIOD = 1;
	public static final int BASS_CONFIG_FLOATDSP = 9;
	public static final int BASS_CONFIG_NET_TIMEOUT = 11;
	public static final int BASS_CONFIG_NET_PLAYLIST = 21;
	public static final int BASS_CONFIG_UPDATETHREADS = 24;

	public static final int BASS_SAMPLE_FLOAT = 0x100;
	public static final int BASS_STREAM_DECODE = 0x200000;
	public static final int BASS_POS_BYTE = 0;
	public static final int BASS_DATA_FFT1024 = 0x80000002;
	public static final int BASS_STREAMPROC_END = 0x80000000;
	public static final int STREAMPROC_PUSH = -1;
	public static final int STREAMFILE_BUFFER = 1;
	public static final int BASS_CTYPE_STREAM_OGG = 0x10002;

	public static final int BASS_SYNC_POS = 0;
	public static final int BASS_SYNC_END = 2;
	public static final int BASS_SYNC_META = 4;
	public static final int BASS_SYNC_FREE = 8;
	public static final int BASS_SYNC_OGG_CHANGE = 12;

	public static final int BASS_TAG_ID3V2 = 1;
	public static final int BASS_TAG_OGG = 2;
	public static final int BASS_TAG_META = 5;

	public static final int BASS_ATTRIB_FREQ = 1;
	public static final int BASS_ATTRIB_VOL = 2;
	public static final int BASS_ATTRIB_PAN = 3;
	public static final int BASS_ATTRIB_SRC = 8;

	public static final int BASS_FX_DX8_PARAMEQ = 7;

	public interface SYNCPROC {
		void SYNCPROC(int handle, int channel, int data, Object user);
	}

	public interface STREAMPROC {
		int STREAMPROC(int handle, ByteBuffer buffer, int length, Object user);
	}

	public interface BASS_FILEPROCS {
		void FILECLOSEPROC(Object user);
		long FILELENPROC(Object user);
		int FILEREADPROC(ByteBuffer buffer, int length, Object user);
		boolean FILESEEKPROC(long offset, Object user);
	}

	public static class BASS_CHANNELINFO {
		public int freq, chans, flags, ctype;
	}

	public static class BASS_DX8_PARAMEQ {
		public float fCenter, fBandwidth, fGain;
	}

	public static class Utils {
		public static int LOWORD(int param) {
			return param & 0xffff;
		}

		public static int HIWORD(int param) {
			return (param >> 16) & 0xffff;
		}
	}

	/** BASS keeps its error code per thread. */
	private static final ThreadLocal<Integer> error = new ThreadLocal<Integer>();
	private static final Map<Integer, Chan> channels = new HashMap<Integer, Chan>();
	private static final Map<Integer, Integer> config = new HashMap<Integer, Integer>();
	private static int nextHandle = 1;
	private static boolean initialized;

	static {
		config.put(BASS_CONFIG_NET_TIMEOUT, 5000);
	}

	public static int BASS_ErrorGetCode() {
		final Integer code = error.get();
		return code != null ? code : 0;
	}

	public static int BASS_GetVersion() {
		return 0x02041100;
	}

	public static synchronized boolean BASS_Init(int device, int freq, int flags) {
		// There is no device to open: the caller writes decoded data to its own AudioTrack.
		if (initialized) {
			error.set(BASS_ERROR_ALREADY);
			return false;
		}
		error.set(0);
		return initialized = true;
	}

	public static synchronized boolean BASS_Free() {
		for (Integer handle : new ArrayList<Integer>(channels.keySet())) {
			BASS_StreamFree(handle);
		}
		initialized = false;
		return true;
	}

	public static synchronized boolean BASS_SetConfig(int option, int value) {
		config.put(option, value);
		return true;
	}

	public static synchronized int BASS_GetConfig(int option) {
		final Integer value = config.get(option);
		return value != null ? value : -1;
	}

	public static int BASS_PluginLoad(String file, int flags) {
		// Add-ons are native libraries, which this stand-in cannot load.
		error.set(new File(file).exists() ? BASS_ERROR_FILEFORM : BASS_ERROR_FILEOPEN);
		return 0;
	}

	public static boolean BASS_PluginFree(int handle) {
		// 0 frees all add-ons. None is ever loaded, so any other handle is unknown.
		error.set(handle == 0 ? 0 : BASS_ERROR_HANDLE);
		return handle == 0;
	}

	public static synchronized int BASS_StreamCreate(int freq, int chans, int flags, STREAMPROC proc, Object user) {
		return add(new Proc(freq, chans, flags, proc, user));
	}

	/** The only int proc is STREAMPROC_PUSH: the data comes from BASS_StreamPutData. */
	public static synchronized int BASS_StreamCreate(int freq, int chans, int flags, int proc, Object user) {
		return add(new Push(freq, chans, flags));
	}

	public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
		final FileInputStream in;
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			error.set(BASS_ERROR_FILEOPEN);
			return 0;
		}
		return open(flags, new Source(in, in.getChannel(), null, null));
	}

	public static int BASS_StreamCreateURL(String url, int offset, int flags, Object proc, Object user) {
		final InputStream in;
		try {
			final URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(BASS_GetConfig(BASS_CONFIG_NET_TIMEOUT));
			connection.setReadTimeout(BASS_GetConfig(BASS_CONFIG_NET_TIMEOUT));
			in = connection.getInputStream();
		} catch (IOException e) {
			error.set(BASS_ERROR_FILEOPEN);
			return 0;
		}
		return open(flags, new Source(in, null, null, null));
	}

	public static int BASS_StreamCreateFileUser(int system, int flags, BASS_FILEPROCS procs, Object user) {
		return open(flags, new Source(null, null, procs, user));
	}

	/** Reads the header outside the lock, as it may wait on the network: RIFF/WAVE is a WAV, else MPEG audio. */
	private static int open(int flags, Source src) {
		final byte[] head = new byte[12];
		final int got = src.fill(head, 0, 12);
		final Chan c;
		try {
			c = got == 12 && id(head, 0).equals("RIFF") && id(head, 8).equals("WAVE") ? new Wav(flags, src) : new Mp3(flags, src, head, got);
		} catch (IOException e) {
			// The caller keeps its file procs when the stream is refused, so only own streams close.
			if (src.procs == null) {
				src.release();
			}
			error.set(BASS_ERROR_FILEFORM);
			return 0;
		}
		synchronized (BASS.class) {
			return add(c);
		}
	}

	private static String id(byte[] b, int at) throws IOException {
		return new String(b, at, 4, "US-ASCII");
	}

	public static synchronized int BASS_StreamPutData(int handle, ByteBuffer buffer, int length) {
		final Chan c = chan(handle);
		if (!(c instanceof Push)) {
			error.set(BASS_ERROR_HANDLE);
			return -1;
		}
		final Push push = (Push) c;
		if (push.end) {
			error.set(BASS_ERROR_ENDED);
			return -1;
		}
		final int bytes = length & ~BASS_STREAMPROC_END;
		if (push.queue.length < push.queued + bytes) {
			push.queue = java.util.Arrays.copyOf(push.queue, 2 * (push.queued + bytes));
		}
		buffer.duplicate().get(push.queue, push.queued, bytes);
		push.queued += bytes;
		push.end = (length & BASS_STREAMPROC_END) != 0;
		return push.queued;
	}

	public static synchronized boolean BASS_StreamFree(int handle) {
		final Chan c = chan(handle);
		if (c == null) {
			return false;
		}
		channels.remove(handle);
		if (c.mixer != null) {
			c.mixer.sources.remove(c);
		}
		c.close();
		for (Sync s : c.syncs) {
			if (s.type == BASS_SYNC_FREE) {
				s.proc.SYNCPROC(s.handle, handle, 0, s.user);
			}
		}
		return true;
	}

	public static synchronized boolean BASS_ChannelStop(int handle) {
		// Decoding channels never play on a device, so stopping one only checks its handle.
		return chan(handle) != null;
	}

	/** PCM in the channel's format (16-bit, or float with BASS_SAMPLE_FLOAT), or 512 FFT magnitudes. */
	public static synchronized int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
		final Chan c = chan(handle);
		if (c == null) {
			return -1;
		}
		final boolean fft = length == BASS_DATA_FFT1024;
		final int frames = fft ? 1024 : length / c.frameBytes();
		final float[] data = new float[frames * c.chans];
		final int got = read(c, data, frames);
		if (got < 0) {
			error.set(BASS_ERROR_ENDED);
			return -1;
		}
		// Written from the buffer's position in native (little-endian) order; the position stays.
		final ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		if (fft) {
			for (float v : fft(data, got, c.chans)) {
				out.putFloat(v);
			}
		} else {
			for (int i = 0; i < got * c.chans; i++) {
				if (c.sampleBytes() == 4) {
					out.putFloat(data[i]);
				} else {
					out.putShort((short) Math.max(-32768, Math.min(32767, Math.round(data[i] * 32768))));
				}
			}
		}
		return got * c.frameBytes();
	}

	public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
		final Chan c = chan(handle);
		if (c == null) {
			return -1;
		}
		final long length = c.length();
		if (length < 0) {
			error.set(BASS_ERROR_NOTAVAIL);
		}
		return length;
	}

	public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
		final Chan c = chan(handle);
		return c != null ? c.pos : -1;
	}

	public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
		final Chan c = chan(handle);
		if (c == null) {
			return false;
		}
		final long frame = pos / c.frameBytes();
		if (!c.seek(frame)) {
			error.set(BASS_ERROR_POSITION);
			return false;
		}
		c.pos = frame * c.frameBytes();
		c.ended = c.atEnd = false;
		c.phase = 0;
		return true;
	}

	public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
		final Chan c = chan(handle);
		return c != null ? (long) (pos * c.freq) * c.frameBytes() : -1;
	}

	public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
		final Chan c = chan(handle);
		return c != null ? pos / (double) (c.freq * c.frameBytes()) : -1;
	}

	public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
		final Chan c = chan(handle);
		if (c == null) {
			return false;
		}
		info.freq = c.freq;
		info.chans = c.chans;
		info.flags = c.flags;
		info.ctype = c.ctype;
		return true;
	}

	/** An MP3's ID3v2 tag, or a WAV file's from its "id3 " chunk (before the data), is the only kind of tag there is. */
	public static synchronized Object BASS_ChannelGetTags(int handle, int tags) {
		final Chan c = chan(handle);
		if (tags == BASS_TAG_ID3V2 && c != null && c.id3 != null) {
			return ByteBuffer.wrap(c.id3);
		}
		if (c != null) {
			error.set(BASS_ERROR_NOTAVAIL);
		}
		return null;
	}

	public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
		final Chan c = chan(handle);
		if (c == null) {
			return false;
		}
		c.attribs.put(attrib, value);
		return true;
	}

	public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
		final Chan c = chan(handle);
		if (c == null) {
			return 0;
		}
		final Sync sync = new Sync(nextHandle++, type, param, proc, user);
		c.syncs.add(sync);
		return sync.handle;
	}

	public static synchronized boolean BASS_ChannelRemoveSync(int handle, int sync) {
		final Chan c = chan(handle);
		if (c == null) {
			return false;
		}
		for (Sync s : c.syncs) {
			if (s.handle == sync) {
				return c.syncs.remove(s);
			}
		}
		error.set(BASS_ERROR_HANDLE);
		return false;
	}

	public static synchronized int BASS_ChannelSetFX(int handle, int type, int priority) {
		final Chan c = chan(handle);
		if (c == null) {
			return 0;
		}
		final int fx = nextHandle++;
		c.fx.put(fx, new HashMap<String, Object>());
		return fx;
	}

	public static synchronized boolean BASS_ChannelRemoveFX(int handle, int fx) {
		final Chan c = chan(handle);
		if (c == null || c.fx.remove(fx) == null) {
			error.set(BASS_ERROR_HANDLE);
			return false;
		}
		return true;
	}

	/** Keeps the struct's public fields by name. */
	public static synchronized boolean BASS_FXSetParameters(int handle, Object params) {
		final Map<String, Object> values = fx(handle);
		if (values == null) {
			return false;
		}
		try {
			for (Field f : params.getClass().getFields()) {
				values.put(f.getName(), f.get(params));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return true;
	}

	/** Copies the kept fields back; fields never set keep the struct's defaults. */
	public static synchronized boolean BASS_FXGetParameters(int handle, Object params) {
		final Map<String, Object> values = fx(handle);
		if (values == null) {
			return false;
		}
		try {
			for (Field f : params.getClass().getFields()) {
				if (values.containsKey(f.getName())) {
					f.set(params, values.get(f.getName()));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return true;
	}

	private static Map<String, Object> fx(int handle) {
		for (Chan c : channels.values()) {
			if (c.fx.containsKey(handle)) {
				error.set(0);
				return c.fx.get(handle);
			}
		}
		error.set(BASS_ERROR_HANDLE);
		return null;
	}

	static void setError(int code) {
		error.set(code);
	}

	/** Callers hold the lock. */
	static Chan chan(int handle) {
		final Chan c = channels.get(handle);
		error.set(c != null ? 0 : BASS_ERROR_HANDLE);
		return c;
	}

	static int add(Chan c) {
		if (c.freq <= 0 || c.chans <= 0) {
			error.set(BASS_ERROR_FORMAT);
			return 0;
		}
		c.handle = nextHandle++;
		channels.put(c.handle, c);
		error.set(0);
		return c.handle;
	}

	/**
	 * Decodes up to count frames of c into out as interleaved floats and fires the syncs that this
	 * passes: POS when the byte position goes past its param, END when the data runs out. Returns
	 * the frames read, 0 when none is ready yet, -1 once the channel has ended.
	 */
	static int read(Chan c, float[] out, int count) {
		if (c.ended) {
			return -1;
		}
		final int got = c.decode(out, count);
		final long from = c.pos;
		c.pos += (long) got * c.frameBytes();
		for (Sync s : new ArrayList<Sync>(c.syncs)) {
			if (s.type == BASS_SYNC_POS && s.param >= from && s.param < c.pos || s.type == BASS_SYNC_END && c.atEnd) {
				s.proc.SYNCPROC(s.handle, c.handle, 0, s.user);
			}
		}
		c.ended = c.atEnd;
		return got == 0 && c.ended ? -1 : got;
	}

	/** Little-endian 8-bit unsigned, 16-bit signed or 32-bit float samples to floats. */
	static void unpack(ByteBuffer in, int sampleBytes, float[] out, int count) {
		in.order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < count; i++) {
			out[i] = sampleBytes == 4 ? in.getFloat(4 * i) : sampleBytes == 2 ? in.getShort(2 * i) / 32768f : ((in.get(i) & 0xff) - 128) / 128f;
		}
	}

	/** Hann-windowed 1024-point FFT of the mono mix; a full-scale sine gives about 1 in its bin. */
	private static float[] fft(float[] data, int frames, int chans) {
		final int n = 1024;
		final double[] re = new double[n], im = new double[n];
		for (int i = 0; i < frames; i++) {
			double sum = 0;
			for (int ch = 0; ch < chans; ch++) {
				sum += data[i * chans + ch];
			}
			re[i] = sum / chans * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / n));
		}
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) {
				j ^= bit;
			}
			j ^= bit;
			if (i < j) {
				final double t = re[i];
				re[i] = re[j];
				re[j] = t;
			}
		}
		for (int len = 2; len <= n; len <<= 1) {
			for (int i = 0; i < n; i += len) {
				for (int k = 0; k < len / 2; k++) {
					final double wr = Math.cos(-2 * Math.PI * k / len), wi = Math.sin(-2 * Math.PI * k / len);
					final int p = i + k, q = p + len / 2;
					final double xr = re[q] * wr - im[q] * wi, xi = re[q] * wi + im[q] * wr;
					re[q] = re[p] - xr;
					im[q] = im[p] - xi;
					re[p] += xr;
					im[p] += xi;
				}
			}
		}
		final float[] res = new float[n / 2];
		for (int k = 0; k < n / 2; k++) {
			res[k] = (float) (Math.hypot(re[k], im[k]) * 4 / n);
		}
		return res;
	}

	private static final class Sync {
		final int handle, type;
		final long param;
		final SYNCPROC proc;
		final Object user;

		Sync(int handle, int type, long param, SYNCPROC proc, Object user) {
			this.handle = handle;
			this.type = type;
			this.param = param;
			this.proc = proc;
			this.user = user;
		}
	}

	/** A channel. pos counts the bytes handed out, in the channel's own format. */
	abstract static class Chan {
		int handle, freq, chans, ctype;
		final int flags;
		long pos;
		boolean ended, atEnd;
		final List<Sync> syncs = new ArrayList<Sync>();
		final Map<Integer, Float> attribs = new HashMap<Integer, Float>();
		final Map<Integer, Map<String, Object>> fx = new HashMap<Integer, Map<String, Object>>();
		/** As a source of a BASSmix mixer: its mixer flags, volume envelope and resampling phase. */
		BASSmix.Mix mixer;
		int mixFlags;
		BASSmix.BASS_MIXER_NODE[] envelope;
		long envelopePos;
		double phase;
		/** A file stream's ID3v2 tag. */
		byte[] id3;

		Chan(int freq, int chans, int flags, int ctype) {
			this.freq = freq;
			this.chans = chans;
			this.flags = flags;
			this.ctype = ctype;
		}

		final int sampleBytes() {
			return (flags & BASS_SAMPLE_FLOAT) != 0 ? 4 : 2;
		}

		final int frameBytes() {
			return chans * sampleBytes();
		}

		final float attrib(int which, float unset) {
			final Float value = attribs.get(which);
			return value != null ? value : unset;
		}

		/** Puts up to count frames into out; sets atEnd once no more will come. */
		abstract int decode(float[] out, int count);

		long length() {
			return -1;
		}

		/** Streams without a file can only restart, at 0. */
		boolean seek(long frame) {
			return frame == 0;
		}

		void close() {
			// nothing of its own to release
		}
	}

	/** STREAMPROC_PUSH stream: plays the queued bytes, ends after BASS_STREAMPROC_END is pushed. */
	private static final class Push extends Chan {
		byte[] queue = new byte[0];
		int queued;
		boolean end;

		Push(int freq, int chans, int flags) {
			super(freq, chans, flags, 0x10000);
		}

		@Override
		int decode(float[] out, int count) {
			final int got = Math.min(count, queued / frameBytes()), bytes = got * frameBytes();
			unpack(ByteBuffer.wrap(queue), sampleBytes(), out, got * chans);
			queued -= bytes;
			System.arraycopy(queue, bytes, queue, 0, queued);
			atEnd = end && queued == 0;
			return got;
		}

		@Override
		boolean seek(long frame) {
			// Position 0 empties the queue.
			if (frame != 0) {
				return false;
			}
			queued = 0;
			end = false;
			return true;
		}
	}

	/** Stream whose data comes from the caller's STREAMPROC. */
	private static final class Proc extends Chan {
		private final STREAMPROC proc;
		private final Object user;

		Proc(int freq, int chans, int flags, STREAMPROC proc, Object user) {
			super(freq, chans, flags, 0x10000);
			this.proc = proc;
			this.user = user;
		}

		@Override
		int decode(float[] out, int count) {
			final ByteBuffer buffer = ByteBuffer.allocateDirect(count * frameBytes()).order(ByteOrder.LITTLE_ENDIAN);
			final int res = proc.STREAMPROC(handle, buffer, buffer.capacity(), user);
			final int got = Math.min(count, (res & ~BASS_STREAMPROC_END) / frameBytes());
			unpack(buffer, sampleBytes(), out, got * chans);
			atEnd = (res & BASS_STREAMPROC_END) != 0;
			return got;
		}
	}

	/** Where a file stream's bytes come from: a file, a URL stream or the caller's file procs. */
	private static final class Source extends InputStream {
		private final InputStream in;
		final FileChannel file;
		final BASS_FILEPROCS procs;
		private final Object user;

		Source(InputStream in, FileChannel file, BASS_FILEPROCS procs, Object user) {
			this.in = in;
			this.file = file;
			this.procs = procs;
			this.user = user;
		}

		@Override
		public int read() throws IOException {
			final byte[] b = new byte[1];
			return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
		}

		/** One read; a proc's 0 or -1 is the end. */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			final int res = procs != null ? procs.FILEREADPROC(ByteBuffer.wrap(b, off, len), len, user) : in.read(b, off, len);
			return res > 0 ? res : -1;
		}

		/** Reads until len bytes or the end; a read error ends the data like its end does. */
		int fill(byte[] b, int off, int len) {
			int got = 0;
			try {
				while (got < len) {
					final int res = read(b, off + got, len - got);
					if (res <= 0) {
						break;
					}
					got += res;
				}
			} catch (IOException e) {
				// the data ends here
			}
			return got;
		}

		/** Only files and procs that can seek go back. */
		boolean seek(long at) {
			try {
				if (file != null) {
					file.position(at);
					return true;
				}
			} catch (IOException e) {
				return false;
			}
			return procs != null && procs.FILESEEKPROC(at, user);
		}

		/** Not close(): a SequenceInputStream closes what it has read to the end. */
		void release() {
			if (procs != null) {
				procs.FILECLOSEPROC(user);
			} else {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to release
				}
			}
		}
	}

	/** RIFF/WAVE with PCM 8/16-bit or IEEE float data; open has read its first 12 bytes. */
	private static final class Wav extends Chan {
		private final Source src;
		private long dataStart, frames;
		private int bytesPerSample;

		Wav(int flags, Source src) throws IOException {
			super(0, 0, flags, 0);
			this.src = src;
			final byte[] head = new byte[8];
			final ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			int format = 0;
			dataStart = 12;
			while (true) {
				if (src.fill(head, 0, 8) < 8) {
					throw new IOException("no data chunk");
				}
				final long size = h.getInt(4) & 0xffffffffL;
				dataStart += 8;
				if (id(head, 0).equals("data")) {
					frames = chans > 0 && bytesPerSample > 0 ? size / (chans * bytesPerSample) : 0;
					break;
				}
				// Chunks are padded to an even size.
				final byte[] body = new byte[(int) ((size + 1) & ~1L)];
				if (src.fill(body, 0, body.length) < body.length) {
					throw new IOException("truncated chunk");
				}
				dataStart += body.length;
				if (id(head, 0).equalsIgnoreCase("id3 ")) {
					id3 = body;
				}
				if (id(head, 0).equals("fmt ")) {
					final ByteBuffer f = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
					format = f.getShort(0) & 0xffff;
					chans = f.getShort(2) & 0xffff;
					freq = f.getInt(4);
					bytesPerSample = (f.getShort(14) & 0xffff) / 8;
					// WAVE_FORMAT_EXTENSIBLE names the real format in its sub-format GUID.
					if (format == 0xfffe && size >= 26) {
						format = f.getShort(24) & 0xffff;
					}
				}
			}
			if (!(format == 1 && (bytesPerSample == 1 || bytesPerSample == 2) || format == 3 && bytesPerSample == 4) || chans == 0 || freq <= 0) {
				throw new IOException("not PCM");
			}
			ctype = format == 3 ? 0x50003 : 0x50001;
		}

		@Override
		int decode(float[] out, int count) {
			final int want = (int) Math.min(count, frames - pos / frameBytes()), block = chans * bytesPerSample;
			final byte[] raw = new byte[want * block];
			final int got = src.fill(raw, 0, raw.length) / block;
			unpack(ByteBuffer.wrap(raw), bytesPerSample, out, got * chans);
			atEnd = got < count;
			return got;
		}

		@Override
		long length() {
			return frames * frameBytes();
		}

		@Override
		boolean seek(long frame) {
			return frame <= frames && src.seek(dataStart + frame * chans * bytesPerSample);
		}

		@Override
		void close() {
			src.release();
		}
	}

	/**
	 * MPEG audio (an MP3, with or without an ID3v2 tag in front), decoded by JLayer. A file's length
	 * is counted once, frame by frame, without decoding; a file seeks by starting again.
	 */
	private static final class Mp3 extends Chan {
		private final Source src;
		/** Where the frames start, after the tag. */
		private final int audio;
		private Bitstream bits;
		private Decoder decoder;
		/** The frame read and not yet decoded; null at the end. */
		private Header header;
		private long frames, skip;
		private short[] pcm;
		private int at, left;

		/** head holds the first got bytes, which open has read already. */
		Mp3(int flags, Source src, byte[] head, int got) throws IOException {
			super(0, 0, flags, 0);
			this.src = src;
			if (got == 12 && id(head, 0).startsWith("ID3")) {
				// The tag's size takes 7 bits a byte and leaves out its 10-byte header.
				id3 = Arrays.copyOf(head, 10 + (head[6] << 21 | head[7] << 14 | head[8] << 7 | head[9]));
				if (src.fill(id3, 12, id3.length - 12) < id3.length - 12) {
					throw new IOException("truncated tag");
				}
			} else if (got < 2 || head[0] != -1 || (head[1] & 0xe0) != 0xe0) {
				throw new IOException("not MPEG audio");
			}
			audio = id3 != null ? id3.length : 0;
			final int start = Math.min(audio, got);
			restart(new SequenceInputStream(new ByteArrayInputStream(head, start, got - start), src));
			if (header == null) {
				throw new IOException("no MPEG audio frame");
			}
			freq = header.frequency();
			chans = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
			// BASS_CTYPE_STREAM_MP1, MP2 or MP3
			ctype = 0x10002 + header.layer();
			if (src.file != null) {
				for (; header != null; header = frame()) {
					frames += samples(header);
					bits.closeFrame();
				}
				src.seek(audio);
				restart(src);
			}
		}

		private void restart(InputStream in) {
			bits = new Bitstream(in);
			decoder = new Decoder();
			left = 0;
			header = frame();
		}

		private Header frame() {
			try {
				return bits.readFrame();
			} catch (BitstreamException e) {
				return null;
			}
		}

		private static int samples(Header h) {
			return h.layer() == 1 ? 384 : h.layer() == 3 && h.version() != Header.MPEG1 ? 576 : 1152;
		}

		@Override
		int decode(float[] out, int count) {
			int got = 0;
			while (got < count && (left > 0 || next())) {
				final int n = Math.min(count - got, left);
				for (int i = 0; i < n * chans; i++) {
					out[got * chans + i] = pcm[at + i] / 32768f;
				}
				got += n;
				at += n * chans;
				left -= n;
			}
			atEnd = got < count;
			return got;
		}

		/** Decodes the next frame into pcm, less the samples before a seek's position; false at the end. */
		private boolean next() {
			if (header == null) {
				return false;
			}
			final int drop = (int) Math.min(skip, samples(header));
			final SampleBuffer b;
			try {
				b = (SampleBuffer) decoder.decodeFrame(header, bits);
			} catch (DecoderException e) {
				header = null;
				return false;
			}
			bits.closeFrame();
			header = frame();
			pcm = b.getBuffer();
			skip -= drop;
			at = drop * chans;
			// A frame whose bit reservoir was skipped gives no samples.
			left = Math.max(0, b.getBufferLength() / chans - drop);
			return true;
		}

		@Override
		long length() {
			return src.file != null ? frames * frameBytes() : -1;
		}

		/** Whole frames before the position are skipped undecoded, but for the last two, which fill the bit reservoir. */
		@Override
		boolean seek(long frame) {
			if (frame > frames || !src.seek(audio)) {
				return false;
			}
			restart(src);
			for (skip = frame; header != null && 3 * samples(header) <= skip; header = frame()) {
				skip -= samples(header);
				bits.closeFrame();
			}
			return true;
		}

		@Override
		void close() {
			src.release();
		}
	}
}
