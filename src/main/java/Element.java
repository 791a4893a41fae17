/** UI element of the screen toolkit: a container widget with bounds and an optional icon. */
public class Element extends Button {
    public short[] bounds = new short[4];
    public Element icon;
}
