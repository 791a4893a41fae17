/**
 * Holder of a text result.
 */
public class ResultHolder {
    public BitString text;
}
