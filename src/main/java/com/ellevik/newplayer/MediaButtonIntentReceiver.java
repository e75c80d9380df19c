package com.ellevik.newplayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.ellevik.newplayer.classes.ClickResolver;

/**
 * Media keys before Lollipop (RemoteControlsLegacy registers it); from Lollipop on the media session
 * gets them. The headset button is decoded like RemoteControlsModern does: a single click toggles
 * play and pause, a double click plays and skips forward, a long press plays and goes back. Every
 * key becomes a command sent to the service.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

	private static final String SERVICECMD = "com.ellevik.newplayer.musicservicecommand.";

	/** Static, because a new receiver object handles each key event. */
	private static final ClickResolver sResolver = new ClickResolver();

	@Override
	public void onReceive(Context context, Intent intent) {
		final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null) {
			return;
		}
		final boolean down = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
		String command = null;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			switch (sResolver.resolveClickType(event)) {
			case ClickResolver.SINGLE:
				command = "togglepause";
				break;
			case ClickResolver.DOUBLE:
				sendCommand(context, "play");
				command = "next";
				break;
			case ClickResolver.LONG:
				sendCommand(context, "play");
				command = "previous";
				break;
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			command = down ? "next" : null;
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			command = down ? "previous" : null;
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			command = down ? "stop" : null;
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			command = down ? "play" : null;
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			command = down ? "pause" : null;
			break;
		default:
			return;
		}
		if (command != null) {
			sendCommand(context, command);
		}
		// Every media key is ours, its down and up events alike.
		if (isOrderedBroadcast()) {
			abortBroadcast();
		}
	}

	private static void sendCommand(Context context, String command) {
		final Intent i = new Intent(SERVICECMD + command);
		i.setComponent(new ComponentName(context, MediaPlaybackService.class));
		context.startService(i);
	}
}
