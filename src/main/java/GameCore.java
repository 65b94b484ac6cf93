import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: the party's character menu and its saves, plus the state, popups and drawing
 * helpers that both screens share.
 */
public final class GameCore implements Screen {

	static GameCanvas canvas = null;
	static int state = 0;
	static int tickCount = 0;
	static int menuTick = 0;
	static int popupStep = 0;
	static int menuSelection = 0;
	static int returnState = 21;
	static String dialogText = null;
	static int volume = 0;
	static MusicPlayer player = new MusicPlayer("/music.mid");
	static Random random = new Random();
	static String[] saveNames = { "", "", "" };
	static int saveSlot = 0;
	static int chapter = 0;
	static boolean confirmed = false;
	static Vector messageQueue = new Vector();
	/** The bag, one list of ItemData for each of the five item types. */
	static Vector[] inventory = new Vector[5];

	static Image arrowImage = null;
	static Image sideArrowImage = null;
	static Image cursorImage = null;
	static Image symbolImage = null;
	static Image scrollArrowImage = null;
	static Image backgroundImage = null;
	static Image[] icons = new Image[7];

	private static boolean active = false;
	/** The state that the message or confirm box covers. */
	private static int overlayState = 0;
	static String overlayText = "";
	private static String overlayTitle = "";
	private static int hintX = 0;

	Image[] skillImages = new Image[2];
	/** A map scene that may still draw the menu's background; none in the menu alone. */
	Object activeScene = null;
	int minPaddedWidth = 300;
	/** The screen that the purchase screen was opened from. */
	Object returnScreen = null;
	CharacterScreen characterScreen = null;

	GameCore() {
		skillImages[0] = GfxUtil.loadImage(null, "/skill0.png");
		skillImages[1] = GfxUtil.loadImage(null, "/skill1.png");
	}

	static void setActive(boolean on) {
		active = on;
	}

	/**
	 * Loads the UI images once the title menu is there.
	 */
	static void onMenuLoaded() {
		// The null check makes these loads happen only once.
		if (arrowImage == null) {
			arrowImage = GfxUtil.loadImage(null, "/ui/arrow.png");
			sideArrowImage = GfxUtil.loadImage(null, "/ui/sidearrow.png");
			cursorImage = GfxUtil.loadImage(null, "/ui/cursor.png");
			symbolImage = GfxUtil.loadImage(null, "/ui/symbol.png");
			scrollArrowImage = GfxUtil.loadImage(null, "/ui/scrollarrow.png");
			backgroundImage = GfxUtil.loadImage(null, "/b.png");
			icons[6] = GfxUtil.loadImage(null, "/ui/icon6.png");
		}
	}

	// ---- the game ----

	/**
	 * One character of role 0 at level 5 with 10 free points, one item on and a few in the bag.
	 */
	void newGame() {
		// Index 5 holds the free points; openMenu copies it into statBonus[5].
		Unit.roleStats[0].attributes = new int[] { 5, 5, 5, 5, 5, 10 };
		Unit hero = new Unit();
		hero.level = 5;
		hero.equipment[0] = new ItemData(0);
		int[] bag = { 1, 2, 3, 6 };
		// Fresh lists drop any bag from an earlier game.
		for (int i = 0; i < inventory.length; i++) {
			inventory[i] = new Vector();
		}
		for (int i = 0; i < bag.length; i++) {
			inventory[ItemData.getType(bag[i], this)].addElement(new ItemData(bag[i]));
		}
		Unit.recalcStats(hero, hero.level);
		// A new character starts full, so this runs after recalcStats has set the maxima.
		hero.hp = hero.maxHp;
		hero.energy = hero.maxEnergy;
		openMenu(hero);
	}

	private void openMenu(Unit unit) {
		characterScreen = new CharacterScreen(this);
		characterScreen.character = unit;
		characterScreen.background = new Animation("/role" + unit.roleIndex + ".ani");
		CharacterScreen.statBonus[5] = Unit.roleStats[unit.roleIndex].attributes[5];
		state = 1;
		setActive(true);
	}

