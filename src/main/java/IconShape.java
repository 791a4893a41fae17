/** Shape showing one icon of the icon atlas. */
public final class IconShape extends Shape {
    public byte iconId = -1;
    public Glyph glyph;

    public IconShape() {
        super(null, 1);
    }
}
