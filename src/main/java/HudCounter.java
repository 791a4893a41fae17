/** Heads-up counter of a unit's data: kind 0 score, 2 time, 3 countdown with warning, 4 item count. */
public final class HudCounter {
    public byte kind;
    public UnitData source;
    public int shown;
    public SpriteLayer valueField;
    public int lastRemaining;
    public SpriteLayer warningField;
}
