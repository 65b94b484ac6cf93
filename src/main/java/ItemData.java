/**
 * An item; its data is row id of the /items table, name|type|level|r|g|b|物攻|物防|内攻|内防|精准|气血|精气|description.
 */
public final class ItemData {

	/**
	 * Loaded from /items on the first row lookup and kept until clearCache, so the table getters
	 * read the resource once between clears.
	 */
	private static String[][] table = null;
	private static final String[] slotNames = { "武器", "衣服", "头盔", "鞋子", "饰品" };

	int id;

	ItemData(int itemId) {
		id = itemId;
	}

	private static String[] row(int id) {
		if (table == null) {
			table = GfxUtil.readTable("/items");
		}
		return table[id];
	}

	static String getName(ItemData item, int id, GameCore game) {
		return row(id)[0];
	}

	static int getType(int id, GameCore game) {
		return Integer.parseInt(row(id)[1]);
	}

	static int getRequiredLevel(int id, GameCore game) {
		return Integer.parseInt(row(id)[2]);
	}

	/**
	 * Fields 3 to 5, the r, g and b columns.
	 */
	static int[] getColor(int id, GameCore game) {
		return GfxUtil.toInts(row(id), 3, 3);
	}

	/**
	 * Fields 6 to 12: the seven stat bonuses, in the order that Unit.recalcStats adds them into
	 * its bonus array.
	 */
	static int[] getBonuses(int id) {
		return GfxUtil.toInts(row(id), 6, 7);
	}

	static String getDescription(ItemData item, int id, GameCore game) {
		return row(id)[13] + " 需要等级" + getRequiredLevel(id, game);
	}

	static String getSlotName(int type) {
		return slotNames[type];
	}

	/**
	 * The next row lookup reads /items again.
	 */
	static void clearCache() {
		table = null;
	}
}
