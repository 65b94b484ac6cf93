/*
 * Opens the points offer, state 83, both from the points page and from training, and checks what
 * an unpaid and a paid answer from BillingService grant.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PurchaseTest extends GameHarness {

	@Test
	public void withNoPointsLeftTheOfferOpensAndAnUnpaidPurchaseGrantsNothing() {
		CharacterScreen menu = newGame();
		keys(-5);
		for (int i = 0; i < 10; i++) {
			keys(-4);
		}
		// Ten presses spend all 10 points, so the eleventh finds none left and opens the offer.
		keys(-4);
		assertEquals(83, GameCore.state);
		frames(1);
		keys(-5);
		assertEquals(7, GameCore.state);
		assertEquals("购买失败，未获得能力点数", GameCore.overlayText);
		assertEquals(0, CharacterScreen.statBonus[5]);
		assertEquals(10, Unit.roleStats[0].attributes[5]);
		keys(-5);
		assertEquals(83, GameCore.state);
		keys(-7);
		assertEquals(1, GameCore.state);
		assertEquals(4, menu.tab);
	}

	@Test
	public void trainingWithTooFewPointsOpensTheOffer() {
		newGame();
		// Confirming six points leaves 4, too few for the 5 a skill costs.
		keys(-5, -4, -4, -4, -4, -4, -4, -5);
		keys(-3, -5, -5);
		assertEquals(83, GameCore.state);
	}

	@Test
	public void aPaidPurchaseGrantsThePointsAndTheTitleReadsTheRecordBack() {
		newGame();
		BillingService.setPaid(true);
		keys(-5, -4, -4, -4, -4, -4, -4, -5);
		keys(-3, -5, -5);
		assertEquals(83, GameCore.state);
		keys(-5);
		assertEquals(7, GameCore.state);
		// A paid answer gives 4 + 10 = 14 points and stores them in payValue, payExtra and the pay
		// record.
		assertEquals(14, Unit.roleStats[0].attributes[5]);
		assertEquals(14, CharacterScreen.statBonus[5]);
		assertEquals(10, KillAllSkill.payValue);
		assertEquals(1, KillAllSkill.payExtra);
		assertEquals("10&1", GfxUtil.readRecord(GameCanvas.rmsPrefix + "pay"));
		KillAllSkill.payValue = 0;
		KillAllSkill.payExtra = 0;
		// Both fields are zeroed here, so after leaving to the title they can only come back from
		// the record.
		keys(-5, -7, -7);
		assertEquals(82, GameCore.state);
		frames(12);
		keys(-5);
		framesUntil(() -> GameCore.state == 21 && canvas.game == null);
		assertEquals(10, KillAllSkill.payValue);
		assertEquals(1, KillAllSkill.payExtra);
	}
}
