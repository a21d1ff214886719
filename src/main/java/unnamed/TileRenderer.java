/*
 * Loads three resources (a colour palette, a table of image regions within atlas bitmaps, and
 * per-object streams of drawing records) and draws objects by walking the records of one animation
 * frame. Each object record stream is split into frames through objectOffsets, and objectEnd gives
 * where a frame stops. Image records look up a frameTable row, whose first value picks a bitmap in
 * the activeLayer row of cachedImages, so atlases must be cached with cacheModel before drawing.
 * Bit 14 of an object id selects a horizontally mirrored draw, and the measuring and marker
 * methods read the same records to report bounds and points.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class TileRenderer implements InputListener {
	/**
	 * Flat RGB triples read by loadPalette; entry i occupies bytes 3i to 3i+2.
	 */
	private static byte[] paletteBytes;
	/**
	 * One row per image region: slot in a cachedImages layer, source x, source y, width, height;
	 * the last four feed drawRegion directly.
	 */
	private static short[][] frameTable;
	/**
	 * Row of cachedImages used by every draw call; it must stay within 0 to 3 or drawing throws.
	 */
	private static int activeLayer = 0;
	/**
	 * Indexed by layer (0-3) and by position in InputListener.IMAGE_IDS (105 entries).
	 */
	private static Bitmap[][] cachedImages = new Bitmap[4][105];
	
	/**
	 * All members are static, so the class is never instantiated.
	 */
	private TileRenderer() {
	}
	
	/**
	 * Leaves the previous palette in place and returns false if the resource read throws.
	 */
	public static final boolean loadPalette() {
		boolean result = false;
		try {
			paletteBytes = ResourceStream.readEntry(10);
			result = true;
		} catch (Throwable t) {}
		return result;
	}
	
	/**
	 * Sets the full-intensity colour; shaded drawing goes through drawOp with halfIntensity set
	 * instead.
	 */
	public static final void setPaletteColor(Graphics2 g, int colorIndex) {
		applyPaletteColor(g, colorIndex, false);
	}
	
	/**
	 * Example: colorIndex 2 reads bytes 6, 7 and 8, and bytes 0xff, 0x80, 0x40 give 0xffff8040.
	 */
	private static void applyPaletteColor(Graphics2 g, int colorIndex, boolean halfIntensity) {
		int offset = colorIndex * 3;
		byte[] paletteBytes = TileRenderer.paletteBytes;
		// Negative or too-large indices leave the current colour unchanged rather than throwing.
		if (offset < 0 || offset + 2 >= paletteBytes.length) {
			return;
		}
		int color = 0xff000000
				| ((paletteBytes[offset] & 0xff) << 16)
				| ((paletteBytes[offset + 1] & 0xff) << 8)
				| (paletteBytes[offset + 2] & 0xff);
		if (halfIntensity) {
			// Each channel is halved within its own byte, so 0xffff8040 becomes 0xff7f4020 and
			// alpha is kept.
			color = (((color & 0xff0000) / 2) & 0xff0000)
					| (((color & 0xff00) / 2) & 0xff00)
					| (((color & 0xff) / 2) & 0xff)
					| (color & 0xff000000);
		}
		g.setColor(color);
	}
	
	/**
	 * Reads 3258 rows of nine bytes each: one unsigned byte, then four signed big-endian shorts;
	 * frameTable is replaced only after every row is read.
	 */
	public static final boolean loadFrameTable() {
		DataInputStream in = null;
		boolean result;
		try {
			final int n = 3258;
			// The table is built locally, so a failed read leaves any earlier frameTable
			// untouched.
			short[][] table = new short[n][5];
			in = new DataInputStream(new ResourceStream(44));
			for (int i = 0; i < n; i++) {
				short[] row = table[i];
				row[0] = (short) in.readUnsignedByte();
				row[1] = in.readShort();
				row[2] = in.readShort();
				row[3] = in.readShort();
				row[4] = in.readShort();
			}
			frameTable = table;
			result = true;
		} catch (Throwable t) {
			result = false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ignored) {}
		}
		return result;
	}
	
	/**
	 * Returns the input unchanged when shade is false or the image is null; otherwise returns a
	 * darker copy, cached per source bitmap. Example pixel 0xff804020 becomes 0xff402010.
	 */
	public static Bitmap shadeImage(Bitmap image, boolean shade) {
		
		Bitmap result;
		
		if (shade && image != null) {
			
			// Results are cached per source bitmap, so an image is darkened only once. evictModel
			// and clearShadedCache remove the entries.
			if (shadedCache.containsKey(image)) {
				
				result = (Bitmap) shadedCache.get(image);
				
			} else {
				
				// The copy has the same size as the source, so the pixel array holds width times
				// height entries.
				int[] data = new int[image.getWidth()*image.getHeight()];
				image.getPixels(data, image.getWidth(), image.getWidth(), image.getHeight());
				
				//halve each colour channel, keeping the alpha
				for (int i = 0; i < data.length; ++i) {
					
					int rgb = data[i];
					
					int oldAlpha = rgb & 0xff000000;
					
					int red = rgb & 0x00ff0000;
					
					int green = ((rgb & 0x0000ff00) / 2) & 0x0000ff00;
					
					int blue = ((rgb & 0x000000ff) / 2) & 0x000000ff;
					
					red = ((red & 0x00ff0000) / 2) & 0x00ff0000;
					
					data[i] = oldAlpha | red | green | blue;
				}

				result = Factory.newImageFromRgb(data, image.getWidth(), image.getHeight());
				
				shadedCache.put(image, result);
			}
		}  else {
			result = image;
		}
		return result;
	}
	
	/**
	 * Parses 1466 object entries, each a frame count byte followed by, per frame, a duration
	 * short, a record count byte and the records; returns false on an IOException.
	 */
	public static final boolean loadObjectData() {
		DataInputStream in = null;
		try {
			// first pass only measures the entries to size the arrays
			in = new DataInputStream(new ResourceStream(9));
			int length;
			int entries = 1466;
			short[][] durations = new short[entries][];
			short[][] offsets = new short[entries][];
			short[][] data = new short[entries][];
			for (int i = 0; i != entries; ++i) {
				length = 0;
				int nFrames = in.readUnsignedByte();
				for (int j = 0; j < nFrames; ++j) {
					in.readShort();
					int nOps = in.readUnsignedByte();
					for (int k = 0; k < nOps; ++k) {
						int op = in.readUnsignedByte();
						int n = 0;
						// Payload bytes per opcode in the resource: three shorts for 0 and 11,
						// four shorts for 1 to 6 and 8, two shorts for 7, one byte for 10, none
						// otherwise.
						switch (op) {
							case 0:
							case 11:
								n = 6;
								break;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 8:
								n = 8;
								break;
							case 7:
								n = 4;
								break;
							case 10:
								n = 1;
								break;
							default:
								n = 0;
								break;
						}
						// skip may move fewer bytes than asked, so it repeats until the whole
						// payload is passed.
						while (n > 0) {
							int skipped = (int) in.skip(n);
							n -= skipped;
						}
						// The stored size is one slot for the opcode plus one per payload value,
						// so it differs from the byte count skipped above.
						length += opcodeLength(op);
					}
				}
				durations[i] = new short[nFrames];
				offsets[i] = new short[nFrames];
				data[i] = new short[length];
			}
			frameDurations = durations;
			objectOffsets = offsets;
			objectData = data;
			in.close();
			in = null;
			// second pass fills the arrays
			in = new DataInputStream(new ResourceStream(9));
			for (int i = 0; i != entries; ++i) {
				length = 0;
				short[] dataRow = data[i];
				short[] durationRow = durations[i];
				short[] offRow = offsets[i];
				int nFrames = in.readUnsignedByte();
				for (int j = 0; j < nFrames; ++j) {
					durationRow[j] = in.readShort();
					// Frame offsets are stored as shorts, so each object's record data must stay
					// below 32768 slots.
					offRow[j] = (short) length;
					int nOps = in.readUnsignedByte();
					for (int k = 0; k < nOps; ++k) {
						int op = in.readUnsignedByte();
						switch (op) {
							case 0:
							case 11:
								// For image records the frame table index comes first in the
								// resource but is stored at slot 3, after x and y.
								dataRow[length + 3] = in.readShort();
								dataRow[length + 1] = in.readShort();
								dataRow[length + 2] = in.readShort();
								break;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 8:
								dataRow[length + 1] = in.readShort();
								dataRow[length + 2] = in.readShort();
								dataRow[length + 3] = in.readShort();
								dataRow[length + 4] = in.readShort();
								break;
							case 7:
								dataRow[length + 1] = in.readShort();
								dataRow[length + 2] = in.readShort();
								break;
							case 10:
								// Only this opcode reads a single unsigned byte, giving a palette
								// index of 0 to 255.
								dataRow[length + 1] = (short) in.read();
								break;
						}
						dataRow[length] = (short) op;
						length += opcodeLength(op);
					}
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (Exception ignored) {}
		}
	}
	
	/**
	 * Slots a record takes in objectData: one for the opcode and one per value. Example: a frame
	 * holding op 10, op 0 and op 7 spans 2 + 4 + 3 = 9 slots.
	 */
	private static final int opcodeLength(int op) {
		switch (op) {
			case 0:
			case 11:
				return 4;
			case 1:
			case 2:
				return 5;
			case 3:
			case 4:
			case 5:
			case 6:
				return 5;
			case 8:
				return 5;
			case 7:
				return 3;
			case 10:
				return 2;
			default:
				return 0;
		}
	}
	
	/**
	 * Indexed by object id, then frame: the frame's duration, its start slot in objectData, and
	 * all records of the object laid end to end.
	 */
	private static short[][] frameDurations;
	private static short[][] objectOffsets;
	private static short[][] objectData;
	
	/**
	 * A frame ends where the next begins; the last frame runs to the end of the object's data.
	 */
	private static final int objectEnd(int objectId, int frame) {
		short[] offsets = objectOffsets[objectId];
		if (frame < offsets.length - 1) {
			return offsets[frame + 1];
		}
		return objectData[objectId].length;
	}
	
	/**
	 * Loads the bitmap straight from resources into layer 0.
	 */
	public static final boolean ensureModel(int resourceId) {
		return cacheModel(resourceId, null, null, 0);
	}
	
	/**
	 * Caches one atlas bitmap in layer atlasIndex under the slot matching its position in
	 * IMAGE_IDS. A slot already filled returns true without loading again.
	 */
	public static final boolean cacheModel(int resourceId, int[] modelIds, int[] atlasIds, int atlasIndex) {
		int index = 0;
		// The resource id is mapped to its slot in cachedImages by its position in
		// InputListener.IMAGE_IDS. An unknown id returns false.
		while (index < 105) {
			if (resourceId == InputListener.IMAGE_IDS[index]) {
				break;
			}
			index++;
		}
		if (105 == index) {
			return false;
		}
		Bitmap[] table = cachedImages[atlasIndex];
		// A null load is stored as null, so the next call tries to load it again.
		if (table[index] == null) {
			Bitmap image;
			if (modelIds != null) {
				image = GameScreen.instance.loadPngImage(resourceId, modelIds, atlasIds);
			} else {
				image = ResourceStream.loadBitmap(resourceId);
			}
			// With modelIds given the image is built by GameScreen, otherwise it is read as a
			// plain bitmap.
			table[index] = image;
			if (image == null) {
				return false;
			}
			GameScreen.collectGarbage();
		}
		return true;
	}
	
	/**
	 * Drops the shaded copy first, because once the slot is cleared the source bitmap is no longer
	 * reachable to find it.
	 */
	public static final boolean evictModel(int resourceId, int atlasIndex) {
		int index = 0;
		while (index < 105) {
			if (resourceId == InputListener.IMAGE_IDS[index]) {
				break;
			}
			index++;
		}
		if (105 == index) {
			return false;
		}
		Bitmap image = cachedImages[atlasIndex][index];
		if (image != null && shadedCache.containsKey(image)) {
			shadedCache.remove(image);
		}
		cachedImages[atlasIndex][index] = null;
		return true;
	}
	
	/**
	 * Unshaded draw with the frame origin at offsetX, offsetY.
	 */
	public static final void drawObjectAt(Graphics2 g, int objectId, int frame, int offsetX, int offsetY) {
		drawObjectShaded(g, objectId, frame, offsetX, offsetY, false);
	}
	
	/**
	 * Records draw in stored order, so a colour record (op 10) affects only the shape records
	 * after it. Negative ids draw nothing.
	 */
	public static final void drawObjectShaded(Graphics2 g, int objectId, int frame, int offsetX, int offsetY, boolean shaded) {
		if (objectId < 0) {
			return;
		}
		// bit 14 of the id selects the horizontally mirrored drawing
		if ((objectId & (1 << 14)) != 0) {
			objectId &= ~(1 << 14);
			Bitmap[] images = cachedImages[activeLayer];
			short[][] frames = frameTable;
			short[] data = objectData[objectId];
			int off = objectOffsets[objectId][frame];
			int n = objectEnd(objectId, frame);
			while (off < n) {
				int op = data[off];
				if (op == 0 || op == 11) {
					short[] frm = frames[data[off + 3]];
					Bitmap image = images[frm[0] & 0xffff];
					if (image != null) {
						// Mirroring reflects around offsetX, so the region starts at offsetX minus
						// x minus width. Example: offsetX 100, x 10, width 20 gives left edge 70,
						// spanning 70 to 90.
						int dx = offsetX - data[off + 1] - frm[3];
						int dy = offsetY + data[off + 2];
						// Op 0 and op 11 take opposite transforms, and those are swapped again in
						// the unmirrored branch below.
						int transform = (op == 0) ? 2 : 0;
						g.drawRegion(shadeImage(image, shaded), frm[1], frm[2], frm[3], frm[4], transform, dx, dy, 20);
					}
				} else if (op != 2) {
					if (op != 7) {
						drawOpMirrored(g, offsetX, offsetY, data, off, shaded);
					}
				}
				// Every record is skipped by its own length, including ones that were not drawn.
				off += opcodeLength(op);
			}
			return;
		}
		Bitmap[] images = cachedImages[activeLayer];
		short[][] frames = frameTable;
		short[] data = objectData[objectId];
		int off = objectOffsets[objectId][frame];
		int n = objectEnd(objectId, frame);
		while (off < n) {
			int op = data[off];
			if (op == 0 || op == 11) {
				short[] frm = frames[data[off + 3]];
				Bitmap image = images[frm[0] & 0xffff];
				if (image != null) {
					int dx = offsetX + data[off + 1];
					int dy = offsetY + data[off + 2];
					int transform = (op == 0) ? 0 : 2;
					g.drawRegion(shadeImage(image, shaded), frm[1], frm[2], frm[3], frm[4], transform, dx, dy, 20);
				}
			} else if (op != 2) {
				if (op != 7) {
					drawOp(g, offsetX, offsetY, data, off, shaded);
				}
			}
			off += opcodeLength(op);
		}
	}
	
	/**
	 * Empties the cache of darkened copies that shadeImage fills.
	 */
	static void clearShadedCache() {
		shadedCache.clear();
	}
	
	/**
	 * Draws a frame like drawObjectShaded and, for each image record, places a record of the
	 * linked object on top. Returns true if origin was written at least once.
	 */
	public static final boolean drawLinkedObject(Graphics2 g, int objectId, int frame, int offsetX, int offsetY, int linkedId, int maxCount, int[] origin, boolean shaded) {
		if (objectId < 0) {
			return false;
		}
		if ((objectId & (1 << 14)) != 0) {
			objectId &= ~(1 << 14);
			Bitmap[] images = cachedImages[activeLayer];
			short[][] frames = frameTable;
			boolean foundOrigin = false;
			short[] data = objectData[objectId];
			int off = objectOffsets[objectId][frame];
			int n = objectEnd(objectId, frame);
			short[] linked = (linkedId >= 0) ? objectData[linkedId] : null;
			while (off < n) {
				int op = data[off];
				if (op == 0 || op == 11) {
					short frmIdx = data[off + 3];
					short[] frm = frames[frmIdx];
					int dx = offsetX - data[off + 1] - frm[3];
					int dy = offsetY + data[off + 2];
					Bitmap image = images[frm[0] & 0xffff];
					if (image != null) {
						int transform = (op == 0) ? 2 : 0;
						g.drawRegion(shadeImage(image, shaded), frm[1], frm[2], frm[3], frm[4], transform, dx, dy, 20);
					}
					// Looks for the linked frame whose first record uses the same frame table
					// index as this host image; only the first match is used.
					if (linked != null) {
						int linkedFrameCount = getFrameCount(linkedId);
						int li = 0;
						while (li < linkedFrameCount) {
							int lo = objectOffsets[linkedId][li];
							// The first record of the linked frame gives the reference point lx,
							// ly that the other positions are measured from.
							if (frmIdx == (linked[lo + 3] & 0xffff)) {
								int ln = objectEnd(linkedId, li);
								short lx = linked[lo + 1];
								short ly = linked[lo + 2];
								int count = 0;
								// Steps over maxCount op-0 records. With maxCount 0 it still steps
								// once and stops on the record right after the first.
								do {
									lo += opcodeLength(linked[lo]);
									if (lo < ln && linked[lo] == 0) {
										count++;
									}
								} while (count < maxCount && lo < ln);
								if (origin != null) {
									foundOrigin = true;
									// The frame's last record is read as an op 7 point, three
									// slots before the frame end, and is placed relative to the
									// host's position.
									int last = ln - opcodeLength(7);
									origin[0] = dx + linked[last + 1] - lx;
									origin[1] = dy + linked[last + 2] - ly;
								}
								if (lo < ln) {
									int obx = linked[lo + 1] - lx;
									int oby = linked[lo + 2] - ly;
									short linkedFrameIndex = linked[lo + 3];
									short[] linkedFrame = frames[linkedFrameIndex];
									Bitmap linkedImage = images[linkedFrame[0] & 0xffff];
									if (linkedImage != null) {
										int linkedTransform;
										int hostWidth = frm[3];
										if (op == 11) {
											linkedTransform = 0;
										} else {
											linkedTransform = 2;
											// Reflects the offset within the host's width.
											// Example: obx 5, linked width 10, host width 20 gives
											// 20 - 15 = 5.
											obx = -obx - (linkedFrame[3] - hostWidth);
										}
										g.drawRegion(shadeImage(linkedImage, shaded), linkedFrame[1], linkedFrame[2], linkedFrame[3], linkedFrame[4], linkedTransform, obx + dx, oby + dy, 20);
									}
								}
								break;
							}
							li++;
						}
					}
				} else {
					drawOpMirrored(g, offsetX, offsetY, data, off, shaded);
				}
				off += opcodeLength(op);
			}
			// foundOrigin stays false when origin is null or no linked frame matched.
			return foundOrigin;
		}
		Bitmap[] images = cachedImages[activeLayer];
		short[][] frames = frameTable;
		boolean foundOrigin = false;
		short[] data = objectData[objectId];
		int off = objectOffsets[objectId][frame];
		int n = objectEnd(objectId, frame);
		short[] linked = (linkedId >= 0) ? objectData[linkedId] : null;
		while (off < n) {
			int op = data[off];
			if (op == 0 || op == 11) {
				short frmIdx = data[off + 3];
				short[] frm = frames[frmIdx];
				int dx = offsetX + data[off + 1];
				int dy = offsetY + data[off + 2];
				Bitmap image = images[frm[0] & 0xffff];
				if (image != null) {
					int transform = (op == 0) ? 0 : 2;
					g.drawRegion(shadeImage(image, shaded), frm[1], frm[2], frm[3], frm[4], transform, dx, dy, 20);
				}
				if (linked != null) {
					int linkedFrameCount = getFrameCount(linkedId);
					int li = 0;
					while (li < linkedFrameCount) {
						int lo = objectOffsets[linkedId][li];
						if (frmIdx == (linked[lo + 3] & 0xffff)) {
							int ln = objectEnd(linkedId, li);
							short lx = linked[lo + 1];
							short ly = linked[lo + 2];
							int count = 0;
							do {
								lo += opcodeLength(linked[lo]);
								if (lo < ln && linked[lo] == 0) {
									count++;
								}
							} while (count < maxCount && lo < ln);
							if (origin != null) {
								foundOrigin = true;
								int last = ln - opcodeLength(7);
								origin[0] = dx + linked[last + 1] - lx;
								origin[1] = dy + linked[last + 2] - ly;
							}
							if (lo < ln) {
								int obx = linked[lo + 1] - lx;
								int oby = linked[lo + 2] - ly;
								short linkedFrameIndex = linked[lo + 3];
								short[] linkedFrame = frames[linkedFrameIndex];
								Bitmap linkedImage = images[linkedFrame[0] & 0xffff];
								if (linkedImage != null) {
									int linkedTransform;
									int hostWidth = frm[3];
									if (op == 11) {
										linkedTransform = 2;
										obx = -obx - (linkedFrame[3] - hostWidth);
									} else {
										linkedTransform = 0;
									}
									g.drawRegion(shadeImage(linkedImage, shaded), linkedFrame[1], linkedFrame[2], linkedFrame[3], linkedFrame[4], linkedTransform, obx + dx, oby + dy, 20);
								}
							}
							break;
						}
						li++;
					}
				}
			} else {
				drawOp(g, offsetX, offsetY, data, off, shaded);
			}
			off += opcodeLength(op);
		}
		return foundOrigin;
	}
	
	/**
	 * Draws one shape or colour record relative to dx, dy; any other opcode draws nothing.
	 */
	private static final void drawOp(Graphics2 g, int dx, int dy, short[] data, int off, boolean shaded) {
		switch (data[off]) {
			case 3:
			case 4:
			case 5:
			case 6:
				int x = dx + data[off + 1];
				int y = dy + data[off + 2];
				int w = data[off + 3];
				int h = data[off + 4];
				switch (data[off]) {
					case 3:
						// Rectangles use width and height minus one, while the arc records get the
						// full size.
						g.drawRect(x, y, w - 1, h - 1);
						break;
					case 4:
						g.fillArc(x, y, w, h);
						break;
					case 5:
						g.fillRect(x, y, w - 1, h - 1);
						break;
					case 6:
						g.drawArc(x, y, w, h);
						break;
				}
				break;
			case 8:
				g.drawLine(dx + data[off + 1], dy + data[off + 2], dx + data[off + 3], dy + data[off + 4]);
				break;
			case 10:
				applyPaletteColor(g, data[off + 1], shaded);
				break;
		}
	}
	
	/**
	 * Same as drawOp but reflected around dx, so a shape's right edge lands at dx minus its x.
	 */
	private static final void drawOpMirrored(Graphics2 g, int dx, int dy, short[] data, int off, boolean shaded) {
		switch (data[off]) {
			case 3:
			case 4:
			case 5:
			case 6:
				int w = data[off + 3];
				int h = data[off + 4];
				// Example: dx 100, x 10, w 30 gives a left edge of 60, spanning 60 to 90.
				int x = dx - (data[off + 1] + w);
				int y = dy + data[off + 2];
				switch (data[off]) {
					case 3:
						g.drawRect(x, y, w - 1, h - 1);
						break;
					case 4:
						g.fillArc(x, y, w, h);
						break;
					case 5:
						g.fillRect(x, y, w - 1, h - 1);
						break;
					case 6:
						g.drawArc(x, y, w, h);
						break;
				}
				break;
			case 8:
				g.drawLine(dx - data[off + 1], dy + data[off + 2], dx - data[off + 3], dy + data[off + 4]);
				break;
			case 10:
				applyPaletteColor(g, data[off + 1], shaded);
				break;
		}
	}
	
	/**
	 * Bit 14 is masked so mirrored ids report the same frames.
	 */
	public static final int getFrameCount(int objectId) {
		return frameDurations[objectId & ~(1 << 14)].length;
	}
	
	public static final short getFrameDuration(int objectId, int frame) {
		return frameDurations[objectId & ~(1 << 14)][frame];
	}
	
	/**
	 * For most records the first value is the left edge; for a line (op 8) it is the smaller of
	 * its two x values.
	 */
	private static final int opMinX(short[] data, int off) {
		switch (data[off]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 11:
				return data[off + 1];
			case 8:
				short x1 = data[off + 1];
				short x2 = data[off + 3];
				return x1 < x2 ? x1 : x2;
		}
		return 0;
	}
	
	private static final int opMinY(short[] data, int off) {
		switch (data[off]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			case 11:
				return data[off + 2];
			case 8:
				short y1 = data[off + 2];
				short y2 = data[off + 4];
				return y1 < y2 ? y1 : y2;
		}
		return 0;
	}
	
	/**
	 * Smallest x over frame 0 only, ignoring colour records; an empty frame returns 0.
	 */
	public static final int getMinX(int objectId) {
		objectId &= ~(1 << 14);
		int result = Integer.MAX_VALUE;
		short[] data = objectData[objectId];
		int off = objectOffsets[objectId][0];
		int n = objectEnd(objectId, 0);
		// Without this early return the result would stay at Integer.MAX_VALUE.
		if (off == n) {
			return 0;
		}
		while (off < n) {
			short op = data[off];
			if (op != 10) {
				int v = opMinX(data, off);
				if (v < result) {
					result = v;
				}
			}
			off += opcodeLength(op);
		}
		return result;
	}
	
	public static final int getMinY(int objectId) {
		objectId &= ~(1 << 14);
		int result = Integer.MAX_VALUE;
		short[] data = objectData[objectId];
		int off = objectOffsets[objectId][0];
		int n = objectEnd(objectId, 0);
		if (off == n) {
			return 0;
		}
		while (off < n) {
			short op = data[off];
			if (op != 10) {
				int v = opMinY(data, off);
				if (v < result) {
					result = v;
				}
			}
			off += opcodeLength(op);
		}
		return result;
	}
	
	/**
	 * Width is the rightmost edge minus the leftmost edge over the frame's records. Example: an
	 * image at x -4 of width 10 and a rect at x 2 of width 12 give 14 - (-4) = 18.
	 */
	public static final int getWidth(int objectId, int frame) {
		objectId &= ~(1 << 14);
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		short[] data = objectData[objectId];
		int off = objectOffsets[objectId][frame];
		int n = objectEnd(objectId, frame);
		if (off == n) {
			return 0;
		}
		while (off < n) {
			short op = data[off];
			if (op != 10) {
				int w = 0;
				switch (data[off]) {
					case 0:
					case 11:
						int frameIndex = data[off + 3] & 0xffff;
						w = frameTable[frameIndex][3];
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						w = data[off + 3];
						break;
					case 8:
						w = Math.abs(data[off + 1] - data[off + 3]);
						break;
					case 9:
						w = 0;
						break;
					case 7:
					default:
						w = 0;
						break;
				}
				int base = opMinX(data, off);
				// Image records take their width from frameTable; marker and other zero-width
				// records still widen the bounds through their x.
				int v = base + w;
				if (base < minX) {
					minX = base;
				}
				if (v > maxX) {
					maxX = v;
				}
			}
			off += opcodeLength(op);
		}
		return maxX - minX;
	}
	
	/**
	 * Like getWidth, but uses y, frame heights and payload slot 4.
	 */
	public static final int getHeight(int objectId, int frame) {
		objectId &= ~(1 << 14);
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		short[] data = objectData[objectId];
		int off = objectOffsets[objectId][frame];
		int n = objectEnd(objectId, frame);
		if (off == n) {
			return 0;
		}
		while (off < n) {
			short op = data[off];
			if (op != 10) {
				int h = 0;
				switch (data[off]) {
					case 0:
					case 11:
						int frameIndex = data[off + 3] & 0xffff;
						h = frameTable[frameIndex][4];
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						h = data[off + 4];
						break;
					case 8:
						h = Math.abs(data[off + 2] - data[off + 4]);
						break;
					case 9:
						h = 0;
						break;
					case 7:
					default:
						h = 0;
						break;
				}
				int base = opMinY(data, off);
				int v = base + h;
				if (base < minY) {
					minY = base;
				}
				if (v > maxY) {
					maxY = v;
				}
			}
			off += opcodeLength(op);
		}
		return maxY - minY;
	}
	
	/**
	 * Number of op 7 records in the frame, which is the range of markerIndex accepted by
	 * getMarkerPos.
	 */
	public static final int countMarkers(int objectId, int frame) {
		objectId &= ~(1 << 14);
		int count = 0;
		short[] data = objectData[objectId];
		int off = objectOffsets[objectId][frame];
		int n = objectEnd(objectId, frame);
		while (off < n) {
			short op = data[off];
			switch (op) {
				case 7:
					count++;
					break;
				default:
					break;
			}
			off += opcodeLength(op);
		}
		return count;
	}
	
	/**
	 * Writes the x and y of the markerIndex-th op 7 record of the frame into result and returns
	 * true; without that many markers it writes zeros and returns false.
	 */
	public static final boolean getMarkerPos(int[] result, int objectId, int frame, int markerIndex) {
		boolean mirrored = false;
		if ((objectId & (1 << 14)) != 0) {
			objectId &= ~(1 << 14);
			mirrored = true;
		}
		int count = 0;
		short[] data = objectData[objectId];
		int off = objectOffsets[objectId][frame];
		int n = objectEnd(objectId, frame);
		while (off < n) {
			short op = data[off];
			switch (op) {
				case 7:
					if (count == markerIndex) {
						result[0] = data[off + 1];
						result[1] = data[off + 2];
						if (mirrored) {
							// A mirrored id negates only x, matching the reflection around the
							// origin used when drawing.
							result[0] = -result[0];
						}
						return true;
					}
					count++;
					break;
				default:
					break;
			}
			off += opcodeLength(op);
		}
		result[0] = 0;
		result[1] = 0;
		return false;
	}
	
	/**
	 * recordIndex picks the n-th opcode 2 record within frame 0, not an animation frame.
	 */
	public static final boolean getAnchor(int[] result, int objectId, int recordIndex) {
		// Bit 14 is cleared and otherwise ignored, so mirrored ids return unmirrored values.
		if ((objectId & (1 << 14)) != 0) {
			objectId &= ~(1 << 14);
		}
		int count = 0;
		short[] data = objectData[objectId];
		int off = objectOffsets[objectId][0];
		int n = objectEnd(objectId, 0);
		while (off < n) {
			short op = data[off];
			switch (op) {
				case 2:
					if (count == recordIndex) {
						result[0] = data[off + 1];
						result[1] = data[off + 2];
						result[2] = data[off + 3];
						result[3] = data[off + 4];
						return true;
					}
					count++;
					break;
				default:
					break;
			}
			off += opcodeLength(op);
		}
		// All four slots are zeroed so callers never read stale values after a false return.
		result[0] = 0;
		result[1] = 0;
		result[2] = 0;
		result[3] = 0;
		return false;
	}
	
	/**
	 * Draws the animation's current frame unshaded at x, y.
	 */
	public static final void drawPlaced(Graphics2 g, Animation anim, int x, int y) {
		drawObjectShaded(g, anim.index, anim.frame, x, y, false);
	}
	
	/**
	 * Affects every later draw until changed again.
	 */
	public static final void setActiveLayer(int layerIndex) {
		activeLayer = layerIndex;
	}
	
	/**
	 * Maps a source bitmap to its darkened copy; entries are removed only by evictModel and
	 * clearShadedCache.
	 */
	private static Hashtable shadedCache = new Hashtable();
	
}
