/**
 * Font painter that draws and measures text with glyph and kerning tables.
 */
public final class TextRenderer extends Painter {
	public byte[] fontData;
	public short lineWidth;
	public short[] glyphCodes;
	public int[][] kerning;
	public short kerningCount;

	{
		this.fontData = null;
		this.kerning = null;
	}


	@Override
	public final void paint(final TextureRef textureRef, final DrawContext drawContext, final BitString str, short x, final short y, int offset, int length) {
		// A negative length means "up to the end of the text".
		if (length < 0) {
			length = GameCore.lengthOf(str.chars) - offset;
		}

		// Required: the do-while below decrements before testing, so it would not stop for a
		// length of 0.
		if (length == 0) {
			return;
		}

		short encodedChar;
		int glyphIndex, advance;
		boolean isFirstChar = true;

		if (this.fontData[0] > 3) {
			// Fonts of this version carry a kerning table, so each glyph is
			// drawn together with the character that follows it.
			encodedChar = GameUtil.normalizeChar(str.chars[offset++], this);

			// Reads one character ahead, so it runs length-1 times. The last character is drawn
			// after the loop; a length of 1 skips the loop.
			while (length > 1) {
				final short leftChar = encodedChar;
				encodedChar = GameUtil.normalizeChar(str.chars[offset++], this);

				// A normalized value of 0 is skipped without drawing or moving x.
				if (leftChar != 0) {
					glyphIndex = GameUtil.findIndex(leftChar, this);

					// 65535 from findIndex means no glyph, and x is left unchanged.
					if (glyphIndex != 65535) {
						x = GameUtil.drawGlyph(textureRef, drawContext, glyphIndex, x, y, isFirstChar, this);
						// isFirstChar stays true until a glyph is actually drawn.
						isFirstChar = false;
						advance = GameUtil.findGlyph(leftChar, encodedChar, this);

						if (advance != -1) {
							// Column 1 of a kerning row is the adjustment added to x.
							x += (short) this.kerning[advance][1];
						}
					}
				}
				length--;
			}

			// The last character has no right neighbour.
			if (encodedChar != 0) {
				glyphIndex = GameUtil.findIndex(encodedChar, this);

				if (glyphIndex != 65535) {
					GameUtil.drawGlyph(textureRef, drawContext, glyphIndex, x, y, isFirstChar, this);
				}
			}

		} else {
			// Without kerning each glyph is drawn on its own.
			do {
				encodedChar = GameUtil.normalizeChar(str.chars[offset++], this);

				if (encodedChar != 0) {
					glyphIndex = GameUtil.findIndex(encodedChar, this);

					if (glyphIndex != 65535) {
						x = GameUtil.drawGlyph(textureRef, drawContext, glyphIndex, x, y, isFirstChar, this);
						isFirstChar = false;
					}
				}
			} while (--length != 0);
		}
	}

	@Override
	public final byte lineHeight() {
		// The line height, in header entry 1.
		return this.fontData[1];
	}

	@Override
	public final int measure(final TextureRef texture, final BitString str, int offset, int length, final boolean trimTrailing, boolean isFirstChar) {
		int totalWidth;
		totalWidth = 0;

		// A negative length means "up to the end of the text".
		if (length < 0) {
			length = GameCore.lengthOf(str.chars) - offset;
		}

		if (length > 0) {
			// Drop trailing 0xFF markers, newlines and characters without a glyph.
			while ((str.chars[offset + length - 1] == 0xFF
					|| str.chars[offset + length - 1] == 0x0A)
					|| GameUtil.findIndex(str.chars[offset + length - 1], this) == 65535)
			{
				// Trimming stops once length reaches 0.
				if (--length <= 0) {
					break;
				}
			}

			short currentChar = str.chars[offset];

			int currentOffset = offset + 1;

			// Example "AB": probe(A) plus kerning(A,B) plus probe(B) measured as the last
			// character.
			while (length-- > 1) {
				final short nextChar = str.chars[currentOffset++];

				final short previousChar = currentChar;

				currentChar = nextChar;

				totalWidth += this.probe(texture, previousChar, isFirstChar, false, trimTrailing);

				if (this.fontData[0] > 3) {
					// The pair is normalized before the kerning lookup, as in paint; probe
					// normalizes on its own.
					short normalizedLeftChar = GameUtil.normalizeChar(previousChar,
							this);
					short normalizedRightChar = GameUtil.normalizeChar(nextChar,
							this);
					int kerningIndex = GameUtil.findGlyph(normalizedLeftChar, normalizedRightChar, this);

					// -1 means the pair has no kerning entry.
					if (kerningIndex != -1) {
						totalWidth += (short) this.kerning[kerningIndex][1];
					}
				}
				isFirstChar = false;
			}

			totalWidth += this.probe(texture, currentChar, isFirstChar, true, trimTrailing);
		}
		return totalWidth;
	}

	@Override
	public final byte lineGap() {
		// The gap below a line, in header entry 2; SpriteLayer subtracts it from the line height to get
		// the first line's height.
		return this.fontData[2];
	}

	// Width of a single character, taken from the bearing table of the texture reference.
	public final int probe(final TextureRef texture, final short currentCharCode, final boolean isFirstChar, final boolean isLastChar, final boolean trimTrailing) {
		// Column 6 is the normal width, replaced by column 2 for a trimmed last character. Column
		// 4 is added for every glyph except the first.
		final short[] bearings = texture.pixelIndex;

		final int charIndex = GameUtil.findIndex(GameUtil.normalizeChar(currentCharCode, this), this);

		int accumulatedWidth = 0;
		if (charIndex == 65535) {
			return 0;
		}

		if (isLastChar && trimTrailing) {
			accumulatedWidth = GameCore.getEdgeSize(charIndex, 2, bearings);

		} else {
			accumulatedWidth = GameCore.getEdgeSize(charIndex, 6, bearings);
		}

		if (!isFirstChar) {
			accumulatedWidth += GameCore.getEdgeSize(charIndex, 4, bearings);
		}

		return accumulatedWidth;
	}
}
