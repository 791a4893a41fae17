/** Option selector widget; Resampler changes reach it as keys through handleKey. */
public class ByteBuffer extends Button {
    public byte mode;
    public byte slot;
    public short shown;
    public TextureRef texture;

    public ByteBuffer(int mode) {
        this.mode = (byte) mode;
    }

    /** Draws the texture part shown (at its own size), then the children. */
    public void render(DrawContext ctx) {
        if (texture != null)
            GameCore.drawPart(shown, ctx, posX, posY, width, height, false, false, texture);
        super.render(ctx);
    }

    public void onChange(int index, boolean state, Resampler owner) {
        handleKey(index, state, owner);
    }

    public void handleKey(int keyCode, boolean pressed, Resampler resampler) {
        super.onChange(keyCode, pressed, resampler);
    }
}
