/*
 * Runs the game's title flow as a state machine keyed on GameCore.state. Its states cover a music
 * prompt, an animated logo sequence that ends in a menu, scrolling intro and credit text, help and
 * about dialogs, a volume popup, a save-slot picker and an exit promotion page. The canvas owner
 * calls update to advance timers, paint to draw and keyPressed to change state, and all three
 * switch on the same state code. One instance is kept in a static field, and the dialog fields are
 * static so that the static helpers and the instance methods share them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

final public class TitleScreen implements Screen {

	private GameCanvas owner = null;

	private static int maxVolume = 100;
	/**
	 * Sub-state of the state-21 logo sequence, 0 to 5; update moves it forward and paint picks its
	 * drawing from it, with animTick counting ticks within the current phase.
	 */
	private Animation[] animations = null;
	private String introText = null;
	/**
	 * imagePaths, urls and texts are read at the same random index when the exit page opens, so
	 * they must be parallel arrays of equal length.
	 */
	static String[] imagePaths = null;
	static String[] urls = null;
	static String[] texts = null;
	private Image previewImage = null;
	private String url = "";
	/**
	 * Top y of the scrolling promotion text in state 93; update lowers it one pixel per tick and
	 * wraps it back to the screen height.
	 */
	private int textY = 0;
	private String[] wrappedLines = null;
	/**
	 * Ticks since the last wrap, shared by all instances; the help arrows bob with frameCounter /
	 * 6 % 2, so they switch position every 6 updates.
	 */
	private static int frameCounter = 0;
	private int phase = 0;
	/**
	 * Wrapped text shared by the help and about dialogs and the intro scroll; setting it to null
	 * makes the next paint wrap the text again and reset lineIndex to 0.
	 */
	static String[] lines = null;
	static int lineIndex;
	private int scrollY;
	private int tickCounter = 0;
	/**
	 * State to restore when the help or about dialog is closed.
	 */
	private static int savedState;
	private int animTick = 0;
	private Image[] logoImages;
	private Image frameImage;
	private Animation chainAnim;
	private Animation glowAnim;

	/**
	 * The extended menu adds a seventh entry, index 6, which opens the more-games link in
	 * keyPressed.
	 */
	private TitleScreen(GameCanvas parent) {
		owner = parent;
		if (GameCanvas.extendedMenu) {
			itemCount = 7;
		}
	}

	/**
	 * Lazily creates the shared instance; later calls return it and ignore the parent argument
	 * until release clears the field.
	 */
	public static TitleScreen getInstance(GameCanvas parent) {
		if (instance == null) {
			instance = new TitleScreen(parent);
		}
		return instance;
	}

	private void repaintNow() {
		// serviceRepaints blocks until the pending paint has run, so each call to repaintNow puts
		// a frame on screen before the next slow asset load begins.
		owner.repaint();
		owner.serviceRepaints();
	}

	public final void onHide() {
	}

	static void handleDialogKey(int keyCode) {
		switch (keyCode) {
		case -1:
		case 50://UP 2
			if (lines != null) {
				lineIndex--;
				if (lineIndex < 0) {
					lineIndex = lines.length - 1;
				}
			}
			break;
		case -2:
		case 56://lower 8
			if (lines != null) {
				lineIndex++;
				if (lineIndex > lines.length - 1) {
					lineIndex = 0;
				}
			}
			break;
		case 53:
		case -5:
		case -6:
		case -7:
			lines = null;
			GameCore.dialogText = null;
			GameCore.state = savedState;
			break;
		}
	}

	/**
	 * Opens the help dialog by saving the current state, storing the text read under "help"
	 * without its first character, and starting the popup at step 1 of 5.
	 */
	final static void showHelp(GameCanvas owner) {
		savedState = GameCore.state;
		String helpText = owner.readText("help");
		GameCore.dialogText = helpText.substring(1, helpText.length());
		GameCore.state = 78;
		lines = null;
		GameCore.popupStep = 1;
	}

	final static void paintHelp(Graphics g) {
		// Leaves a 5 px margin on every side; the popup grows from a fifth of this area to all of
		// it, centred.
		int h = GameCore.canvas.getHeight() - 10;
		int w = GameCore.canvas.getWidth() - 10;
		int lineHeight = GameCanvas.font.getHeight();
		// At popupStep 1 with w = 230, the frame is 46 px wide at x = (230 - 46) / 2 + 5 = 97; at
		// step 5 it fills the area from x = 5.
		GameCore.drawFrame(g, ((w - w * GameCore.popupStep / 5) / 2) + 5,
				((h - h * GameCore.popupStep / 5) / 2) + 5, w * GameCore.popupStep / 5, h
						* GameCore.popupStep / 5);
		if (GameCore.popupStep < 5) {
			GameCore.popupStep++;
		}

		if (lines == null) {
			// Wrapping is done once, on the first paint after lines is cleared, at the frame width
			// less 10.
			lines = GfxUtil.wrapText(GameCore.dialogText, w - 10);
			lineIndex = 0;
		}

		// The up arrow is shown only when lines lie above the view, and the down arrow only when
		// more lines lie below lineIndex.
		if (lineIndex > 0) {
			GfxUtil.drawArrow(GameCore.canvas, g, GameCore.arrowImage, ((w - 14) >> 1) + 5, 5 + frameCounter / 6 % 2, 14, 8, Sprite.TRANS_NONE);
		}
		if (lineIndex < lines.length - 1) {
			GfxUtil.drawArrow(GameCore.canvas, g, GameCore.arrowImage, ((w - 14) >> 1) + 5, 5 + h - 8 - frameCounter / 6 % 2, 14, 8, Sprite.TRANS_MIRROR_ROT180);
		}
		// The number of text rows that fit; the space left over, offY, is split so that the block
		// sits centred. With h = 310 and a 16 px font there are 17 rows, offY = 13, and text
		// starts at y = 31.
		int allLineNums = (h - 30) / lineHeight;//一共几行
		int offY = h - 25 - allLineNums * lineHeight;

		g.setColor(0x000000);
		// Text is held back until the popup has reached its full size.
		if (GameCore.popupStep >= 5) {
			for (int i = 0; i < allLineNums; i++) {
				if (lineIndex + i < lines.length) {
					GfxUtil.drawText(g, lines[lineIndex + i], 10,
							25 + i * lineHeight + offY / 2);
				}
			}
			
		}
		GameCore.drawSoftKeys(g, true, true);

	}

	/**
	 * Advances timers only. The state-21 animation moves forward here, while the intro and credit
	 * scrolls move forward inside paint, so their speed follows the paint rate.
	 */
	public final void update() {
		frameCounter++;
		if (frameCounter > 1000) {
			frameCounter = 0;
		}
		switch (GameCore.state) {
		case 80:
			GameCore.menuTick++;
			if (GameCore.menuTick > 1000) {
				GameCore.menuTick = 0;
			}
			break;

		case 8:
			GameCore.advanceOverlay();
			break;

		case 21:
			++tickCounter;
			if (tickCounter > 1000) {
				tickCounter = 0;
			}
			switch (phase) {
			case 0:
				// Phase 0 opens two black curtains 3 px per tick until they reach half the width;
				// on a 240 px screen that is 40 ticks.
				if (animTick < owner.getWidth() / 2) {
					animTick += 3;
				} else {
					phase = 1;
					animTick = 0;
				}
				break;
			case 1:
				// Phase 1 lasts 10 ticks while the frame image zooms in, then phase 2 plays the
				// chains alone for 31 ticks.
				if (animTick < 10) {
					animTick++;
				} else {
					animTick = 0;
					phase = 2;
				}
				break;
			case 2:
				animTick++;
				if (animTick > 30) {
					animTick = 0;
					phase = 3;
				}
				break;
			case 3:
				// Phase 3 runs 28 ticks, matching the cases 0 to 27 in paint that pop in the four
				// logo pieces.
				if (animTick < 28) {
					animTick++;
				} else {
					animTick = 0;
					phase = 4;
				}
				break;
			case 4:
				// Phase 4 steps by 2 until animTick passes 58, so about 30 ticks slide the side
				// pieces and menu label into place.
				if (animTick < 59) {
					animTick += 2;
				} else {
					animTick = 0;
					phase = 5;
				}
				break;
			case 5:
				// Phase 5 is the idle menu; animTick loops from 0 to 200 to drive the arrow bob
				// and the glow replay.
				++animTick;
				if (animTick > 200) {
					animTick = 0;
				}
				break;
			}
			break;

		case 7:
			GameCore.updateOverlay();
			break;
		case 93:
			// The text scrolls up until its last line has passed above the 60 px banner, then
			// starts again from the bottom. With 10 lines at 16 px the limit is 60 - 160 = -100.
			--textY;
			int lineHeight = GameCanvas.font.getHeight();
			if (textY < 60 - wrappedLines.length * lineHeight) {
				textY = owner.getHeight();
			}
			break;
		}
	}

	public final void paint(Graphics g) {

		switch (GameCore.state) {
		case 7:
			GameCore.paintOverlay(g);
			break;
		case 15:
			GameCore.paintInfo(g);
			break;
		case 8:
			GameCore.paintOverlay(g);
			break;

		case 80:
			paintMusicMenu(g);
			break;

		case 113:
			paintSaveSlots(g);
			break;

		case 78:
			paintHelp(g);
			break;

		case 0:
			g.setColor(0x00000000);
			g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
			g.setColor(0x00ffffff);
			int lineHeight = GameCanvas.font.getHeight();
			String askMusic = "是否开启音乐？";
			g.drawString(askMusic, (owner.getWidth() - GameCanvas.font
					.stringWidth(askMusic)) >> 1, (owner.getHeight() - lineHeight) >> 1,
					Graphics.LEFT | Graphics.TOP);
			g.drawString("是", 0, owner.getHeight() - lineHeight,
					Graphics.LEFT | Graphics.TOP);
			g.drawString("否", owner.getWidth()
					- GameCanvas.font.stringWidth("否"), owner
					.getHeight()
					- lineHeight, Graphics.LEFT | Graphics.TOP);
			String defaultHint = "默认否";
			g.drawString(defaultHint, (owner.getWidth() - GameCanvas.font
					.stringWidth(defaultHint)) >> 1, owner.getHeight() - lineHeight,
					Graphics.LEFT | Graphics.TOP);
			break;
		case 21:
			int savedColor = g.getColor();
			final int screenW = owner.getWidth();
			final int screenH = owner.getHeight();
			// Centre point of the 267 by 230 frame image, logoImages[5], which sits at its full
			// size at (15, 62).
			final int imageCenterX = 148;
			final int imageCenterY = 177;
			// Positions of the four chain animations; paint draws entries 1 and 3 with the flip
			// flag so that they mirror 0 and 2.
			final int[][] framePositions = { { 80, 100 }, { 180, 100 },
					{ 122, 100 }, { 117, 120 } };
			g.setColor(0x00000000);
			g.fillRect(0, 0, screenW, screenH);

			switch (phase) {
			case 0:
				g.drawImage(logoImages[0], 0, 0, 0);
				// Covers the screen except a central band 2 * animTick wide, so the logo appears
				// to open from the middle.
				g.fillRect(0, 0, screenW / 2 - animTick, screenH);
				g.fillRect(screenW / 2 + animTick, 0, screenW / 2 - animTick,
						screenH);
				break;
			case 1:
				g.drawImage(logoImages[0], 0, 0, 0);
				if (animTick < 10) {
					// The frame's size is 267 / (10 - animTick): 26 by 23 at tick 0, growing to
					// the full 267 by 230 at tick 9. It is centred on the same point at every
					// size.
					frameImage = scaleImage(logoImages[5],
							267 / (10 - animTick),
							230 / (10 - animTick));
					g.drawImage(frameImage, imageCenterX
							- 267 / (10 - animTick) / 2,
							imageCenterY
									- 230 / (10 - animTick) / 2, 0);
				} else {
					g.drawImage(logoImages[5], imageCenterX - 267 / 2,
							imageCenterY - 230 / 2, 0);
				}
				break;
			case 2:
				g.drawImage(logoImages[0], 0, 0, 0);
				// Each chain plays its own frame sequence, advancing one frame every 3 ticks and
				// wrapping at that chain's frame count.
				for (byte i = 0; i < 4; i++) {
					Animation.draw(chainAnim, g, framePositions[i][0],
							framePositions[i][1], i, animTick / 3 % Animation.frameCount(chainAnim, i),
							i == 1 || i == 3);
				}
				g.drawImage(logoImages[5], imageCenterX - 267 / 2,
						imageCenterY - 230 / 2, 0);
				break;
			case 3:
				g.drawImage(logoImages[0], 0, 0, 0);
				for (byte i = 0; i < 4; i++) {
					Animation.draw(chainAnim, g, framePositions[i][0],
							framePositions[i][1], i, animTick / 3 % Animation.frameCount(chainAnim, i),
							i == 1 || i == 3);
				}
				g.drawImage(logoImages[5], imageCenterX - 267 / 2,
						imageCenterY - 230 / 2, 0);
				if (animTick <= 27) {
					// Each of the four logo pieces takes 7 ticks: drawn plain, grown to step 1 and
					// 2, held at step 3, shrunk back to 2 and 1, then drawn plain beside the next
					// piece. At tick 5 the first piece is drawn at step 2, 52 * 9 / 7 = 66 px
					// wide.
					switch (animTick) {
					case 0:
						g.drawImage(logoImages[1], 21, 23, 0);
						break;
					case 1:
					case 2:
						drawLogoFrame(g, 21, 23, 52, 55, animTick, 1);
						break;
					case 3:
					case 4:
						drawLogoFrame(g, 21, 23, 52, 55, 3, 1);
						break;
					case 5:
					case 6:
						drawLogoFrame(g, 21, 23, 52, 55, 7 - animTick, 1);
						break;
					case 7:
						g.drawImage(logoImages[1], 21, 23, 0);
						g.drawImage(logoImages[2], 73, 23, 0);
						break;
					case 8:
					case 9:
						g.drawImage(logoImages[1], 21, 23, 0);
						drawLogoFrame(g, 73, 23, 52, 60, animTick - 7, 2);
						break;
					case 10:
					case 11:
						g.drawImage(logoImages[1], 21, 23, 0);
						drawLogoFrame(g, 73, 23, 52, 60, 3, 2);
						break;
					case 12:
					case 13:
						g.drawImage(logoImages[1], 21, 23, 0);
						drawLogoFrame(g, 73, 23, 52, 60, 14 - animTick, 2);
						break;
					case 14:
						g.drawImage(logoImages[1], 21, 23, 0);
						g.drawImage(logoImages[2], 73, 23, 0);
						g.drawImage(logoImages[3], 125, 23, 0);
						break;
					case 15:
					case 16:
						g.drawImage(logoImages[1], 21, 23, 0);
						g.drawImage(logoImages[2], 73, 23, 0);
						drawLogoFrame(g, 125, 23, 48, 54, animTick - 14, 3);
						break;
					case 17:
					case 18:
						g.drawImage(logoImages[1], 21, 23, 0);
						g.drawImage(logoImages[2], 73, 23, 0);
						drawLogoFrame(g, 125, 23, 48, 54, 3, 3);
						break;
					case 19:
					case 20:
						g.drawImage(logoImages[1], 21, 23, 0);
						g.drawImage(logoImages[2], 73, 23, 0);
						drawLogoFrame(g, 125, 23, 48, 54, 21 - animTick, 3);
						break;
					case 21:
						g.drawImage(logoImages[1], 21, 23, 0);
						g.drawImage(logoImages[2], 73, 23, 0);
						g.drawImage(logoImages[3], 125, 23, 0);
						g.drawImage(logoImages[4], 173, 23, 0);
						break;
					case 22:
					case 23:
						g.drawImage(logoImages[1], 21, 23, 0);
						g.drawImage(logoImages[2], 73, 23, 0);
						g.drawImage(logoImages[3], 125, 23, 0);
						drawLogoFrame(g, 173, 23, 54, 54, animTick - 21, 4);
						break;
					case 24:
					case 25:
						g.drawImage(logoImages[1], 21, 23, 0);
						g.drawImage(logoImages[2], 73, 23, 0);
						g.drawImage(logoImages[3], 125, 23, 0);
						drawLogoFrame(g, 173, 23, 54, 54, 3, 4);
						break;
					case 26:
					case 27:
						g.drawImage(logoImages[1], 21, 23, 0);
						g.drawImage(logoImages[2], 73, 23, 0);
						g.drawImage(logoImages[3], 125, 23, 0);
						drawLogoFrame(g, 173, 23, 54, 54, 28 - animTick, 4);
						break;
					default:
						break;
					}
				} else {
					g.drawImage(logoImages[1], 21, 23, 0);
					g.drawImage(logoImages[2], 73, 23, 0);
					g.drawImage(logoImages[3], 125, 23, 0);
					g.drawImage(logoImages[4], 173, 23, 0);
				}
				break;
			case 4:
				g.drawImage(logoImages[0], 0, 0, 0);
				for (byte i = 0; i < 4; i++) {
					Animation.draw(chainAnim, g, framePositions[i][0],
							framePositions[i][1], i, animTick / 3 % Animation.frameCount(chainAnim, i),
							i == 1 || i == 3);
				}
				g.drawImage(logoImages[5], imageCenterX - 267 / 2,
						imageCenterY - 230 / 2, 0);
				g.drawImage(logoImages[1], 21, 23, 0);
				g.drawImage(logoImages[2], 73, 23, 0);
				g.drawImage(logoImages[3], 125, 23, 0);
				g.drawImage(logoImages[4], 173, 23, 0);
				// The 59 px side ornaments slide in from both edges as animTick grows and sit
				// flush with the edges in phase 5.
				g.drawImage(logoImages[7], -59 + animTick, screenH - 45, 0);
				GfxUtil.drawRegion(g, logoImages[7], 0, 0, 59, 45,
						Sprite.TRANS_MIRROR, screenW - animTick, screenH - 45,
						0);
				// The menu label and its two arrows rise from y = 335 as animTick grows, ending
				// near 276, the y that phase 5 uses. The arrows shift by 0 or 2 px every 4 ticks.
				GfxUtil.drawRegion(g, logoImages[8], 0, 0, 9, 14,
						Sprite.TRANS_MIRROR, (screenW - 78) / 2 - 23 - ((animTick / 4 % 2) << 1),
						335 - animTick + 3, 0);
				GfxUtil.drawRegion(g, logoImages[8], 0, 0, 9, 14,
						Sprite.TRANS_NONE, (screenW - 78) / 2 + 78 + 15
								+ ((animTick / 4 % 2) << 1), 335 - animTick + 3, 0);
				// logoImages[6] is a vertical strip of menu labels; selectedIndex picks the row.
				GfxUtil.drawRegion(g, logoImages[6], 0, selectedIndex * 20, 78, 20,
						Sprite.TRANS_NONE, (screenW - 78) / 2, 335 - animTick,
						0);
				// The glow is drawn while animTick < 2 * frameCount and shows frame animTick / 2,
				// so it plays once at half speed. Because keyPressed resets animTick when the
				// selection changes, the glow replays on each move.
				if (animTick < Animation.frameCount(glowAnim, 0) << 1) {
					Animation.draw(glowAnim, g, 195, 156, 0, (animTick / 2) % Animation.frameCount(glowAnim, 0), false);
				}
				break;
			case 5:
				g.drawImage(logoImages[0], 0, 0, 0);
				for (byte i = 0; i < 4; i++) {
					Animation.draw(chainAnim, g, framePositions[i][0],
							framePositions[i][1], i, animTick / 3 % Animation.frameCount(chainAnim, i),
							i == 1 || i == 3);
				}
				g.drawImage(logoImages[5], imageCenterX - 267 / 2,
						imageCenterY - 230 / 2, 0);
				g.drawImage(logoImages[1], 21, 23, 0);
				g.drawImage(logoImages[2], 73, 23, 0);
				g.drawImage(logoImages[3], 125, 23, 0);
				g.drawImage(logoImages[4], 173, 23, 0);
				g.drawImage(logoImages[7], 0, screenH - 45, 0);
				GfxUtil.drawRegion(g, logoImages[7], 0, 0, 59, 45,
						Sprite.TRANS_MIRROR, screenW - 59, screenH - 45, 0);
				GfxUtil.drawRegion(g, logoImages[6], 0, selectedIndex * 23, 78, 23,
						Sprite.TRANS_NONE, (screenW - 78) / 2, 276, 0);
				GfxUtil.drawRegion(g, logoImages[8], 0, 0, 9, 14,
						Sprite.TRANS_MIRROR, (screenW - 78) / 2 - 23 - ((animTick / 4 % 2) << 1),
						276 + 3, 0);
				GfxUtil.drawRegion(g, logoImages[8], 0, 0, 9, 14,
						Sprite.TRANS_NONE, (screenW - 78) / 2 + 78 + 15
								+ ((animTick / 4 % 2) << 1), 276 + 3, 0);

				if (animTick < Animation.frameCount(glowAnim, 0) << 1) {
					Animation.draw(glowAnim, g, 195, 156, 0,
							(animTick / 2) % Animation.frameCount(glowAnim, 0), false);
				}
				
				break;
			}

			g.setColor(savedColor);
			break;

		case 93:

			savedColor = g.getColor();
			g.setColor(0);
			g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
			
			g.setColor(255, 255, 255);
			lineHeight = GameCanvas.font.getHeight();
			// The whole text is drawn, then the top 60 px and the bottom soft-key row are painted
			// over, so the text appears only in the band between them.
			for (int i = 0; i < wrappedLines.length; i++) {
				g.drawString(wrappedLines[i], 5, textY + i * lineHeight,
						Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, owner.getWidth(), 60);

			
			if (previewImage != null)
			g.drawImage(previewImage,
					(owner.getWidth() - previewImage
							.getWidth()) / 2, 0, Graphics.LEFT
							| Graphics.TOP);

			g.fillRect(0, owner.getHeight() - lineHeight,
					owner.getWidth(), lineHeight);
			g.setColor(255, 255, 255);
			g.drawString("去看看", 0, owner.getHeight()
					- lineHeight,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("退出",
					owner.getWidth()
							- GameCanvas.font.stringWidth("退出"),
							owner.getHeight()
							- lineHeight, Graphics.TOP | Graphics.LEFT);
			
			g.setColor(savedColor);
			
			break;

		case 77:
			savedColor = g.getColor();

			g.setColor(0);
			g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
			lineHeight = GameCanvas.font.getHeight();
			int lineWidth = owner.getWidth() - 10;
			// One 10 px column per step across the width, rounded up: 240 px gives 24 columns and
			// 245 px gives 25.
			int boxCount = owner.getWidth() / 10;
			
			if (owner.getWidth() % 10 != 0) {
				boxCount++;
			}
			// opening wipe before the text starts scrolling
			if (scrollDelay >= 0) {

				for (int i = 0; i < boxCount; i++) {
					g.fillRect(i * 10, 0, scrollDelay, 5);
				}
				scrollDelay--;
				break;
			}
			int clipHeight = owner.getHeight() - 5;
			// The intro is wrapped on its first paint after the wipe, and scrolling starts with
			// the top line at the bottom edge of the screen.
			if (lines == null) {
				lines = GfxUtil.wrapText(introText, lineWidth);
				lineIndex = 0;
				scrollY = owner.getHeight();
			}
			int textX = (owner.getWidth() - lineWidth) >> 1;
			// keyPressed sets scrollY to -9999 to skip; this test then stops the drawing, and the
			// end check below finishes the scroll on the same paint.
			if (scrollY > -900) {
				g.setClip(0, 5, owner.getWidth(), clipHeight);

				g.setColor(255, 255, 255);

				for (int i = 0; i < lines.length; i++) {
					// Only lines with some part inside the clip between y = 5 and the bottom edge
					// are drawn.
					if ((scrollY + i * lineHeight > 5 - lineHeight)
							&& (scrollY + i * lineHeight < owner.getHeight()
									+ lineHeight)) {
						g.drawString(lines[lineIndex + i], textX, scrollY + i
								* lineHeight,
								Graphics.TOP | Graphics.LEFT);
						
					}
				}

				g.setClip(0, 0, owner.getWidth(), owner.getHeight());
			}
			// Moves up 2 px per paint and ends once the last line has passed above y = 5. It then
			// drops the text and hands control to owner mode 0.
			scrollY -= 2;
			if (scrollY < 5 - lines.length * lineHeight) {
				lines = null;
				introText = null;
				owner.mode = 0;
			}
			GameCore.drawSoftKeys(g, true, true);
			
			g.setColor(savedColor);
			break;

		case 81:
		case 82:
			savedColor = g.getColor();

			g.setColor(0);
			g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
			lineHeight = GameCanvas.font.getHeight();
			lineWidth = owner.getWidth() - 10;
			boxCount = owner.getWidth() / 10;

			if (owner.getWidth() % 10 != 0) {
				boxCount++;
			}
			if (scrollDelay >= 0) {

				for (int i = 0; i < boxCount; i++) {
					g.fillRect(i * 10, 0, scrollDelay, 5);
				}
				scrollDelay--;
				break;
			}
			// This branch does not wrap text; it scrolls whatever lines and scrollY already hold.
			// At the end it switches the owner to mode 1 with subMode 21.
			clipHeight = owner.getHeight() - 5;
			textX = (owner.getWidth() - lineWidth) >> 1;
			if (scrollY > -900) {
				g.setClip(0, 5, owner.getWidth(), clipHeight);

				g.setColor(255, 255, 255);

				for (int i = 0; i < lines.length; i++) {
					if ((scrollY + i * lineHeight > 5 - lineHeight)
							&& (scrollY + i * lineHeight < owner.getHeight()
									+ lineHeight)) {
						g.drawString(lines[lineIndex + i], textX, scrollY + i
								* lineHeight,
								Graphics.TOP | Graphics.LEFT);
					}
				}

				g.setClip(0, 0, owner.getWidth(), owner.getHeight());
			}
			scrollY -= 2;
			if (scrollY < 5 - lines.length * lineHeight) {
				lines = null;
				owner.mode = 1;
				owner.subMode = 21;
			}
			GameCore.drawSoftKeys(g, true, true);

			g.setColor(savedColor);
			break;
		
		case 83:
			KillAllSkill.paint(g);
			break;
		case 79:
			paintHelp(g);
			break;
		}
	}

	/**
	 * Scales logo piece index by (step + 7) / 7 about the centre of its width by height box. Step
	 * 3 gives 10/7, so a 52-px box becomes 74 px and is shifted left by 11. The y origin is always
	 * 23; targetY is not used.
	 */
	private void drawLogoFrame(Graphics g, int targetX, int targetY, int width,
			int height, int step, int index) {
		frameImage = scaleImage(logoImages[index],
				width * (step + 7) / 7, height * (step + 7) / 7);
		g.drawImage(frameImage, targetX + width / 2 - width
				* (step + 7) / 7 / 2,
				23 + height / 2 - height * (step + 7) / 7 / 2, 0);
	}

	/**
	 * Nearest-neighbour resize: each target pixel takes the source pixel at the scaled-down
	 * coordinates. For a 52 px source and a 74 px target, column 73 reads source column 73 * 52 /
	 * 74 = 51.
	 */
	private Image scaleImage(Image source, int targetWidth, int targetHeight) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();

		int[] targetPixels = new int[targetWidth * targetHeight];
		int[] pixels = new int[sourceWidth * sourceHeight];
		source.getRGB(pixels, 0, sourceWidth, 0, 0, sourceWidth,
				sourceHeight);

		for (int h = 0; h < targetHeight; h++) {
			for (int w = 0; w < targetWidth; w++) {
				// Pure white pixels, whatever their alpha, keep their colour but get alpha 0;
				// createRGBImage is told to use the alpha channel, so they draw as transparent.
				targetPixels[w + h * targetWidth] = pixels[(w * sourceWidth / targetWidth)
						+ (h * sourceHeight / targetHeight) * sourceWidth];
				// white pixels become fully transparent
				if ((targetPixels[w + h * targetWidth] & 0x00ffffff) == 0xffffff) {
					 targetPixels[w + h * targetWidth] =
					 targetPixels[w + h * targetWidth] & 0x00ffffff;
				}
			}
		}

		Image targetImage = Image.createRGBImage(targetPixels, targetWidth,
				targetHeight, true);
		System.gc();
		return targetImage;
	}

	/**
	 * Clearing the static instance makes the next getInstance build a fresh screen; lines is
	 * static and is cleared as well, so no wrapped text is carried over to it.
	 */
	public final void release() {
		System.gc();
		lines = null;
		instance = null;
		System.gc();
	}

	/**
	 * Frames left in the opening wipe of a text scroll; paint counts it down to -1 before
	 * scrolling starts.
	 */
	private int scrollDelay;
	private static TitleScreen instance = null;
	/**
	 * Volume-popup row under the cursor: 0 is the volume bar and 1 is the return entry.
	 */
	private static int optionIndex;

	/**
	 * Loads the purchase record, menu images and animations, starts or stops the music, and moves
	 * to state 21 with the logo sequence at phase 0. A repaint is forced between steps so that the
	 * screen updates during the loads.
	 */
	private void loadAssets() {

		// saved purchase record, stored as "value&extra"
		String data = GfxUtil
				.readRecord(GameCanvas.rmsPrefix + "pay");
		// "30&2" gives payValue 30 and payExtra 2. With no '&', index is -1, so payValue becomes 0
		// and the whole string is read as payExtra. A part that is not a number makes parseInt
		// throw out of this method.
		if ((data != null) && (!data.equals(""))) {
			String numStr;
			int index = data.indexOf("&");
			if (index > 0) {
				numStr = data.substring(0, index);
			} else {
				numStr = "0";
			}
			KillAllSkill.payValue = Integer.parseInt(numStr);
			int beginIndex = index + 1;
			int len = data.length();
			if (len > beginIndex) {
				numStr = data.substring(beginIndex, len);
				KillAllSkill.payExtra = Integer.parseInt(numStr);
			}
		}
		selectedIndex = 0;
		phase = 0;
		GameCore.setActive(false);
		GameCore.menuSelection = 0;
		animTick = 0;
		repaintNow();
		repaintNow();
		bgImage = GfxUtil.loadImage(bgImage,
				"/b.png");
		repaintNow();
		chainAnim = new Animation("/mainmenu/suolian.ani");
		glowAnim = new Animation("/mainmenu/guangying.ani");
		repaintNow();

		logoImages = new Image[9];
		// Fills the nine slots from logoui0.png to logoui8.png; paint uses index 0 as the
		// background, 1 to 4 as logo pieces, 5 as the frame, 6 as menu labels, 7 as side pieces
		// and 8 as arrows.
		for (byte i = 0; i < 9; i++) {
			logoImages[i] = GfxUtil.loadImage(logoImages[i], "/mainmenu/logoui"
					+ i + ".png");
		}
		repaintNow();

		// After the prompt the music plays once, with a loop count of 1, or is stopped when the
		// volume is 0.
		if (GameCore.volume > 0) {
			GameCore.player.setLoopCount(1);
			GameCore.player.play(GameCore.volume);
		} else {
			GameCore.player.stop();
		}
		repaintNow();
		GameCore.onMenuLoaded();
		GameCore.state = 21;
	}

	private int selectedIndex = 0;
	private Image bgImage = null;

	public final void keyPressed(int keyCode) {
		switch (GameCore.state) {
		case 0:
			switch (keyCode) {
			case -7:
			case -5:
			case 53:
				// The prompt's two answers set volume 60 or 0 before the assets load.
				GameCore.volume = 0;
				loadAssets();
				break;
			case -6:
				GameCore.volume = 60;
				loadAssets();
				break;
			}
			break;
		case 80:
			handleMusicKey(keyCode);
			break;

		case 77:
		case 81:
		case 82:
			switch (keyCode) {
			case 53:
			case -5:
			case -6:
			case -7:
				// Any confirm or back key ends the text scroll on the next paint; see the check in
				// paint.
				scrollY = -9999;
				break;
			}
			break;
		case 93:
			switch (keyCode) {
			case 53:
			case -5:
			case -6:
				try {
					owner.exitApp();
				} catch (Exception e) {
				}

				try {
					owner.midlet.platformRequest(url);
				} catch (ConnectionNotFoundException e) {
				}
				break;

			case -7:
				try {
					owner.exitApp();
				} catch (Exception e) {
				}
				break;
			}
			break;
		case 113:
			switch (keyCode) {
			case 53:
			case -5:
			case -6:
				// A game is loaded only when the selected slot's store holds records and the slot
				// also has a non-empty name in the save index.
				if (loadSaveSlots()) {
					if (!GameCore.saveNames[GameCore.saveSlot].equals("")) {
						owner.mode = 10;
						owner.initGame();
						((GameCore) owner.game).loadGame();
					} else {
						GameCore.showMessage("没有记录", null);
					}
				}
				break;
			case -7:
				GameCore.saveSlot = 0;
				GameCore.state = 21;
				break;
			case -3:
			case -1:
			case 50:
			case 52:
				// Moving left or up from slot 0 wraps to slot 2, and moving right or down from
				// slot 2 wraps to 0.
				if (--GameCore.saveSlot < 0) {
					GameCore.saveSlot = 2;
				}
				break;
			case -4:
			case 54:
			case -2:
			case 56:
				if (++GameCore.saveSlot >= 3) {
					GameCore.saveSlot = 0;
				}
				break;

			}
			break;
		case 78:
		case 79:
			handleDialogKey(keyCode);
			break;

		case 21:
			// Sets startDelay only when it is -1, so it is set at most once; the phase sequence in
			// update does not depend on it.
			if (phase == 1 && startDelay == -1) {
				startDelay = 0;
			}
			if (phase == 5) {

				switch (keyCode) {
				// '2' and '8' are the same codes as 50 and 56, so number keys and the direction
				// keys both move the cursor. Moving wraps over itemCount, which is 6 or 7.
				case '2':
				case -1:
				case 52:
				case -3:
					animTick = 0;
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = itemCount - 1;
					}
					break;
				case '8':
				case -2:
				case 54:
				case -4:
					animTick = 0;
					selectedIndex++;
					if (selectedIndex >= itemCount) {
						selectedIndex = 0;
					}
					break;
				case -5:
				case -6:
				case 53:
					switch (selectedIndex) {
					case 0://开始游戏
						GameCore.saveSlot = 0;
						loadSaveSlots();
						GameCore.chapter = 0;
						introText = owner.readText("/intro");
						// The first character of the intro text is dropped, as in showHelp;
						// scrollY and scrollDelay are reset so that paint runs a fresh wipe and
						// wraps the text again.
						introText = introText.substring(1, introText.length());
						GameCore.state = 77;
						lines = null;
						scrollY = 0;
						scrollDelay = 10;
						break;

					case 1:// 读取游戏
						loadSaveSlots();
						GameCore.state = 113;
						GameCore.saveSlot = 0;
						break;

					case 2:// 音乐开关
						openMusicMenu(GameCore.state);
						break;

					case 3:// 帮助说明
						showHelp(owner);
						break;

					case 4:// 游戏介绍
						savedState = GameCore.state;
						String tt = owner.readText("/tt");
						// Takes the text after "@about=" up to the next CRLF: "x@about=Hi\r\n"
						// yields "Hi". When the marker is absent, aboutIdx is -1 and the value
						// begins after the first '=' in the text.
						int aboutIdx = tt.indexOf("@about=", 0);
						int valueIdx = tt.indexOf("=", aboutIdx);
						GameCore.dialogText = tt.substring(valueIdx + 1, tt.indexOf("\r\n", valueIdx));
						GameCore.state = 79;
						lines = null;
						break;

					case 5:// 退出
						// With no promotions listed the app exits at once; otherwise one promotion
						// is picked at random and shown in state 93.
						if (imagePaths == null || imagePaths.length <= 0) {
							owner.exitApp();
						} else {
							int i = GfxUtil.randomInt(GameCore.random,
									imagePaths.length);
							textY = owner.getHeight();
							previewImage = GfxUtil.loadImage(
									previewImage, imagePaths[i]);
							url = urls[i];
							int width = owner.getWidth() - 10;
							wrappedLines = GfxUtil
									.wrapText(texts[i], width);
							GameCore.state = 93;
						}
						break;
					case 6:// 更多游戏内容
						try {
							owner.midlet.platformRequest(GameCanvas.moreGamesUrl);
						} catch (ConnectionNotFoundException c) {
						}
						break;
					}
				
					break;
				}
			}
			break;
		}

	}

	public final void keyReleased(int keyCode) {
	}

	private int itemCount = 6;
	private int scrollStep = 20;
	private int startDelay = -1;

	/**
	 * Marks which of the three Game stores hold records, using create mode so that a store that is
	 * absent is opened empty, and closes each one. Then it reads three UTF slot names from record
	 * 1 of the save store. It returns whether the currently selected slot had records; any
	 * exception outside the name read returns false.
	 */
	private static boolean loadSaveSlots() {
		try {
			boolean hasSaveFile = false;
			int[] recordCount = new int[3];
			String rmsBase = GameCanvas.rmsPrefix;
			RecordStore rs = null;
			if ((rs = RecordStore.openRecordStore(rmsBase + "Game" + 0,
					true)).getNumRecords() > 0) {
				rs.closeRecordStore();
				rs = null;
				recordCount[0]++;
			}
			if (recordCount[0] == 0) {
				rs.closeRecordStore();
			}
			if ((rs = RecordStore.openRecordStore(rmsBase + "Game" + 1,
					true)).getNumRecords() > 0) {
				rs.closeRecordStore();
				rs = null;
				recordCount[1]++;
			}
			if (recordCount[1] == 0) {
				rs.closeRecordStore();
			}
			if ((rs = RecordStore.openRecordStore(rmsBase + "Game" + 2,
					true)).getNumRecords() > 0) {
				rs.closeRecordStore();
				rs = null;

				recordCount[2]++;
			}
			if (recordCount[2] == 0) {
				rs.closeRecordStore();
			}
			// Names are cleared first, so if record 1 is missing or shorter, the remaining names
			// stay empty instead of keeping old values.
			for (int i = 0; i < 3; i++) {
				GameCore.saveNames[i] = "";
			}
			rs = RecordStore.openRecordStore(rmsBase + "save", true);
			try {
				byte[] data = rs.getRecord(1);
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);
				for (int i = 0; i < 3; i++) {
					GameCore.saveNames[i] = dis.readUTF();
				}
				rs.closeRecordStore();

			} catch (Exception e) {
				rs.closeRecordStore();
			}
			if (recordCount[GameCore.saveSlot] == 1) {
				hasSaveFile = true;
			}
			return hasSaveFile;
		}

		catch (Exception e) {
		}
		return false;
	}

	/**
	 * Left and right change the volume in steps of 20, clamped to 0 to 100, but only while the
	 * volume row is selected. Music then loops forever, with a loop count of -1, or stops at 0. Up
	 * and down toggle between the two rows, and any confirm or back key returns to returnState.
	 */
	static void handleMusicKey(int keyCode) {
		switch (keyCode) {
		case '6':
		case -4:
			if (optionIndex == 0) {
				GameCore.volume += 20;
				if (GameCore.volume >= maxVolume) {
					GameCore.volume = maxVolume;
				}
				if (GameCore.volume > 0) {
					GameCore.player.setLoopCount(-1);
					GameCore.player.play(GameCore.volume);
				} else {
					GameCore.player.stop();
				}
			}
			break;
		case '4':
		case -3:
			if (optionIndex == 0) {
				GameCore.volume -= 20;
				if (GameCore.volume < 0) {
					GameCore.volume = 0;
				}
				if (GameCore.volume > 0) {
					GameCore.player.setLoopCount(-1);
					GameCore.player.play(GameCore.volume);
				} else {
					GameCore.player.stop();
				}
			}
			break;
		case '8':
		case -2:
			optionIndex += 1;
			if (optionIndex > 1) {
				optionIndex = 0;
			}
			break;
		case '2':
		case -1:
			optionIndex -= 1;
			if (optionIndex < 0) {
				optionIndex = 1;
			}
			break;
		case -5:
		case -6:
		case -7:
		case '5':
			GameCore.state = GameCore.returnState;
			break;
		}
	}

	/**
	 * Draws the volume popup, which grows like the help frame, with an arrow on each side of the
	 * bar when row 0 is selected and a cursor beside the selected row.
	 */
	static void paintMusicMenu(Graphics g) {

		int savedColor = g.getColor();
		final int lineHeight = GameCanvas.font.getHeight();
		final int menuHeight = (lineHeight << 1) + 30;
		final int menuWidth = 140;
		final int menuX = (GameCore.canvas.getWidth() - menuWidth) >> 1;
		final int menuY = (GameCore.canvas.getHeight() - menuHeight) >> 1;
		GameCore.drawFrame(g, menuX
				+ ((menuWidth - menuWidth * GameCore.popupStep / 5) / 2), menuY
				+ ((menuHeight - menuHeight * GameCore.popupStep / 5) / 2), menuWidth
				* GameCore.popupStep / 5, menuHeight * GameCore.popupStep / 5);
		if (GameCore.popupStep < 5) {
			GameCore.popupStep++;
		}
		if (GameCore.popupStep >= 5) {
			int x = menuX + 20;
			g.setColor(0);
			GameCore.drawOutlinedString(g, "音乐", x, menuY + 25, 0xfbde90,
					0x3a2231);
			x += 50;

			if (optionIndex == 0) {

				GfxUtil.drawArrow(GameCore.canvas, g, GameCore.sideArrowImage, x
						+ GameCore.menuTick / 5 % 2, menuY + 25
						+ (20 - GameCore.sideArrowImage.getHeight() >> 1), 8,
						14, Sprite.TRANS_NONE);
			}
			x += 10;
			// one bar per 20 volume points
			int barCount = GameCore.volume / 20;
			int barColor = g.getColor();
			for (byte b = 1; b < 6; b++) {
				if (b <= barCount) {
					g.setColor(0);
					g.fillRect(x + (b * 3 << 1), menuY + 25 + (5 - b << 2), 4, b << 2);
				} else {
					g.setColor(0xff0000);
					g.drawRect(x + (b * 3 << 1), menuY + 25 + (5 - b << 2), 4, b << 2);
				}
			}
			g.setColor(barColor);
			x += 42;
			if (optionIndex == 0) {
				GfxUtil.drawArrow(GameCore.canvas, g, GameCore.sideArrowImage, x
						- GameCore.menuTick / 5 % 2, menuY + 25
						+ (20 - GameCore.sideArrowImage.getHeight() >> 1), 8,
						14, Sprite.TRANS_MIRROR_ROT180);
			}
			GameCore
					.drawOutlinedString(g, "返回", menuX + 20, menuY + 25 + lineHeight, 0xfbde90,
							0x3a2231);
			g.drawImage(GameCore.cursorImage, menuX - 2,
					menuY + 25 + (lineHeight - 11) / 2 + optionIndex
							* lineHeight, 0);
		}
		GameCore.drawSoftKeys(g, true, true);

		g.setColor(savedColor);
	}

	/**
	 * Records the state to come back to and opens the popup at its smallest step with the volume
	 * row selected.
	 */
	static void openMusicMenu(int returnState) {
		GameCore.returnState = returnState;
		optionIndex = 0;
		GameCore.state = 80;
		GameCore.popupStep = 1;
	}

	final static void showTitle() {
		GameCore.state = 0;
	}

	static void paintSaveSlots(Graphics g) {
		GameCore.paintBackground(g);
		int savedColor = g.getColor();
		g.setColor(0);

		final int screenW = GameCore.canvas.getWidth();
		final int screenH = GameCore.canvas.getHeight();
		int lineHeight = GameCanvas.font.getHeight();
		final int slotWidth = 176;
		// The frame is sized for 9 text lines plus 40 px, enough for three slots of three lines
		// each.
		int totalHeight = 40 + lineHeight * 9;
		GameCore.drawFrame(g, (screenW - slotWidth) / 2, (screenH - totalHeight) / 2, slotWidth, totalHeight);
		int slotY = (screenH - totalHeight) / 2 + 22;

		for (byte slotIndex = 0; slotIndex < 3; slotIndex++) {
			if (slotIndex == GameCore.saveSlot) {
				g.setColor(0x8a5146);
				g.fillRect((screenW - slotWidth) / 2 + 10, slotY,
						156, lineHeight * 3);
			}
			g.setColor(0xffffff);
			// A named slot takes three lines plus a 5 px gap, while an empty slot takes three
			// lines with no gap, so positions below depend on which slots are filled.
			if ((GameCore.saveNames[slotIndex] != null) && (!GameCore.saveNames[slotIndex].equals(""))) {
				String saveName = GameCore.saveNames[slotIndex];
				String[] lines = GfxUtil.wrapText(saveName, 150);
				for (byte line = 0; line < lines.length; line++) {
					GfxUtil.drawText(g, lines[line],(screenW - GameCanvas.font.stringWidth(lines[line]))/2, slotY + line * lineHeight);
				}
				slotY += lineHeight * 3 + 5;
				continue;
			}

			String emptyText = "空";
			// An empty third slot is labelled as the autosave slot instead of as empty.
			if (slotIndex == 2) {
				emptyText = "自动存档";
			}
			g.drawString(emptyText, (screenW - GameCanvas.font.stringWidth(emptyText)) / 2, slotY + lineHeight, 0);
			slotY += lineHeight * 3;
		}
		g.setColor(savedColor);
	}

	final void restart() {
		loadAssets();
		phase = 0;
	}

	/**
	 * Starts the state-82 text scroll with a fresh 11-frame wipe; paint's 81/82 branch reads lines
	 * as it stands.
	 */
	final void showCredits() {
		GameCore.state = 82;
		lines = null;
		scrollY = 0;
		scrollDelay = 10;
	}

	/**
	 * State 1 has no case in this class's update, paint or keyPressed.
	 */
	final void returnToMenu() {
		GameCore.state = 1;
		lines = null;
		scrollY = 0;
		scrollDelay = 10;
	}

}
