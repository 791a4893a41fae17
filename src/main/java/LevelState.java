public final class LevelState {
	public byte level;
	public int lines;
	public int[] scoreBuffer;
	public int speed;
	public boolean paused;
	public int timer;

	/**
	 * Every type gets the same result: id 26 and no values.
	 */
	public LevelState(final int type) {
		this.level = (byte) type;
		switch (type) {
		case 5: {
			this.scoreBuffer = null;
			this.speed = 26;
			return;
		}
		default: {
			this.scoreBuffer = null;
			this.speed = 26;
		}
		}
	}
}
