public final class ShapeTable {
	public short width;
	public short height;
	public short[] cells;

	{
		this.cells = null;
	}

	public ShapeTable() {
		this.width = 12;
		this.height = 2;
		// Ten cell codes are built in a local array, then copied element by element into cells.
		final short[] cells = new short[10];
		cells[0] = 10;
		cells[1] = 12;
		cells[2] = 13;
		cells[3] = 4109;
		cells[4] = 15;
		cells[5] = 20;
		cells[6] = 29;
		cells[7] = 30;
		cells[8] = 4126;
		cells[9] = 32;
		this.cells = new short[10];
		for (int i = 0; i < 10; ++i) {
			this.cells[i] = cells[i];
		}
	}

	// Game id chosen in the menu (carried with ButtonState.value into the next screen).
	public int item;
}
