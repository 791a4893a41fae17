import java.util.Vector;

/** Dialog of a screen: its popup, model value, styles, animation, lists and components. */
public final class Dialog {
    public byte kind;
    public Popup popup;
    public Popup previousPopup;
    public ValueLabel model;
    public Style style;
    public Style altStyle;
    public Animation animation;
    public Vector items;
    public byte mode;
    public int savedValue;
    public int selection;
    public int cursor;
    public ItemList[] lists;
    public Component[] components;
}
