/**
 * Widget that draws its text spans through a Row, either as a single span or,
 * when animated, as one span per visible line.
 */
public final class SpriteLayer extends Widget {
	public BitString frameState;
	public short xOffset;
	public short spriteY;
	public Row image2;
	public boolean flipped;
	public short frameCount;
	public short[] frameCells;
	public boolean animated;
	public int frameDelay;
	public byte spriteFlags;
	public int[] columnSpans;

	{
		this.columnSpans = null;
	}

	public SpriteLayer() {
		this.frameCells = null;
		this.spriteFlags = (byte) (0);
		this.frameState = new BitString();
		this.frameCount = (short) 1;
	}

	@Override
	public final void onShow() {
		// Only hoverable, animated widgets are refreshed before the base behaviour.
		if (this.hoverable && this.animated) {
			GameUtil.layoutText(this);
		}
		super.onShow();
	}

	@Override
	public final void onHide() {
		// Only animated widgets whose spriteY differs from width are refreshed.
		if (this.animated && this.spriteY != this.width) {
			GameUtil.layoutText(this);
		}
	}

	@Override
	public final void render(final DrawContext drawContext) {
		final BitString frameState = this.frameState;
		final Row image2 = this.image2;

		// Nothing is drawn when the first character is 0 or no Row is set.
		if (frameState.chars[0] == 0 || image2 == null) {
			return;
		}

		final boolean animated = this.animated;

		// Single-span path: the widget is not animated, or it has at most one line.
		if (!animated || this.frameCount <= 1) {
			final short posX = this.posX;
			final short posY = this.posY;
			final short width = this.width;
			final short height = this.height;
			final byte spriteFlags = this.spriteFlags;
			final int frameDelay = this.frameDelay;
			// frameCells must hold at least one entry here; the constructor leaves it null.
			final short firstCell = this.frameCells[0];

			if (frameState.chars[0] == 0) {
				return;
			}

			final short screenX = (short) (posX + drawContext.translateX);
			final short screenY = (short) (posY + drawContext.translateY);
			final short offsetY = drawContext.clipX;
			final short clipHeight = drawContext.clipY;
			final short originX = drawContext.clipWidth;
			final short clipWidth = drawContext.clipHeight;
			// offsetY and originX act as clip left and width, clipHeight and clipWidth as clip top
			// and height. clipped is true only when the whole widget lies inside.
			if (screenX >= offsetY && screenY >= clipHeight && (short) (screenX + width - 1) <= (short) (offsetY + originX - 1)
					&& (short) (screenY + height - 1) <= (short) (clipHeight + clipWidth - 1)) {
				drawContext.clipped = true;
			} else {
				boolean overlaps = false;
				// A partial overlap is drawn with clipped false; no overlap draws nothing.
				if (screenX + width > offsetY && screenY + height > clipHeight && offsetY + originX > screenX && clipHeight + clipWidth > screenY) {
					overlaps = true;
				}
				if (!overlaps) {
					return;
				}
			}

			final short drawX = (short) (posX + GameUtil.alignOffset(spriteFlags, width, firstCell));
			final short drawY = posY;

			// frameDelay serves as the span length, starting at character 0.
			GameCore.drawSpan(drawContext, frameState, drawX, drawY, 0, frameDelay, image2);
			drawContext.clipped = false;
			return;
		} else {
			final int[] columnSpans = this.columnSpans;
			final short frameCount = this.frameCount;
			final short posX = this.posX;
			final short posY = this.posY;
			final short width = this.width;
			final short height = this.height;
			final short xOffset = this.xOffset;
			final byte spriteFlags = this.spriteFlags;

			final short[] frameCells = this.frameCells;

			if (image2 == null) {
				return;
			}

			// For a TextRenderer these are fontData[1] and fontData[2]; the first line is shorter
			// by kindOf().
			final byte lineHeight = image2.painter.flags();
			int firstLineHeight = lineHeight - image2.painter.kindOf();
			final short screenX = (short) (posX + drawContext.translateX);
			final short translateY = drawContext.translateY;
			final short screenY = (short) (posY + translateY);
			final boolean fitsHorizontally = screenX >= drawContext.clipX
					&& (short) (screenX + width - 1) <= (short) (drawContext.clipX + drawContext.clipWidth - 1);
			final short clipHeight = drawContext.clipY;
			final short clipBottom = (short) (drawContext.clipY + drawContext.clipHeight - 1);
			final short bottom = (short) (screenY + height - 1);
			// A positive hidden value is the number of pixels above the clip top.
			final int hidden = clipHeight - screenY;
			int firstLine = xOffset;
			int visibleTop = screenY;
			// Skip the lines that lie above the clip area.
			if (hidden > 0) {
				visibleTop = screenY + hidden;
				if (hidden > firstLineHeight) {
					// Example: lineHeight 10, first line 8, xOffset 0, hidden 25 gives line
					// 1+(25-8)/10 = 2. Later lines have the full height.
					firstLine = xOffset + 1 + (hidden - firstLineHeight) / lineHeight;
					firstLineHeight = lineHeight;
				}
			}
			// Nothing is drawn when every line lies above the clip.
			if (firstLine > frameCount - 1) {
				return;
			}
			short visibleBottom = bottom;
			if (bottom > clipBottom) {
				visibleBottom = clipBottom;
			}

			final int skipped = (firstLine - xOffset) * lineHeight;
			// Subtracting translateY turns drawY back into widget coordinates.
			short drawY = (short) (screenY - drawContext.translateY + skipped);
			final int minTop = visibleTop - translateY;
			final int maxBottom = visibleBottom - translateY;
			int i = firstLine;
			int lineTop = posY + skipped;
			int lineEnd = lineTop + firstLineHeight;

			// At least one line is drawn. The loop stops at frameCount or once a line starts below
			// the visible bottom.
			do {
				boolean clipped;
				// Each line gets clipped true only when it fits horizontally and lies fully
				// between the visible top and bottom.
				if (fitsHorizontally && lineTop >= minTop && lineEnd - 1 <= maxBottom) {
					clipped = true;
				} else {
					clipped = false;
				}

				drawContext.clipped = clipped;
				// The end is packed in the high 16 bits and the start in the low 16. For example,
				// 0x00050002 draws characters 2 to 5, a length of 4.
				final int spanEnd = columnSpans[i] >> 16;
				final int spanStart = columnSpans[i] & 0xFFFF;
				GameCore.drawSpan(drawContext, frameState,
						(short) (posX + GameUtil.alignOffset(spriteFlags, width, frameCells[i])), drawY, spanStart, spanEnd - spanStart + 1,
						image2);
				drawY += lineHeight;
				++i;
				lineTop = lineEnd;
				lineEnd += lineHeight;
			} while (i < frameCount && lineTop <= maxBottom);

			drawContext.clipped = false;
		}
	}
}
