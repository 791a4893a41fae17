/** Content panel of a screen or dialog; kind picks its layout from resource 46. */
public final class Panel extends WidgetGroup {
    public GameScreen owner;
    public byte kind;
    public Frame resource;
    public Element title;
    public Element body;
    public Element counter;
    public Component list;
    public int maxValue;
}
