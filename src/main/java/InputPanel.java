/**
 * Empty type; MainCanvas.key passes a null InputPanel to GameUtil.mapKeyCode.
 */
public final class InputPanel {
}
