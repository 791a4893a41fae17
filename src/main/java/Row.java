/**
 * Text style: the painter (TextRenderer bitmap font or SystemTextRenderer system font) and, for a
 * bitmap font, the texture holding the glyph images. format 0 reads both, other formats only
 * the painter.
 */
public final class Row {
    public byte format;
    public Painter painter;
    public TextureRef texture;

    public Row(int format) {
        this.format = (byte) format;
    }

    // Sound row: the node whose player this row plays, and the id of the pack that switching the
    // sound off takes and gives back (setEnabled: getFrameAt).
    public MediaPlayerNode parent;
    public int packId;
}
