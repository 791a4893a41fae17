/**
 * Result panel data: the Level that owns it and a status byte.
 */
public final class ResultPanel {
    public Level owner;
    public byte status;
}
