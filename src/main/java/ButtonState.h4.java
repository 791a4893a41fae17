public final class ButtonState extends Button {
	// busy or not ready: unit actions are deferred and requested is set.
	public boolean busy;
	public boolean ready;
	public boolean requested;
}
