public final class ButtonState extends Button {
	public boolean dirty;
	public boolean tracking;
	public boolean enabled;
	public byte mode;
	public boolean pressed;
	public Well well;
	public int code;
	public UnitData target;
	public int value;
	public int repeat;
	// The last list selection of the menu.
	public int lastSelection;
	public boolean pending;

	/**
	 * Only type 1 resets input; every other type leaves the fields at their defaults.
	 */
	public ButtonState(final int type) {
		switch (type) {
		case 2: {
			return;
		}
		case 1: {
			GameUtil.resetInput(this);
			return;
		}
		}
	}

	public ButtonState(final Well well) {
		this.well = well;
	}

	// busy or not ready: unit actions are deferred and requested is set.
	public boolean busy;
	public boolean ready;
	public boolean requested;
}
