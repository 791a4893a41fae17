public final class PieceState {
	public byte type;
	public byte previousRotation;
	public UnitData owner;
	public boolean visible;
	public boolean locked;
	public int score;

	/**
	 * The type is kept as a byte. Every type gets owner and previousRotation -1; 10 also sets score
	 * 10, and 11 sets visible.
	 */
	public PieceState(final UnitData owner, final int type) {
		this.type = (byte) type;
		switch (type) {
		case 10: {
			this.owner = owner;
			this.previousRotation = -1;
			this.score = 10;
			return;
		}
		case 11: {
			this.owner = owner;
			this.previousRotation = -1;
			this.visible = true;
			return;
		}
		case 1: {
			this.owner = owner;
			this.previousRotation = -1;
			return;
		}
		default: {
			this.owner = owner;
			this.previousRotation = -1;
		}
		}
	}
}
