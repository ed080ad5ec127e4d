import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static String binDir = "/bin";
	public static String aDir = "/a";
	public static String sDir = "/s";
	public static String mapDir = "/map";
	public static String iDir = "/i";
	public static String tabinDir = "/tabin";
	public static String itbinDir = "/itbin";
	public static String fDir = "/f";
	public XConnection connection;
	public boolean continueRequested;
	public boolean busyFlag;
	public boolean errorFlag;
	public static String bannerTextValue;
	public boolean dirty = false;
	public static Font titleFont;
	public static Font font;
	public static final int charWidth;
	public static final int lineHeight;
	public static final int accentColor;
	private int currentState;
	public int stateParam;
	public boolean backPressed;
	public boolean continuePressed;
	public boolean paused;
	public int pausedTime;
	public static String[] textTable;
	public int frameCounter;
	public static String id;
	public static short[] itemCounts;
	public static final short[] buttonCoords;
	public byte difficulty;
	public static final String[] listItems;
	public static final int listX;
	public static final int listY;
	public static int optionIndex;
	public static final int optionCount;
	public static final int optionsY;
	public static int selectedOption;
	public static Actor currentActor;
	public static Image[] images;
	public static ImageSet[] frameSets;
	public static int keyState;
	public static int leftSoftKey;
	public static int rightSoftKey;
	private int scrollIndex = 0;
	private String[] scrollTexts;
	private int contentHeight;
	private int viewWidth2;
	private int viewHeight2;
	private int scrollStep;
	private boolean noScrollbar;
	private boolean autoScroll;
	private int textColor;
	private static byte[] decodeBuffer;
	private static String decodeKey;
	public static int glyphHeight;
	public static int wideGlyphWidth;
	public static int narrowGlyphWidth;
	public static int baseGlyphSize;
	public static int animFrame;
	public static int[] colorCycle;
	public static int cycleLength;
	public static Actor cachedTable;
	public static String speakerName;
	public static String[] bannerLines;
	public static int bannerLine;
	public static int bannerLineCount;
	public static int bannerImageIndex;
	public static final int boxHeight;
	public static final int boxY;
	public static final int portraitY;
	public static final int nameBoxHeight;
	public static final int nameBoxY;
	public static final int[] imageIndices;
	public static boolean dialogActive;

	/**
	 * Builds the input bit mask. LEFT is 1, RIGHT 2, UP 4, DOWN 8 and FIRE 16. The left soft key
	 * is 32 and the right one 64. Keypad 1, 3, 7, 9, 0, * and # map to 128 through 8192.
	 */
	private int mapKeyCode(int keyCode) {
		int bit = 0;
		int gameActionCode = 0;

		try {
			// getGameAction throws for key codes the device does not know. Such keys fall through
			// as no game action.
			gameActionCode = this.getGameAction(keyCode);
		} catch (Exception ignored) {
		}

		switch (gameActionCode) {
		case Canvas.UP:
			bit = 4;
			break;
		case Canvas.LEFT:
			bit = 1;
			break;
		case Canvas.RIGHT:
			bit = 2;
			break;
		case Canvas.DOWN:
			bit = 8;
			break;
		case Canvas.FIRE:
			bit = 16;
			break;
		default:
			break;
		}

		// Soft keys are matched on the absolute value, so leftSoftKey and rightSoftKey must be
		// stored as positive numbers.
		int normCode = Math.abs(keyCode);
		// && binds tighter than ||, so codes 20 and 26 always count as fire, while code 5 counts
		// as fire only when no game action matched.
		if (bit == 0 && normCode == 5 || normCode == 20 || normCode == 26) {
			return 16;
		}
		if (normCode == leftSoftKey) {
			return 32;
		}
		if (normCode == rightSoftKey) {
			return 64;
		}
		// Keypad digits count only when no game action matched. The raw code is used, so negative
		// codes never match, and 2, 4, 6 and 8 reuse the direction bits.
		if (bit == 0) {
			switch (keyCode) {
			case '#':
				bit = 8192;
				break;
			case '*':
				bit = 4096;
				break;
			case '0':
				bit = 2048;
				break;
			case '1':
				bit = 128;
				break;
			case '2':
				bit = 4;
				break;
			case '3':
				bit = 256;
				break;
			case '4':
				bit = 1;
				break;
			case '6':
				bit = 2;
				break;
			case '7':
				bit = 512;
				break;
			case '8':
				bit = 8;
				break;
			case '9':
				bit = 1024;
				break;
			default:
				break;
			}
		}

		return bit;
	}

	/**
	 * Break points are spaces, commas, every wide character and the separator. For example,
	 * "ab^cd" with '^' gives {"ab", "cd"}, and an empty text gives one empty line.
	 */
	public static String[] wrapText(String text, Font textFont, int maxWidth, char separator) {
		ObjectList wrappedLines = new ObjectList();
		StringBuffer normalized = new StringBuffer();
		int tokenIndex;
		StringBuffer buffer;
		// substitute the stored name for every occurrence of the default one
		if (id != "\u827e\u4e9a") {
			// The literal is two characters long, hence the skip of tokenIndex + 2.
			while ((tokenIndex = text.indexOf("\u827e\u4e9a")) != -1) {
				buffer = new StringBuffer(text.substring(0, tokenIndex));
				normalized.append(buffer.append(id).toString());
				text = text.substring(tokenIndex + 2);
			}
			normalized.append(text);
			text = normalized.toString();
		}

		try {
			buffer = new StringBuffer(text);
			// The trailing separator makes the explicit-split branch flush the last line.
			buffer.append(separator);
			text = buffer.toString();
			int lineStart = 0;
			tokenIndex = 0;

			for (int pos = 0; pos < text.length(); ++pos) {
				char charAt = text.charAt(pos);
				boolean explicitSplit = charAt == separator;
				if (charAt == ' ' || charAt == ',') {
					if (isNarrowChar(charAt)) {
						tokenIndex = pos;
					}
				}

				if (explicitSplit || !isNarrowChar(charAt)) {
					tokenIndex = pos;
				}

				// This re-measures the whole pending line on every character. On overflow, the
				// line ends just before the current character.
				boolean shouldSplit = textFont.stringWidth(text.substring(lineStart, pos + 1)) > maxWidth;
				if (shouldSplit || explicitSplit) {
					if (shouldSplit) {
						tokenIndex = pos;
					}

					wrappedLines.add(text.substring(lineStart, tokenIndex));
					if (explicitSplit) {
						// An explicit split drops the separator; an overflow split keeps the
						// character to start the next line.
						lineStart = tokenIndex + 1;
					} else {
						lineStart = tokenIndex;
					}
				}
			}
		} catch (Exception ignored) {
		}

		String[] lines = new String[wrappedLines.size];
		wrappedLines.copyInto(lines);
		return lines;
	}

	private void initScroll(String text, int color, int startOffset, int width, int height, int scrollPerFrame,
			boolean canAutoscroll, boolean hideScrollbar) {
		this.scrollIndex = startOffset;
		// Two pixels are kept free at the right for the scrollbar.
		this.scrollTexts = wrapText(text, font, width - 2, '^');
		this.viewWidth2 = width;
		this.viewHeight2 = height;
		// One spare line is added. For example, 5 lines at a height of 16 give 96.
		this.contentHeight = (this.scrollTexts.length + 1) * lineHeight;
		this.scrollStep = scrollPerFrame;
		this.autoScroll = canAutoscroll;
		this.textColor = color;
		this.noScrollbar = hideScrollbar;
	}

	private void scrollUp() {
		int d = this.scrollStep;
		// UP scrolls back and is clamped at 0. DOWN scrolls only when the content is taller than
		// the view, and is clamped at contentHeight - viewHeight2.
		if (isKeyPressed(4) && this.scrollIndex > 0) {
			this.scrollIndex -= d;
			if (this.scrollIndex <= 0) {
				this.scrollIndex = 0;
			}
		} else if (isKeyPressed(8) && this.contentHeight > this.viewHeight2) {
			this.scrollIndex += d;
			if (this.isAtScrollEnd()) {
				this.scrollIndex = this.contentHeight - this.viewHeight2;
			}
		}

	}

	private void autoScrollStep() {
		if (this.autoScroll) {
			this.scrollIndex += this.scrollStep;
			if (this.isAtScrollEnd()) {
				this.scrollIndex = this.contentHeight - this.viewHeight2;
			}
		}

	}

	private boolean isAtScrollEnd() {
		return this.scrollIndex >= this.contentHeight - this.viewHeight2;
	}

	private void drawScrollPanel(Graphics g, int x, int y) {
		// The thumb is as much of the track as the view is of the content. For example, a view of
		// 100 over content of 200 gives a thumb of 50, placed at offset 50 when scrollIndex is
		// 100.
		int barHeight = this.viewHeight2 * this.viewHeight2 / this.contentHeight;
		g.setClip(x, y, this.viewWidth2, this.viewHeight2);
		g.setColor(this.textColor);

		for (int i = 0; i < this.scrollTexts.length; ++i) {
			g.drawString(this.scrollTexts[i], x, y - this.scrollIndex + i * lineHeight, 0);
		}

		if (this.contentHeight > this.viewHeight2 && !this.noScrollbar) {
			g.setColor(9605778);
			g.fillRect(x + this.viewWidth2 - 2, y, 1, this.viewHeight2 + 1);
			g.setColor(2257151);
			g.fillRect(x + this.viewWidth2 - 2, y + this.viewHeight2 * this.scrollIndex / this.contentHeight, 1,
					barHeight);
		}

		// The clip is reset to the full 240x320 screen, not to the caller's clip.
		g.setClip(0, 0, 240, 320);
	}

	public final void pointerPressed(int px, int py) {
		// The soft key areas are checked before any state-specific target.
		if (this.isLeftSoftKeyHit(px, py)) {
			pressKeyBit(32);
			return;
		}
		if (this.isHit(px, py)) {
			pressKeyBit(64);
			return;
		}
		if (this.currentState == 21 && this.getTopComponent() == null) {
			for (byte i = 0; i < 6; i++) {
				// Only difficulty buttons with a positive item count react. buttonCoords holds x,y
				// pairs.
				if (itemCounts[i] > 0 && isPointInRect(px, py, buttonCoords[i * 2], buttonCoords[i * 2 + 1], 55, 40)) {
					this.difficulty = i;
					pressKeyBit(16);
					return;
				}
			}
		} else if (this.currentState == 20 && this.getTopComponent() == null) {
			for (int i = 0; i < listItems.length; ++i) {
				if (isPointInRect(px, py, 0, listY + i * 21, 240, 18)) {
					optionIndex = i;
					pressKeyBit(16);
					return;
				}
			}
		} else if (this.currentState == 22 && this.getTopComponent() == null) {
			for (int i = 0; i < optionCount; ++i) {
				if (isPointInRect(px, py, 0, optionsY + i * 21, 240, 18)) {
					selectedOption = i;
					pressKeyBit(16);
					return;
				}
			}
		} else if (this.currentState == 10 || this.currentState == 22 || this.currentState == 20) {
			if (isPointInRect(px, py, 46, 300, 18, 18)) {
				pressKeyBit(4096);
			} else if (isPointInRect(px, py, 72, 300, 18, 18)) {
				pressKeyBit(8192);
			} else if (isPointInRect(px, py, 98, 300, 18, 18)) {
				pressKeyBit(256);
			} else if (isPointInRect(px, py, 124, 300, 18, 18)) {
				pressKeyBit(512);
			} else if (isPointInRect(px, py, 150, 300, 18, 18)) {
				pressKeyBit(1024);
			} else if (isPointInRect(px, py, 176, 300, 18, 18)) {
				pressKeyBit(2048);
			}
		}
	}

	public final void pointerReleased(int px, int py) {
		// Releases every bit that is still held.
		releaseKeyBit(keyState);
	}

	private boolean isLeftSoftKeyHit(int px, int py) {
		// With a component on top, the area is the bottom-right corner of its box; otherwise it is
		// the screen's bottom-right corner.
		if (this.getTopComponent() != null && isPointInRect(px, py,
				this.getTopComponent().x + this.getTopComponent().getBoxWidth() - 4 - wideGlyphWidth * 2,
				this.getTopComponent().y + this.getTopComponent().getBoxHeight() - glyphHeight - 4,
				wideGlyphWidth * 2, glyphHeight)) {
			return true;
		} else {
			return isPointInRect(px, py, 208, 300, 32, 21);
		}
	}

	private boolean isHit(int px, int py) {
		// With a component on top, the area is the bottom-left corner of its box; otherwise it is
		// the screen's bottom-left corner.
		if (this.getTopComponent() != null && isPointInRect(px, py,
				this.getTopComponent().x + 4,
				this.getTopComponent().y + this.getTopComponent().getBoxHeight() - glyphHeight - 4,
				wideGlyphWidth * 2, glyphHeight)) {
			return true;
		} else {
			return isPointInRect(px, py, 0, 300, 32, 21);
		}
	}

	private static boolean isPointInRect(int px, int py, int rx, int ry, int rw, int rh) {
		// Edges are inclusive, so a width of w covers w + 1 pixels.
		return ry + rh >= py & ry <= py + 0 & rx + rw >= px & rx <= px + 0;
	}

	/**
	 * File layout: a UTF string of the covered characters in glyph order, one byte for the glyph
	 * size, an int length, then the bitmaps. For example, a size of 12 gives a narrow width of 6
	 * and 24 bytes per glyph.
	 */
	private static void loadFontData(String path) throws Exception {
		String key = null;
		byte[] data = null;
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(path));
		key = dis.readUTF();
		baseGlyphSize = dis.readByte();
		glyphHeight = baseGlyphSize;
		wideGlyphWidth = baseGlyphSize;
		narrowGlyphWidth = baseGlyphSize / 2;
		int length = dis.readInt();
		data = new byte[length];
		dis.read(data);
		dis.close();
		decodeKey = key;
		decodeBuffer = data;
	}

	public static void drawNumber(Graphics g, int num, int x, int y, int anchor) {
		drawText(g, String.valueOf(num), x, y, anchor, false, false);
	}

	public static void drawText(Graphics g, String str, int x, int y, int anchor) {
		drawText(g, str, x, y, anchor, false, false);
	}

	private static void drawText(Graphics g, String s, int x, int y, int anchor, boolean animated,
			boolean triggerAnimFrame) {
		if (anchor != 0) {
			int offset = computeAnchorOffset(anchor, 0, measureText(s), lineHeight);
			// The offset packs the x shift in its upper 16 bits and the y shift in its lower 16
			// bits.
			x -= (short) (offset >> 16) & 0xffff;
			y -= (short) (offset & 0xffff);
		}

		if (animated) {
			for (int i = 0; i < s.length(); ++i) {
				char letter = s.charAt(i);
				boolean narrow = isNarrowChar(letter);
				// wide glyphs are drawn two pixels lower
				if (drawColorGlyph(g, letter, x, y + (narrow ? 0 : 2))) {
					x += narrow ? narrowGlyphWidth : wideGlyphWidth;
				} else {
					x += font.charWidth(letter);
				}
			}

			// Only the caller that sets triggerAnimFrame advances the shared colour cycle, once
			// per string.
			if (triggerAnimFrame) {
				++animFrame;
				if (animFrame >= cycleLength) {
					animFrame = 0;
				}
			}
		} else {
			for (int i = 0; i < s.length(); ++i) {
				char letter = s.charAt(i);
				boolean narrow = isNarrowChar(letter);
				if (drawGlyph(g, letter, x, y)) {
					x += narrow ? narrowGlyphWidth : wideGlyphWidth;
				} else {
					x += font.charWidth(letter);
				}
			}
		}

	}

	private static boolean isNarrowChar(char letter) {
		return letter < '\u00ff';
	}

	public static int measureText(String text) {
		int width = 0;

		for (int i = 0; i < text.length(); ++i) {
			char letter = text.charAt(i);
			// Requires loadFontData to have run. The widths must match the advances drawText uses.
			if (decodeKey.indexOf(letter) == -1) {
				width += font.charWidth(letter);
			} else if (isNarrowChar(letter)) {
				width += narrowGlyphWidth;
			} else {
				width += wideGlyphWidth;
			}
		}

		return width;
	}

	// each glyph row is stored as two bytes holding a 16-pixel bitmap
	private static boolean drawGlyph(Graphics g, char letter, int x, int y) {
		// A character missing from decodeKey makes the product negative and falls back to the
		// system font.
		int startIndex = decodeKey.indexOf(letter) * (glyphHeight << 1);
		if (startIndex < 0) {
			g.drawChar(letter, x, y, 0);
			return false;
		}

		int tempy = y;
		for (int row = 0; row < glyphHeight; row++, tempy++) {
			int tempx = x;
			for (int col = 0; col < glyphHeight; col++, tempx++) {
				if (col < 8 ? (1 << 7 - col & decodeBuffer[startIndex + (row << 1)]) != 0
						: (1 << 15 - col & decodeBuffer[startIndex + (row << 1) + 1]) != 0) {
					g.drawLine(tempx, tempy, tempx, tempy);
				}
			}
		}

		return true;
	}

	private static boolean drawColorGlyph(Graphics g, char letter, int x, int y) {
		int index = decodeKey.indexOf(letter) * (glyphHeight << 1);
		if (index < 0) {
			g.drawChar(letter, x, y, 0);
			return false;
		}

		for (int row = 0; row < glyphHeight; row++) {
			for (int col = 0; col < glyphHeight; col++) {
				// Column 0 to 7 test the first byte of the row, most significant bit first, and
				// columns 8 to 15 the second byte, so glyphHeight may not exceed 16. For example,
				// column 3 tests 0x10 of the first byte.
				if (col < 8 ? (1 << 7 - col & decodeBuffer[index + (row << 1)]) != 0
						: (1 << 15 - col & decodeBuffer[index + (row << 1) + 1]) != 0) {
					// The index is taken modulo 12, not cycleLength, so colorCycle must hold at
					// least 12 colours. Adding animFrame shifts the colour bands down a row each
					// animation step.
					g.setColor(colorCycle[(row + animFrame) % 12]);
					g.drawLine(col + x, row + y, col + x, row + y);
				}
			}
		}

		return true;
	}

	public static final int getCellWidth(int cell) {
		loadImageSet(54);
		if (cachedTable == null) {
			cachedTable = new Actor();
			cachedTable.load(0, 54, 0);
		}

		// Records are 5 bytes long, with the width at offset 1, read unsigned. For example, cell 3
		// reads byte 16.
		return cachedTable.data.bytes[1 + cell * 5] & 255;
	}

	public static final int getCellHeight(int cell) {
		loadImageSet(54);
		if (cachedTable == null) {
			cachedTable = new Actor();
			cachedTable.load(0, 54, 0);
		}

		// The height sits at offset 2 of each 5-byte record. For example, cell 3 reads byte 17.
		return cachedTable.data.bytes[2 + cell * 5] & 255;
	}

	public static void openMessageScreen(GameCanvas parent, String speaker, String message, int imageIndex,
			final boolean portraitRight, final Object callbackTarget, final String widgetName) {
		if (imageIndices == null) {
			// An index of -1 means no portrait is drawn or released.
			GameCanvas.bannerImageIndex = -1;
		} else {
			GameCanvas.bannerImageIndex = imageIndex;
		}
		bannerLine = 0;
		// A null speaker keeps the previous speakerName.
		if (speaker != null) {
			if (id != "\u827e\u4e9a" && speaker.equals("\u827e\u4e9a")) {
				GameCanvas.speakerName = id;
			} else {
				GameCanvas.speakerName = speaker;
			}
		}

		bannerLines = wrapText(message, GameCanvas.font, 237, '^');
		bannerLineCount = bannerLines.length;
		resetKeyState();
		Menu messageWidget = new Menu(parent, widgetName, 0, 0, 240, 320) {
			public short tick;
			public int lineIndex;
			public StringBuffer shown;
			public int shownLength;
			private final Object userObj;
			private final String callbackName;
			private final boolean nameOnLeft;

			{
				this.userObj = callbackTarget;
				this.callbackName = widgetName;
				this.nameOnLeft = portraitRight;
				shown = new StringBuffer();
			}

			public final void update() {
				if (GameCanvas.isKeyPressed(16)) {
					// bannerLine is the page number and each page shows three wrapped lines. For
					// example, 7 lines give 7 / 3 + 1 = 3 pages, and on the last page the
					// remainder of 1 puts lineIndex at 0.
					int currentLine = GameCanvas.bannerLine * 3 + lineIndex;
					boolean hasHiddenCharacters = shown.length() < GameCanvas.bannerLines[currentLine].length();
					int remainingLineOffset = GameCanvas.bannerLineCount % 3;
					boolean hasRemainingLines = GameCanvas.bannerLine + 1 < (remainingLineOffset == 0 ? 0 : 1)
							+ GameCanvas.bannerLineCount / 3;
					if (hasHiddenCharacters) {
						// The first press reveals the whole page: typing jumps to the page's last
						// row, and the rows above it are drawn from bannerLines.
						lineIndex = 2;
						if (!hasRemainingLines) {
							lineIndex = remainingLineOffset == 0 ? 2 : remainingLineOffset - 1;
						}

						shown = new StringBuffer(GameCanvas.bannerLines[GameCanvas.bannerLine * 3 + lineIndex]);
						shownLength = shown.length();
					} else if (hasRemainingLines) {
						lineIndex = 0;
						shownLength = 0;
						shown.delete(0, shown.capacity());
						++GameCanvas.bannerLine;
						tick = 0;
					} else {
						// Closing clears the shared banner state and then notifies the callback:
						// an Actor resumes, and a Menu gets onChildClosed.
						close();
						GameCanvas.bannerLine = 0;
						GameCanvas.bannerLineCount = 0;
						GameCanvas.speakerName = null;
						GameCanvas.bannerLines = null;
						if (GameCanvas.bannerImageIndex != -1) {
							GameCanvas.releaseImage(GameCanvas.imageIndices[GameCanvas.bannerImageIndex]);
						}

						if (this.userObj != null) {
							if (this.userObj instanceof Actor) {
								((Actor) this.userObj).resume();
							} else {
								((Menu) this.userObj).onChildClosed(this.callbackName, this.index);
							}
						}
					}
				}

			}

			public final void paint(Graphics graphics) {
				int savedColor = graphics.getColor();
				++this.tick;
				int textLineIndex = GameCanvas.bannerLine * 3 + this.lineIndex;
				// A row moves on one character before its end. This loses nothing, because
				// finished rows are drawn in full from bannerLines below. An empty line never
				// advances by itself; only the fire key moves past it.
				if (this.shownLength == GameCanvas.bannerLines[textLineIndex].length() - 1 && this.lineIndex < 2
						&& textLineIndex + 1 < GameCanvas.bannerLines.length) {
					this.lineIndex++;
					this.shown.delete(0, this.shown.capacity());
					this.shownLength = 0;
				} else if (this.tick % 2 == 0
						&& this.shownLength < GameCanvas.bannerLines[textLineIndex].length()) {
					this.shown.append(GameCanvas.bannerLines[textLineIndex].charAt(this.shownLength));
					++this.shownLength;
				}

				if (this.nameOnLeft) {
					if (GameCanvas.speakerName != null) {
						int nameWidth = GameCanvas.font.stringWidth(GameCanvas.speakerName) + 4;
						int nameOffset = 0;
						graphics.setColor(790318);
						graphics.fillRect(this.x + 2, this.y + GameCanvas.nameBoxY, nameWidth,
								GameCanvas.nameBoxHeight);
						graphics.setColor(16777215);
						graphics.drawRect(this.x + 2, this.y + GameCanvas.nameBoxY, nameWidth,
								GameCanvas.nameBoxHeight);
						graphics.drawString(GameCanvas.speakerName, this.x + 4,
								this.y + GameCanvas.nameBoxY + 2, 0);
					}

					if (GameCanvas.bannerImageIndex != -1) {
						Image image = GameCanvas
								.getImage(GameCanvas.imageIndices[GameCanvas.bannerImageIndex]);
						Image portrait = GameCanvas
								.getImage(GameCanvas.imageIndices[GameCanvas.bannerImageIndex]);
						image.getWidth();
						image.getHeight();
						GameCanvas.drawImageRegionCentered(graphics, portrait, 0, 0, image.getWidth(),
								image.getHeight(), 2, this.x + this.width - 70,
								this.y + GameCanvas.portraitY, 0);
					}
				} else {
					if (GameCanvas.speakerName != null) {
						int nameWidth = GameCanvas.font.stringWidth(GameCanvas.speakerName) + 4;
						int textX = this.width - nameWidth - 4;
						graphics.setColor(790318);
						graphics.fillRect(this.x + textX, this.x + GameCanvas.nameBoxY, nameWidth,
								GameCanvas.nameBoxHeight);
						graphics.setColor(16777215);
						graphics.drawRect(this.x + textX, this.x + GameCanvas.nameBoxY, nameWidth,
								GameCanvas.nameBoxHeight);
						graphics.drawString(GameCanvas.speakerName, this.x + textX + 2,
								this.y + GameCanvas.nameBoxY + 2, 0);
					}

					if (GameCanvas.bannerImageIndex != -1) {
						graphics.drawImage(
								GameCanvas.getImage(GameCanvas.imageIndices[GameCanvas.bannerImageIndex]),
								this.x + 0, this.y + GameCanvas.portraitY, 0);
					}
				}

				graphics.setColor(790318);
				graphics.fillRect(this.x + 0, this.x + GameCanvas.boxY, this.y + 239, GameCanvas.boxHeight);
				graphics.setColor(16777215);
				graphics.drawRect(this.x + 0, this.x + GameCanvas.boxY, this.y + 239, GameCanvas.boxHeight);
				graphics.setColor(16777215);

				for (int row = 0; row < 3; ++row) {
					int lineNumber = GameCanvas.bannerLine * 3 + row;
					if (this.lineIndex == row) {
						graphics.drawString(this.shown.toString(), this.x + 0 + 2,
								this.y + GameCanvas.boxY + GameCanvas.lineHeight * row + 2, 0);
					} else if (row < this.lineIndex && lineNumber < GameCanvas.bannerLines.length) {
						graphics.drawString(GameCanvas.bannerLines[lineNumber], this.x + 0 + 2,
								this.y + GameCanvas.boxY + GameCanvas.lineHeight * row + 2, 0);
					}
				}

				graphics.setColor(savedColor);
			}
		};
		parent.addComponent(messageWidget);
		parent.setFocus(messageWidget, false, false);
	}

	public static void openDialogScreen(GameCanvas parent, final String[] messages, final Actor sceneActor,
			final int portraitPage, final boolean needCloseImages, final Object callbackTarget,
			final String callbackMethod) {
		dialogActive = true;
		Menu dialogScreen;
		(dialogScreen = new Menu(parent, callbackMethod, 0, 0, 240, 320) {
			public int fgLevel;
			public int bgLevel;
			public int bgStep;
			public int fgStep;
			public boolean showImage;
			public boolean finished;
			public boolean skipRequested;
			public int pageIndex;
			public String[] upperLines;
			public String[] lowerLines;
			private final String[] pages;
			private final boolean clearImages;
			private final Actor actor;
			private final Object onDone;
			private final String callbackName;
			private final int imageIndex;

			{
				pages = messages;
				clearImages = needCloseImages;
				actor = sceneActor;
				onDone = callbackTarget;
				callbackName = callbackMethod;
				imageIndex = portraitPage;
				fgLevel = 210;
				bgLevel = 40;
				bgStep = -8;
				fgStep = 8;
				pageIndex = -1;
				upperLines = GameCanvas.wrapText(pages[index], GameCanvas.font, 238, '^');
				lowerLines = new String[0];
			}

			public final void update() {
				// Input is ignored while another component sits above this one.
				if (GameCanvas.getGame().getTopComponent() != this) {
					return;
				}
				if (GameCanvas.isKeyPressed(16)) {
					this.skipRequested = false;
					return;
				}
				if (GameCanvas.isKeyPressed(48)) {
					GameCanvas.resetKeyState();
					this.finish();
					return;
				}
				if (GameCanvas.isKeyPressed(64)) {
					GameCanvas.resetKeyState();
					this.skipRequested = false;
				}

			}

			private void finish() {
				this.finished = true;
				// Drops every image of the actor's frame set from the shared cache, so actor must
				// be non-null whenever needCloseImages is set.
				if (this.clearImages) {
					this.close();
					ImageSet imageSet = GameCanvas.frameSets[this.actor.frameSetIndex];

					for (int i = 0; i < imageSet.imageIds.length; ++i) {
						int imageId = imageSet.imageIds[i];
						GameCanvas.images[imageId] = null;
					}
				}

				if (this.onDone != null) {
					if (this.onDone instanceof Actor) {
						((Actor) this.onDone).resume();
					} else {
						((Menu) this.onDone).onChildClosed(this.callbackName, this.index);
					}
				}

			}

			public final void paint(Graphics graphics) {
				int savedColor = graphics.getColor();
				int upperHeight = GameCanvas.lineHeight * this.upperLines.length;
				int lowerHeight = GameCanvas.lineHeight * this.lowerLines.length;
				int upperTop = this.height - upperHeight >> 1;
				int lowerTop = this.height - lowerHeight >> 1;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (this.actor != null) {
					// A portrait page at or past the page count shows the actor only after
					// finishing, and -1 never shows it. Once set, showImage stays on.
					if (this.imageIndex >= this.pages.length) {
						if (this.finished && this.imageIndex != -1) {
							this.showImage = true;
						}
					} else if (this.imageIndex != -1 && this.imageIndex == this.pageIndex) {
						this.showImage = true;
					}

					if (this.showImage) {
						this.actor.prepareFrame();
						this.actor.draw(graphics, this.x + 120, this.y + 160, false, false);
					}
				}

				if (this.pages != null && !this.finished) {
					// Whichever layer is darker is drawn first, so the brighter text always lands
					// on top.
					if (this.fgLevel < this.bgLevel) {
						graphics.setColor(this.fgLevel, this.fgLevel, this.fgLevel);
						for (int line = 0; line < this.upperLines.length; ++line) {
							graphics.drawString(this.upperLines[line], this.x + this.width / 2,
									this.y + upperTop + line * GameCanvas.lineHeight, 17);
						}

						graphics.setColor(this.bgLevel, this.bgLevel, this.bgLevel);
						for (int line = 0; line < this.lowerLines.length; ++line) {
							graphics.drawString(this.lowerLines[line], this.x + this.width / 2,
									this.y + lowerTop + line * GameCanvas.lineHeight, 17);
						}
					} else {
						graphics.setColor(this.bgLevel, this.bgLevel, this.bgLevel);
						for (int line = 0; line < this.lowerLines.length; ++line) {
							graphics.drawString(this.lowerLines[line], this.x + this.width / 2,
									this.y + lowerTop + line * GameCanvas.lineHeight, 17);
						}

						graphics.setColor(this.fgLevel, this.fgLevel, this.fgLevel);
						for (int line = 0; line < this.upperLines.length; ++line) {
							graphics.drawString(this.upperLines[line], this.x + this.width / 2,
									this.y + upperTop + line * GameCanvas.lineHeight, 17);
						}
					}

					// the two text layers fade in and out in opposite directions
					if (!this.skipRequested && !this.finished) {
						this.fgLevel += this.fgStep;
						this.bgLevel += this.bgStep;
						if (this.fgLevel <= GameCanvas.abs(this.bgStep) || this.fgLevel >= 240) {
							this.fgStep = -this.fgStep;
						}

						if (this.bgLevel <= GameCanvas.abs(this.bgStep) || this.bgLevel >= 240) {
							this.bgStep = -this.bgStep;
						}

						// When the upper layer peaks, the next page is loaded into the lower
						// layer. When the upper layer bottoms out, the next page goes into the
						// upper layer, and reaching the last page finishes the dialog.
						if (this.fgLevel >= 240) {
							if (this.pageIndex < this.pages.length - 1) {
								++this.pageIndex;
								this.lowerLines = GameCanvas.wrapText(this.pages[this.pageIndex], GameCanvas.font, 238,
										'^');
							}

							if (this.index != 0) {
								// After a peak past the first page, fading pauses and the close
								// button is shown until fire or the right soft key clears it.
								this.skipRequested = true;
							}
						} else if (this.fgLevel <= GameCanvas.abs(this.bgStep)) {
							if (this.index < this.pages.length - 1) {
								++this.index;
								this.upperLines = GameCanvas.wrapText(this.pages[this.index], GameCanvas.font, 238,
										'^');
							}

							if (this.index + 1 >= this.pages.length) {
								this.finish();
							}
						}

						if (this.bgLevel >= 240) {
							if (this.index < this.pages.length - 1) {
								++this.index;
								this.upperLines = GameCanvas.wrapText(this.pages[this.index], GameCanvas.font, 238,
										'^');
							}

							if (this.index != 0) {
								this.skipRequested = true;
							}
						} else if (this.bgLevel <= GameCanvas.abs(this.bgStep) && this.pageIndex < this.pages.length - 1) {
							++this.pageIndex;
							this.lowerLines = GameCanvas.wrapText(this.pages[this.pageIndex], GameCanvas.font, 238,
									'^');
						}
					}
				}

				graphics.setColor(savedColor);
				if (this.skipRequested) {
					GameCanvas.drawCloseButton(graphics);
				}
			}
		}).index = 0;
		parent.addComponent(dialogScreen);
		parent.setFocus(dialogScreen, false, true);
	}

}
