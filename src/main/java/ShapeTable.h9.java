public final class ShapeTable {
	// Game id chosen in the menu (carried with ButtonState.item into the next screen).
	public int item;
}
