package com.ellevik.newplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellevik.newplayer.cache.CurrentArtworkLoader;
import com.ellevik.newplayer.cache.ImageFetcher;
import com.ellevik.newplayer.classes.MusicUtils;
import com.ellevik.newplayer.coverart.CoverArtWorkerService;
import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;
import com.ellevik.newplayer.settings.PrefsHolder;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.media.MediaStoreProvider;

/**
 * The host's part, which Robolectric does not do by itself: the media provider filled from a music folder, the real
 * MediaPlaybackService created and handed to bind requests, started-service intents delivered to their services,
 * the storage and overlay permissions granted, and the app's own activities launched.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final File music;
	public MediaPlaybackService service;
	private ServiceController<MediaPlaybackService> serviceController;
	private int startId;

	/** music: a folder laid out Artist/Album/NN Title.wav, or null for a small generated one. */
	public AppHost(File music) throws IOException {
		freshProcess();
		ShadowAudioTrack.addAudioDataListener(REAL_TIME);
		this.music = music != null ? music : sampleMusic(Files.createTempDirectory("music").toFile());
		// the folder a device unpacks the app's native libraries to (the engine loads its plug-ins from there)
		app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("lib").toString();
		// a device calls onServiceDisconnected only when the service's process dies, never on unbinding
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowSettings.setCanDrawOverlays(true);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		MediaStoreProvider.scan(app, this.music);
		serviceController = Robolectric.buildService(MediaPlaybackService.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
				service.onBind(new Intent(app, MediaPlaybackService.class)));
	}

	public ActivityController<MusicPlayerActivity> launch() {
		ActivityController<MusicPlayerActivity> c = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		idle();
		return c;
	}

	/** Runs what is due on the main thread and hands started-service intents to their services. */
	public void idle() {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String cls = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
				if (cls.equals(MediaPlaybackService.class.getName()))
					service.onStartCommand(intent, 0, ++startId);
				else if (cls.equals(CoverArtWorkerService.class.getName()))
					Robolectric.buildService(CoverArtWorkerService.class, intent).create().startCommand(0, ++startId);
			}
		}
	}

	/** Idles until the condition holds (background loaders and the player run on their own threads). */
	public void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, false);
	}

	/**
	 * With clockRuns, the device's clock moves on as the wall clock does while waiting (the engine's fades run on it);
	 * else it moves only when a test moves it.
	 */
	public void waitFor(Callable<Boolean> condition, boolean clockRuns) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
			if (clockRuns)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** The texts of the shown TextViews below a view, one a line. */
	public static String screen(View v) {
		StringBuilder sb = new StringBuilder();
		dump(v, sb);
		return sb.toString();
	}

	public static String screen(Activity a) {
		return screen(a.getWindow().getDecorView());
	}

	private static void dump(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), sb);
	}

	public void destroy() {
		serviceController.destroy();
		ShadowAudioTrack.removeAudioDataListener(REAL_TIME);
	}

	/** A device's audio output takes the samples at the rate it plays them. */
	private static final ShadowAudioTrack.OnAudioDataWrittenListener REAL_TIME = (track, data, format) -> {
		try {
			Thread.sleep(data.length * 1000L / format.getFrameSizeInBytes() / format.getSampleRate());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	};

	/** Each start is a new process: Robolectric keeps the app's static state from one test to the next. */
	private static void freshProcess() {
		for (Class<?> c : new Class<?>[] {PrefsHolder.class, CurrentArtworkLoader.class, ImageFetcher.class,
				NetRadioProvider.class, MediaAppWidgetProvider4x1.class, MediaAppWidgetProvider4x2.class})
			ReflectionHelpers.setStaticField(c, "sInstance", null);
		MusicUtils.sService = null;
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(MusicUtils.class, "sConnectionMap").clear();
		ReflectionHelpers.setStaticField(MusicUtils.class, "sStartedScreens", 0);
		ReflectionHelpers.setStaticField(MusicUtils.class, "sNavigatingInside", false);
	}

	/** Two artists, three albums, five short songs. */
	public static File sampleMusic(File dir) throws IOException {
		String[] songs = {"Alpha Band/First Light/01 Morning.wav", "Alpha Band/First Light/02 Noon.wav",
				"Alpha Band/Second Wind/01 Evening.wav", "Beta Quartet/Strings/01 Allegro.wav",
				"Beta Quartet/Strings/02 Adagio.wav"};
		for (int i = 0; i < songs.length; i++)
			writeWav(new File(dir, songs[i]), 220 * (i + 1), 3);
		return dir;
	}

	/** About five seconds of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) with the given tags. */
	public static void writeMp3(File mp3, ID3v2 v2, ID3v1 v1) throws Exception {
		mp3.getParentFile().mkdirs();
		File raw = new File(mp3.getPath() + ".raw");
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0x44;
		FileOutputStream out = new FileOutputStream(raw);
		for (int i = 0; i < 200; i++)
			out.write(frame);
		out.close();
		Mp3File file = new Mp3File(raw.getPath());
		file.setId3v2Tag(v2);
		file.setId3v1Tag(v1);
		file.save(mp3.getPath());
		raw.delete();
	}

	/** Puts an ID3v2 tag into a WAV file as an "id3 " chunk before its data. */
	public static void addId3(File wav, byte[] id3) throws IOException {
		byte[] b = Files.readAllBytes(wav.toPath());
		ByteBuffer out = ByteBuffer.allocate(b.length + 8 + id3.length + id3.length % 2).order(ByteOrder.LITTLE_ENDIAN);
		out.put(b, 0, 36).put("id3 ".getBytes("US-ASCII")).putInt(id3.length).put(id3);
		out.position(out.position() + id3.length % 2);
		out.put(b, 36, b.length - 36).putInt(4, out.capacity() - 8);
		Files.write(wav.toPath(), out.array());
	}

	/** A mono 16-bit 8 kHz PCM WAV file holding a sine tone. */
	public static void writeWav(File f, int hz, int seconds) throws IOException {
		f.getParentFile().mkdirs();
		int rate = 8000, n = rate * seconds;
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		try {
			out.writeBytes("RIFF");
			out.writeInt(Integer.reverseBytes(36 + n * 2));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeInt(Integer.reverseBytes(rate));
			out.writeInt(Integer.reverseBytes(rate * 2));
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(n * 2));
			for (int i = 0; i < n; i++)
				out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate))));
		} finally {
			out.close();
		}
	}
}
