/**
 * Widget that draws one of several primitives, selected by its opcode.
 */
public final class DrawCommand extends Button {
	/**
	 * Part index drawn by opcodes 0, 1 and 2; opcode 2 draws it on the left, stretched to whatever
	 * width the second part leaves.
	 */
	public int firstPart;
	/**
	 * Colour components for opcode 4; render reads rgb[0], rgb[1] and rgb[2] and passes them to
	 * GameUtil.drawRect.
	 */
	public short[] rgb;
	/**
	 * Image for opcode 7, drawn at its natural height at the bottom of the area.
	 */
	public Glyph lowerImage;
	/**
	 * Chooses the primitive in render; opcodes 0 to 7 draw something, and any other value draws
	 * only what super.render draws.
	 */
	public int opcode;
	public short originX;
	/**
	 * Image for opcode 7, stretched over the height above lowerImage.
	 */
	public Glyph upperImage;
	public int secondPart;
	public int thirdPart;
	/**
	 * The four area fields are overwritten at the start of every render, so values set beforehand
	 * are lost; helpers that get this can read them.
	 */
	public short areaHeight;
	/**
	 * Texture for the part-based opcodes; opcode 2 measures its second part from
	 * atlasRef.pixelIndex, and opcode 5 draws part 8 from it.
	 */
	public TextureRef atlasRef;
	public short areaX;
	public Bitmap bitmap;
	public short areaY;
	public short glyph;
	public short areaWidth;

	/**
	 * Constructor for opcode 7, which needs both images; render reads their width and height
	 * without a null check.
	 */
	public DrawCommand(final int opcode, TextureRef atlasRef, Glyph upperImage, Glyph lowerImage) {
		// firstPart, secondPart and thirdPart default to -1.
		this.opcode = opcode; this.atlasRef = atlasRef; this.firstPart = -1; this.secondPart = -1;
		this.thirdPart = -1;
		this.upperImage = upperImage;
		this.lowerImage = lowerImage;
	}

	/**
	 * Sets all three part indices, as opcodes 0 and 1 pass all three to their row and column
	 * helpers.
	 */
	public DrawCommand(final int opcode, TextureRef atlasRef, int firstPart, int secondPart, int thirdPart) {
		this.opcode = opcode; this.atlasRef = atlasRef; this.firstPart = firstPart; this.secondPart = secondPart;
		this.thirdPart = thirdPart;
	}

	/**
	 * Unlike the other constructors, this one leaves thirdPart at 0, not -1.
	 */
	public DrawCommand(final int opcode, TextureRef atlasRef, int firstPart, int secondPart) {
		this.opcode = opcode; this.atlasRef = atlasRef; this.firstPart = firstPart; this.secondPart = secondPart;
	}

	/**
	 * Only opcode and texture; all three part indices become -1.
	 */
	public DrawCommand(final int opcode, final TextureRef atlasRef) {
		this.opcode = opcode;
		this.atlasRef = atlasRef;
		this.firstPart = -1;
		this.secondPart = -1;
		this.thirdPart = -1;
	}

