/**
 * A menu widget that reopens itself on event -104, closing and then opening. It returns false for
 * every event, so none counts as handled here.
 */
public final class MenuScreen extends Button
{ public FrameTimer display;
  public Button parent;
  public Bitmap config;
  public DrawCommand left;
  public DrawCommand right;

  public final boolean handleEvent(Widget sender, int eventCode, int messageId)
  {
    if (-104 == eventCode)
    {
      GameUtil.close(this);
      GameUtil.open(this);
    }
    return false;
  }
}
