/**
 * Text label that draws its text spans through a Row (its font), either as a single span or,
 * when wrapped, as one span per visible line.
 */
public final class SpriteLayer extends Widget {
	public BitString text;
	public short lineOffset;
	public short layoutWidth;
	public Row font;
	public boolean keepSpaces;
	public short lineCount;
	public short[] lineWidths;
	public boolean wrapped;
	public int textLength;
	public byte align;
	public int[] lineRanges;

	{
		this.lineRanges = null;
	}

	public SpriteLayer() {
		this.lineWidths = null;
		this.align = 0;
		this.text = new BitString();
		this.lineCount = 1;
	}

	@Override
	public final void onShow() {
		// Only hoverable, wrapped labels are laid out again before the base behaviour.
		if (this.hoverable && this.wrapped) {
			GameUtil.layoutText(this);
		}
		super.onShow();
	}

	@Override
	public final void onHide() {
		// Only wrapped labels whose layout width differs from width are laid out again.
		if (this.wrapped && this.layoutWidth != this.width) {
			GameUtil.layoutText(this);
		}
	}

	@Override
	public final void render(final DrawContext drawContext) {
		final BitString text = this.text;
		final Row font = this.font;

		// Nothing is drawn when the first character is 0 or no Row is set.
		if (text.chars[0] == 0 || font == null) {
			return;
		}

		final boolean wrapped = this.wrapped;

		// Single-span path: the label is not wrapped, or it has at most one line.
		if (!wrapped || this.lineCount <= 1) {
			final short posX = this.posX;
			final short posY = this.posY;
			final short width = this.width;
			final short height = this.height;
			final byte align = this.align;
			final int textLength = this.textLength;
			// lineWidths must hold at least one entry here; the constructor leaves it null.
			final short lineWidth = this.lineWidths[0];

			if (text.chars[0] == 0) {
				return;
			}

			final short screenX = (short) (posX + drawContext.translateX);
			final short screenY = (short) (posY + drawContext.translateY);
			final short clipLeft = drawContext.clipX;
			final short clipTop = drawContext.clipY;
			final short clipWidth = drawContext.clipWidth;
			final short clipHeight = drawContext.clipHeight;
			// clipped is true only when the whole widget lies inside the clip.
			if (screenX >= clipLeft && screenY >= clipTop && (short) (screenX + width - 1) <= (short) (clipLeft + clipWidth - 1)
					&& (short) (screenY + height - 1) <= (short) (clipTop + clipHeight - 1)) {
				drawContext.clipped = true;
			} else {
				boolean overlaps = false;
				// A partial overlap is drawn with clipped false; no overlap draws nothing.
				if (screenX + width > clipLeft && screenY + height > clipTop && clipLeft + clipWidth > screenX && clipTop + clipHeight > screenY) {
					overlaps = true;
				}
				if (!overlaps) {
					return;
				}
			}

			final short drawX = (short) (posX + GameUtil.alignOffset(align, width, lineWidth));

			// The whole text is one span, starting at character 0.
			GameCore.drawSpan(drawContext, text, drawX, posY, 0, textLength, font);
			drawContext.clipped = false;
			return;
		} else {
			final int[] lineRanges = this.lineRanges;
			final short lineCount = this.lineCount;
			final short posX = this.posX;
			final short posY = this.posY;
			final short width = this.width;
			final short height = this.height;
			final short lineOffset = this.lineOffset;
			final byte align = this.align;

			final short[] lineWidths = this.lineWidths;

			if (font == null) {
				return;
			}

			// For a TextRenderer these are fontData[1] and fontData[2]; the first line is shorter
			// by lineGap().
			final byte lineHeight = font.painter.lineHeight();
			int firstLineHeight = lineHeight - font.painter.lineGap();
			final short screenX = (short) (posX + drawContext.translateX);
			final short translateY = drawContext.translateY;
			final short screenY = (short) (posY + translateY);
			final boolean fitsHorizontally = screenX >= drawContext.clipX
					&& (short) (screenX + width - 1) <= (short) (drawContext.clipX + drawContext.clipWidth - 1);
			final short clipTop = drawContext.clipY;
			final short clipBottom = (short) (drawContext.clipY + drawContext.clipHeight - 1);
			final short bottom = (short) (screenY + height - 1);
			// A positive hidden value is the number of pixels above the clip top.
			final int hidden = clipTop - screenY;
			int firstLine = lineOffset;
			int visibleTop = screenY;
			// Skip the lines that lie above the clip area.
			if (hidden > 0) {
				visibleTop = screenY + hidden;
				if (hidden > firstLineHeight) {
					// Example: lineHeight 10, first line 8, lineOffset 0, hidden 25 gives line
					// 1+(25-8)/10 = 2. Later lines have the full height.
					firstLine = lineOffset + 1 + (hidden - firstLineHeight) / lineHeight;
					firstLineHeight = lineHeight;
				}
			}
			// Nothing is drawn when every line lies above the clip.
			if (firstLine > lineCount - 1) {
				return;
			}
			short visibleBottom = bottom;
			if (bottom > clipBottom) {
				visibleBottom = clipBottom;
			}

			final int skipped = (firstLine - lineOffset) * lineHeight;
			// Subtracting translateY turns drawY back into widget coordinates.
			short drawY = (short) (screenY - drawContext.translateY + skipped);
			final int minTop = visibleTop - translateY;
			final int maxBottom = visibleBottom - translateY;
			int i = firstLine;
			int lineTop = posY + skipped;
			int lineEnd = lineTop + firstLineHeight;

			// At least one line is drawn. The loop stops at lineCount or once a line starts below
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
				final int spanEnd = lineRanges[i] >> 16;
				final int spanStart = lineRanges[i] & 0xFFFF;
				GameCore.drawSpan(drawContext, text,
						(short) (posX + GameUtil.alignOffset(align, width, lineWidths[i])), drawY, spanStart, spanEnd - spanStart + 1,
						font);
				drawY += lineHeight;
				++i;
				lineTop = lineEnd;
				lineEnd += lineHeight;
			} while (i < lineCount && lineTop <= maxBottom);

			drawContext.clipped = false;
		}
	}
}
