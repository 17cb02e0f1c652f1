package unnamed;

/**
 * One entry of Settings: a level kept between minLevel and maxLevel and changed in steps of step.
 * A link entry (type Settings.LINK) keeps the screen it opens in level.
 */
public class SettingItem {
	public int id;
	public int type;
	public int level;
	public int labelId;
	public int minLevel;
	public int maxLevel;
	public int step;
	/**
	 * Every item starts enabled; the constructor does not change this.
	 */
	public boolean enabled = true;

	public SettingItem(int id, int type, int level, int labelId, int minLevel,
			int maxLevel, int step, boolean visible) {
		this.id = id;
		this.type = type;
		// level is stored as given, without clamping to minLevel and maxLevel.
		this.level = level;
		this.labelId = labelId;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		this.step = step;
	}
}
