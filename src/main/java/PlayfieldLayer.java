/**
 * Playfield listener with a 16-row grid of two coordinates per row, 16 row flags and 10 piece
 * slots, each with a cleared flag. On each event it sets dirty and checks only row 0. If that row
 * is flagged, it updates the active piece's sprite at the row's coordinates, or else the sprite of
 * every uncleared slot below GameCore.nextSlot's count. Then it clears dirty and calls
 * GameCore.flushRows.
 */
public final class PlayfieldLayer extends Listener {
	public boolean[] rowFlags;
	public Cell activePiece;
	public short[][] cellGrid;
	public boolean dirty;
	public boolean[] clearedRows;
	public Cell[] pieceSlots;

	public PlayfieldLayer() {
		this.pieceSlots = null;
		this.rowFlags = new boolean[16];
		final short[][] cellGrid = new short[16][];
		for (int i = 0; i < 16; ++i) {
			cellGrid[i] = new short[2];
		}

		this.cellGrid = cellGrid;
		this.pieceSlots = new Cell[10];
		this.clearedRows = new boolean[10];
		for (int i = 0; i < 10; ++i) {
			this.clearedRows[i] = false;
		}

		GameUtil.clearBuffer(this);
	}

	@Override
	public final void onEvent(final int eventId, final int value) {
		this.dirty = true;
		for (byte row = 0; row < 1; ++row) {
			if (this.rowFlags[row]) {
				// An active piece is drawn alone. Otherwise each slot not marked in clearedRows is
				// drawn, so slotCount must not exceed the 10 slots.
				if (this.activePiece != null) {
					GameUtil.updateSprite(this.cellGrid[row][0], this.cellGrid[row][1], row, (Entity) activePiece);
				} else {
					for (int slotCount = GameCore.nextSlot(this), slot = 0; slot < slotCount; ++slot) {
						if (!this.clearedRows[slot]) {
							GameUtil.updateSprite(this.cellGrid[row][0], this.cellGrid[row][1], row, (Entity) this.pieceSlots[slot]);
						}
					}
				}
			}
		}

		this.dirty = false;
		GameCore.flushRows(this);
	}
}
