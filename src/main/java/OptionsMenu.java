/**
 * Options menu that registers a Resampler for code 7 and another for code 102, then sets its size
 * to 13 by 13. handleKey deals with code 102 itself. On a press it maps the resampler's key
 * through GameCore.mapKey and applies the pair. On a release it writes lastKey, which starts at
 * -1, into history[4]. Other codes go to the ByteBuffer base.
 */
public final class OptionsMenu extends ByteBuffer
{
    public Resampler upArrow;
    public Resampler downArrow;
    public byte selection;
    public byte lastKey;
    
    public OptionsMenu() {
        super(0);
        this.lastKey = -1;
        this.selection = 0;
        this.downArrow = new Resampler(0);
        GameUtil.attachListener(this, 7, this.downArrow);
        this.upArrow = new Resampler(0);
        GameUtil.attachListener(this, 102, this.upArrow);
        GameUtil.setSizeAndRefresh((short)13, (short)13, this);
    }
    
    @Override
    public final void handleKey(final int keyCode, final boolean pressed, final Resampler resampler) {
        if (keyCode == 102) {
            if (pressed) {
                final byte key = (byte) GameCore.keyOf(resampler);
                final byte mapKey = GameCore.mapKey(key, (byte)0);
                GameUtil.applyKey(key, mapKey, this);
            }
            else {
                resampler.history[4] = this.lastKey;
            }
            return;
        }
        super.handleKey(keyCode, pressed, resampler);
    }
}
