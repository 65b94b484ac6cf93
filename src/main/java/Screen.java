import javax.microedition.lcdui.Graphics;

/**
 * One screen that GameCanvas runs: the title (TitleScreen) or the game (GameCore).
 */
public interface Screen {

	void update();

	void paint(Graphics g);

	void keyPressed(int keyCode);

	void keyReleased(int keyCode);

	void onHide();

	/**
	 * GameHarness calls this on the current screen at the end of each test.
	 */
	void release();
}
