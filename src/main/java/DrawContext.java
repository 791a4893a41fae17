import javax.microedition.lcdui.Graphics;

public final class DrawContext
{ public Graphics graphics;
  public short originX;
  public short clipWidth;
  public short translateX;
  public short offsetY;
  public byte flags;
  public short translateY;
  public boolean clipped;
  public short clipHeight;
  public int color;
  public short[] palette;

  /**
   * Both branches call initContext with the same arguments. flags holds n as a byte, and
   * TextRenderer2 draws nothing while it is nonzero.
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
}
