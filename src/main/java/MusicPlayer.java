import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music over an MMAPI Player. Where no player can be made, the game stays silent.
 */
public final class MusicPlayer {

	private Player player = null;
	int loopCount = 1;
	/** The volume it plays at, 0 while stopped. */
	int volume = 0;

	MusicPlayer(String path) {
		try {
			// Any failure, such as no MIDI support, leaves player null, and every later call then
			// does nothing.
			player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			player.realize();
		} catch (Throwable e) {
			player = null;
		}
	}

	void setLoopCount(int count) {
		loopCount = count;
	}

	void play(int level) {
		stop();
		// Set even without a player, so volume always shows the requested level.
		volume = level;
		if (player != null) {
			try {
				player.setLoopCount(loopCount);
				VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
				if (control != null) {
					control.setLevel(level);
				}
				player.start();
			} catch (Throwable e) {
			}
		}
	}

	void stop() {
		volume = 0;
		if (player != null) {
			try {
				player.stop();
			} catch (Throwable e) {
			}
		}
	}
}
