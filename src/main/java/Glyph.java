import javax.microedition.lcdui.Image;

/**
 * An image read from a pack: kind 0 holds the PNG bytes inline, kind 1 names a PNG file of the
 * jar. width and height are the image's size.
 */
public final class Glyph {
    public byte kind;
    public short width;
    public short height;
    public Image image;

    public Glyph(int kind) {
        this.kind = (byte) kind;
    }
}
