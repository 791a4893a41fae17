/**
 * Abstract text renderer. Subclasses report line height and gap, measure a range of a BitString,
 * probe one character, and paint a range at a position.
 */
public abstract class Painter {
   public abstract byte lineHeight();

   public abstract void paint(TextureRef texture, DrawContext context, BitString text, short x, short y, int offset, int length);

   public abstract int measure(TextureRef texture, BitString text, int offset, int length, boolean trimEnd, boolean trimStart);

   public abstract byte lineGap();

   public abstract int probe(TextureRef texture, short character, boolean first, boolean last, boolean trimEnd);
}
