/** Model value shown by a dialog. */
public final class ValueLabel {
    public int value;
}
