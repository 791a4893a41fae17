/*
 * Holds an lcdui Image with its size as shorts and, unlike Glyph, no kind.
 */
import javax.microedition.lcdui.Image;

public final class Picture {
    public short width;
    public short height;
    public Image image;
}
