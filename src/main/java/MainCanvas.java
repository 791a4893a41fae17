import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's one Canvas (Core.canvas): paints the runtime's widget tree, passes keys to the UI
 * screen and pointer gestures to the playfield, each under the lock shared with the loop.
 */
public final class MainCanvas extends Canvas {
    public MainCanvas() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        GameUtil.enterLock();
        GameCore.app.runtime.render(new DrawContext(g));
        GameUtil.decrementCounter();
    }

    protected void keyPressed(int keyCode) {
        key(keyCode, false);
    }

    protected void keyReleased(int keyCode) {
        key(keyCode, true);
    }

    protected void pointerPressed(int x, int y) {
        gesture(-116, x, y);
    }

    protected void pointerDragged(int x, int y) {
        gesture(-115, x, y);
    }

    protected void pointerReleased(int x, int y) {
        gesture(-117, x, y);
    }

    // Keys reach only an open UI screen; mapKeyCode falls back on this Canvas's game actions.
    private static void key(int keyCode, boolean released) {
        GameScreen screen = Engine.stage.screen;
        if (screen != null) {
            GameUtil.enterLock();
            GameUtil.handleKey(GameUtil.mapKeyCode(keyCode, (InputPanel) null), released, screen);
            GameUtil.decrementCounter();
        }
    }

    /**
     * Pointer 0 as the gesture code packs it (x in bits 18-31, y in bits 4-17), to the piece the
     * playfield holds, else to each piece slot in use.
     */
    private static void gesture(int code, int x, int y) {
        int data = (x & 0x3FFF) << 18 | (y & 0x3FFF) << 4;
        GameUtil.enterLock();
        PlayfieldLayer field = GameCore.app.runtime.state.playfield;
        if (field.activePiece != null) {
            GameUtil.dispatchEvent(field.activePiece, code, data, field);
        } else {
            for (int i = 0; i < field.pieceSlots.length; i++) {
                if (field.pieceSlots[i] != null) {
                    GameUtil.dispatchEvent(field.pieceSlots[i], code, data, field);
                }
            }
        }
        GameUtil.decrementCounter();
    }
}
