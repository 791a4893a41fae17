/**
 * UI screen of the screen toolkit (Engine.stage.screen): key state, event target, panels and
 * lists, and its data object game.
 */
public final class GameScreen extends WidgetGroup {
    public ScreenData game;
    public Panel panel;
    public int type;
    public Frame pack;
    public int layoutFlags;
    public ListView titleList;
    public ListView optionList;
    public ListView bodyList;
    public ListView footerList;
    public ListView hintList;
    public Element[] items;
    public Overlay overlay;
    public WidgetGroup content;
    public Element leftButton;
    public Element rightButton;
    public int state;
    public Popup popup;
    public int errorCode;
    public ResourceHandle request;
    public int result;
    public Popup notice;
    public short[] keyMap;
    public int heldKey;
    public Element target;
    public boolean singleKey;
    public int repeatTime;
    public long[] times;
    public boolean visible;
    public Animation animations;
    public boolean modal;
    public Anim focus;
    public boolean status;

    /** Key events go on to the runtime's focused widget. */
    public boolean handleEvent(Widget source, int code, int value) {
        GameRuntime runtime = GameCore.app.runtime;
        if (runtime != null && runtime.target != null && runtime.target != this) {
            GameUtil.dispatchEvent(source, code, value, runtime.target);
            return true;
        }
        return false;
    }

    /** Closes the open popup and forgets it. */
    public void dismissPopup() {
        if (popup != null) {
            popup.close();
            popup = null;
        }
    }

    /** Set once the screen has told its popup it closed (notifyClosed). */
    public boolean closed;
    /** Set while the screen's in or out transition runs; leaveScreen does nothing then. */
    public boolean transitionRunning;
}
