/**
 * Three-component vector; dirty is set when the values change.
 */
public final class Transform {
    public short[] values = new short[3];
    public boolean dirty;
}
