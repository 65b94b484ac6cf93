import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Boots GameMIDlet headless for each test, stops its loop thread and runs the frames itself.
 */
public abstract class GameHarness {

	private static int boots = 0;
	static String requestedUrl = null;

	static {
		// The emulator reports a platformRequest only as a message. This listener takes the URL
		// from its text and wakes waitForUrl.
		Message.addListener((level, title, text, error) -> {
			String prefix = "MIDlet requests that the device handle the following URL: ";
			if (text != null && text.startsWith(prefix)) {
				synchronized (GameHarness.class) {
					requestedUrl = text.substring(prefix.length());
					GameHarness.class.notifyAll();
				}
			}
		});
	}

	GameCanvas canvas;
	Image frame;

	@Before
	public void boot() {
		// fresh record stores for every test
		GameCanvas.rmsPrefix = "test" + boots++ + "_";
		requestedUrl = null;
		// These totals are static and would otherwise carry over from one test to the next.
		KillAllSkill.payValue = 0;
		KillAllSkill.payExtra = 0;
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet" });
		canvas = GameCore.canvas;
		// Otherwise the loop thread would step the game alongside frames(), and frame counts in
		// tests would be uncertain.
		canvas.running = false;
		// An off-screen image the size of the 240x320 device, so shows() can read back pixels.
		frame = Image.createImage(240, 320);
	}

	@After
	public void quit() {
		canvas.running = false;
		canvas.current.release();
		BillingService.setPaid(false);
	}

	void keys(int... codes) {
		for (int code : codes) {
			canvas.keyPressed(code);
		}
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			canvas.step();
			canvas.paint(frame.getGraphics());
		}
	}

	void framesUntil(BooleanSupplier done) {
		// Gives up after 2000 frames and fails the assert instead of hanging.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			frames(1);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Answers the music prompt and plays the logo intro to the menu. */
	void toMenu(int musicKey) {
		keys(musicKey);
		frames(200);
	}

	/** Picks the menu item that is count steps down from the first one. */
	void pick(int count) {
		for (int i = 0; i < count; i++) {
			keys(-2);
		}
		keys(-5);
	}

	/** A new game from the title, its intro skipped: the character menu in state 1. */
	CharacterScreen newGame() {
		toMenu(-7);
		pick(0);
		frames(12);
		keys(-5);
		framesUntil(() -> canvas.current == canvas.game && GameCore.state == 1);
		return ((GameCore) canvas.game).characterScreen;
	}

	String waitForUrl() throws InterruptedException {
		synchronized (GameHarness.class) {
			// Checked under the lock, so a URL that arrived earlier isn't missed. The wait lasts
			// at most ten seconds, and null can still come back.
			if (requestedUrl == null) {
				GameHarness.class.wait(10000);
			}
			return requestedUrl;
		}
	}

	/** Whether the frame holds a pixel of the colour in the rows from y to y + h. */
	boolean shows(int color, int y, int h) {
		int[] pixels = new int[240 * h];
		frame.getRGB(pixels, 0, 240, 0, y, 240, h);
		for (int pixel : pixels) {
			// Alpha is masked off, so color is plain RGB.
			if ((pixel & 0xffffff) == color) {
				return true;
			}
		}
		return false;
	}
}
