import javax.microedition.lcdui.Graphics;

/**
 * The purchase screen for free points (state 83), shown when they run out. Buying goes through
 * the operator's billing service; the purchases so far are kept in the "pay" record as
 * "value&extra": the points bought and the number of purchases.
 */
public final class KillAllSkill {

	static int payValue = 0;
	static int payExtra = 0;
	static final int POINTS = 10;
	private static final String PRICE = "2元";
	private static int savedState = 1;

	static void show() {
		// Restored on a successful purchase or on -7.
		savedState = GameCore.state;
		GameCore.state = 83;
	}

	static void paint(Graphics g) {
		int w = GameCore.canvas.getWidth();
		int h = GameCore.canvas.getHeight();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		String[] lines = GfxUtil.wrapText("能力点数不足。花费" + PRICE + "即可获得" + POINTS + "点能力点数，是否购买？", w - 40);
		int lineHeight = GameCanvas.font.getHeight();
		int boxH = (lines.length + 2) * lineHeight;
		GameCore.drawFrame(g, 10, (h - boxH) / 2, w - 20, boxH);
		g.setColor(0);
		for (int i = 0; i < lines.length; i++) {
			GfxUtil.drawText(g, lines[i], 20, (h - boxH) / 2 + (i + 1) * lineHeight);
		}
		GameCore.drawSoftKeys(g, "购买", "返回");
	}

	static void keyPressed(int keyCode) {
		switch (keyCode) {
		case 53:
		case -5:
		case -6:
			if (BillingService.pay(PRICE)) {
				Unit unit = ((GameCore) GameCore.canvas.game).characterScreen.character;
				// The points go both into the role's attributes and into
				// CharacterScreen.statBonus[5].
				Unit.roleStats[unit.roleIndex].attributes[5] += POINTS;
				CharacterScreen.statBonus[5] += POINTS;
				payValue += POINTS;
				payExtra++;
				// Totals are saved after every purchase; two purchases give "20&2".
				GfxUtil.writeRecord(GameCanvas.rmsPrefix + "pay", (payValue + "&" + payExtra).getBytes());
				GameCore.state = savedState;
				GameCore.showMessage("购买成功，获得" + POINTS + "点能力点数", null);
			} else {
				GameCore.showMessage("购买失败，未获得能力点数", null);
			}
			break;
		case -7:
			GameCore.state = savedState;
			break;
		}
	}
}
