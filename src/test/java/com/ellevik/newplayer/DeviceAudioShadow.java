package com.ellevik.newplayer;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** The host's audio device: Robolectric's AudioTrack reports no output sample rate; a device reports 44.1 kHz. */
@Implements(AudioTrack.class)
public class DeviceAudioShadow extends ShadowAudioTrack {
	@Implementation
	protected static int native_get_output_sample_rate(int streamType) {
		return 44100;
	}
}
