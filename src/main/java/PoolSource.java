/**
 * The two save copies (five blocks each); loading keeps the newer one as current.
 */
public final class PoolSource {
    public SpriteFrame current;
    public SpriteFrame pending;

    public PoolSource() {
        current = new SpriteFrame(GameCore.encodeText("save0"), new BlockReader[5], 5);
        pending = new SpriteFrame(GameCore.encodeText("save1"), new BlockReader[5], 5);
    }
}
