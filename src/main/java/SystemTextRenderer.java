/*
 * Draws and measures text with an lcdui Font. paint sets the context clip and the color from
 * colors, then draws with the TOP|LEFT anchor at (x + translateX, y + leading + translateY). It
 * then restores the previous color, and draws nothing while ctx.flags is nonzero. measure and
 * probe use Font.stringWidth and charWidth.
 */
import javax.microedition.lcdui.Font;

public final class SystemTextRenderer extends Painter
{
  public SystemTextRenderer()
  {
    font = null;
    fontSpec = 35;
    colors = new short[3];
    spacing = 0;
  }

  public Font font;
  public short[] colors;
  public byte fontSpec;
  public byte styleBits;
  public byte paletteIndex;
  public byte spacing;
  public byte baseline;
  public byte leading;

  public final void paint(TextureRef texture, DrawContext ctx, BitString text, short x, short y, int offset, int length)
  {
    int baselineY = y + leading;

    if (ctx.flags != 0)
    {
      return;
    }

    int color = ctx.graphics.getColor();
    GameCore.setClip(ctx.clipX, ctx.clipY, ctx.clipWidth, ctx.clipHeight, ctx);
    GameUtil.setColor(colors[0], colors[1], colors[2], ctx);
    // font starts null in the constructor, so it must be set before paint, lineHeight, measure or
    // probe.
    ctx.graphics.setFont(font);
    String string = GameCore.toText(text, offset, length);
    ctx.graphics.drawString(string, x + ctx.translateX, baselineY + ctx.translateY, 20);
    GameCore.setColor(color, ctx);
  }

  public final byte lineGap()
  {
    return baseline;
  }

  public final byte lineHeight()
  {
    // The font height plus leading and baseline is cast to byte, so sums above 127 wrap.
    return (byte) (font.getHeight() + leading + baseline);
  }

  public final int measure(TextureRef texture, BitString text, int offset, int length, boolean trimEnd, boolean trimStart)
  {
    return font.stringWidth(GameCore.toText(text, offset, length));
  }

  public final int probe(TextureRef texture, short character, boolean first, boolean last, boolean trimEnd)
  {
    return font.charWidth((char) character);
  }
}
