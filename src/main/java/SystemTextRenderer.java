import javax.microedition.lcdui.Font;

public final class SystemTextRenderer extends Painter
{
  public SystemTextRenderer()
  {
    font = null;
    lineHeight = 35;
    colors = new short[3];
    spacing = 0;
  }

  public Font font;
  public short[] colors;
  public byte lineHeight;
  public byte styleBits;
  public byte paletteIndex;
  public byte spacing;
  public byte baseline;
  public byte leading;

  public final void paint(TextureRef ref, DrawContext ctx, BitString text, short x, short y, int n1, int n2)
  {
    int baselineY = y + leading;

    // A nonzero context flag suppresses drawing entirely, before the clip or colour is touched.
    if (ctx.flags != 0)
    {
      return;
    }

    // The caller's colour is saved here and restored after drawing.
    int color = ctx.graphics.getColor();
    GameCore.setClip((int) ctx.clipX, (int) ctx.clipY, (int) ctx.clipWidth, (int) ctx.clipHeight, ctx);
    GameUtil.setColor(colors[0], colors[1], colors[2], ctx);
    ctx.graphics.setFont(font);
    String string = GameCore.toText(text, n1, n2);
    // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4); y is shifted by leading first.
    ctx.graphics.drawString(string, x + ctx.translateX, baselineY + ctx.translateY, 20);
    GameCore.setColor(color, ctx);
  }

  public final byte kindOf()
  {
    return baseline;
  }

  public final byte flags()
  {
    int h = font.getHeight();
    // Truncated to a byte: a font height of 20, leading 2 and baseline 3 gives 25, while sums
    // above 127 wrap negative.
    byte b = (byte) (h + leading + baseline);

    return b;
  }

  public final int measure(TextureRef ref, BitString text, int n1, int n2, boolean bl, boolean badge)
  {
    String string = GameCore.toText(text, n1, n2);
    return font.stringWidth(string);
  }

  public final int probe(TextureRef ref, short ch, boolean bold, boolean italic, boolean mono)
  {
    char c = (char) ch;
    return font.charWidth(c);
  }
}
