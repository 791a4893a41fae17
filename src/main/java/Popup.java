/** Popup of a dialog: kind-specific content shown over the screen. */
public final class Popup extends WidgetGroup {
    public Dialog dialog;
    public Container content;
    public int phase;
    public int value;
    public byte variant;
    public Style style;
    public Style altStyle;
    public int kind;

    public Popup(Dialog dialog, int value, Style style, Style altStyle, int kind) {
        this((byte) 0, dialog, value, style, altStyle, kind);
    }

    public Popup(Dialog dialog, Style style, Style altStyle, int kind) {
        this((byte) 0, dialog, 0, style, altStyle, kind);
    }

    public Popup(byte variant, Dialog dialog, int value, Style style, Style altStyle, int kind) {
        this.variant = variant;
        this.dialog = dialog;
        this.value = value;
        this.style = style;
        this.altStyle = altStyle;
        this.kind = kind;
        this.content = new Container();
        Core.attach(this, content);
    }

    /** Hides the popup and marks it closed (phase 4). */
    public void hide() {
        GameCore.setVisible(false, this);
        phase = 4;
    }

    /** Hides the popup and removes it from its container. */
    public void close() {
        hide();
        Core.attach(null, this);
    }
}
