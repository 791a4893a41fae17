public final class LevelState {
	public byte level;
	public int lines;
	public int[] values;
	public int id;
	public boolean paused;
	public int timer;

	/**
	 * Every type gets the same result: id 26 and no values.
	 */
	public LevelState(final int type) {
		this.level = (byte) type;
		switch (type) {
		case 5: {
			this.values = null;
			this.id = 26;
			return;
		}
		default: {
			this.values = null;
			this.id = 26;
		}
		}
	}
}
