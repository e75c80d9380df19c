package com.ellevik.newplayer;

import com.ellevik.newplayer.musiclibrary.MusicPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: runs the program in Robolectric, its host, with the library read from the folder given by
 * -Dmusic=/path (Artist/Album/NN Title.wav; a small generated folder when none is given), and prints what the
 * screen shows. mvn -q test -Dtest=StartApp -Dmusic=/path/to/folder
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		String music = System.getProperty("music");
		AppHost host = new AppHost(music == null || music.isEmpty() ? null : new File(music));
		MusicPlayerActivity activity = host.launch().get();
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			host.idle();
			Thread.sleep(50);
		}
		System.out.println("=== The screen of " + activity.getClass().getSimpleName() + ":");
		System.out.println(AppHost.screen(activity));
	}
}
