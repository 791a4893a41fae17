/*
 * Screen node whose constructor depends on mode. Mode 0 writes five short settings into the game
 * runtime through GameUtil.setShort and leaves items null. Any other mode creates an empty items
 * Vector that grows by 32.
 */
import java.util.Vector;

public final class ScreenState
{
    public MediaPlayerNode focus;
    public int index;
    public Vector items;
    public GameRuntime menu;
    public ScreenState parent;
    public Menu cursor;

    public ScreenState(final int mode) {
        switch (mode) {
            case 0:
            {
                GameUtil.setShort(7, 5, GameCore.app.runtime);
                GameUtil.setShort(13, 5, GameCore.app.runtime);
                GameUtil.setShort(9, 6, GameCore.app.runtime);
                GameUtil.setShort(10, 6, GameCore.app.runtime);
                GameUtil.setShort(14, 6, GameCore.app.runtime);
                return;
            }
            default: {
                this.items = new Vector<Object>(0, 32);
            }
        }
    }
}
