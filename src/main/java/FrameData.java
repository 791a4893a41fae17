/**
 * Table of values read in order; position is the next entry read for index -1.
 */
public final class FrameData {
    public Object[] values;
    public int position;
}
