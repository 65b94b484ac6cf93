/*
 * Drives the title screen from its music prompt through the menu pages. It checks the volume, the
 * game states, the pay record read when the prompt is answered, the URL requests caught by the
 * harness listener, and GfxUtil.wrapText. -6 and -7 answer the prompt, and after 200 frames the
 * menu takes -1, -2 and -5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleScreenTest extends GameHarness {

	@Test
	public void musicYesPlaysTheTuneOnceAndReadsThePayRecord() {
		GfxUtil.writeRecord(GameCanvas.rmsPrefix + "pay", "30&3".getBytes());
		// Yes sets volume 60 with a single play, and the pay record "30&3" splits into value 30
		// and extra 3.
		keys(-6);
		assertEquals(60, GameCore.volume);
		assertEquals(1, GameCore.player.loopCount);
		assertEquals(60, GameCore.player.volume);
		assertEquals(30, KillAllSkill.payValue);
		assertEquals(3, KillAllSkill.payExtra);
		assertEquals(21, GameCore.state);
	}

	@Test
	public void musicNoLeavesItOffAndTheMenuWaitsForTheIntro() {
		// a record with no "&": the value is 0 and the whole text is the extra part
		GfxUtil.writeRecord(GameCanvas.rmsPrefix + "pay", "7".getBytes());
		keys(-7);
		assertEquals(0, GameCore.volume);
		assertEquals(0, GameCore.player.volume);
		assertEquals(0, KillAllSkill.payValue);
		assertEquals(7, KillAllSkill.payExtra);
		frames(100);
		// At 100 frames the intro is still running and -5 leaves state 21; at 200 frames it picks
		// the first item, 77.
		keys(-5);
		assertEquals(21, GameCore.state);
		frames(100);
		keys(-5);
		assertEquals(77, GameCore.state);
	}

	@Test
	public void theMenuWrapsOverSevenItemsAndMoreGamesRequestsItsUrl() throws Exception {
		toMenu(-7);
		// -1 from the first item wraps to the seventh, whose URL the listener catches; -2 then
		// wraps back to the first.
		keys(-1, -5);
		assertEquals("http://localhost:8080/more", waitForUrl());
		keys(-2, -5);
		assertEquals(77, GameCore.state);
	}

	@Test
	public void withoutMoreGamesTheMenuWrapsOverSixItems() {
		// Rebuilt with extendedMenu off, the menu has six items and -1 wraps to exit, 93; the flag
		// is static, so it is set back afterwards.
		canvas.current.release();
		GameCanvas.extendedMenu = false;
		canvas.current = TitleScreen.getInstance(canvas);
		toMenu(-7);
		keys(-1, -5);
		assertEquals(93, GameCore.state);
		GameCanvas.extendedMenu = true;
	}

	@Test
	public void theMusicMenuStepsTheVolumeWithinItsLimits() {
		toMenu(-6);
		pick(2);
		assertEquals(80, GameCore.state);
		// -4 steps 60 up by 20 and stops at 100, where the tune loops without end; six -3 presses
		// stop at 0.
		keys(-4, -4, -4);
		assertEquals(100, GameCore.volume);
		assertEquals(-1, GameCore.player.loopCount);
		assertEquals(100, GameCore.player.volume);
		keys(-3, -3, -3, -3, -3, -3);
		assertEquals(0, GameCore.volume);
		assertEquals(0, GameCore.player.volume);
		// After -2, -4 leaves the volume alone; after -1 it steps it to 20 again.
		keys(-2, -4);
		assertEquals(0, GameCore.volume);
		keys(-1, -4);
		assertEquals(20, GameCore.volume);
		frames(6);
		keys(-7);
		assertEquals(21, GameCore.state);
	}

	@Test
	public void helpScrollsAndWrapsAndClosesToTheMenu() {
		toMenu(-7);
		pick(3);
		assertEquals(78, GameCore.state);
		frames(1);
		int count = TitleScreen.lines.length;
		assertTrue(count > 1);
		// -1 on the first line wraps to the last and -2 on the last wraps to the first; closing
		// clears lines.
		keys(-1);
		assertEquals(count - 1, TitleScreen.lineIndex);
		keys(-2);
		assertEquals(0, TitleScreen.lineIndex);
		keys(-2);
		assertEquals(1, TitleScreen.lineIndex);
		keys(-5);
		assertEquals(21, GameCore.state);
		assertNull(TitleScreen.lines);
	}

	@Test
	public void aboutShowsTheTtText() {
		toMenu(-7);
		pick(4);
		assertEquals(79, GameCore.state);
		assertTrue(GameCore.dialogText.startsWith("一款武侠角色扮演游戏"));
		frames(6);
		keys(-7);
		assertEquals(21, GameCore.state);
	}

	@Test
	public void exitShowsAPromoAndItsKeyQuitsAndRequestsTheUrl() throws Exception {
		toMenu(-7);
		pick(5);
		assertEquals(93, GameCore.state);
		// Exit shows a promo in state 93; -6 on it stops the loop and requests the ad URL.
		frames(5);
		keys(-6);
		assertFalse(canvas.running);
		assertTrue(waitForUrl().startsWith("http://localhost:8080/ad"));
	}

	@Test
	public void exitWithoutPromosQuitsAtOnce() {
		// With no promo images, exit stops the loop at once without leaving state 21.
		TitleScreen.imagePaths = null;
		toMenu(-7);
		pick(5);
		assertEquals(21, GameCore.state);
		assertFalse(canvas.running);
	}

	@Test
	public void saveSlotsAreNamedFromTheSaveRecordAndWrap() throws Exception {
		// The save record holds one UTF name per slot, three in all.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeUTF("第一");
		out.writeUTF("");
		out.writeUTF("");
		GfxUtil.writeRecord(GameCanvas.rmsPrefix + "save", bytes.toByteArray());
		toMenu(-7);
		pick(1);
		assertEquals(113, GameCore.state);
		assertArrayEquals(new String[] { "第一", "", "" }, GameCore.saveNames);
		frames(1);
		keys(-1);
		assertEquals(2, GameCore.saveSlot);
		keys(-2);
		assertEquals(0, GameCore.saveSlot);
		// slot 0 has no Game0 store: confirm does nothing
		keys(-5);
		assertEquals(113, GameCore.state);
		keys(-7);
		assertEquals(21, GameCore.state);
	}

	@Test
	public void wrapTextBreaksOnWidthAndNewlines() {
		// A width of two characters forces 三 onto its own line, and \r\n starts 四 on another.
		int two = GameCanvas.font.stringWidth("一二");
		assertArrayEquals(new String[] { "一二", "三", "四" }, GfxUtil.wrapText("一二三\r\n四", two));
	}
}
