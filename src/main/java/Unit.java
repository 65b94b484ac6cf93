/**
 * A character. Its role's attributes are kept in roleStats: 力量, 内力, 根骨, 内息, 身法 and the
 * free points.
 */
public final class Unit {

	/**
	 * One shared entry per role. Units read attributes through roleIndex, so units of one role
	 * share them.
	 */
	static Unit[] roleStats = { new Unit() };
	private static final String[] roleNames = { "萧云" };

	int roleIndex = 0;
	int level = 1;
	int hp;
	int maxHp;
	int energy;
	int maxEnergy;
	int exp;
	int maxExp;
	int physAttack;
	int physDefense;
	int innerAttack;
	int innerDefense;
	int accuracy;
	int animFrame = 0;
	int[] attributes = new int[6];
	/** Rows of {skill id or -1, level, unused, experience}, learned rows first. */
	int[][] skills = new int[9][4];
	ItemData[] equipment = new ItemData[5];
	int[] slotTypes = { 0, 1, 2, 3, 4 };

	Unit() {
		for (int i = 0; i < skills.length; i++) {
			// -1 marks an empty row, so hasSkill(unit, -1) is true whenever a row is free.
			skills[i][0] = -1;
		}
	}

	static String getRoleName(int role) {
		return roleNames[role];
	}

	static boolean hasSkill(Unit unit, int skillId) {
		for (int i = 0; i < unit.skills.length; i++) {
			if (unit.skills[i][0] == skillId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the skill into the first empty row.
	 */
	static void learnSkill(Unit unit, int skillId, int level) {
		// When all nine rows are taken, the skill is not learned and nothing reports it.
		for (int i = 0; i < unit.skills.length; i++) {
			if (unit.skills[i][0] == -1) {
				unit.skills[i][0] = skillId;
				unit.skills[i][1] = level;
				unit.skills[i][3] = 0;
				return;
			}
		}
	}

	/**
	 * Derived stats: a base of 2 a level (20 and 10 for 气血 and 精气), then each point of 力量
	 * gives 物攻 +3 and 物防 +2, 内力 内攻 +3 and 内防 +2, 根骨 气血上限 +5, 内息 精气上限 +5 and 身法
	 * 精准 +3, plus the equipped items' bonuses.
	 */
	static void recalcStats(Unit unit, int level) {
		int[] a = roleStats[unit.roleIndex].attributes;
		// Sums in the table's column order: 物攻, 物防, 内攻, 内防, 精准, 气血, 精气.
		int[] bonus = new int[7];
		for (int i = 0; i < unit.equipment.length; i++) {
			if (unit.equipment[i] != null) {
				int[] itemBonus = ItemData.getBonuses(unit.equipment[i].id);
				for (int j = 0; j < bonus.length; j++) {
					bonus[j] += itemBonus[j];
				}
			}
		}
		// At level 5 with 力量 7 and a 物攻 +5 item: 10 + 21 + 5 = 36.
		unit.physAttack = level * 2 + a[0] * 3 + bonus[0];
		unit.physDefense = level * 2 + a[0] * 2 + bonus[1];
		unit.innerAttack = level * 2 + a[1] * 3 + bonus[2];
		unit.innerDefense = level * 2 + a[1] * 2 + bonus[3];
		unit.accuracy = level * 2 + a[4] * 3 + bonus[4];
		unit.maxHp = level * 20 + a[2] * 5 + bonus[5];
		unit.maxEnergy = level * 10 + a[3] * 5 + bonus[6];
		unit.maxExp = level * 100;
		// hp and energy are only lowered to a new maximum; raising the maximum doesn't refill
		// them.
		if (unit.hp > unit.maxHp) {
			unit.hp = unit.maxHp;
		}
		if (unit.energy > unit.maxEnergy) {
			unit.energy = unit.maxEnergy;
		}
	}

	static void updateEquipStats(Unit unit) {
		recalcStats(unit, unit.level);
	}

	/**
	 * The equipment slot that holds items of the type.
	 */
	static int getSlotIndex(Unit unit, int type) {
		for (int i = 0; i < unit.slotTypes.length; i++) {
			if (unit.slotTypes[i] == type) {
				return i;
			}
		}
		return -1;
	}
}
