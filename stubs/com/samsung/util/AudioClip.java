package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the phone maker's sound class (not available off the phone). It hands the clip
 * to javax.microedition.media and stays silent where that has no data or no sound device.
 */
public class AudioClip {
	private Player player;

	/** type 3 is MIDI; the other types are played as MIDI too. */
	public AudioClip(int type, byte[] data, int offset, int length) {
		if (data == null || length <= 0)
			return;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data, offset, length), "audio/midi");
			player.realize();
		} catch (Throwable e) {
			player = null;
		}
	}

	/** loop 0 plays endlessly, else that many times; volume 0..5. */
	public void play(int loop, int volume) {
		if (player == null)
			return;
		try {
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loop == 0 ? -1 : loop);
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volume * 20);
			player.start();
		} catch (Throwable e) {
		}
	}

	public void stop() {
		if (player == null)
			return;
		try {
			player.stop();
		} catch (Throwable e) {
		}
	}
}
