/**
 * Text as a 0-terminated array of character codes.
 */
public final class BitString {
    public short[] chars;

    public BitString() {
        chars = new short[16];
    }

    public BitString(BitString source) {
        this(source.chars);
    }

    /** A copy of source up to its 0 terminator (or its end). */
    public BitString(short[] source) {
        int n = GameCore.lengthOf(source);
        chars = new short[n + 1];
        System.arraycopy(source, 0, chars, 0, n);
    }

    public BitString(String source) {
        chars = GameCore.encodeText(source).chars;
    }

    /** The decimal digits of value, with a leading '-' when negative. */
    public BitString(int value) {
        this(Integer.toString(value));
    }
}
