/*
 * Saves a played game by leaving it to the title, loads it from the slot list and compares each
 * changed field; it also checks the message for a slot whose store exists without a name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SaveAndLoadTest extends GameHarness {

	@Test
	public void leavingSavesRollsTheCreditsAndLoadingBringsEveryFieldBack() {
		CharacterScreen menu = newGame();
		Unit hero = menu.character;
		// Two points go into stat 0, making it 7.
		keys(-5, -4, -4, -5);
		// learn 基本剑法, then put on 青钢剑 in place of 铁剑
		keys(-3, -5, -5, -5, -5, -7);
		keys(-3, -5, -5, -5, -5, -5, -5, -5, -7);
		// These fields are set directly, so only the save and the load can carry them over.
		hero.level = 7;
		hero.hp = 50;
		hero.energy = 20;
		hero.exp = 30;
		GameCore.chapter = 2;
		ItemData bagged = (ItemData) GameCore.inventory[1].elementAt(0);
		GameCore.inventory[1].removeElementAt(0);
		GameCore.inventory[3].addElement(bagged);
		// Copies are taken before leaving, for comparison after the load.
		int[] attributes = (int[]) Unit.roleStats[0].attributes.clone();
		int[][] skills = new int[9][];
		for (int i = 0; i < 9; i++) {
			skills[i] = (int[]) hero.skills[i].clone();
		}
		// back on the equipment overview leaves the game
		keys(-7, -7);
		assertEquals(82, GameCore.state);
		assertSame(TitleScreen.getInstance(canvas), canvas.current);
		frames(12);
		keys(-5);
		framesUntil(() -> GameCore.state == 21 && canvas.game == null);
		frames(200);
		pick(1);
		// The save sits in slot 2, named with the hero and level; -1 from slot 0 wraps to it.
		assertEquals("萧云 7级", GameCore.saveNames[2]);
		keys(-1, -5);
		framesUntil(() -> canvas.current == canvas.game);
		Unit loaded = ((GameCore) canvas.game).characterScreen.character;
		assertEquals(1, GameCore.state);
		assertEquals(7, loaded.level);
		assertEquals(50, loaded.hp);
		assertEquals(20, loaded.energy);
		assertEquals(30, loaded.exp);
		assertEquals(2, GameCore.chapter);
		assertArrayEquals(attributes, Unit.roleStats[0].attributes);
		assertEquals(attributes[5], CharacterScreen.statBonus[5]);
		assertArrayEquals(skills, loaded.skills);
		assertEquals(1, loaded.equipment[0].id);
		assertEquals(2, GameCore.inventory[0].size());
		assertEquals(0, GameCore.inventory[1].size());
		assertEquals(3, ((ItemData) GameCore.inventory[3].elementAt(1)).id);
		// Level 7 gives 14, stat 0 of 7 gives 21, and item 1 adds 12.
		assertEquals(loaded.physAttack, 14 + 7 * 3 + 12);
	}

	@Test
	public void aSlotWithRecordsButNoNameSaysSo() {
		GfxUtil.writeRecord(GameCanvas.rmsPrefix + "Game1", new byte[] { 0 });
		toMenu(-7);
		pick(1);
		// Slot 1 has a Game1 store but no name in the save record; -5 on the message returns to
		// the slot list.
		keys(-2, -5);
		assertEquals(7, GameCore.state);
		assertEquals("没有记录", GameCore.overlayText);
		keys(-5);
		assertEquals(113, GameCore.state);
	}
}
