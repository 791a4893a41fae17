import javax.microedition.lcdui.Canvas;

public final class Core {
    // The MIDlet's Canvas, set once by startApp; mapKeyCode asks it for game actions.
    public static Canvas canvas;
}
