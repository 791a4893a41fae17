/** Option selector widget; Resampler changes reach it as keys through handleKey. */
public class ByteBuffer extends Button {
    public byte mode;
    public byte slot;
    public short shown;
    public TextureRef texture;

    public ByteBuffer(int mode) {
        this.mode = (byte) mode;
    }

    public void onChange(int index, boolean state, Resampler owner) {
        handleKey(index, state, owner);
    }

    public void handleKey(int keyCode, boolean pressed, Resampler resampler) {
        super.onChange(keyCode, pressed, resampler);
    }
}
