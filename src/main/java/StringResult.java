/**
 * Text result that starts as an empty text.
 */
public final class StringResult extends ResultHolder {
    public StringResult() {
        text = new BitString();
    }
}
