/**
 * Widget that draws one of several primitives, selected by its opcode.
 */
public final class DrawCommand extends Button {
	public int argument;
	public short[] pixels;
	public Glyph secondRegion;
	public int opcode;
	public short originX;
	public Glyph clipRegion;
	public int runLength;
	public int rowSpan;
	public short originY;
	public TextureRef atlasRef;
	public short startX;
	public Bitmap bitmap;
	public short startY;
	public short glyph;
	public short endX;

	public DrawCommand(final int opcode, TextureRef atlasRef, Glyph clipRegion, Glyph secondRegion) {
		// argument, runLength and rowSpan default to -1.
		this.opcode = opcode; this.atlasRef = atlasRef; this.argument = -1; this.runLength = -1;
		this.rowSpan = -1;
		this.clipRegion = clipRegion;
		this.secondRegion = secondRegion;
	}

	public DrawCommand(final int opcode, TextureRef atlasRef, int argument, int runLength, int rowSpan) {
		this.opcode = opcode; this.atlasRef = atlasRef; this.argument = argument; this.runLength = runLength;
		this.rowSpan = rowSpan;
	}

	/**
	 * Unlike the other constructors, this one leaves rowSpan at 0, not -1.
	 */
	public DrawCommand(final int opcode, TextureRef atlasRef, int argument, int runLength) {
		this.opcode = opcode; this.atlasRef = atlasRef; this.argument = argument; this.runLength = runLength;
	}

	public DrawCommand(final int opcode, final TextureRef atlasRef) {
		this.opcode = opcode;
		this.atlasRef = atlasRef;
		this.argument = -1;
		this.runLength = -1;
		this.rowSpan = -1;
	}

	@Override
    public final void render(final DrawContext drawContext) {
        // Copied on every render: endX holds the width and originY the height.
        this.startX = this.posX;
        this.startY = this.posY;
        this.endX = this.width;
        this.originY = this.height;
        final short offsetY = drawContext.clipX;
        final short clipHeight = drawContext.clipY;
        final short originX = drawContext.clipWidth;
        final short clipWidth = drawContext.clipHeight;
        final short computeOrigin = GameCore.computeOrigin(this);
        final short computeExtent = GameUtil.computeExtent(this);
        final int clipRight = offsetY + originX;
        final int right = computeOrigin + this.endX;
        final int clipBottom = clipHeight + clipWidth;
        final int bottom = computeExtent + this.originY;
        // The visible rectangle is the clip intersected with the widget. Example: clip 0..100,
        // widget at 90 with width 20 gives 90..100, which is drawn.
        final short left = (offsetY > computeOrigin) ? offsetY : computeOrigin;
        final short top = (clipHeight > computeExtent) ? clipHeight : computeExtent;
        final short visibleRight = (clipRight >= right) ? ((short)right) : ((short)clipRight);
        final short visibleBottom = (clipBottom >= bottom) ? ((short)bottom) : ((short)clipBottom);

        // Draw only when the widget overlaps the clip area.
        if (((short)(visibleRight - left) > 0) && ((short)(visibleBottom - top) > 0)) {
            // Unlisted opcodes draw nothing, but super.render still runs.
            switch (this.opcode) {
                case 6: {
                    GameUtil.drawFill(drawContext, this);
                    break;
                }
                case 4: {
                    GameUtil.layoutDrawCommand(drawContext, this);
                    // pixels must hold at least three values.
                    GameUtil.drawRect(this.startX, this.startY, this.endX, this.originY, true, this.pixels[0], this.pixels[1], this.pixels[2], drawContext);
                    break;
                }
                case 2: {
                    final int secondText = this.runLength;
                    final int glyph = this.argument;
                    final TextureRef atlasRef = this.atlasRef;
                    // The first text gets the width left over by the second. Example: endX 80,
                    // second width 20 puts the first at startX, 60 wide, and the second at
                    // startX+60.
                    final int secondWidth = 0 + GameCore.getEdgeSize(secondText, 6, atlasRef.pixelIndex);
                    final short firstWidth = (short)(this.endX - secondWidth);
                    final short firstX = (short)(this.startX + 0);
                    final short secondX = (short)(firstX + firstWidth);
                    GameCore.drawPart(glyph, drawContext, firstX, this.startY, firstWidth, this.originY, true, false, atlasRef);
                    GameCore.drawPart(secondText, drawContext, secondX, this.startY, (short)0, (short)0, false, false, atlasRef);
                    break;
                }
                case 1: {
                    GameUtil.layoutTwoSided(drawContext, this.argument, this.runLength, this.rowSpan, this);
                    break;
                }
                case 5: {
                    GameUtil.layoutDrawCommand(drawContext, this);
                    GameCore.drawPart(8, drawContext, this.startX, this.startY, this.endX, this.originY, true, true, this.atlasRef);
                    break;
                }
                case 0: {
                    GameUtil.layoutThreeWay(drawContext, this.argument, this.runLength, this.rowSpan, this);
                    break;
                }
                case 3: {
                    GameUtil.layoutDrawCommand(drawContext, this);
                    break;
                }
                case 7: {
                    GameUtil.drawFill(drawContext, this);
                    final Glyph clipRegion = this.clipRegion;
                    final Glyph secondRegion = this.secondRegion;
                    final short firstWidth = clipRegion.width;
                    final short firstHeight = clipRegion.height;
                    final short secondWidth = secondRegion.width;
                    final short secondHeight = secondRegion.height;
                    final short startX = this.startX;
                    final short startY = this.startY;
                    final short endX = this.endX;
                    // secondRegion sits at the bottom and clipRegion fills the height above it.
                    // Example: height 15, secondHeight 20 gives no upper part and draws 15 rows of
                    // secondRegion from row 5.
                    final short upperHeight = (short)(this.originY - secondHeight);
                    if (upperHeight > 0) {
                        GameCore.drawRegion(clipRegion, firstWidth, firstHeight, (short)0, (short)0, (short)0, (short)0, firstWidth, firstHeight, startX, startY, endX, upperHeight, drawContext);
                    }
                    short lowerY = (short)(startY + upperHeight);
                    short skipped = 0;
                    if (lowerY < startY) {
                        skipped = (short)(startY - lowerY);
                        lowerY = startY;
                    }
                    final short lowerHeight = (short)(secondHeight - skipped);
                    GameCore.drawRegion(secondRegion, secondWidth, lowerHeight, (short)0, (short)0, (short)0, skipped, secondWidth, lowerHeight, startX, lowerY, endX, lowerHeight, drawContext);
                    break;
                }
            }
            // Called only when the widget overlaps the clip.
            super.render(drawContext);
        }
    }

    // Text panel: the widget it is laid out in, its scroll, left edge and content height.
    public Widget owner;
    public short scroll;
    public short left;
    public short contentHeight;
    public Object source;
    public Object cache;
    public Object buffer;
    public Object lines;
}
