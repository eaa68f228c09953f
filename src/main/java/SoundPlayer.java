import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound resource through MMAPI. Where no player can be made or started, for example on
 * a machine with no audio device, the game goes on silently.
 */
public final class SoundPlayer {
	private String name;
	private String mimeType;
	private Player player;

	public SoundPlayer(String name, String mimeType) {
		this.name = name;
		this.mimeType = mimeType;
	}

	public void play(boolean loop) {
		try {
			// The first play builds and prefetches the player. Later plays rewind that same
			// player.
			if (player == null) {
				InputStream in = getClass().getResourceAsStream("/" + name);
				player = Manager.createPlayer(in, mimeType);
				player.realize();
				player.prefetch();
			} else {
				player.stop();
				player.setMediaTime(0L);
			}
			// -1 repeats until stop.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Throwable e1) {
			// no sound on this device
			player = null;
		}
	}

	public void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Throwable e1) {
			// The player is dropped after a failed stop, and the next play builds a new one.
			player = null;
		}
	}
}
