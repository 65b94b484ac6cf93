/**
 * Skills from row id of the /skills table: name|base|per level|description, where '#' in the
 * description stands for base + per level * the skill's level.
 */
public final class SkillData {

	private static String[][] table = null;

	private static String[] row(int id) {
		if (table == null) {
			table = GfxUtil.readTable("/skills");
		}
		return table[id];
	}

	static String getName(int id, GameCore game) {
		return row(id)[0];
	}

	static String getDescription(int id, GameCore game, int level) {
		String[] skill = row(id);
		String text = skill[3];
		// Only the first '#' is replaced.
		int at = text.indexOf('#');
		if (at < 0) {
			return text;
		}
		// With base 10 and 5 per level, level 1 gives 15.
		int value = Integer.parseInt(skill[1]) + Integer.parseInt(skill[2]) * level;
		return text.substring(0, at) + value + text.substring(at + 1);
	}
}
