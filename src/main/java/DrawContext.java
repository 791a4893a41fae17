import javax.microedition.lcdui.Graphics;

/**
 * Wraps the lcdui Graphics a Canvas's paint hands in. translateX/Y are added to widget
 * coordinates; clipX/clipY/clipWidth/clipHeight is the clip in screen coordinates.
 */
public final class DrawContext
{ public Graphics graphics;
  public short clipX;
  public short clipY;
  public short clipWidth;
  public short clipHeight;
  public short translateX;
  public byte flags;
  public short translateY;
  public boolean clipped;
  public int color;
  public short[] palette;

  /**
   * Both branches call initContext with the same arguments. flags holds n as a byte, and
   * SystemTextRenderer draws nothing while it is nonzero.
   */
  public DrawContext(int[] params, int n)
  {
    flags = (byte) n;

    if (n != 0)
    {
      GameCore.initContext(params, this);

      return;
    }

    GameCore.initContext(params, this);
  }

  /** For Canvas.paint: no translation, the clip the Graphics comes with. */
  public DrawContext(Graphics g)
  {
    graphics = g;
    GameCore.initContext(new int[] { 0, 0, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() }, this);
  }
}
