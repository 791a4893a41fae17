/**
 * Pairs a Glyph atlas with pixelIndex, which GameCore.getEdgeSize reads for sizes.
 */
public final class TextureRef
{
    public short[] pixelIndex;
    public Glyph atlas;
}
