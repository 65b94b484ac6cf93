import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static String rmsPrefix = "jh";
	static boolean extendedMenu = false;
	static String moreGamesUrl = null;

	GameMIDlet midlet = null;
	Screen game = null;
	Screen current = null;
	/**
	 * 1 title, 0 new game, 10 loaded game. The screens set it and the loop acts on a change;
	 * back to 1, subMode is the state that the title then shows.
	 */
	int mode = 1;
	int subMode = 0;
	private int shownMode = 1;
	boolean running = true;

	GameCanvas(GameMIDlet parent) {
		midlet = parent;
		// Set before the title is built, so the static helpers in GameCore can reach this canvas.
		GameCore.canvas = this;
		readSettings();
		current = TitleScreen.getInstance(this);
		TitleScreen.showTitle();
	}

	/**
	 * Reads the "@more=url" and "@ad=image|url|text" lines of the /tt settings.
	 */
	private static void readSettings() {
		String[][] rows = GfxUtil.readTable("/tt");
		Vector ads = new Vector();
		for (int i = 0; i < rows.length; i++) {
			if (rows[i][0].startsWith("@more=")) {
				// 6 is the length of "@more="; the rest of the first column is the URL.
				moreGamesUrl = rows[i][0].substring(6);
				extendedMenu = true;
			} else if (rows[i][0].startsWith("@ad=")) {
				ads.addElement(rows[i]);
			}
		}
		// Cleared first, so with no ad rows the three arrays stay null rather than empty.
		TitleScreen.imagePaths = null;
		TitleScreen.urls = null;
		TitleScreen.texts = null;
		if (ads.size() > 0) {
			TitleScreen.imagePaths = new String[ads.size()];
			TitleScreen.urls = new String[ads.size()];
			TitleScreen.texts = new String[ads.size()];
			for (int i = 0; i < ads.size(); i++) {
				String[] ad = (String[]) ads.elementAt(i);
				// 4 is the length of "@ad="; an ad row needs at least three columns.
				TitleScreen.imagePaths[i] = ad[0].substring(4);
				TitleScreen.urls[i] = ad[1];
				TitleScreen.texts[i] = ad[2];
			}
		}
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			// Frames are paced to 80 ms: a step and paint that take 30 ms sleep 50 ms. A frame
			// that overruns still sleeps 1 ms rather than not at all.
			long rest = 80 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame: a changed mode swaps the screens, then the current screen moves on. Keys wait
	 * for the frame, and the frame for the keys; the loop paints it before the next one.
	 */
	synchronized void step() {
		if (mode != shownMode) {
			switch (mode) {
			case 0:
				current.release();
				initGame();
				((GameCore) game).newGame();
				current = game;
				break;
			case 10:
				current.release();
				current = game;
				break;
			case 1:
				// The game screen is dropped, so the next new game builds a fresh GameCore.
				game.release();
				game = null;
				TitleScreen title = TitleScreen.getInstance(this);
				current = title;
				title.restart();
				// Set after restart, so this value stands whatever restart does to the state.
				GameCore.state = subMode;
				break;
			}
			// Set only after the swap, so paint resumes with the new screen.
			shownMode = mode;
		}
		current.update();
		GameCore.tickCount++;
	}

	protected void paint(Graphics g) {
		// Once a screen has set a new mode it is done: it is not painted again until the swap
		// is over.
		if (mode == shownMode) {
			current.paint(g);
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		// In the message, confirm and purchase states keys go to the box, not the screen; a
		// confirmed key reaches the screen later through overlayKey.
		if (GameCore.state == 7 || GameCore.state == 8 || GameCore.state == 83) {
			GameCore.overlayKey(keyCode);
		} else {
			current.keyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		current.keyReleased(keyCode);
	}

	protected void hideNotify() {
		current.onHide();
	}

	/**
	 * The whole UTF-8 resource as text, or "" when it is missing.
	 */
	String readText(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int n;
			// read gives -1 at the end of the stream.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	void exitApp() {
		// The loop ends after the frame in progress.
		running = false;
		GameCore.player.stop();
		midlet.notifyDestroyed();
	}

	void initGame() {
		game = new GameCore();
	}
}