	/**
	 * Autosaves into slot 2, then rolls the credits on the title screen.
	 */
	void exitMenu() {
		Unit unit = characterScreen.character;
		saveNames[2] = getCharacterName(unit, true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < 3; i++) {
				out.writeUTF(saveNames[i]);
			}
			// The first record holds the names of all three slots.
			GfxUtil.writeRecord(GameCanvas.rmsPrefix + "save", bytes.toByteArray());
			// Emptied so the second record starts with the character values, not the names again.
			bytes.reset();
			// This field order must match loadGame: six values, then attributes, skills, equipment
			// ids and the bag.
			int[] values = { unit.roleIndex, unit.level, unit.hp, unit.energy, unit.exp, chapter };
			writeInts(out, values);
			// The length is not written, so loadGame reads into an array of the same length.
			writeInts(out, Unit.roleStats[unit.roleIndex].attributes);
			for (int i = 0; i < unit.skills.length; i++) {
				writeInts(out, unit.skills[i]);
			}
			for (int i = 0; i < unit.equipment.length; i++) {
				// -1 marks an empty slot; loadGame turns negative ids back into null.
				out.writeInt(unit.equipment[i] == null ? -1 : unit.equipment[i].id);
			}
			for (int type = 0; type < inventory.length; type++) {
				// Each type writes its count before its ids, so loadGame knows how many to read.
				out.writeInt(inventory[type].size());
				for (int i = 0; i < inventory[type].size(); i++) {
					out.writeInt(((ItemData) inventory[type].elementAt(i)).id);
				}
			}
			GfxUtil.writeRecord(GameCanvas.rmsPrefix + "Game2", bytes.toByteArray());
		} catch (IOException e) {
		}
		release();
		TitleScreen title = TitleScreen.getInstance(canvas);
		title.showCredits();
		TitleScreen.lines = GfxUtil.wrapText(canvas.readText("/credits"), canvas.getWidth() - 10);
		canvas.current = title;
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static void readInts(DataInputStream in, int[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
	}

	/**
	 * Reads save slot saveSlot, with the info box up, and opens the character menu on it.
	 */
	void loadGame() {
		// The screen is painted in state 15 now, before the read blocks.
		state = 15;
		canvas.repaint();
		canvas.serviceRepaints();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(GfxUtil.readBytes(GameCanvas.rmsPrefix
					+ "Game" + saveSlot)));
			Unit unit = new Unit();
			int[] values = new int[6];
			readInts(in, values);
			unit.roleIndex = values[0];
			unit.level = values[1];
			chapter = values[5];
			// The values are read into the role's shared attribute array and replace what it held.
			readInts(in, Unit.roleStats[unit.roleIndex].attributes);
			for (int i = 0; i < unit.skills.length; i++) {
				readInts(in, unit.skills[i]);
			}
			for (int i = 0; i < unit.equipment.length; i++) {
				int id = in.readInt();
				unit.equipment[i] = id < 0 ? null : new ItemData(id);
			}
			for (int type = 0; type < inventory.length; type++) {
				inventory[type] = new Vector();
				for (int i = in.readInt(); i > 0; i--) {
					inventory[type].addElement(new ItemData(in.readInt()));
				}
			}
			// hp, energy and exp are set after recalcStats, so the saved values are the ones that
			// stand.
			Unit.recalcStats(unit, unit.level);
			unit.hp = values[2];
			unit.energy = values[3];
			unit.exp = values[4];
			openMenu(unit);
		} catch (IOException e) {
		}
	}

	String getCharacterName(Unit unit, boolean withLevel) {
		return withLevel ? Unit.getRoleName(unit.roleIndex) + " " + unit.level + "级" : Unit.getRoleName(unit.roleIndex);
	}

	static int getSkillCount(Unit unit) {
		int count = 0;
		for (int i = 0; i < unit.skills.length; i++) {
			if (unit.skills[i][0] != -1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Puts the item on, and the one it replaces back in the bag.
	 */
	void equipItem(Unit unit, ItemData item) {
		int type = ItemData.getType(item.id, this);
		int slot = Unit.getSlotIndex(unit, type);
		ItemData old = unit.equipment[slot];
		// The replaced item goes into the list of the same type, so the bag keeps its size.
		inventory[type].removeElement(item);
		unit.equipment[slot] = item;
		if (old != null) {
			inventory[type].addElement(old);
		}
		Unit.updateEquipStats(unit);
	}

	static Vector getInventory(int type) {
		return inventory[type];
	}

	/**
	 * Makes sure every item type has its list.
	 */
	static void refreshInventory() {
		for (int i = 0; i < inventory.length; i++) {
			if (inventory[i] == null) {
				inventory[i] = new Vector();
			}
		}
	}

	// ---- the screen ----

	public void update() {
		if (state == 7) {
			updateOverlay();
		} else if (state == 8) {
			advanceOverlay();
		}
		if (active && characterScreen != null) {
			characterScreen.tick();
		}
		// The first hint runs from the right edge to the left and then makes room for the next.
		if (messageQueue.size() > 0) {
			// The hint moves 3 px a frame and leaves once wholly off the left. On a 240 px screen,
			// a 60 px hint takes 300 / 3 = 100 frames, about 8 s.
			hintX -= 3;
			if (hintX < -GameCanvas.font.stringWidth((String) messageQueue.elementAt(0))) {
				messageQueue.removeElementAt(0);
				hintX = canvas.getWidth();
			}
		}
	}

	public void paint(Graphics g) {
		// While a box is up, the screen of the covered state is drawn beneath it.
		int shown = (state == 7 || state == 8) ? overlayState : state;
		if (shown == 83) {
			KillAllSkill.paint(g);
		} else if (characterScreen != null) {
			characterScreen.paint(g, characterScreen.background);
		}
		if (messageQueue.size() > 0) {
			int y = canvas.getHeight() - 2 * GameCanvas.font.getHeight() - 2;
			g.setColor(0);
			g.fillRect(0, y, canvas.getWidth(), GameCanvas.font.getHeight());
			drawOutlinedString(g, (String) messageQueue.elementAt(0), hintX, y, 0xfffab5, 0x3a2231);
		}
		if (state == 7 || state == 8) {
			paintOverlay(g);
		}
	}

	public void keyPressed(int keyCode) {
		if (state == 1 && characterScreen != null) {
			characterScreen.onKey(keyCode);
		}
	}

	public void keyReleased(int keyCode) {
	}

	public void onHide() {
	}

	public void release() {
		if (characterScreen != null) {
			characterScreen.release();
			characterScreen = null;
		}
		messageQueue.removeAllElements();
		setActive(false);
	}

	void showHint(String text) {
		// The start point is reset only for an empty queue, so a hint already on its way is not
		// restarted.
		if (messageQueue.size() == 0) {
			hintX = canvas.getWidth();
		}
		messageQueue.addElement(text);
	}

	// ---- message, confirm and info boxes ----

	static void showMessage(String text, String title) {
		overlayState = state;
		overlayText = text;
		overlayTitle = title != null ? title : "提示";
		state = 7;
		popupStep = 1;
	}

	static void showConfirm(String text) {
		overlayState = state;
		overlayText = text;
		overlayTitle = "确认";
		state = 8;
		popupStep = 1;
	}

	/**
	 * Keys while a box or the purchase screen is up. A message closes on 53, -5, -6 or -7. A
	 * confirm closes on -7, or on 53, -5 or -6 with confirmed set and the key handed on to the
	 * screen, so that the action runs again and applies.
	 */
	static void overlayKey(int keyCode) {
		if (state == 83) {
			KillAllSkill.keyPressed(keyCode);
			return;
		}
		boolean yes = keyCode == 53 || keyCode == -5 || keyCode == -6;
		if (yes || keyCode == -7) {
			// The covered state comes back before the key is handed on, so the screen handles it
			// in its own state.
			int box = state;
			state = overlayState;
			if (yes && box == 8) {
				confirmed = true;
				canvas.current.keyPressed(keyCode);
			}
		}
	}

	/** The message box grows in over five frames. */
	static void updateOverlay() {
		if (popupStep < 5) {
			popupStep++;
		}
	}

	/** The confirm box grows in as the message box does. */
	static void advanceOverlay() {
		updateOverlay();
	}

	static void paintOverlay(Graphics g) {
		int lineHeight = GameCanvas.font.getHeight();
		int w = canvas.getWidth() - 20;
		String[] lines = GfxUtil.wrapText(overlayText, w - 16);
		// One line more than the text, for the title.
		int h = (lines.length + 1) * lineHeight + 16;
		int y = (canvas.getHeight() - h) / 2;
		// The box grows from its centre. With w = 220 at step 2 it is 88 wide at x = 10 + 66 = 76.
		drawFrame(g, 10 + (w - w * popupStep / 5) / 2, y + (h - h * popupStep / 5) / 2, w * popupStep / 5, h
				* popupStep / 5);
		// The text is drawn only once the box is full size.
		if (popupStep >= 5) {
			drawOutlinedString(g, overlayTitle, (canvas.getWidth() - GameCanvas.font.stringWidth(overlayTitle)) / 2,
					y + 6, 0xfbde90, 0x3a2231);
			g.setColor(0);
			for (int i = 0; i < lines.length; i++) {
				GfxUtil.drawText(g, lines[i], 18, y + 10 + (i + 1) * lineHeight);
			}
		}
		drawSoftKeys(g, true, state == 8);
	}

	static void paintInfo(Graphics g) {
		String text = "正在读取存档……";
		int w = GameCanvas.font.stringWidth(text) + 20;
		int h = GameCanvas.font.getHeight() + 20;
		int x = (canvas.getWidth() - w) / 2;
		int y = (canvas.getHeight() - h) / 2;
		drawFrame(g, x, y, w, h);
		g.setColor(0);
		GfxUtil.drawText(g, text, x + 10, y + 10);
	}

	// ---- drawing helpers ----

	private static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border) {
		// The caller's colour is put back at the end.
		int color = g.getColor();
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(border);
		// drawRect covers w + 1 pixels, so w - 1 keeps the border inside the fill.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(color);
	}

	/** A light dialog frame. */
	static void drawFrame(Graphics g, int x, int y, int w, int h) {
		drawBox(g, x, y, w, h, 0xe8d8a8, 0x3a2231);
	}

	static void drawDialogBox(Graphics g, int x, int y, int w, int h) {
		drawFrame(g, x, y, w, h);
	}

	/** The dark window behind a page of the character menu. */
	static void drawWindow(Graphics g, int x, int y, int w, int h) {
		drawBox(g, x, y, w, h, 0x2a1810, 0xc8a060);
	}

	static void drawPanel(Graphics g, int x, int y, int w, int h) {
		drawBox(g, x, y, w, h, 0x4a2c1c, 0x8a5146);
	}

	/** A bar in the current colour that slides in as offset grows to 20. */
	static void drawHighlight(Graphics g, int x, int y, int w, int h, int offset) {
		// At offset 10 the bar covers half of w.
		g.fillRect(x, y, offset >= 20 ? w : w * offset / 20, h);
	}

	static void paintBackground(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	static void drawSoftKeys(Graphics g, boolean left, boolean right) {
		drawSoftKeys(g, left ? "确定" : null, right ? "返回" : null);
	}

	static void drawSoftKeys(Graphics g, String left, String right) {
		int y = canvas.getHeight() - GameCanvas.font.getHeight();
		if (left != null) {
			drawOutlinedString(g, left, 2, y, 0xffffff, 0);
		}
		if (right != null) {
			drawOutlinedString(g, right, canvas.getWidth() - GameCanvas.font.stringWidth(right) - 2, y, 0xffffff, 0);
		}
	}

	static void drawOutlinedString(Graphics g, String text, int x, int y, int color, int outline) {
		int saved = g.getColor();
		g.setColor(outline);
		// Four copies offset by 1 px make the outline; the text is drawn on top.
		GfxUtil.drawText(g, text, x - 1, y);
		GfxUtil.drawText(g, text, x + 1, y);
		GfxUtil.drawText(g, text, x, y - 1);
		GfxUtil.drawText(g, text, x, y + 1);
		g.setColor(color);
		GfxUtil.drawText(g, text, x, y);
		g.setColor(saved);
	}

	/**
	 * Draws text clipped to width; with scroll on, text wider than that runs from right to left.
	 */
	static void drawScrollingString(Graphics g, String text, int x, int y, int color, int outline, int width,
			boolean scroll) {
		int textWidth = GameCanvas.font.stringWidth(text);
		// The text moves 2 px a tick and wraps with a 10 px gap. A 150 px text in a 100 px field
		// cycles every 160 px, or 80 ticks.
		int shift = scroll && textWidth > width ? tickCount * 2 % (textWidth + 10) : 0;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect narrows the current clip, with 1 px above and below for the outline; the old
		// clip is restored afterwards.
		g.clipRect(x, y - 1, width, GameCanvas.font.getHeight() + 2);
		drawOutlinedString(g, text, x - shift, y, color, outline);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Draws the label in the title colours and gives its width. */
	int drawLabel(Graphics g, String label, int x, int y) {
		drawOutlinedString(g, label, x, y, 0xfbde90, 0x3a2231);
		return GameCanvas.font.stringWidth(label);
	}

	/** Draws the number and gives its width. */
	static int drawNumber(Graphics g, int value, int x, int y) {
		String text = String.valueOf(value);
		drawOutlinedString(g, text, x, y, 0xffffff, 0x3a2231);
		return GameCanvas.font.stringWidth(text);
	}

	/** A bar of height h whose thumb stands at cursor of count rows. */
	static void drawScrollBar(Graphics g, int x, int y, int cursor, int count, int h) {
		int color = g.getColor();
		g.setColor(0x3a2231);
		g.fillRect(x, y, 6, h);
		if (count > 0) {
			// With h = 100 and count = 4 the thumb is 25 high, and cursor 3 puts it at y + 75. A
			// single row stays at the top.
			int thumb = h / count;
			g.setColor(0xfbde90);
			g.fillRect(x, y + (count > 1 ? (h - thumb) * cursor / (count - 1) : 0), 6, thumb);
		}
		g.setColor(color);
	}

	void drawMenu(Graphics g, String[] items, int x, int y, int w, int h, int cursor) {
		drawFrame(g, x, y, w, h);
		int lineHeight = GameCanvas.font.getHeight();
		for (int i = 0; i < items.length; i++) {
			if (i == cursor) {
				g.setColor(0x8a5146);
				g.fillRect(x + 4, y + 5 + i * lineHeight, w - 8, lineHeight);
			}
			g.setColor(i == cursor ? 0xffffff : 0);
			GfxUtil.drawText(g, items[i], x + 20, y + 5 + i * lineHeight);
		}
		drawSoftKeys(g, true, true);
	}
}
