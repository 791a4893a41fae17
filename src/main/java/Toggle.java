/**
 * Button whose checked flag holds its on or off state.
 */
public final class Toggle extends Button {
    public boolean checked;
}
