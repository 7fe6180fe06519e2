/*
 * Fire-and-forget playback of a raw resource through a fresh MediaPlayer bound to the application
 * context.
 */
package com.calnoza.android.util;

import android.media.MediaPlayer;

import com.calnoza.android.CalnozaApplication;

public class SoundPlayer {

	/**
	 * Plays a raw sound once with the application context, so it works from a receiver too. Each
	 * call has its own player, released when the sound ends.
	 */
	public static void playMusic(int rawId) {
		MediaPlayer player = MediaPlayer.create(CalnozaApplication.getContext(), rawId);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Only a local variable holds the player, so this callback is the one place its
				// resources are freed.
				mp.release();
			}
		});
		player.start();
	}

}
