import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A cell animation read from a .ani file: line 1 the image path, line 2 the cell width and
 * height, line 3 the frame count of each action, numbers split at '|'. Frame f of action a is the cell at column f,
 * row a of the image.
 */
public final class Animation {

	private Image image = null;
	private int cellWidth;
	private int cellHeight;
	private int[] frameCounts;

	Animation(String path) {
		String[][] lines = GfxUtil.readTable(path);
		image = GfxUtil.loadImage(null, lines[0][0]);
		cellWidth = Integer.parseInt(lines[1][0]);
		cellHeight = Integer.parseInt(lines[1][1]);
		frameCounts = GfxUtil.toInts(lines[2], 0, lines[2].length);
	}

	static void draw(Animation anim, Graphics g, int x, int y, int action, int frame, boolean flip) {
		// The source cell starts at column frame, row action. With 32x48 cells, frame 2 of action
		// 1 is read from (64, 48). flip mirrors the cell horizontally.
		GfxUtil.drawRegion(g, anim.image, frame * anim.cellWidth, action * anim.cellHeight, anim.cellWidth,
				anim.cellHeight, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, 0);
	}

	/**
	 * action indexes the numbers on the third line of the .ani file.
	 */
	static int frameCount(Animation anim, int action) {
		return anim.frameCounts[action];
	}

	static void release(Animation anim) {
		anim.image = null;
	}
}
