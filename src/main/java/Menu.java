/** The soft-key menu; visible says whether it is shown. */
public final class Menu {
    public boolean visible;
    public byte mode;
}
