/**
 * A game's mode label: the current skin and the locked/hidden flags that stop it moving.
 */
public class Item extends Button {
    public Button skin;
    public boolean locked;
    public boolean hidden;
}
