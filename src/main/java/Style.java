/** Colour style: colors[0] is the fill colour (0xRRGGBB); kind 2 also has an outline colour. */
public final class Style {
    public byte kind;
    public int[] colors;

    public Style(int kind) {
        this.kind = (byte) kind;
        colors = new int[kind > 0 ? kind : 1];
    }
}
