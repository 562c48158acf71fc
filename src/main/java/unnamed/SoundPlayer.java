/*
 * Wraps MMAPI: load builds, realizes and prefetches a MIDI Player from bytes into a slot, play
 * starts one slot, stop and stopLoop halt them, and setVolume spreads one level over every loaded
 * slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI player per slot. Slot 0 is the menu tune and loops until stopped.
 */
public final class SoundPlayer {

	public Player[] players;

	private int volume;

	public SoundPlayer(int count, int level) {

		players = new Player[count];
		volume = level;
	}

	public final void load(byte[] data, int slot) {

		try {
			players[slot] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			players[slot].realize();
			players[slot].prefetch();

			if (slot == 0) {

				// In MMAPI a loop count of -1 repeats without end.
				players[slot].setLoopCount(-1);
			}
			// Applies the kept level to every slot again, so the new player starts at the current
			// volume.
			setVolume(volume);

		} catch (Exception e) {

			System.out.println("sound " + e);
		}
	}

	public final void setVolume(int level) {

		volume = level;

		for (int i = 0; i < players.length; i++) {

			// Empty slots and players that offer no volume control are passed over.
			VolumeControl control = players[i] == null ? null : (VolumeControl) players[i].getControl("VolumeControl");

			if (control != null) {

				control.setLevel(level);
			}
		}
	}

	public final void play(int slot) {

		try {
			players[slot].start();

		} catch (Exception e) {

			System.out.println("sound " + e);
		}
	}

	public final void stop() {

		for (int i = 0; i < players.length; i++) {

			stopLoop(i);
		}
	}

	public final void stopLoop(int slot) {

		try {
			players[slot].stop();

		} catch (Exception e) {

			System.out.println("sound " + e);
		}
	}
}