	@Override
    public final void render(final DrawContext drawContext) {
        // Reset on every render to the widget's own position and size.
        this.areaX = this.posX;
        this.areaY = this.posY;
        this.areaWidth = this.width;
        this.areaHeight = this.height;
        // The clip rectangle is copied before the screen position is computed, so the overlap test
        // below uses the clip as it was at entry.
        final short clipX = drawContext.clipX;
        final short clipY = drawContext.clipY;
        final short clipWidth = drawContext.clipWidth;
        final short clipHeight = drawContext.clipHeight;
        final short screenX = GameCore.computeOrigin(this);
        final short screenY = GameUtil.computeExtent(this);
        final int clipRight = clipX + clipWidth;
        final int right = screenX + this.areaWidth;
        final int clipBottom = clipY + clipHeight;
        final int bottom = screenY + this.areaHeight;
        // Intersection of widget and clip: the larger left and top edges and the smaller right and
        // bottom edges. Example: clip x 0 width 100, widget at 90 width 20 gives left 90 and
        // visibleRight 100, so 10 columns are visible.
        final short left = (clipX > screenX) ? clipX : screenX;
        final short top = (clipY > screenY) ? clipY : screenY;
        final short visibleRight = (clipRight >= right) ? ((short)right) : ((short)clipRight);
        final short visibleBottom = (clipBottom >= bottom) ? ((short)bottom) : ((short)clipBottom);

        // Draw only when the widget overlaps the clip area.
        if (((short)(visibleRight - left) > 0) && ((short)(visibleBottom - top) > 0)) {
            switch (this.opcode) {
                case 6: {
                    GameUtil.drawFill(drawContext, this);
                    break;
                }
                case 4: {
                    GameUtil.drawBorder(drawContext, this);
                    // rgb must hold at least three values.
                    GameUtil.drawRect(this.areaX, this.areaY, this.areaWidth, this.areaHeight, true, this.rgb[0], this.rgb[1], this.rgb[2], drawContext);
                    break;
                }
                case 2: {
                    // Both part indices are read into locals before any drawing happens.
                    final int rightPart = this.secondPart;
                    final int leftPart = this.firstPart;
                    final TextureRef atlasRef = this.atlasRef;
                    // The first part gets the width left over by the second. Example: areaWidth 80,
                    // second width 20 puts the first at areaX, 60 wide, and the second at
                    // areaX+60.
                    final int secondWidth = 0 + GameCore.getEdgeSize(rightPart, 6, atlasRef.pixelIndex);
                    final short firstWidth = (short)(this.areaWidth - secondWidth);
                    final short firstX = (short)(this.areaX + 0);
                    final short secondX = (short)(firstX + firstWidth);
                    GameCore.drawPart(leftPart, drawContext, firstX, this.areaY, firstWidth, this.areaHeight, true, false, atlasRef);
                    GameCore.drawPart(rightPart, drawContext, secondX, this.areaY, (short)0, (short)0, false, false, atlasRef);
                    break;
                }
                case 1: {
                    GameUtil.drawColumn(drawContext, this.firstPart, this.secondPart, this.thirdPart, this);
                    break;
                }
                case 5: {
                    GameUtil.drawBorder(drawContext, this);
                    // Draws the border first, then part 8 over the whole area with both flags set.
                    GameCore.drawPart(8, drawContext, this.areaX, this.areaY, this.areaWidth, this.areaHeight, true, true, this.atlasRef);
                    break;
                }
                case 0: {
                    GameUtil.drawThreePartRow(drawContext, this.firstPart, this.secondPart, this.thirdPart, this);
                    break;
                }
                case 3: {
                    GameUtil.drawBorder(drawContext, this);
                    break;
                }
                case 7: {
                    GameUtil.drawFill(drawContext, this);
                    final Glyph upper = this.upperImage;
                    final Glyph lower = this.lowerImage;
                    final short upperWidth = upper.width;
                    final short upperImageHeight = upper.height;
                    final short lowerWidth = lower.width;
                    final short lowerImageHeight = lower.height;
                    final short drawX = this.areaX;
                    final short drawY = this.areaY;
                    final short drawWidth = this.areaWidth;
                    // The lower image sits at the bottom and the upper image fills the height above
                    // it. Example: height 15, lowerImageHeight 20 gives no upper part and draws 15
                    // rows of the lower image from row 5.
                    final short upperHeight = (short)(this.areaHeight - lowerImageHeight);
                    if (upperHeight > 0) {
                        GameCore.drawRegion(upper, upperWidth, upperImageHeight, (short)0, (short)0, (short)0, (short)0, upperWidth, upperImageHeight, drawX, drawY, drawWidth, upperHeight, drawContext);
                    }
                    short lowerY = (short)(drawY + upperHeight);
                    short skipped = 0;
                    // A negative upperHeight puts lowerY above the area, so it is clamped to
                    // drawY, and the rows that would stick out are skipped from the top of the
                    // source.
                    if (lowerY < drawY) {
                        skipped = (short)(drawY - lowerY);
                        lowerY = drawY;
                    }
                    final short lowerHeight = (short)(lowerImageHeight - skipped);
                    GameCore.drawRegion(lower, lowerWidth, lowerHeight, (short)0, (short)0, (short)0, skipped, lowerWidth, lowerHeight, drawX, lowerY, drawWidth, lowerHeight, drawContext);
                    break;
                }
            }
            // The base class renders only when the overlap test passed, and always after this
            // widget's own primitive.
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
