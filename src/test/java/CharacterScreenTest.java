/*
 * Drives the character menu of a new game with key codes and single frames, then checks the hero,
 * the static tables statBonus, inventory and roleStats, and painted pixels. Each test starts from
 * newGame on tab 0 in state 1. A chosen action waits in state 8 for a confirming -5, and its
 * result is a message in state 7 that another -5 dismisses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CharacterScreenTest extends GameHarness {

	@Test
	public void aNewGameOpensTheMenuAndItsPagesCycle() {
		CharacterScreen menu = newGame();
		Unit hero = menu.character;
		// A new game's hero is role 0 at level 5, with 10 unspent points in statBonus[5], no
		// skills, item id 0 in slot 0, and two items in bag 0, the second needing level 10.
		assertEquals(0, hero.roleIndex);
		assertEquals(5, hero.level);
		assertEquals(10, CharacterScreen.statBonus[5]);
		assertEquals(0, GameCore.getSkillCount(hero));
		assertEquals(0, hero.equipment[0].id);
		assertEquals(2, GameCore.inventory[0].size());
		assertEquals(10, ItemData.getRequiredLevel(((ItemData) GameCore.inventory[0].elementAt(1)).id, null));
		// Four -4 presses come back to tab 0 and -3 from 0 gives 3, so the overview pages wrap
		// both ways; -2 on page 3 opens tab 7, and one message is then queued.
		keys(-4, -4, -4, -4);
		assertEquals(0, menu.tab);
		keys(-3);
		assertEquals(3, menu.tab);
		keys(-2);
		assertEquals(7, menu.tab);
		assertEquals(1, GameCore.messageQueue.size());
		frames(1);
	}

	@Test
	public void statusPointsFollowTheHintRulesAndBackRestoresThem() {
		CharacterScreen menu = newGame();
		Unit hero = menu.character;
		// -5 opens the points page, where -4 adds a point and -3 takes one back: three adds and
		// one removal leave 2 in stat 0 and 10 - 2 = 8 unspent.
		keys(-5, -4, -4, -4, -3);
		assertEquals(2, CharacterScreen.statBonus[0]);
		assertEquals(8, CharacterScreen.statBonus[5]);
		// one point into each of 内力, 根骨, 内息 and 身法
		keys(-2, -4, -2, -4, -2, -4, -2, -4);
		// 8 - 4 = 4 stay unspent, and the first queued hint names a bonus of 3 to 精准.
		assertEquals(4, CharacterScreen.statBonus[5]);
		assertTrue(GameCore.messageQueue.elementAt(0).toString().indexOf("精准加3") > 0);
		int hp = hero.maxHp;
		int energy = hero.maxEnergy;
		keys(-5);
		assertEquals(0, menu.tab);
		int[] attributes = Unit.roleStats[0].attributes;
		assertEquals(7, attributes[0]);
		assertEquals(4, attributes[5]);
		// level 5: 2 a level, plus the 铁剑's 物攻 +5
		assertEquals(10 + 7 * 3 + 5, hero.physAttack);
		// Defences take twice the attribute where attacks take three times, over the same 10; only
		// physAttack gets the sword's 5.
		assertEquals(10 + 7 * 2, hero.physDefense);
		assertEquals(10 + 6 * 3, hero.innerAttack);
		assertEquals(10 + 6 * 2, hero.innerDefense);
		assertEquals(10 + 6 * 3, hero.accuracy);
		assertEquals(hp + 5, hero.maxHp);
		assertEquals(energy + 5, hero.maxEnergy);
		// Adding two points and leaving with -7 puts statBonus back as it was and leaves the
		// attributes alone.
		keys(-5, -4, -4, -7);
		assertEquals(0, menu.tab);
		assertEquals(4, CharacterScreen.statBonus[5]);
		assertEquals(0, CharacterScreen.statBonus[0]);
		assertEquals(7, attributes[0]);
	}

	@Test
	public void theSkillsPageWithNoneLearnedShowsItsText() {
		newGame();
		keys(-4, -5);
		frames(1);
		// the empty-list text (0xfbde90) above the description panel, and the soft keys (white)
		assertTrue(shows(0xfbde90, 275, 16));
		assertTrue(shows(0xffffff, 305, 15));
	}

	@Test
	public void equipmentComesOffGoesOnAndIsDiscardedThroughTheOptionMenu() {
		CharacterScreen menu = newGame();
		Unit hero = menu.character;
		int attack = hero.physAttack;
		keys(-4, -4, -5);
		assertEquals(6, menu.tab);
		// 铁剑: 更换装备, 卸下装备, 丢弃装备, 返回
		keys(-5, -2, -5);
		assertEquals(8, GameCore.state);
		// Taking the sword off moves it to the bag, which goes from 2 to 3, drops attack by its 5
		// and shows a message in state 7.
		keys(-5);
		assertNull(hero.equipment[0]);
		assertEquals(3, GameCore.inventory[0].size());
		assertEquals(attack - 5, hero.physAttack);
		assertEquals(7, GameCore.state);
		keys(-5);
		// an empty slot goes to the bag: 玄铁剑 needs level 10, refused before any confirm
		keys(-5, -2, -5, -5);
		assertEquals(7, GameCore.state);
		assertNull(hero.equipment[0]);
		keys(-5, -7, -1, -5, -5);
		assertEquals(8, GameCore.state);
		keys(-5);
		assertEquals(1, hero.equipment[0].id);
		// Item 1 gives 12, so attack is the start value minus 5 plus 12, which is attack + 7.
		assertEquals(attack + 7, hero.physAttack);
		assertEquals(2, GameCore.inventory[0].size());
		keys(-5);
		// discard 青钢剑 from its slot
		keys(-7, -5, -2, -2, -5);
		assertEquals(8, GameCore.state);
		keys(-5);
		// Discarding empties the slot and doesn't return the item, so the bag stays at 2.
		assertNull(hero.equipment[0]);
		assertEquals(2, GameCore.inventory[0].size());
		frames(1);
	}

	@Test
	public void trainingLearnsASkillAndRefusesTheRest() {
		CharacterScreen menu = newGame();
		Unit hero = menu.character;
		keys(-3, -5);
		assertEquals(7, menu.tab);
		// a move and the description keys before any paint has wrapped the text
		keys(-2, -4, -3, -1);
		keys(-5);
		assertEquals(8, GameCore.state);
		keys(-5);
		// Learning costs 5: unspent points fall from 10 to 5 in both attributes[5] and
		// statBonus[5].
		assertEquals(1, GameCore.getSkillCount(hero));
		assertEquals(1, hero.skills[0][1]);
		assertEquals(5, Unit.roleStats[0].attributes[5]);
		assertEquals(5, CharacterScreen.statBonus[5]);
		keys(-5, -5);
		assertEquals("已经学会此技能", messageOf());
		keys(-5, -2, -2, -5);
		assertEquals("等级不足，需要15级方可学习", messageOf());
		keys(-5);
		// the learned skill on the skills page, its description at level 1
		keys(-7, -4, -4, -5);
		frames(1);
		assertEquals("以剑攻击单体敌人，造成15点物理伤害。", String.join("", CharacterScreen.descLines));
	}

	/**
	 * Returns the overlay text after checking that the game is in the message state, 7.
	 */
	private String messageOf() {
		assertEquals(7, GameCore.state);
		return GameCore.overlayText;
	}
}
