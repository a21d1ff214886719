/*
 * Gathers static helpers that all work on the one TextMap returned by GameSystem.getKeyTable.
 * parseFont turns packed font bytes into a state array that setFontState installs. drawTextLine,
 * drawTextLines, wrapText and measureTextRange then place and size text with that state and with
 * the painter given to setPainter. parseHeader reads the string table layout once; after that,
 * loadEntry pulls one entry per group from resources, getEntryText and getHeaderText point strings
 * into the loaded data, and setLocaleIndex and selectLocale switch or choose the row. The
 * remaining methods wrap record storage, stream reads, and image and painter creation.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Factory 
{
	// Builds the font state array later passed to setFontState.
	public static Object parseFont(Bitmap image, byte[] bytes)
	{
		TextMap loader = GameSystem.getKeyTable();
		// Bit 128 of the first byte turns part drawing off, and bit 64 is kept as bit 128 of
		// header byte 10. The next seven bytes are the header proper.
		boolean noDraw = (bytes[0] & 128) != 0;
		boolean highFlag = (bytes[0] & 64) != 0;
		byte[] header = new byte[12];
		// header[0] and header[1] are copied again into header[8] and header[9], where
		// drawTextLine reads them as direction and orientation. header[7] becomes the drawRegion
		// transform. header[11] records which high-character encoding the lookup table was built
		// for, with 1 meaning none yet.
		System.arraycopy(bytes, 1, header, 0, 7);
		header[7] = 0;
		header[8] = header[0];
		header[9] = header[1];
		header[10] = (byte)(noDraw ? 2 : 1);
		if(highFlag) header[10] |= 128;
		// Both counts are big-endian at bytes 8 and 10, so the key table starts at byte 12 and the
		// value table follows it directly.
		short keyCount = GameSystem.readShort(bytes, 8);
		short partCount = GameSystem.readShort(bytes, 10);
		int offset = 12;
		
		short[] keys = new short[keyCount];
		int index=0;
		for (; index < keyCount; offset+=2) {
			keys[index] = GameSystem.readShort(bytes, offset);
			index++;
		}
		
		// values gets one extra slot, which holds -1 after the last real value.
		short[] values = new short[keyCount+1] ;
		index=0;
		for (; index < keyCount; offset+=2) {
			values[index] = GameSystem.readShort(bytes, offset);
			index++;
		}
		
		values[keyCount] = -1;
		// Glyph data holds two bytes per key plus six bytes per part. With 10 keys and 25 parts it
		// is 20 + 150 = 170 bytes, copied from just after the two tables.
		int dataLength = (keyCount << 1) + partCount * 6;
		byte[] data = new byte[dataLength];
		System.arraycopy(bytes, offset, data, 0, dataLength);
		short[] lookup = new short[256];
		short code;
		// Only the ASCII half of the lookup table is filled here.
		for (code = 0; code < 128; code++) lookup[code] = (short) GameSystem.binarySearch(keys, code, 0, keyCount - 1, keys.length, loader);
		header[11] = 1;
		// The state array order is image, header, keys, lookup table, values, glyph data, an empty
		// slot and an Integer. setFontState reads it by these positions, so both methods must
		// change together.
		Object[] fields = new Object[6];
		fields[0] = header;
		fields[1] = keys;
		fields[2] = lookup;
		fields[3] = values;
		fields[4] = data;
		fields[5] = null;
		Object[] result=new Object[8];
		result[0] = image;
		result[1] = fields[0];
		result[2] = fields[1];
		result[3] = fields[2];
		result[4] = fields[3];
		result[5] = fields[4];
		result[6] = fields[5];
		result[7] = new Integer(-1);
		return result;
	}

	public static void setFontState(Object obj) 
	{
		TextMap fontManager = GameSystem.getKeyTable();
		// Every layout field is cleared first, so passing null leaves no font selected and
		// getFontState then returns null.
		fontManager.layout.ownerB = null;
		fontManager.layout.bytes = null;
		fontManager.layout.owner = null;
		fontManager.layout.shortsB = null;
		fontManager.layout.shorts = null;
		fontManager.layout.shortsC = null;
		fontManager.layout.bytesB = null;
		if(obj != null)
		{
			fontManager.layout.owner= ((Object[])obj)[0];
			fontManager.layout.bytes= (byte[]) ((Object[])obj)[1];
			((Integer)((Object[])obj)[7]).intValue();
			fontManager.layout.shortsB=(short[])((Object[])obj)[2];
			fontManager.layout.shorts=(short[])((Object[])obj)[3];
			fontManager.layout.shortsC=(short[])((Object[])obj)[4];
			fontManager.layout.bytesB=(byte[])((Object[])obj)[5];
			// The upper lookup half is rebuilt only when the current row's encoding is above 1 and
			// differs from the one recorded in header byte 11. The header array belongs to the
			// state itself, so recording the encoding there lets a later call with the same state
			// and row skip the rebuild. A fresh state starts at 1 and is rebuilt on first use
			// under any encoding above 1.
			if(fontManager.glyphWidths != null && fontManager.layout.bytes[11]!=fontManager.glyphWidths[fontManager.pageIndex] && fontManager.glyphWidths[fontManager.pageIndex] > 1) 
			{
				// Rebuild the upper half of the lookup table for the current encoding.
				int length = fontManager.layout.shortsB.length;
				for (short code = 128; code < 256; code++) {
					// Codes 128 to 255 are translated through highCharCodes before the search, so
					// the same glyph keys serve the row's encoding.
					fontManager.layout.shorts[code] = (short) GameSystem.binarySearch(fontManager.layout.shortsB, fontManager.highCharCodes[code - 128], 0, length - 1, length, fontManager);
				}
				fontManager.layout.bytes[11] = fontManager.glyphWidths[fontManager.pageIndex];
			}
		}
		// ownerB is assigned last, once the layout fields it stands for are in place.
		fontManager.layout.ownerB = obj;
	}
	
	public static Object getFontState() 
	{
		TextMap fontManager = GameSystem.getKeyTable();
		// Returns the exact object last passed to setFontState, or null.
		return fontManager.layout.ownerB;
	}

	public static void setMode() 
	{
		TextMap fontManager = GameSystem.getKeyTable();
		// Writes straight into the current state's header array, so a font state must be set and
		// the change stays in that state object.
		fontManager.layout.bytes[5] = 5;
	}
	
	public static int getMode() 
	{
		TextMap fontManager = GameSystem.getKeyTable();
		return fontManager.layout.bytes[5] & 255;
	}

	public static int getBaseline() 
	{
		TextMap fontManager = GameSystem.getKeyTable();
		// Header byte 2 is read signed. getCharHeight adds it, and drawTextLines subtracts it from
		// a block's height.
		return fontManager.layout.bytes[2];
	}

	public static int getCharHeight() 
	{
		TextMap fontManager = GameSystem.getKeyTable();
		// Line height is the unsigned header bytes 3 and 4 plus the signed byte 2. Byte 3 is also
		// the ascent in drawTextLine. For example, 10 + 3 + (-1) = 12.
		return (fontManager.layout.bytes[3] & 255) + (fontManager.layout.bytes[4] & 255) + fontManager.layout.bytes[2];
	}

	public static void drawText(Effect str, int x, int y, int anchor) 
	{
		// Draws the whole string as a single line.
		drawTextLine(str, 0, str.length, x, y, anchor);
	}

	public static void drawTextLine(Effect str, int start, int len, int x, int y, int anchor) 
	{
		short[] stack = new short[] {0 , 0};
		TextMap fontManager = GameSystem.getKeyTable();
		int ascent = fontManager.layout.bytes[3] & 255;
		int lineHeight = getCharHeight();
		int direction = fontManager.layout.bytes[8];
		byte orientation = fontManager.layout.bytes[9];
		boolean noDraw=(fontManager.layout.bytes[10] & 2) != 0;
		int offsetX = 0;
		int offsetY = 0;
		// Anchor offsets are first worked out as for unrotated text. RIGHT shifts by the full
		// width and HCENTER by half of it; BASELINE moves up by the ascent and BOTTOM by the full
		// line height. TOP and LEFT need no offset.
		if ((anchor & Graphics.RIGHT) != 0) offsetX = 0 - measureTextRange(str, start, len);
		else if ((anchor & Graphics.HCENTER) != 0) offsetX = 0 - (measureTextRange(str, start, len) >> 1);
		if ((anchor & Graphics.BASELINE) != 0) offsetY = 0 - ascent;
		else if ((anchor & Graphics.BOTTOM) != 0) offsetY = 0 - lineHeight;
		// The offsets are then turned to match the direction byte. Direction 1 applies them as
		// they are, 4 reverses both, and 2 and 8 swap the axes with opposite signs. Any other
		// direction applies no anchor offset.
		if(direction==1) {
			x+=offsetX;
			y+=offsetY;
		} else if(direction==4) {
			x-=offsetX;
			y-=offsetY;
		} else if(direction==2) {
			x-=offsetY;
			y+=offsetX;
		} else if(direction==8) {
			x+=offsetY;
			y-=offsetX;
		}
		// The pen position lives in the shared stack field of the TextMap, which moveCursor
		// advances after each character.
		fontManager.stack[0] = x;
		fontManager.stack[1] = y;
		int mode = str.flags & 63;
		int xSlot;
		// xIndex and yIndex pick which of the four cursor offsets computed per part is added to
		// the pen on each axis. For direction 1 with orientation 0, xIndex is 0 and yIndex is (0 &
		// 2) + (~0 & 1) = 1, so a part lands at pen plus (left, top - ascent). Direction 4 gives
		// xIndex 2, the mirrored offset -left - width.
		if ((direction & 5) != 0) {
			xSlot=(direction & 4) >> 1;
		} else {
			xSlot=((orientation & 1) << 1) + ((~orientation & 2) >> 1);
		}
		byte xIndex = (byte) xSlot;
		int ySlot;
		if ((direction & 10) != 0) {
			ySlot = (direction & 8) >> 2;
		} else {
			ySlot = (orientation & 2) + (~orientation & 1);
		}
		byte yIndex = (byte) ySlot;
		Graphics2 graphics = fontManager.graphics;
		// The colour is saved because missing-glyph boxes change it, and it is restored after the
		// loop.
		int savedColor = graphics.impl.getColor();
		int index = start;
		for (; index < start + len; index++) {
			short ch;
			// Soft hyphens are only drawn at the end of the line.
			if ((ch = str.shortAt(index)) == 173 && index != start + len - 1) continue;
			// mode is the low six bits of the string's flags and goes to glyphFor with every
			// character.
			short glyph = fontManager.glyphFor(ch, mode);
			int width = fontManager.widthOf(glyph);
			if (glyph == -1) {
				// Missing glyphs are drawn as a crossed box.
				if (ch != 32) {
					// A space without a glyph only advances the pen. Any other missing character
					// gets a green box, the glyph's width by the line height, crossed by two red
					// diagonals.
					graphics.setColor(65280);
					graphics.fillRect(fontManager.stack[0], fontManager.stack[1], width, lineHeight);
					graphics.setColor(16711680);
					graphics.drawLine(fontManager.stack[0], fontManager.stack[1], fontManager.stack[0] + width, fontManager.stack[1] + lineHeight);
					graphics.drawLine(fontManager.stack[0], fontManager.stack[1] + lineHeight, fontManager.stack[0] + width, fontManager.stack[1]);
				}
				fontManager.moveCursor(fontManager.stack, width);
			} else {
				// A glyph value is an offset into the glyph data. The byte after it holds the part
				// count, and the part records start one byte later.
				short partOffset = (short) ((glyph + 1) + 1);
				int partCount = fontManager.layout.bytesB[glyph + 1] & 255;
				int part=0;
				// Each glyph part takes 6 bytes: source x, source y, left, top, width, height.
				for (; part < partCount; partOffset+=6) {
					// With header bit 2 set, parts are stepped over but not drawn, and the pen
					// still advances by the glyph width.
					if ((noDraw)==false) {
						int srcX = fontManager.layout.bytesB[partOffset] & 255;
						int srcY = fontManager.layout.bytesB[partOffset + 1] & 255;
						byte left = fontManager.layout.bytesB[partOffset + 2];
						byte top = fontManager.layout.bytesB[partOffset + 3];
						int partWidth = fontManager.layout.bytesB[partOffset + 4] & 255;
						int partHeight = fontManager.layout.bytesB[partOffset + 5] & 255;
						// cursor[0] and cursor[1] place the part from its left and top edges.
						// cursor[2] and cursor[3] measure from the opposite edges, for mirrored
						// directions.
						fontManager.cursor[0] = left;
						fontManager.cursor[1] = top - ascent;
						fontManager.cursor[2] = -left - partWidth;
						fontManager.cursor[3] = ascent - top - partHeight;
						// Header byte 7 is passed as the transform for every part.
						graphics.drawRegion((Bitmap) fontManager.layout.owner, srcX, srcY, partWidth, partHeight, fontManager.layout.bytes[7], fontManager.stack[0] + fontManager.cursor[xIndex], fontManager.stack[1] + fontManager.cursor[yIndex], 0);
					}
					part++;
				}
				fontManager.moveCursor(fontManager.stack, width);
			}
		}
		graphics.setColor(savedColor);
	}
	
	public static void drawTextLines(Effect lines, short[] breaks, int start, int count, int x, int y, int anchor) 
	{
		TextMap fontManager = GameSystem.getKeyTable();
		int lineHeight = getCharHeight();
		int stepX = 0;
		int stepY = 0;
		int blockOffset = 0;
		// The block height is the total line count in breaks[0] times the line height, less header
		// byte 2. The subtraction happens before the shift, so with 3 lines of 12 and byte 2 at 0,
		// VCENTER moves the block by 36 >> 1 = 18.
		if ((anchor & Graphics.VCENTER) != 0) {
			blockOffset = breaks[0] * lineHeight - fontManager.layout.bytes[2] >> 1;
			anchor ^=Graphics.VCENTER;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			blockOffset = breaks[0] * lineHeight - fontManager.layout.bytes[2];
			anchor ^= Graphics.BOTTOM;
		}
		// The vertical anchor is already in the block offset, so each line is drawn top-anchored
		// and keeps only the horizontal anchor.
		int lineAnchor = anchor |Graphics.TOP;
		// Header byte 9 picks the line step: 1 steps right, 4 left, 2 down and any other value up.
		// The block offset is applied against that step.
		if (fontManager.layout.bytes[9] == 1) {
			x -= blockOffset;
			stepX = lineHeight;
		} else if (fontManager.layout.bytes[9] == 4) {
			x += blockOffset;
			stepX = -lineHeight;
		} else if (fontManager.layout.bytes[9] == 2) {
			y -= blockOffset;
			stepY = lineHeight;
		} else {
			y += blockOffset;
			stepY = -lineHeight;
		}
		// The separator sits two slots past the last line start, where wrapText stores '|'.
		short separator = breaks[(breaks[0] & 65535) + 2];
		int line = start;
		for (; line < start + count; line++) {
			int lineStart = breaks[line] & 65535;
			int lineLength = (breaks[line + 1] & 65535) - lineStart;
			short lastChar = lines.shortAt((breaks[line + 1] & 65535) - 1);
			if (lastChar == separator || lastChar == 32) lineLength--;
			drawTextLine(lines, lineStart, lineLength, x, y, lineAnchor);
			x += stepX;
			y += stepY;
		}
	}
	
	public static short[] wrapText(Effect text, short[] breaks, int maxWidth) 
	{
		int len=text.length;
		TextMap fontManager = GameSystem.getKeyTable();
		// Without a caller array, the breaks are built in a shared TextMap buffer. Its capacity is
		// kept in pageOffset, and it grows 50 entries at a time. A caller array is never grown and
		// must have room for the line count plus three entries.
		boolean useCache=false;
		if (breaks == null) {
			useCache=true;
			if ((fontManager.tempMap == null)) {
				fontManager.tempMap = new short[50];
				fontManager.pageOffset = 50;
			}
			breaks=fontManager.tempMap;
		}
		int mode = text.flags & 63;
		int lineWidth=0;
		int wordWidth=0;
		int lastBreak=-1;
		breaks[1] = 0;
		int count = 2;
		int index=0;
		for (; index < len; index++) {
			short ch = text.shortAt(index);
			// Growth is checked before each character, so there is always room for one break per
			// character plus the two closing entries.
			if (useCache && count + 3 >= fontManager.pageOffset) {
				fontManager.tempMap= new short[fontManager.pageOffset + 50];
				GameSystem.copyShorts(breaks, fontManager.tempMap, fontManager.pageOffset);
				breaks=fontManager.tempMap;
				fontManager.pageOffset += 50;
			}
			// A '|' forces a break just after it and resets all width tracking.
			if (ch == '|') {
				breaks[count++] = (short) (index + 1);
				lineWidth=0; wordWidth=0; lastBreak=-1;
			} else {
				// lineWidth is the width of the current line and wordWidth the width since the
				// last space or soft hyphen. lastBreak is the index of that character, or -1.
				int charWidth = fontManager.widthOf(fontManager.glyphFor(ch, mode));
				lineWidth += charWidth;
				wordWidth += charWidth; 
				// On overflow with no break point, the line breaks before this character, which
				// starts the new line. Otherwise it breaks after the last space and the word in
				// progress carries over. With every character 3 wide, maxWidth 10 and "ab cd", the
				// space at width 9 sets lastBreak to 2, then "c" reaches 12 and adds a break at 3,
				// leaving lineWidth 3.
				if (lineWidth > maxWidth) {
					if (lastBreak == -1) {
						breaks[count++] = (short) index;
						lineWidth = charWidth; wordWidth=0;
					} else {
						breaks[count++] = (short) (lastBreak + 1);
						lastBreak = (ch!=32 && ch!=173) ? -1 : index;
						lineWidth = wordWidth; wordWidth=0;
					}
				} else if (ch == 32 || ch == 173) {
					lastBreak = index;
					wordWidth=0;
				}
			}
		}
		// breaks[0] gets the line count, and the text length and the '|' separator close the
		// array.
		breaks[0] = (short) (count - 1);
		breaks[count] = (short) len;
		breaks[count + 1] = '|';
		// The shared cache is copied so the caller gets an array of exact size.
		if (useCache) {
			short[] trimmed = new short[count + 2];
			GameSystem.copyShorts(breaks, trimmed, count+2);
			breaks=trimmed;
		}
		return breaks;
	}
	
	public static int measureText(Effect text) 
	{
		return measureTextRange(text, 0, text.length);
	}

	public static int measureTextRange(Effect text, int start, int count) 
	{
		TextMap engine = GameSystem.getKeyTable();
		int penX = 0;
		int mode = text.flags & 63;
		int index=start;
		for (; index < start + count; index++) 
		{
				// Every character's width is added, including soft hyphens that drawTextLine skips
				// in mid-line.
				penX += engine.widthOf(engine.glyphFor(text.shortAt(index), mode));
		}
		return penX;
	}

	public static boolean isEntryLoaded(int index) {
		TextMap fontEngine = GameSystem.getKeyTable();
		// Each group holds one loaded entry at a time: its buffers, plus the entry number in
		// lineMask.
		byte group = fontEngine.glyphIndex[index];
		return fontEngine.kernTable[group] != null && fontEngine.lineMask[group] == index;
	}

	public static int loadEntry(int index) {
		TextMap fontEngine = GameSystem.getKeyTable();
		SDKMIDlet midlet = SDKMIDlet.instance;
		byte[] buffer = new byte[2];
		// dirty forces a reread of an entry its group already holds; setLocaleIndex sets it after
		// a row change.
		if (isEntryLoaded(index) && !fontEngine.dirty) return fontEngine.charWidths[index];
		// The entry's item count from charWidths is returned whether or not the read succeeds.
		InputStream stream = null;
		try {
			// Entries with flag 64 are always read from row 0 and the others from the current row.
			byte row = ((fontEngine.glyphFlags[index] & 64) == 0) ? fontEngine.pageIndex : 0;
			if (fontEngine.fontStyle == 0) {
				// All entries share one resource file; skip the entries before this one.
				stream = midlet.getClass().getResourceAsStream("/t_" + new String(fontEngine.glyphRows[row]).trim());
				int entry = 1;
				for (; entry < index; entry++) 
				{
					if ((fontEngine.glyphFlags[entry] & 64) == 0 || row == 0) 
					{
						// An entry takes (count + 1) * 2 bytes of offsets plus its data bytes for
						// this row, so count 3 with 40 data bytes takes 48. Entries flagged 64 are
						// skipped only when reading row 0.
						stream.skip((fontEngine.charWidths[entry] + 1 << 1) + (fontEngine.pairTable[row][entry] & 65535));
					}
				}
			} else if (fontEngine.fontStyle == 1) {
				// With style 1, each entry has its own resource, named by the row and the entry
				// number.
				stream = midlet.getClass().getResourceAsStream("/t_" + new String(fontEngine.glyphRows[row]).trim() + index);
			}
			byte group = fontEngine.glyphIndex[index];
			// Group buffers are sized to the largest count and data size in the group, as gathered
			// by parseHeader, so any entry of the group fits.
			if (fontEngine.glyphAttrs[group] == null) {
				fontEngine.glyphAttrs[group] = new short[fontEngine.codeTable[group]];
			}
			int item = 0;
			// count + 1 big-endian shorts are read: the item offsets and the closing end offset.
			for (; item < fontEngine.charWidths[index] + 1; item++) {
				buffer[0] = (byte)stream.read();
				buffer[1] = (byte)stream.read();
				fontEngine.glyphAttrs[group][item] = GameSystem.readShort(buffer, 0);
			}
			if (fontEngine.kernTable[group] == null) {
				fontEngine.kernTable[group] = new byte[fontEngine.charMap[group] & 65535];
			}
			stream.read(fontEngine.kernTable[group], 0, fontEngine.pairTable[row][index] & 65535);
			// Recording the entry in lineMask makes isEntryLoaded report it as held by the group.
			fontEngine.lineMask[group] = (byte)index;
			stream.close();
		
		} catch (IOException ignored) { }

		// After a failed read, the count is still returned, and lineMask changes only if the read
		// got that far.
		return fontEngine.charWidths[index];
	}

	public static void releaseEntry2Group() {
		TextMap fontEngine = GameSystem.getKeyTable();
		// Drops the buffers of the group entry 2 belongs to. isEntryLoaded then reports false for every
		// entry of that group until loadEntry rereads it.
		fontEngine.kernTable[fontEngine.glyphIndex[2]] = null;
		fontEngine.glyphAttrs[fontEngine.glyphIndex[2]] = null;
		fontEngine.kernTable[fontEngine.glyphIndex[2]] = null;
		fontEngine.glyphAttrs[fontEngine.glyphIndex[2]] = null;
	}

	public static int parseHeader(byte[] headerData) 
	{
		TextMap fontEngine = GameSystem.getKeyTable();
		// The header is parsed only once; later calls just return the row count.
		if (fontEngine.ready) return fontEngine.pageCount;
		fontEngine.fontStyle = headerData[1];
		// Bytes 2 to 4 form a 24-bit value, byte 7 is the row count, and bytes 8 and 9 are the
		// group and entry counts minus one.
		fontEngine.loadedMask = (headerData[2] & 255) << 16 | (headerData[3] & 255) << 8 | (headerData[4] & 255);
		short headerTextCount = GameSystem.readShort(headerData, 5);
		fontEngine.pageCount = headerData[7];
		fontEngine.fontId = (byte)(headerData[8] + 1);
		fontEngine.fontSize = (byte)(headerData[9] + 1);
		fontEngine.glyphWidths = new byte[fontEngine.pageCount];
		fontEngine.glyphRows = new byte[fontEngine.pageCount][];
		fontEngine.extraData = new byte[fontEngine.pageCount];
		// Per-entry arrays have fontSize slots and per-group arrays have fontId slots. Entry 0, in
		// group 0, is the header text list, and its count is headerTextCount.
		fontEngine.charWidths = new short[fontEngine.fontSize];
		fontEngine.glyphFlags = new byte[fontEngine.fontSize];
		fontEngine.glyphIndex = new byte[fontEngine.fontSize];
		fontEngine.pairTable = new short[fontEngine.pageCount][];
		fontEngine.charMap = new short[fontEngine.fontSize];
		int index=0;
		for (;index < fontEngine.charMap.length; index++) {
			fontEngine.charMap[index] = (short)0;
		}

		fontEngine.codeTable = new short[fontEngine.fontSize];
		index=0;
		for (; index < fontEngine.codeTable.length; index++) {
			fontEngine.codeTable[index] = (short)0;
		}
		fontEngine.lineMask = new byte[fontEngine.fontSize];
		fontEngine.kernTable = new byte[fontEngine.fontId][];
		fontEngine.glyphAttrs = new short[fontEngine.fontId][];

		index = 0;
		for (; index < fontEngine.fontId; index++) {
			fontEngine.glyphAttrs[index] = null;
		}

		// Each row stores headerTextCount + 1 offsets, the last of which ends the row's texts.
		short rowLength = (short) (headerTextCount + 1);
		fontEngine.charWidths[0] = headerTextCount;
		index = 0;
		for (; index < fontEngine.pageCount; index++) {
			fontEngine.pairTable[index] = new short[fontEngine.fontSize];
		}

		index = 0;
		for (; index < fontEngine.fontId; index++) 
		{ 
			fontEngine.kernTable[index] = null;
		}
		
		short offset=10;
		int row = 0;
		// Per row: 5-byte name, encoding byte, height byte, then optional offsets.
		for (; row < fontEngine.pageCount; row++) {
			fontEngine.glyphRows[row] = new byte[5];
			int nameIndex = 0;
			for (; nameIndex < 5; nameIndex++) {
				fontEngine.glyphRows[row][nameIndex] = headerData[offset + nameIndex];
			}

			fontEngine.glyphWidths[row] = headerData[offset + 5];
			fontEngine.extraData[row] = headerData[offset + 6];
			offset += 7;
			
			// With headerTextCount 3 each row adds 4 shorts. Two rows then fill groupShorts[0] with
			// 8 shorts, and each row record is 7 + 8 = 15 bytes.
			if (headerTextCount > 0) 
			{
				if (fontEngine.glyphAttrs[0] == null) 
				{
					fontEngine.glyphAttrs[0] = new short[fontEngine.pageCount * rowLength];
				}
				int offsetIndex = 0;
				for (; offsetIndex < rowLength; offsetIndex++) {
					fontEngine.glyphAttrs[0][row * rowLength + offsetIndex] = GameSystem.readShort(headerData, offset);
					offset+= 2;
				}
			}
		}
		
		if (headerTextCount > 0) {
			// The last offset of the last row gives the length of the shared text block that
			// follows the rows.
			short textLength = fontEngine.glyphAttrs[0][fontEngine.pageCount * rowLength - 1];
			fontEngine.kernTable[0] = new byte[textLength];
			GameSystem.copyBytes(fontEngine.kernTable[0], headerData, offset, textLength);
			offset += textLength;
		}

		int entry = 1;
		for (; entry < fontEngine.fontSize; entry++) {
			// Top two bits are flags, the lower six bits the group.
			fontEngine.glyphFlags[entry] = (byte)(headerData[offset] & 192);
			fontEngine.glyphIndex[entry] = (byte)(headerData[offset] & 63);
			offset++; 
			// Next come the entry's item count and one data size per row. The group's codeTable
			// keeps the largest count plus one and charMap the largest size, read unsigned;
			// loadEntry sizes the group buffers from them.
			fontEngine.charWidths[entry] = GameSystem.readShort(headerData, offset);
			offset+=2; 
			if (fontEngine.charWidths[entry] + 1 > fontEngine.codeTable[fontEngine.glyphIndex[entry]]) {
				fontEngine.codeTable[fontEngine.glyphIndex[entry]] = (short)(fontEngine.charWidths[entry] + 1);
			}
			int rowIndex = 0;
			for (; rowIndex < fontEngine.pageCount; rowIndex++) {
				fontEngine.pairTable[rowIndex][entry] = GameSystem.readShort(headerData, offset);
				if ((fontEngine.pairTable[rowIndex][entry] & 65535) > (fontEngine.charMap[fontEngine.glyphIndex[entry]] & 65535)) {
					fontEngine.charMap[fontEngine.glyphIndex[entry]] = fontEngine.pairTable[rowIndex][entry];
				}
				offset += 2;
			}
		}

		// If the current row's encoding is above 1, loadFont is called with it right away.
		if (fontEngine.glyphWidths[fontEngine.pageIndex] > 1) 
		{
			fontEngine.loadFont(fontEngine.glyphWidths[fontEngine.pageIndex]);
		}

		fontEngine.ready = true;
		return fontEngine.pageCount;
	}
	
	public static Effect getHeaderText(int row, int item, Effect str) {
		TextMap fontEngine = GameSystem.getKeyTable();
		// row selects the row and item the item within it. An item at or past the row's
		// count returns str as passed.
		if (item >= fontEngine.charWidths[0]) return str;
		
		// Offsets are stored row by row, headerTextCount + 1 per row, so with 3 texts, row 1 item
		// 2 reads offsets 6 and 7. Two bytes make one character, so the length is the byte span
		// halved.
		int offsetIndex = item + (fontEngine.charWidths[0] + 1) * row;
		if (str == null) {
			str = new Effect();
		} else if ((str.flags & 64) != 0) {
			str.data = null;
			str.data = null;
		}

		// The string points into the shared text block, and flags 0 marks two-byte characters as
		// in getEntryText.
		str.data = fontEngine.kernTable[0];
		str.offset = fontEngine.glyphAttrs[0][offsetIndex];
		str.length = fontEngine.glyphAttrs[0][offsetIndex + 1] - fontEngine.glyphAttrs[0][offsetIndex] >> 1;
		str.capacity = str.length;
		str.flags = 0;
		return str;
	}

	public static Effect getEntryText(int index, Effect out) {
		TextMap fontEngine = GameSystem.getKeyTable();
		int entry = -1;
		int total = 0;
		int candidate = 0;
		// Indexes run through all entries in order, with entry 0 being the header texts. With
		// counts 3, 5 and 2, index 6 falls in entry 1 as item 3. index must be below the sum of
		// all counts.
		for (; candidate < fontEngine.fontSize; candidate++) {
			total = total + fontEngine.charWidths[candidate];
			if (index < total) {
				entry = candidate;
				break;
			}
		}

		int item = index - (total - fontEngine.charWidths[entry]);
		byte group = fontEngine.glyphIndex[entry];
		if (out == null) {
			out = new Effect();
		} else if ((out.flags & 64) != 0) {
			out.data = null;
			out.data = null;
		}

		// This reads whatever entry the group currently holds, so loadEntry must have loaded this
		// entry first.
		out.data = fontEngine.kernTable[group];
		out.offset = fontEngine.glyphAttrs[group][item] & 65535;
		out.length = (fontEngine.glyphAttrs[group][item + 1] & 65535)-(fontEngine.glyphAttrs[group][item] & 65535);
		// Entries with either flag bit use encoding 0, two bytes per character, so their byte span
		// is halved. Other entries take the current row's encoding and keep their byte length.
		byte encoding = fontEngine.glyphWidths[fontEngine.pageIndex];
		if ((fontEngine.glyphFlags[entry] & ~0x3e) != 0) encoding = 0;
		if (encoding == 0) out.length = (short) (out.length >> 1);
		out.flags = encoding;
		out.capacity = out.length;
		return out;
	}
	
	public static int getLocaleIndex() {
		TextMap fontEngine = GameSystem.getKeyTable();
		return fontEngine.pageIndex;
	}

	public static boolean setLocaleIndex(int value) {
		TextMap fontEngine = GameSystem.getKeyTable();
		byte previous = fontEngine.pageIndex;
		// A value out of range, or a call before parseHeader, leaves the row unchanged. The result
		// tells whether the row now equals value.
		if (fontEngine.glyphRows == null || value < 0 || value >= fontEngine.pageCount) {
		} else {
			fontEngine.pageIndex = (byte)value;
		}

		if (fontEngine.pageIndex != previous) {
			// dirty makes loadEntry reread the entries already held, so loaded row-dependent
			// entries follow the new row. Entries flagged 64 stay as they are.
			fontEngine.dirty = true;
			int entry = 1;

			for (; entry < fontEngine.fontSize; entry++) {
				// Only entries that a group currently holds are refreshed.
				if (isEntryLoaded(entry) && (fontEngine.glyphFlags[entry] & 64) == 0) {
					loadEntry(entry);
				}
			}

			fontEngine.dirty = false;
			// loadFont is called again only when the new row's encoding differs from the old one
			// and is above 1.
			if (fontEngine.glyphWidths[fontEngine.pageIndex] != fontEngine.glyphWidths[previous] && fontEngine.glyphWidths[fontEngine.pageIndex] > 1) {
				fontEngine.loadFont(fontEngine.glyphWidths[fontEngine.pageIndex]);
			}
		}

		return fontEngine.pageIndex == value;
	}
	
	public static void setPainter(Graphics2 graphics) {
		TextMap fontEngine = GameSystem.getKeyTable();
		fontEngine.graphics = graphics;
	}
	
	public static void readRecord(int recordId, byte[] src) {
		// Writes the whole src array as record recordId through saveRecord.
		GameSystem.saveRecord(recordId, src, src.length, GameSystem.getStorage());
		GameSystem.getStorage();
	}

	public static byte[] readRecordData(int recordId) {
		int recordSize = GameSystem.readRecordLength(recordId, GameSystem.getStorage());
		// A length of -1 means there is no such record, and null is returned.
		if (recordSize == -1) {
			return null;
		} else {
			GameSystem.getStorage();
			byte[] data = new byte[recordSize];
			GameSystem.readRecord(recordId, data);
			return data;
		}
	} 
	
	public static long skipBytes(InputStream stream, long amount) throws IOException 
	{
		return stream.skip(amount);
	}
	
	public static int readBytes(InputStream stream, byte[] b, int off, int len) throws IOException 
	{
		return stream.read(b,off,len);
	}

	public static int selectLocale(int localeIndex) 
	{
		// With a single row there is nothing to choose, so 0 is returned. A localeIndex other than
		// -1 is returned unchanged.
		if (GameSystem.getKeyTable().glyphRows.length == 1) {
			return 0;
		} else {
			String forceString = SDKMIDlet.getProperty("Force-Locale");
			byte mode = 0;
			int count = GameSystem.getKeyTable().glyphRows.length;
			String[] locales = new String[count];
			int localeNo = 0;

			for (; localeNo < count; localeNo++) {
				locales[localeNo] = new String(GameSystem.getKeyTable().glyphRows[localeNo]);
			}

			if (localeIndex == -1) {
				// 1: menu, 2: device locale, 3: device locale with fallback, 4: forced locale
				if (forceString == null) {
					mode = 2;
				} else {
					forceString = forceString.toLowerCase().trim();
					// Force-Locale is lowercased and trimmed. Under two characters it counts as
					// unset, "auto-xx" tries the device locale first and then xx, and any other
					// text is matched against the row names.
					if (forceString.length() < 2) {
						mode = 2;
					} else if (forceString.equals("menu")) {
						mode = 1;
					} else if (forceString.startsWith("auto-")) {
						mode = 3;
						forceString = forceString.substring(5);
					} else {
						mode = 4;
					}
				}

				// Shorten names to their two-letter prefix where that prefix is unique.
				int current = 0;

				for (; current < locales.length; current++) {
					if (locales[current].length() > 2) {
						String prefix = locales[current].substring(0, 2);
						boolean unique = true;

						for (int other = 0; other < locales.length; other++) {
							if (current != other && locales[other].startsWith(prefix)) {
								unique = false;
								break;
							}
						}

						if (unique) {
							locales[current] = prefix;
						}
					}
				}

				// In menu mode, a found device locale is returned as -1 - index, so a match at 2
				// gives -3 and no match stays -1.
				if (mode == 2 || mode == 3 || mode == 1) {
					localeIndex = findLocaleIndex(locales);
					if (mode == 1 && localeIndex >= 0) {
						localeIndex = -1 - localeIndex;
					}
				}

				// The forced text selects the first row name it starts with, after the shortening
				// above.
				if (mode == 4 || mode == 3 && localeIndex == -1) {
					int candidate = 0;

					for (; candidate < locales.length; candidate++) {
						if (forceString.startsWith(locales[candidate])) {
							localeIndex = candidate;
							break;
						}
					}
				}

				if (mode == 4 && localeIndex == -1) {
					localeIndex = findLocaleIndex(locales);
				}
			}

			return localeIndex;
		}
	}
	
	public static short readShort(byte[] data, int offset) {
		// Big-endian and signed: bytes 1 and 2 give 258, and bytes 255 and 254 give -2.
		return (short) (((data[offset] & 255) << 8) | (data[offset + 1] & 255));
	}
	
	public static boolean openUrl(String url) 
	{
		GameSystem.getServices();
		// The URL goes through the GameSystem text conversions before the browser request, and
		// launchBrowserUrl's result is returned.
		return GameSystem.launchBrowserUrl(GameSystem.wrapShortText(GameSystem.getShorts(GameSystem.fromString(new String(url)))));
	}

	public static Bitmap newImage(int w, int h) 
	{
		return new Bitmap(w, h);
	}

	public static Bitmap newImageFromBytes(byte[] data, int length) 
	{
		Bitmap image = new Bitmap(data, length);
		return image;
	}

	public static Bitmap newImageFromPath(String string) throws IOException 
	{
		Bitmap image = new Bitmap(string);
		
		// Check if the path was valid.
		if (image.impl.getImage() == null) 
		{
			throw new IOException("Error creating SDKImage from a file path.");
		}
		
		return image;
	}

	public static Bitmap newImageFromStream(ResourceStream embeddedFile) throws IOException 
	{
		// The stream is read into memory for as many bytes as getLength reports, then decoded.
		byte data[] = new byte[embeddedFile.getLength()];
		embeddedFile.read(data, 0, embeddedFile.getLength());
		Bitmap bitmap = new Bitmap(data,data.length);
		return bitmap;
	}
	
	public static Bitmap newImageFromRgb(Object obj, int w, int h)
	{
		int[] rgb=(int[])obj;
		Bitmap bitmap = new Bitmap(w, h);
		ResourceImage resourceImage = (ResourceImage) bitmap.impl;
		short widthShort = (short) w;
		short heightShort = (short) h;
		// The image is rebuilt from the pixel array with alpha kept, replacing the one the Bitmap
		// constructor made. Both origin fields are set to the size.
		resourceImage.image = Image.createRGBImage(rgb, widthShort, heightShort, true);
		resourceImage.originX = widthShort;
		resourceImage.originY = heightShort;
		return bitmap;
	}

	public static Graphics2 newPainter() 
	{
		Graphics2 g = new Graphics2();
		return g;
	}
	
	private static byte findLocaleIndex(String[] locales) 
	{
			byte result = -1;
			// Reads the device's microedition.locale property, lowercased. A missing value, or one
			// under two characters, gives -1.
			String deviceLocale = System.getProperty("microedition.locale");
			if (deviceLocale == null) return result;
			String locale = deviceLocale.toLowerCase().trim();
			int length = locale.length();
			if (length < 2) return -1;

			int index = 0;

			// Rows are checked in order. A row name longer than the device locale that starts with
			// it returns -1 at once. Otherwise the first name the device locale starts with wins,
			// so "en-us" matches a row shortened to "en".
			for (; index < locales.length; index++) {
				if (locales[index].length() > length && locales[index].startsWith(locale)) {
					return -1;
				}

				if (locale.startsWith(locales[index])) {
					return (byte) index;
				}
			}

			return result;
	}
}
