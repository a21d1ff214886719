/*
 * Holds the definition tables read from three resource streams, covering object definitions,
 * per-layout rooms, doors and objects, and sprite rows. It also holds a live placement of up to
 * 150 object slots. From these it builds a 64x64 collision map and two tile layers for a diamond
 * projection. The constructor loads the tables in a fixed order and allocates the search buffers.
 * buildScene, setHighlight and setSelection each reset the collision map, fill a tile layer and
 * create entities through the client's MenuScene. renderScene then draws the layers and sorts and
 * draws those entities around the camera, and findPath searches the collision map inside a 48x48
 * window; positions use fixed point with 19 fraction bits per tile.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Two groups of state share this class. The first is the definition tables, parallel arrays
 * indexed by object id, type, item, npc or layout, filled once by the constructor. The second is
 * the mutable scene: the 150 object slots, the collision map, the tile layers, the camera and the
 * search buffers, which the build, render and search methods rewrite. Object slots are the
 * parallel arrays objectIds, objectX, objectY and objectRot sharing one index, and id -1 marks a
 * free slot.
 */
public final class GameScene implements ResourceIndex, InputListener {
    private GameScreen client;
    /**
     * Per-object-id tables from resource 77. Every array in this group has the length of the
     * record count read first, so one id indexes all of them.
     */
    private byte[] kinds;
    private short[] heights;
    public short[] xOffsets;
    /**
     * Bit flags per object id. Bits tested here include 0x4, 0x20000, 0x40000, 0x80000, 0x100000,
     * 0x200000 and the four DIRECTION_MASKS bits. In advanceLayer and applyLayerEffects an id with
     * 0x40000 has a footprint that 0x80000 ids can stand on.
     */
    private int[] flags;
    /**
     * A -1 in the resource is stored here as 0.
     */
    private short[] tileStates;
    private short[] tileFlags;
    private short[] nameIds;
    /**
     * Footprint size in tiles along x and y; where footprints are tested, rotations 1 and 3 swap
     * the two.
     */
    private byte[] footprintX;
    private byte[] footprintY;
    private short[] spriteIds;
    /**
     * Variable-length per-id lists; getStateAnim returns 0 for an index past the end of a list.
     */
    private short[][] stateAnims;
    /**
     * Per-id slot offsets, one x and one y entry per slot, given for rotation 0 and rotated by
     * getSlotOffsetX and getSlotOffsetY.
     */
    private byte[][] slotOffsetX;
    private byte[][] slotOffsetY;
    private short[][] tileIndices;
    /**
     * Flat table with four entries per animation, read at (anim << 2) + direction.
     */
    private short[] directionalSprites;
    /**
     * Per stance, two entries per pose: index pose*2 for the first and pose*2+1 for the second.
     */
    private short[][] stanceAnims;
    /**
     * Byte lists used both as sets (indexInMask, indexOfByte) and as lookup tables
     * (getOverlayByte), so a tile found at position n of one mask can be translated to position n
     * of another.
     */
    private byte[][] tileMasks;
    /**
     * Per-type tables. typeTextures holds bit flags read by isSolidType, isOpenType and
     * countTypeFlag.
     */
    private short[] typeIds;
    private short[] typeFlags;
    private int[] typeTextures;
    private short[] typeWidths;
    private short[] typeHeights;
    private byte[] typeOrders;
    /**
     * Item and npc tables. itemKinds and npcIds entries also index typeIds, as getItemTypeId and
     * getNpcTypeId show.
     */
    private byte[] itemKinds;
    private byte[] itemValues;
    private short[][] itemOptions;
    private byte[] npcIds;
    private short[] npcTypes;
    private short[][] npcOptions;
    /**
     * One id per layout from resource 75; indexOfTile maps an id back to its layout index.
     */
    private short[] slotIds;
    /**
     * Room, door and object tables indexed [layout][entry]; buildScene reads one layout at a time.
     * doorLengths is rewritten there, with the length of a door that runs along y stored negated.
     */
    private byte[][] roomXs;
    private byte[][] roomYs;
    private byte[][] roomWidths;
    private byte[][] roomDepths;
    private byte[][] roomFloors;
    private byte[][] roomWalls;
    private byte[][] doorXs;
    private byte[][] doorYs;
    private byte[][] doorLengths;
    /**
     * Initial object placement per layout, in the slot order that advanceLayer and resetObjects
     * copy into the live slots.
     */
    private byte[][] layoutX;
    private byte[][] layoutY;
    private short[][] layoutIds;
    private byte[][] layoutRot;
    /**
     * Layout drawn by the last buildScene call; setSelection stores 16 in it.
     */
    private int shownLayout;
    /**
     * Layout index for each layer. currentLayer indexes this array and LAYER_SPRITES, so it stays
     * in 0..2.
     */
    private static final byte[] LAYERS = { 0, 1, 2 };
    private static final short[] LAYER_SPRITES = { 202, 203, 204 };
    private byte currentLayer;
    /**
     * Live object slots: 150 entries allocated on the first resetObjects call. Positions are whole
     * tiles stored as bytes, so they range from -128 to 127.
     */
    private byte[] objectX;
    private byte[] objectY;
    private short[] objectIds;
    private byte[] objectRot;
    /**
     * Viewport set by setView: vertical start of the scene on screen, plus width and height in
     * pixels.
     */
    private int screenTop;
    private int screenWidth;
    private int screenHeight;
    /**
     * Direction i (0..3) is allowed for an id when its flags hold DIRECTION_MASKS[i];
     * computeDirections returns an OR of these bits.
     */
    public static final int[] DIRECTION_MASKS = { 128, 256, 512, 1024 };
    /**
     * Night state seen by the previous renderScene. A change marks the cached scene buffer dirty
     * so it is redrawn with the new shading.
     */
    private boolean lastNight;
    /**
     * Projection constants set by resetTileBuffers. isoScaleX and isoScaleY are the screen pixel
     * position of tile origin (0,0), and the two offsets hold the same values in 16.16 fixed
     * point.
     */
    private int isoScaleX;
    private int isoScaleY;
    private int isoOffsetX;
    private int isoOffsetY;
    /**
     * Collision map size in tiles. halfWidth and halfHeight are added to tile coordinates, so the
     * map spans -32..31 on each axis.
     */
    private int mapWidth;
    private int mapHeight;
    private int halfWidth;
    private int halfHeight;
    /**
     * One byte per tile, row-major. Bits used here: 0x80 blocked; 0x40 blocked once buildScene
     * finished its room pass; 0x20 and 0x10 read by stepCost and isBridgeTile; the low nibble
     * holds a room number plus one.
     */
    private byte[] collisionMap;
    /**
     * Ground and wall layers. buildScene links overlayBuffer as sceneBuffer.linkedLayer, and
     * renderScene draws the linked layer after the ground.
     */
    private TileLayer sceneBuffer;
    private TileLayer overlayBuffer;
    /**
     * Camera centre in 16.16 fixed-point screen pixels; renderScene and the offset getters centre
     * the view on it.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Set when getSlotOffsetX or getSlotOffsetY clamps an index; nothing in this class clears it.
     */
    public static boolean outOfBounds;
    /**
     * Sprite tables from resource 73, combined by loadSpriteSet.
     */
    private int[][] spriteRows;
    private byte[][] spriteBytes;
    /**
     * Search endpoints in whole tiles, set by findPath.
     */
    private int pathStartX;
    private int pathStartY;
    private int pathEndX;
    private int pathEndY;
    /**
     * Up to ten recorded points stored as x,y pairs. findPath adds 250 to these cells' estimate
     * when pathFlags bit 0x1 is set.
     */
    private int[] pathPoints;
    private int pathCount;
    /**
     * Map tile at the corner of the 48x48 search window: window cell (x,y) is map tile (x +
     * pathOffsetX, y + pathOffsetY).
     */
    private int pathOffsetX;
    private int pathOffsetY;
    /**
     * Open and closed cell lists, each cell packed as x | y << 8; 2304 is 48*48, one entry per
     * window cell.
     */
    private short[] openList;
    private int openCount;
    private short[] closedList;
    private int closedCount;
    /**
     * Search grids indexed [x][y] over the window: the predecessor packed like the lists, the
     * score used to choose the next open cell, the cost so far, and the estimated remaining cost.
     */
    private short[][] pathPrev;
    private int[][] pathHeuristic;
    private int[][] pathCost;
    private int[][] pathExtra;
    /**
     * Scratch space for the traced-back route before it is reversed into the result.
     */
    private short[] pathBuffer;
    /**
     * Search options for the current findPath call: 0x1 penalises recorded points, 0x2 and 0x4
     * enable terrain costs in stepCost, and 0x8 adds a turn penalty.
     */
    private int pathFlags;

    /**
     * Loads the three table resources, then allocates the search buffers. The object slots are not
     * allocated here, so resetObjects must run before any slot method, readState, or a buildScene
     * of a layer layout.
     */
    public GameScene(final GameScreen client) {
        super();
        this.client = client;
        this.loadTables();
        this.loadAuxTables();
        this.loadSpriteTables();
        this.initPathBuffers();
    }

    /**
     * Reads resource 77 as one stream: a short record count and that many object records, then
     * directional sprites, stance animations, tile masks, types, items and npcs, each preceded by
     * its own count. Locals are copied to fields only after the whole stream is read, so an
     * IOException part-way leaves every field of this group unassigned.
     */
    private void loadTables() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new ResourceStream(77));
            final short count = in.readShort();
            final byte[] kindTable = new byte[count];
            final short[] heights = new short[count];
            final short[] xOffsets = new short[count];
            final int[] flags = new int[count];
            final short[] tileStates = new short[count];
            final short[] tileFlags = new short[count];
            final short[] nameTable = new short[count];
            final byte[] footXTable = new byte[count];
            final byte[] footYTable = new byte[count];
            final short[] spriteTable = new short[count];
            final short[][] stateAnimTable = new short[count][];
            final byte[][] slotXTable = new byte[count][];
            final byte[][] slotYTable = new byte[count][];
            final short[][] tileIndices = new short[count][];
            // Each record holds a kind byte, height, x offset, flags int, tile state, tile flag,
            // name id, two footprint bytes and a sprite id, followed by three byte-counted lists.
            for (int id = 0; id < count; ++id) {
                kindTable[id] = in.readByte();
                heights[id] = in.readShort();
                xOffsets[id] = in.readShort();
                flags[id] = in.readInt();
                tileStates[id] = in.readShort();
                if (tileStates[id] == -1) {
                    tileStates[id] = 0;
                }
                tileFlags[id] = in.readShort();
                nameTable[id] = in.readShort();
                footXTable[id] = in.readByte();
                footYTable[id] = in.readByte();
                spriteTable[id] = in.readShort();
                // List counts are signed bytes, so each list holds at most 127 entries.
                final short[] anims = new short[in.readByte()];
                for (int i = 0; i < anims.length; ++i) {
                    anims[i] = in.readShort();
                }
                // Slot offsets come as interleaved x,y pairs in the stream but are kept in two
                // parallel arrays.
                final byte[] slotXRow = new byte[in.readByte()];
                final byte[] slotYRow = new byte[slotXRow.length];
                for (int j = 0; j < slotXRow.length; ++j) {
                    slotXRow[j] = in.readByte();
                    slotYRow[j] = in.readByte();
                }
                final short[] indexRow = new short[in.readByte()];
                for (int k = 0; k < indexRow.length; ++k) {
                    indexRow[k] = in.readShort();
                }
                stateAnimTable[id] = anims;
                slotXTable[id] = slotXRow;
                slotYTable[id] = slotYRow;
                tileIndices[id] = indexRow;
            }
            // The short count is multiplied by four, giving one entry per direction.
            final short[] directionalTable = new short[in.readShort() << 2];
            for (int i = 0; i < directionalTable.length; ++i) {
                directionalTable[i] = in.readShort();
            }
            final short[][] stanceTable = new short[in.readByte()][];
            for (int i = 0; i < stanceTable.length; ++i) {
                // Two shorts per pose, matching the pose*2 index used by getStanceAnim.
                final short[] poseAnims = new short[in.readByte() << 1];
                for (int l = 0; l < poseAnims.length; ++l) {
                    poseAnims[l] = in.readShort();
                }
                stanceTable[i] = poseAnims;
            }
            // Two bytes that the scene does not keep.
            in.readByte();
            in.readByte();
            final byte[][] tileMasks = new byte[in.readByte()][];
            for (int i = 0; i < tileMasks.length; ++i) {
                final byte[] mask = new byte[in.readByte()];
                in.readFully(mask);
                tileMasks[i] = mask;
            }
            final short[] typeIds = new short[in.readByte()];
            final short[] typeFlags = new short[typeIds.length];
            final int[] typeTextures = new int[typeIds.length];
            final short[] typeWidths = new short[typeIds.length];
            final short[] typeHeights = new short[typeIds.length];
            final byte[] typeOrders = new byte[typeIds.length];
            for (int i = 0; i < typeIds.length; ++i) {
                typeIds[i] = in.readShort();
                typeFlags[i] = in.readShort();
                typeTextures[i] = in.readInt();
                typeWidths[i] = in.readShort();
                typeHeights[i] = in.readShort();
                typeOrders[i] = in.readByte();
            }
            final byte[] itemKinds = new byte[in.readByte()];
            final byte[] itemValues = new byte[itemKinds.length];
            final short[][] itemOptions = new short[itemKinds.length][];
            for (int i = 0; i < itemKinds.length; ++i) {
                itemKinds[i] = in.readByte();
                itemValues[i] = in.readByte();
                // Item and npc options are stored as bytes in the stream and widened to short.
                final short[] options = new short[in.readByte()];
                for (int index = 0; index < options.length; ++index) {
                    options[index] = (short) in.readByte();
                }
                itemOptions[i] = options;
            }
            final byte[] npcIds = new byte[in.readByte()];
            final short[] npcTypes = new short[npcIds.length];
            final short[][] npcOptions = new short[npcIds.length][];
            for (int i = 0; i < npcIds.length; ++i) {
                npcIds[i] = in.readByte();
                npcTypes[i] = (short) in.readByte();
                final short[] options = new short[in.readByte()];
                for (int j = 0; j < options.length; ++j) {
                    options[j] = (short) in.readByte();
                }
                npcOptions[i] = options;
            }
            this.kinds = kindTable;
            this.heights = heights;
            this.xOffsets = xOffsets;
            this.flags = flags;
            this.tileStates = tileStates;
            this.tileFlags = tileFlags;
            this.nameIds = nameTable;
            this.footprintX = footXTable;
            this.footprintY = footYTable;
            this.spriteIds = spriteTable;
            this.stateAnims = stateAnimTable;
            this.slotOffsetX = slotXTable;
            this.slotOffsetY = slotYTable;
            this.tileIndices = tileIndices;
            this.directionalSprites = directionalTable;
            this.stanceAnims = stanceTable;
            this.tileMasks = tileMasks;
            this.typeIds = typeIds;
            this.typeFlags = typeFlags;
            this.typeTextures = typeTextures;
            this.typeWidths = typeWidths;
            this.typeHeights = typeHeights;
            this.typeOrders = typeOrders;
            this.itemKinds = itemKinds;
            this.itemValues = itemValues;
            this.itemOptions = itemOptions;
            this.npcIds = npcIds;
            this.npcTypes = npcTypes;
            this.npcOptions = npcOptions;
        } catch (IOException ex2) {} finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Reads resource 75: a layout count, then for each layout its slot id, rooms, doors and
     * initial objects, each list byte-counted. As in loadTables, fields are set only after the
     * full read succeeds.
     */
    private void loadAuxTables() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new ResourceStream(75));
            final short[] slots = new short[in.readByte()];
            final byte[][] roomXTable = new byte[slots.length][];
            final byte[][] roomYTable = new byte[slots.length][];
            final byte[][] roomWidthTable = new byte[slots.length][];
            final byte[][] roomDepthTable = new byte[slots.length][];
            final byte[][] roomFloorTable = new byte[slots.length][];
            final byte[][] roomWallTable = new byte[slots.length][];
            final byte[][] doorXTable = new byte[slots.length][];
            final byte[][] doorYTable = new byte[slots.length][];
            final byte[][] doorLengthTable = new byte[slots.length][];
            final byte[][] layoutXTable = new byte[slots.length][];
            final byte[][] layoutYTable = new byte[slots.length][];
            final short[][] layoutIdTable = new short[slots.length][];
            final byte[][] layoutRotTable = new byte[slots.length][];
            for (int layout = 0; layout < slots.length; ++layout) {
                slots[layout] = in.readShort();
                final byte[] roomX = new byte[in.readByte()];
                final byte[] roomY = new byte[roomX.length];
                final byte[] roomWidth = new byte[roomX.length];
                final byte[] roomDepth = new byte[roomX.length];
                final byte[] roomFloor = new byte[roomX.length];
                final byte[] roomWall = new byte[roomX.length];
                for (int i = 0; i < roomX.length; ++i) {
                    roomX[i] = in.readByte();
                    roomY[i] = in.readByte();
                    roomWidth[i] = in.readByte();
                    roomDepth[i] = in.readByte();
                    // Floor, wall and rotation values are read as shorts, but only their low byte
                    // is kept.
                    roomFloor[i] = (byte) in.readShort();
                    roomWall[i] = (byte) in.readShort();
                }
                final byte[] doorX = new byte[in.readByte()];
                final byte[] doorY = new byte[doorX.length];
                final byte[] doorLength = new byte[doorX.length];
                for (int j = 0; j < doorX.length; ++j) {
                    doorX[j] = in.readByte();
                    doorY[j] = in.readByte();
                    doorLength[j] = in.readByte();
                }
                final byte[] objX = new byte[in.readByte()];
                final byte[] objY = new byte[objX.length];
                final short[] objIds = new short[objX.length];
                final byte[] objRots = new byte[objX.length];
                for (int k = 0; k < objX.length; ++k) {
                    objX[k] = in.readByte();
                    objY[k] = in.readByte();
                    objIds[k] = in.readShort();
                    objRots[k] = (byte) in.readShort();
                }
                roomXTable[layout] = roomX;
                roomYTable[layout] = roomY;
                roomWidthTable[layout] = roomWidth;
                roomDepthTable[layout] = roomDepth;
                roomFloorTable[layout] = roomFloor;
                roomWallTable[layout] = roomWall;
                doorXTable[layout] = doorX;
                doorYTable[layout] = doorY;
                doorLengthTable[layout] = doorLength;
                layoutXTable[layout] = objX;
                layoutYTable[layout] = objY;
                layoutIdTable[layout] = objIds;
                layoutRotTable[layout] = objRots;
            }
            this.slotIds = slots;
            this.roomXs = roomXTable;
            this.roomYs = roomYTable;
            this.roomWidths = roomWidthTable;
            this.roomDepths = roomDepthTable;
            this.roomFloors = roomFloorTable;
            this.roomWalls = roomWallTable;
            this.doorXs = doorXTable;
            this.doorYs = doorYTable;
            this.doorLengths = doorLengthTable;
            this.layoutX = layoutXTable;
            this.layoutY = layoutYTable;
            this.layoutIds = layoutIdTable;
            this.layoutRot = layoutRotTable;
        } catch (IOException ex2) {} finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Layer layouts 0, 1 and 2 all report as 0, so callers can test for the live object slots with
     * one comparison; any other shown layout is returned as is.
     */
    public final int getShownLayout() {
        if (GameScreen.indexOfByte(this.shownLayout, GameScene.LAYERS) != -1) {
            return 0;
        }
        return this.shownLayout;
    }

    /**
     * Maps a layout index to its slot id; indexOfTile below is the reverse lookup.
     */
    public final int getTileOrder(final int index) {
        return this.slotIds[index];
    }

    public final int indexOfTile(final int id) {
        return GameScreen.indexOfShort(id, this.slotIds);
    }

    /**
     * Returns -1 on the top layer. On layer 0 the delay is 1000 when achievement flag 16 is set,
     * on layer 1 it is 2500 when flag 32 is set, and otherwise it is 0.
     */
    public final int getLayerDelay() {
        if (this.currentLayer == GameScene.LAYERS.length - 1) {
            return -1;
        }
        if (this.currentLayer == 0) {
            if (this.client.getAchievementStore().hasFlag(16)) {
                return 1000;
            }
            return 0;
        } else {
            if (this.client.getAchievementStore().hasFlag(32)) {
                return 2500;
            }
            return 0;
        }
    }

    public final boolean isTopLayer() {
        return this.currentLayer == GameScene.LAYERS.length - 1;
    }

    public final int getCurrentLayer() {
        return this.currentLayer;
    }

    public final int getLayerSprite() {
        return GameScene.LAYER_SPRITES[this.currentLayer];
    }

    /**
     * Walks the slots from the end and counts each flagged id once, at its highest slot, because a
     * slot is skipped when the same id occurs again later. The count is compared with the number
     * of definitions whose flags hold the same bit (131072 is 0x20000). Example: ids 5 and 9 carry
     * the bit and the slots hold 5, 9, 5; only the last 5 and the 9 count, 2 equals 2, so the
     * result is true.
     */
    public final boolean hasSpecialObjects() {
        int count = 0;
        final short[] objectIds = this.objectIds;
        final int[] flags = this.flags;
        for (int i = objectIds.length - 1; i >= 0; --i) {
            final short id;
            if ((id = objectIds[i]) != -1 && (flags[id] & 0x20000) != 0x0 && GameScreen.indexOfShortFrom(id, objectIds, i + 1) == -1) {
                ++count;
            }
        }
        return count == GameScreen.countMaskedBits(131072, flags);
    }

    /**
     * Moves to the next layer and merges that layer's layout into the live slots position by
     * position. Precondition: isTopLayer is false, since LAYERS has three entries. For each layout
     * entry i, an object already holding the same id may drag other objects from its old tile to
     * its new one. Otherwise any different object in slot i first moves to a free slot, and then
     * entry i overwrites slot i.
     */
    public final void advanceLayer() {
        ++this.currentLayer;
        final byte layout = GameScene.LAYERS[this.currentLayer];
        final byte[] xs = this.layoutX[layout];
        final byte[] ys = this.layoutY[layout];
        final short[] ids = this.layoutIds[layout];
        final byte[] rots = this.layoutRot[layout];
        final short[] objectIds = this.objectIds;
        final byte[] objectX = this.objectX;
        final byte[] objectY = this.objectY;
        final byte[] objectRot = this.objectRot;
        for (int i = 0; i < ids.length; ++i) {
            final short id = ids[i];
            final byte newX = xs[i];
            final byte newY = ys[i];
            // Same id in the same slot: the object is updated in place rather than relocated.
            if (id == objectIds[i]) {
                // With bit 0x4, objects standing on this object's old tile that have neither 0x4
                // nor 0x80000 follow it to the new tile.
                if ((this.flags[id] & 0x4) != 0x0) {
                    final byte oldX = objectX[i];
                    final byte oldY = objectY[i];
                    for (int j = 0; j < 150; ++j) {
                        final short otherId;
                        if (i != j && (otherId = objectIds[j]) != -1) {
                            final int otherFlags = this.flags[otherId];
                            final byte otherX = objectX[j];
                            final byte otherY = objectY[j];
                            // Objects with 0x80000 are skipped here; the carry loop below moves
                            // them when they stand on a moved 0x40000 object.
                            if ((otherFlags & 0x80004) == 0x0 && otherX == oldX && otherY == oldY) {
                                objectX[j] = newX;
                                objectY[j] = newY;
                                if ((otherFlags & 0x40000) != 0x0) {
                                    byte footX = this.footprintX[otherId];
                                    byte footY = this.footprintY[otherId];
                                    final byte rot = objectRot[j];
                                    // rotated footprints swap width and depth
                                    if (rot == 1 || rot == 3) {
                                        final byte swap = footX;
                                        footX = footY;
                                        footY = swap;
                                    }
                                    // carry the objects standing on the moved one along with it
                                    for (int k = 0; k < 150; ++k) {
                                        final short topId;
                                        if ((topId = objectIds[k]) != -1 && (this.flags[topId] & 0x80000) != 0x0) {
                                            final byte x = objectX[k];
                                            final byte y = objectY[k];
                                            // Tests whether the rider lies within the footprint,
                                            // which extends toward lower x and y from the anchor
                                            // tile. Example: anchor (5,5) with a 3x2 footprint
                                            // after rotation covers x in 3..5 and y in 4..5, so a
                                            // rider at (4,4) shifts by the anchor's move. otherX
                                            // and otherY still hold the position before the move.
                                            if (x <= otherX && y <= otherY && x > otherX - footX && y > otherY - footY) {
                                                objectX[k] += newX - otherX;
                                                objectY[k] += newY - otherY;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if (id == 18) {
                    // Id 18 in a matching slot is copied into the first free slot before being
                    // overwritten, and the slot pair is reported to the planner. This relies on a
                    // free slot existing among the 150.
                    final int freeSlot = GameScreen.indexOfShort(-1, objectIds);
                    objectIds[freeSlot] = objectIds[i];
                    objectX[freeSlot] = objectX[i];
                    objectY[freeSlot] = objectY[i];
                    objectRot[freeSlot] = objectRot[i];
                    this.client.getAchievementStore().setOverride(i, freeSlot);
                }
            }
            else if (objectIds[i] != -1) {
                // A different object occupying slot i moves to the first free slot and the move is
                // reported to the planner, so the layout entry can take slot i.
                final int freeSlot = GameScreen.indexOfShort(-1, objectIds);
                objectIds[freeSlot] = objectIds[i];
                objectX[freeSlot] = objectX[i];
                objectY[freeSlot] = objectY[i];
                objectRot[freeSlot] = objectRot[i];
                this.client.getAchievementStore().setOverride(i, freeSlot);
            }
            // Slot i now holds layout entry i, including its rotation.
            objectIds[i] = id;
            objectX[i] = newX;
            objectY[i] = newY;
            objectRot[i] = rots[i];
        }
        this.client.getAchievementStore().markRankTime();
    }

    /**
     * Places an object in the first free slot and returns that slot. x and y are fixed point with
     * 19 fraction bits, so >> 19 yields the tile: (3 << 19) + 262144 stores 3.
     */
    public final int addObject(final int id, final int x, final int y, final int rot) {
        final int slot = GameScreen.indexOfShort(-1, this.objectIds);
        this.objectIds[slot] = (short)id;
        this.objectX[slot] = (byte)(x >> 19);
        this.objectY[slot] = (byte)(y >> 19);
        this.objectRot[slot] = (byte)rot;
        return slot;
    }

    /**
     * Frees the slot and removes the planner's card map entry for it.
     */
    public final void removeObject(final int slot) {
        this.objectIds[slot] = -1;
        this.client.getAchievementStore().removeCardMap(0, slot);
    }

    public final void setObjectRot(final int slot, final int rot) {
        this.objectRot[slot] = (byte)rot;
    }

    public final void setObjectId(final int slot, final int id) {
        this.objectIds[slot] = (short)id;
    }

    /**
     * Same fixed-point to tile conversion as addObject.
     */
    public final void setObjectPos(final int slot, final int x, final int y, final int rot) {
        this.objectX[slot] = (byte)(x >> 19);
        this.objectY[slot] = (byte)(y >> 19);
        this.objectRot[slot] = (byte)rot;
    }

    /**
     * True when the id in any occupied slot has the given kind.
     */
    public final boolean containsKind(final int kind) {
        final short[] objectIds = this.objectIds;
        for (int i = 0; i < objectIds.length; ++i) {
            final int id;
            if ((id = objectIds[i]) != -1) {
                if (this.kinds[id] == kind) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean hasObject(final int id) {
        return GameScreen.indexOfShort(id, this.objectIds) != -1;
    }

    /**
     * Returns to layer 0. Allocates the 150 slots on first use, frees all of them, then copies
     * layout 0 into the lowest slots. Layout 0 must hold at most 150 entries; slots past its
     * length stay -1.
     */
    public final void resetObjects() {
        this.currentLayer = 0;
        if (this.objectX == null) {
            this.objectX = new byte[150];
            this.objectY = new byte[150];
            this.objectIds = new short[150];
            this.objectRot = new byte[150];
        }
        GameScreen.fillShorts(this.objectIds, -1);
        final byte[] xs = this.layoutX[0];
        final byte[] ys = this.layoutY[0];
        final short[] ids = this.layoutIds[0];
        final byte[] rots = this.layoutRot[0];
        System.arraycopy(xs, 0, this.objectX, 0, xs.length);
        System.arraycopy(ys, 0, this.objectY, 0, ys.length);
        System.arraycopy(ids, 0, this.objectIds, 0, ids.length);
        System.arraycopy(rots, 0, this.objectRot, 0, rots.length);
    }

    /**
     * Reads exactly what writeState writes, in the same order: the layer byte, then for each of
     * the 150 slots a short id and bytes for x, y and rotation, 751 bytes in all. The slot arrays
     * must already exist.
     */
    public final void readState(final DataInputStream in) throws IOException {
        this.currentLayer = in.readByte();
        for (int i = 0; i < this.objectIds.length; ++i) {
            this.objectIds[i] = in.readShort();
            this.objectX[i] = in.readByte();
            this.objectY[i] = in.readByte();
            this.objectRot[i] = in.readByte();
        }
    }

    public final void writeState(final DataOutputStream out) throws IOException {
        out.writeByte(this.currentLayer);
        for (int i = 0; i < this.objectIds.length; ++i) {
            out.writeShort(this.objectIds[i]);
            out.writeByte(this.objectX[i]);
            out.writeByte(this.objectY[i]);
            out.writeByte(this.objectRot[i]);
        }
    }

    public final void setView(final int top, final int width, final int height) {
        this.screenTop = top;
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public final int getScreenTop() {
        return this.screenTop;
    }

    public final int getScreenWidth() {
        return this.screenWidth;
    }

    public final int getScreenHeight() {
        return this.screenHeight;
    }

    /**
     * Sets the fixed 64x64 map geometry and projection constants, allocates the collision map once
     * and zeroes it. Every scene builder calls this first, so each starts from an all-walkable
     * map. Example: tile (0,0) sits at index 32 + 32*64 = 2080.
     */
    private void resetTileBuffers() {
        final int mapWidth = 64;
        this.mapWidth = mapWidth;
        final int mapHeight = 64;
        this.mapHeight = mapHeight;
        this.halfWidth = this.mapWidth >> 1;
        this.halfHeight = this.mapHeight >> 1;
        final int isoScaleX = 512;
        this.isoScaleX = isoScaleX;
        this.isoOffsetX = this.isoScaleX << 16;
        final int isoScaleY = 264;
        this.isoScaleY = isoScaleY;
        this.isoOffsetY = this.isoScaleY << 16;
        if (this.collisionMap == null) {
            this.collisionMap = new byte[this.mapWidth * this.mapHeight];
        }
        GameScreen.fillBytes(this.collisionMap, 0);
    }

    /**
     * Builds the requested layout, or the current layer's layout when requested is 0. Rooms and
     * doors go into the collision map and floors and walls into the two tile layers. Entities are
     * then created for the layout's objects and for the characters placed on it. The tile layers
     * are created on the first call and reused afterwards.
     */
    public final void buildScene(final int requested) {
        final int newLayout = this.shownLayout = ((requested == 0) ? GameScene.LAYERS[this.currentLayer] : requested);
        this.resetTileBuffers();
        if (this.sceneBuffer == null) {
            final TileLayer sceneBuffer = new TileLayer(ResourceStream.loadBitmap(6));
            sceneBuffer.animated = true;
            sceneBuffer.setViewport(this.screenTop, this.screenWidth, this.screenHeight);
            sceneBuffer.init();
            this.sceneBuffer = sceneBuffer;
        }
        if (this.overlayBuffer == null) {
            final TileLayer overlayBuffer = new TileLayer(ResourceStream.loadBitmap(8));
            overlayBuffer.frozen = true;
            this.overlayBuffer = overlayBuffer;
            overlayBuffer.setViewport(this.screenTop, this.screenWidth, this.screenHeight);
            this.sceneBuffer.linkedLayer = overlayBuffer;
        }
        final byte[] roomX = this.roomXs[newLayout];
        final byte[] roomY = this.roomYs[newLayout];
        final byte[] roomWidth = this.roomWidths[newLayout];
        final byte[] roomDepth = this.roomDepths[newLayout];
        final byte[] roomFloor = this.roomFloors[newLayout];
        final byte[] roomWall = this.roomWalls[newLayout];
        final byte[] doorX = this.doorXs[newLayout];
        final byte[] doorY = this.doorYs[newLayout];
        final byte[] doorLength = this.doorLengths[newLayout];
        final int roomCount = roomX.length;
        final int doorCount = doorX.length;
        // rooms: walkable area tagged with its room number, surrounded by blocked borders
        for (int i = 0; i < roomCount; ++i) {
            final byte x = roomX[i];
            final byte y = roomY[i];
            final byte width = roomWidth[i];
            final byte depth = roomDepth[i];
            // Room cells keep their existing bits and gain 0x10 plus the room number i+1 in the
            // low nibble, so 0 there means outside any room. The four border strips one tile
            // outside are set blocked. Example: a room at (2,3) with width 4 and depth 2 has
            // interior x 2..5 and y 3..4, border rows y 2 and y 5 over x 1..6, and border columns
            // x 1 and x 6.
            this.fillCollision(x, y, width, depth, 255, i + 1 | 0x10);
            this.fillCollision(x - 1, y - 1, width + 2, 1, 255, 128);
            this.fillCollision(x - 1, y + depth, width + 2, 1, 255, 128);
            this.fillCollision(x - 1, y, 1, depth, 255, 128);
            this.fillCollision(x + width, y, 1, depth, 255, 128);
        }
        // doors: open the wall and remember the orientation in the sign of the length
        for (int j = 0; j < doorCount; ++j) {
            final byte x = doorX[j];
            final byte y = doorY[j];
            final int size = Math.abs(doorLength[j]);
            // keepMask -129 is ~0x80, which clears only the blocked bit. When the tile left of the
            // door is blocked the door runs along x; otherwise it runs along y and its length is
            // stored negated for the overlay pass below.
            if ((this.getCollision(x - 1, y) & 0x80) != 0x0) {
                this.fillCollision(x, y, size, 1, -129, 0);
            }
            else {
                this.fillCollision(x, y, 1, size, -129, 0);
                doorLength[j] = (byte)(-size);
            }
        }
        // Ground starts as tile 16 everywhere and the overlay as -1, the value later passes treat
        // as empty.
        GameScreen.fillBytes(this.sceneBuffer.tileData, 16);
        GameScreen.fillBytes(this.overlayBuffer.tileData, -1);
        final int halfWidth = this.halfWidth;
        // Draws each room as a diamond, one tile-layer column at a time, with the floor filling
        // the span between the top and bottom edges. Example: width 2 and depth 1, starting at top
        // row t, gives column 0 rows t..t+2, column 1 rows t..t+3 after the bottom drops, and
        // column 2 rows t+1..t+3 after the top drops.
        for (int k = 0; k < roomCount; ++k) {
            final int cx = halfWidth + roomX[k];
            final int cy = 0 + roomY[k];
            final byte width = roomWidth[k];
            final byte depth = roomDepth[k];
            final byte floor = roomFloor[k];
            final byte wall = roomWall[k];
            final byte[] groundTiles = this.sceneBuffer.tileData;
            final byte[] overlayTiles = this.overlayBuffer.tileData;
            final int tileWidth = this.sceneBuffer.tileWidth;
            final int diagonal = width + depth;
            final byte floorTile = this.getOverlayByte(5, floor);
            final byte wallA = this.getOverlayByte(12, wall);
            final byte wallB = this.getOverlayByte(18, wall);
            final byte wallC = this.getOverlayByte(8, wall);
            final byte wallD = this.getOverlayByte(14, wall);
            int col = cx - cy - depth;
            int top = cx + cy + depth;
            int bottom = top + 1;
            for (int l = 0; l < diagonal; ++l) {
                final boolean leftSide = l < depth;
                final boolean rightSide = l < width;
                // Two wall rows go above the top edge and an edge tile below the bottom edge; each
                // choice switches once the column passes the room's depth or width.
                overlayTiles[col + top * tileWidth] = leftSide ? wallA : wallB;
                overlayTiles[col + (top - 1) * tileWidth] = leftSide ? wallC : wallD;
                overlayTiles[col + bottom * tileWidth] = rightSide ? (byte) 56 : (byte) 48;
                final int span = bottom - top + 2;
                for (int m = 0; m < span; ++m) {
                    groundTiles[col + (top + m) * tileWidth] = floorTile;
                }
                // End caps sit one column beyond the first and last columns.
                if (l == 0) {
                    overlayTiles[col - 1 + top * tileWidth] = this.getOverlayByte(20, wall);
                }
                else if (l == diagonal - 1) {
                    overlayTiles[col + 1 + top * tileWidth] = this.getOverlayByte(21, wall);
                }
                ++col;
                if (l != width - 1) {
                    bottom += rightSide ? 1 : -1;
                }
                if (l != depth - 1) {
                    top += leftSide ? -1 : 1;
                }
            }
        }
        // Cuts each door into the wall overlay. The rooms on both sides are read from the
        // collision low nibble, where -1 means no room and falls back to variants 3 and 0. A
        // positive length runs along x and checks neighbours at y-1 and y+1; a negative length
        // runs along y and checks x-1 and x+1.
        for (int j = 0; j < doorCount; ++j) {
            final byte dx = doorX[j];
            final byte dy = doorY[j];
            final byte len = doorLength[j];
            final int before;
            final int after;
            if (len > 0) {
                before = this.getCollision(dx, dy - 1);
                after = this.getCollision(dx, dy + 1);
            }
            else {
                before = this.getCollision(dx - 1, dy);
                after = this.getCollision(dx + 1, dy);
            }
            final int roomBefore = (before & 0xF) - 1;
            final int roomAfter = (after & 0xF) - 1;
            final byte wallBefore = (roomBefore == -1) ? (byte) 3 : roomFloor[roomBefore];
            final byte wallAfter = (roomAfter == -1) ? (byte) 0 : roomWall[roomAfter];
            final int steps = Math.abs(len);
            final int orientation = (len < 0) ? 2 : 1;
            final int center = halfWidth + dx;
            final int tileWidth = this.sceneBuffer.tileWidth;
            final byte[] overlayTiles = this.overlayBuffer.tileData;
            int col = center - dy;
            int row = center + dy;
            // A door along x walks down-right: each step clears two overlay rows and puts the fill
            // piece below them. Edge pieces mark the start, and the end gets tile 52 plus wall
            // pieces when its lower cell is still empty.
            if ((orientation & 1) != 0) {
                --col;
                final byte edgeA = this.getOverlayByte(24, wallAfter);
                final byte edgeB = this.getOverlayByte(25, wallAfter);
                final byte fill = this.getOverlayByte(7, wallBefore);
                int idx = col + row * tileWidth;
                overlayTiles[idx] = edgeA;
                idx += tileWidth;
                overlayTiles[idx] = edgeB;
                overlayTiles[idx + tileWidth] = fill;
                for (int m = 0; m < steps; ++m) {
                    ++col;
                    ++row;
                    int cell = col + row * tileWidth;
                    overlayTiles[cell] = -1;
                    cell += tileWidth;
                    overlayTiles[cell] = -1;
                    overlayTiles[cell + tileWidth] = fill;
                }
                ++col;
                ++row;
                int end = col + row * tileWidth;
                overlayTiles[end] = 52;
                end += tileWidth;
                if (overlayTiles[end] == -1) {
                    overlayTiles[end] = this.getOverlayByte(14, wallAfter);
                    overlayTiles[end + tileWidth] = this.getOverlayByte(18, wallAfter);
                }
            }
            else {
                // A door along y starts two cells left and two rows lower and walks up-right,
                // mirroring the branch above with the end pieces swapped.
                col -= 2;
                row += 2;
                final byte edgeA = this.getOverlayByte(22, wallAfter);
                final byte edgeB = this.getOverlayByte(23, wallAfter);
                final byte fill = this.getOverlayByte(6, wallBefore);
                int idx = col + row * tileWidth;
                overlayTiles[idx] = 52;
                idx += tileWidth;
                if (overlayTiles[idx] == -1) {
                    overlayTiles[idx] = this.getOverlayByte(8, wallAfter);
                    overlayTiles[idx + tileWidth] = this.getOverlayByte(12, wallAfter);
                }
                for (int m = 0; m < steps; ++m) {
                    ++col;
                    --row;
                    int cell = col + row * tileWidth;
                    overlayTiles[cell] = -1;
                    cell += tileWidth;
                    overlayTiles[cell] = -1;
                    overlayTiles[cell + tileWidth] = fill;
                }
                ++col;
                --row;
                int end = col + row * tileWidth;
                overlayTiles[end] = edgeA;
                end += tileWidth;
                overlayTiles[end] = edgeB;
                overlayTiles[end + tileWidth] = fill;
            }
        }
        final TileLayer groundLayer = this.sceneBuffer;
        final byte[] overlayTiles = this.overlayBuffer.tileData;
        final byte[] groundTiles = groundLayer.tileData;
        final int tileWidth = groundLayer.tileWidth;
        final int tileHeight = groundLayer.tileHeight;
        final byte[] mask4 = this.tileMasks[4];
        final byte[] mask5 = this.tileMasks[5];
        final byte[] mask26 = this.tileMasks[26];
        final byte[] mask8 = this.tileMasks[8];
        final byte[] mask14 = this.tileMasks[14];
        final byte[] mask20 = this.tileMasks[20];
        final byte[] mask21 = this.tileMasks[21];
        // joins wall pieces and places at most one doorway per column
        for (int x = 1; x < tileWidth - 1; ++x) {
            // Each row handles the pair (here, below) and writes both back at the end of the
            // iteration, so a change to below becomes the next row's top. Columns 0 and
            // tileWidth-1 are skipped because x-1 and x+1 are read.
            boolean doorPlaced = false;
            for (int y = 0; y < tileHeight - 1; ++y) {
                final int here = x + y * tileWidth;
                final int below = here + tileWidth;
                byte ground = groundTiles[here];
                final byte groundBelow = groundTiles[below];
                byte top = overlayTiles[here];
                byte bottom = overlayTiles[below];
                // Wall edge tiles with nothing under them get a lower piece.
                if (top == 56 && bottom == -1) {
                    bottom = mask14[0];
                }
                if (top == 48 && bottom == -1) {
                    bottom = mask8[0];
                }
                if ((this.indexInMask(top, 27) != -1 || GameScreen.indexOfByte(top, mask20) != -1) && bottom == -1) {
                    bottom = mask14[0];
                    final int idx = here + tileWidth;
                    if (overlayTiles[idx] == -1) {
                        overlayTiles[idx] = this.getOverlayByte(18, 0);
                    }
                }
                if ((GameScreen.indexOfByte(top, mask26) != -1 || GameScreen.indexOfByte(top, mask21) != -1) && bottom == -1) {
                    bottom = mask8[0];
                    final int idx = here + tileWidth;
                    if (overlayTiles[idx] == -1) {
                        overlayTiles[idx] = this.getOverlayByte(12, 0);
                    }
                }
                final int a3;
                // Top tiles from mask 14 or mask 8 are matched by position: if a lower piece from
                // the opposite side follows, the top turns into the corner at the same position in
                // mask 21 or mask 20.
                if ((a3 = GameScreen.indexOfByte(top, mask14)) != -1) {
                    if (GameScreen.indexOfByte(bottom, mask8) == -1 && GameScreen.indexOfByte(bottom, mask20) == -1) {
                        if (GameScreen.indexOfByte(groundBelow, mask5) != -1 && bottom == -1) {
                            bottom = this.getOverlayByte(18, a3);
                        }
                    }
                    else {
                        top = mask21[a3];
                    }
                }
                final int a4;
                if ((a4 = GameScreen.indexOfByte(top, mask8)) != -1) {
                    if (GameScreen.indexOfByte(bottom, mask14) == -1 && GameScreen.indexOfByte(bottom, mask21) == -1) {
                        if (GameScreen.indexOfByte(groundBelow, mask5) != -1 && bottom == -1) {
                            bottom = this.getOverlayByte(12, a4);
                        }
                    }
                    else {
                        top = mask20[a4];
                    }
                }
                final int a5;
                // Over ground from mask 5 with no wall below, a doorway may be cut. Doorways write
                // up to six rows above y, so walls must lie at least six rows below the layer's
                // top. doorPlaced limits each column to one doorway.
                if ((a5 = GameScreen.indexOfByte(ground, mask5)) != -1) {
                    int a6;
                    if ((a6 = GameScreen.indexOfByte(bottom, mask8)) == -1 && (a6 = GameScreen.indexOfByte(bottom, mask20)) == -1) {
                        int a7;
                        if ((a7 = GameScreen.indexOfByte(bottom, mask14)) == -1 && (a7 = GameScreen.indexOfByte(bottom, mask21)) == -1) {
                            final byte[] mask24 = this.tileMasks[24];
                            // Ground at position 3 of mask 5 is replaced by a random entry of mask
                            // 4.
                            if (a5 == 3) {
                                ground = mask4[GameScreen.randomRange(0, mask4.length - 1)];
                            }
                            if (GameScreen.indexOfByte(overlayTiles[x + 1 + y * tileWidth], mask20) != -1) {
                                if (!doorPlaced) {
                                    final byte last = this.getOverlayByte(30, 0);
                                    final byte middle = this.getOverlayByte(29, 0);
                                    for (int m = 0; m < 5; ++m) {
                                        overlayTiles[x + (y - m - 1) * tileWidth] = (m == 4) ? last : middle;
                                    }
                                    top = this.getOverlayByte(28, 0);
                                    overlayTiles[x + (y - 1 - 5) * tileWidth] = this.getOverlayByte(22, 0);
                                    doorPlaced = true;
                                }
                                else if (top == -1) {
                                    top = this.getOverlayByte(22, 0);
                                }
                                if (bottom == -1) {
                                    bottom = this.getOverlayByte(23, 0);
                                }
                            }
                            final byte left;
                            if (GameScreen.indexOfByte(left = overlayTiles[x - 1 + y * tileWidth], mask21) != -1) {
                                if (top == -1) {
                                    final int a8 = GameScreen.indexOfByte(overlayTiles[x - 1 + (y + 1) * tileWidth], mask8);
                                    top = mask24[a8];
                                    bottom = this.getOverlayByte(25, a8);
                                }
                            }
                            else {
                                int a8;
                                if ((a8 = GameScreen.indexOfByte(left, mask26)) != -1) {
                                    if (!doorPlaced) {
                                        a8 = 0;
                                        final byte last = this.getOverlayByte(33, 0);
                                        final byte middle = this.getOverlayByte(32, 0);
                                        for (int m = 0; m < 5; ++m) {
                                            overlayTiles[x + (y - m - 1) * tileWidth] = (m == 4) ? last : middle;
                                        }
                                        top = this.getOverlayByte(31, 0);
                                        final int idx = x + (y - 1 - 5) * tileWidth;
                                        overlayTiles[idx] = mask24[0];
                                        doorPlaced = true;
                                        final int corner = idx - (tileWidth + 1);
                                        if (overlayTiles[corner] == 52) {
                                            overlayTiles[corner] = 56;
                                        }
                                    }
                                    else if (top == -1) {
                                        top = mask24[a8];
                                    }
                                    if (bottom == -1) {
                                        bottom = this.getOverlayByte(25, a8);
                                    }
                                }
                            }
                        }
                        else if (!doorPlaced) {
                            final byte frame = this.getOverlayByte(16, a7);
                            final byte middle = this.getOverlayByte(17, a7);
                            for (int m = 0; m < 5; ++m) {
                                overlayTiles[x + (y - m - 1) * tileWidth] = (m == 3) ? frame : middle;
                            }
                            top = middle;
                            int idx = x + (y - 5 - 1) * tileWidth;
                            final byte leftTile = overlayTiles[idx - 1];
                            if (this.indexInMask(leftTile, 15) == -1 && leftTile != 52) {
                                overlayTiles[idx] = 52;
                            }
                            else {
                                overlayTiles[idx] = 56;
                            }
                            overlayTiles[x + (y - 5) * tileWidth] = this.getOverlayByte(15, a7);
                            --idx;
                            if (overlayTiles[idx] == 52) {
                                overlayTiles[idx] = 48;
                            }
                            final int a8;
                            if ((a8 = GameScreen.indexOfByte(bottom, mask14)) != -1) {
                                bottom = this.getOverlayByte(19, a8);
                            }
                            else {
                                final int a9;
                                if ((a9 = GameScreen.indexOfByte(bottom, mask21)) != -1) {
                                    bottom = mask26[a9];
                                }
                            }
                            doorPlaced = true;
                        }
                        else if (top == -1) {
                            top = 56;
                        }
                    }
                    else if (!doorPlaced) {
                        final byte last = this.getOverlayByte(10, a6);
                        final byte middle = this.getOverlayByte(11, a6);
                        for (int m = 0; m < 5; ++m) {
                            overlayTiles[x + (y - m) * tileWidth] = (m == 4) ? last : middle;
                        }
                        top = middle;
                        overlayTiles[x + (y - 5 - 1) * tileWidth] = 52;
                        int idx = x + (y - 5) * tileWidth;
                        overlayTiles[idx] = this.getOverlayByte(9, a6);
                        --idx;
                        if (overlayTiles[idx] == 52) {
                            overlayTiles[idx] = 48;
                        }
                        final int a7;
                        if ((a7 = GameScreen.indexOfByte(bottom, mask8)) != -1) {
                            bottom = this.getOverlayByte(13, a7);
                        }
                        else {
                            final int a8;
                            if ((a8 = GameScreen.indexOfByte(bottom, mask20)) != -1) {
                                bottom = this.getOverlayByte(27, a8);
                            }
                        }
                        doorPlaced = true;
                    }
                    else if (top == -1) {
                        top = 48;
                    }
                }
                groundTiles[here] = ground;
                groundTiles[below] = groundBelow;
                overlayTiles[here] = top;
                overlayTiles[below] = bottom;
            }
        }
        final TileLayer overlayLayer = this.overlayBuffer;
        final byte[] overlayData = overlayLayer.tileData;
        final int overlayWidth = overlayLayer.tileWidth;
        final int overlayHeight = overlayLayer.tileHeight;
        final byte[] collisionMap = this.collisionMap;
        // Every cell blocked so far also gets 0x40. Cells blocked by the overlay scan below get
        // only 0x80, so canMove, which requires 0x40, can tell room borders apart from blocking
        // wall tiles.
        for (int i = 0; i < this.collisionMap.length; ++i) {
            if ((collisionMap[i] & 0x80) != 0x0) {
                collisionMap[i] |= 0x40;
            }
        }
        // Blocks the collision tile under each overlay border cell and under each wall tile from
        // the listed masks. Cell (col,row) is taken as pixel (col*16, row*8) and mapped back
        // through isoX and isoY. Example: cell (32,33) gives pixel (512,264), the projected
        // origin, which is tile (0,0).
        for (int col = 0; col < overlayWidth; ++col) {
            for (int row = 0; row < overlayHeight; ++row) {
                final byte tile = overlayData[col + row * overlayWidth];
                if (col == 0 || col == overlayWidth - 1 || row == 0 || row == overlayHeight - 1 || this.indexInMask(tile, 11) != -1 || this.indexInMask(tile, 17) != -1 || this.indexInMask(tile, 31) != -1 || this.indexInMask(tile, 32) != -1 || this.indexInMask(tile, 33) != -1 || this.indexInMask(tile, 8) != -1 || this.indexInMask(tile, 10) != -1 || this.indexInMask(tile, 9) != -1 || this.indexInMask(tile, 14) != -1 || this.indexInMask(tile, 16) != -1 || this.indexInMask(tile, 15) != -1) {
                    final int fx = col << 4 << 16;
                    final int fy = row << 3 << 16;
                    this.setCollision(this.isoX(fx, fy) >> 19, this.isoY(fx, fy) >> 19, 255, 128);
                }
            }
        }
        // The ground changed, so the cached render must redraw everything.
        this.sceneBuffer.dirty = true;
        final int layout = this.shownLayout;
        final MenuScene menuScene = (MenuScene) this.client.getScene();
        byte[] xs = this.layoutX[layout];
        byte[] ys = this.layoutY[layout];
        short[] ids = this.layoutIds[layout];
        byte[] rots = this.layoutRot[layout];
        // A layer layout uses the live slots rather than the layout's initial placement, which
        // requires resetObjects to have run.
        if (this.getShownLayout() == 0) {
            xs = this.objectX;
            ys = this.objectY;
            ids = this.objectIds;
            rots = this.objectRot;
        }
        boolean found = false;
        byte foundX = 0;
        byte foundY = 0;
        final int objectCount = ids.length;
        for (int i = 0; i < objectCount; ++i) {
            final short id;
            if ((id = ids[i]) != -1) {
                final byte x = xs[i];
                final byte y = ys[i];
                // Creates an entity for each placed object and passes its slot index. The first
                // object of kind 16 is remembered for the ground patch below.
                menuScene.createItemOfType(id, x, y, rots[i], i);
                if (!found && this.kinds[id] == 16) {
                    found = true;
                    foundX = x;
                    foundY = y;
                }
            }
        }
        // Paints an eight-column ground patch around the kind 16 object, starting four columns
        // before the object's projected column. Edge pieces go at both ends, and the columns'
        // floor span grows for four columns and shrinks for four, each cell randomly one of two
        // tiles.
        if (found) {
            final int center = foundX + this.halfWidth;
            final TileLayer layer = this.sceneBuffer;
            final byte[] tiles = layer.tileData;
            final int width = layer.tileWidth;
            int col = center - foundY - 3 - 1;
            int top = center + foundY + 3 + 1;
            int bottom = top;
            tiles[col - 1 + (top - 2) * width] = 4;
            tiles[col - 1 + (top - 1) * width] = 12;
            tiles[col - 1 + top * width] = 13;
            tiles[col - 1 + (top + 1) * width] = 21;
            tiles[col - 2 + (top - 1) * width] = 4;
            tiles[col - 2 + top * width] = 21;
            for (int l = 0; l < 8; ++l) {
                final boolean firstHalf = l < 4;
                final int span = bottom - top;
                for (int m = 0; m < span; ++m) {
                    tiles[col + (top + m) * width] = (GameScreen.randomPercent() < 50) ? (byte) 6 : (byte) 7;
                }
                tiles[col + (top - 1) * width] = firstHalf ? (byte) 22 : (byte) 23;
                tiles[col + (top - 3) * width] = firstHalf ? (byte) 4 : (byte) 5;
                tiles[col + bottom * width] = firstHalf ? (byte) 15 : (byte) 14;
                tiles[col + (bottom + 2) * width] = firstHalf ? (byte) 21 : (byte) 20;
                final int edge = (GameScreen.randomPercent() < 50) ? 12 : 13;
                tiles[col + (top - 2) * width] = (byte) edge;
                tiles[col + (bottom + 1) * width] = (byte) edge;
                if (l != 3) {
                    bottom += firstHalf ? 1 : -1;
                }
                if (l != 3) {
                    top += firstHalf ? -1 : 1;
                }
                ++col;
            }
            tiles[col + (top - 3) * width] = 5;
            tiles[col + (top - 2) * width] = 12;
            tiles[col + (top - 1) * width] = 13;
            tiles[col + top * width] = 20;
            tiles[col + 1 + (top - 2) * width] = 5;
            tiles[col + 1 + (top - 1) * width] = 20;
        }
        final MenuScene menuScene2 = this.client.getMenuScene();
        boolean vertical = false;
        final Entity entity;
        // The direction of the item with id 10 picks which side gets a border row through
        // drawBorderRow. The other side gets an empty pattern, which draws nothing.
        if ((entity = menuScene2.findItemById(10)).getDirection() == 1) {
            vertical = true;
            this.drawBorderRow(1, this.tileMasks[1]);
            this.drawBorderRow(0, new byte[0]);
        }
        else {
            this.drawBorderRow(0, this.tileMasks[0]);
            this.drawBorderRow(1, new byte[0]);
        }
        // Places item 62 at the id-10 item's position on the border line, then item 59 every four
        // tiles outward, starting six away and stopping before 15 and -14. Example: position 0
        // gives items at 6, 10, 14, -6 and -10.
        if (!vertical) {
            final int pos = entity.getY() >> 19;
            menuScene2.createItemOfType(62, 21, pos, 0, -1);
            for (int p = pos + 6; p < 15; p += 4) {
                menuScene2.createItemOfType(59, 21, p, 0, -1);
            }
            for (int p = pos - 6; p > -14; p -= 4) {
                menuScene2.createItemOfType(59, 21, p, 0, -1);
            }
        }
        else {
            final int pos = entity.getX() >> 19;
            menuScene2.createItemOfType(62, pos, 21, 1, -1);
            for (int p = pos + 6; p < 15; p += 4) {
                menuScene2.createItemOfType(59, p, 21, 1, -1);
            }
            for (int p = pos - 6; p > -14; p -= 4) {
                menuScene2.createItemOfType(59, p, 21, 1, -1);
            }
        }
        // The first object with id 2 on layer layouts, or id 3 on other layouts, anchors the type
        // 0 entity. On layer layouts the later id 2 objects then receive characters in slot order;
        // elsewhere the search for id 2 starts from slot 0.
        final int startKind = (this.getShownLayout() == 0) ? 2 : 3;
        final int start = GameScreen.indexOfShort(startKind, ids);
        menuScene.createItemOfType(0, xs[start], ys[start], rots[start], 0);
        int slot = (startKind == 2) ? start : -1;
        final DayPlanner planner = menuScene.getPlanner();
        final int count = planner.getCharacterTotal();
        final int from;
        final int to;
        final int step;
        // Depending on randomRange(0, 1), characters are visited from 1 up to count-1 or from
        // count-1 down to 1; card 0 is excluded either way.
        if (GameScreen.randomRange(0, 1) == 0) {
            from = 1;
            to = count;
            step = 1;
        }
        else {
            from = count - 1;
            to = 0;
            step = -1;
        }
        // Stops once the menu scene has four loads pending. A character is placed only when its
        // slot matches this layout and its state has bit 0x8; with bit 0x10 it also picks a target
        // when randomPercent is below 30.
        for (int card = from; card != to && menuScene.pendingLoads < 4; card += step) {
            final int entryFlags;
            if (planner.getCharacterSlot(card) == layout && ((entryFlags = planner.getStateFlags(card)) & 0x8) != 0x0) {
                slot = GameScreen.indexOfShortFrom(2, ids, slot + 1);
                final Unit unit = (Unit) menuScene.createItemOfType(1, xs[slot], ys[slot], rots[slot], card);
                if ((entryFlags & 0x10) != 0x0 && GameScreen.randomPercent() < 30) {
                    menuScene.pickTarget(unit);
                }
            }
        }
    }

    /**
     * Takes tile coordinates; true when an occupied slot whose id has bit 0x80000 sits exactly at
     * (x,y).
     */
    public final boolean hasSurfaceObjectAt(final int x, final int y) {
        final byte[] objectX = this.objectX;
        final byte[] objectY = this.objectY;
        final short[] objectIds = this.objectIds;
        for (int i = 0; i < objectIds.length; ++i) {
            final short id;
            if ((id = objectIds[i]) != -1) {
                if ((this.flags[id] & 0x80000) != 0x0) {
                    if (x == objectX[i]) {
                        if (y == objectY[i]) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Index of the lowest direction whose bit is set, or -1. Example: 512 | 1024 gives 2.
     */
    private static int firstDirection(int directions) {
        for (int i = 0; i < 4; ++i) {
            if ((directions & GameScene.DIRECTION_MASKS[i]) != 0x0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks span tiles in a line set back by depth from (x,y). Directions 0 and 2 test a column,
     * 1 and 3 test a row, and 2 and 3 are mirrored. Each tile must carry bit 0x40. Example:
     * direction 0 at (5,5) with depth 2 and span 3 tests (3,5), (3,4) and (3,3). A direction
     * outside 0..3 returns true.
     */
    public final boolean canMove(final int x, final int y, final int depth, final int span, final int direction) {
        boolean free = true;
        if (direction != 0 && direction != 2) {
            if (direction == 1 || direction == 3) {
                int sign = 1;
                if (direction == 3) {
                    sign = -1;
                }
                final int row = y - depth * sign;
                for (int i = 0; i < span && free; ++i) {
                    free = ((this.getCollision(x - i * sign, row) & 0x40) != 0x0);
                }
            }
        }
        else {
            int sign = 1;
            if (direction == 2) {
                sign = -1;
            }
            final int col = x - depth * sign;
            for (int i = 0; i < span && free; ++i) {
                free = ((this.getCollision(col, y - i * sign) & 0x40) != 0x0);
            }
        }
        return free;
    }

    /**
     * Checks each direction the id's flags allow. Unless the id has 0x80000, the footprint
     * (swapped for directions 1 and 3 and extending toward lower x and y) must be walkable. If the
     * id has slots, at least one must be walkable. Bit 0x100000 requires canMove to succeed and
     * 0x200000 requires it to fail; canMove receives the unswapped footprint.
     */
    public final int computeDirections(final int id, final int x, final int y) {
        final int idFlags = this.flags[id];
        final byte footX = this.footprintX[id];
        final byte footY = this.footprintY[id];
        final int slotCount = this.slotOffsetX[id].length;
        int directions = 0;
        for (int i = 0; i < GameScene.DIRECTION_MASKS.length; ++i) {
            final int mask = GameScene.DIRECTION_MASKS[i];
            if ((idFlags & mask) == 0x0) {
                continue;
            }
            byte spanX = footX;
            byte spanY = footY;
            if (i == 1 || i == 3) {
                spanX = footY;
                spanY = footX;
            }
            if ((idFlags & 0x80000) == 0x0) {
                boolean free = true;
                for (int j = 0; j < spanX && free; ++j) {
                    for (int k = 0; k < spanY; ++k) {
                        if (!this.isWalkable(x - j, y - k)) {
                            free = false;
                            break;
                        }
                    }
                }
                if (!free) {
                    continue;
                }
            }
            if (slotCount > 0) {
                int reachable = 0;
                for (int l = 0; l < slotCount; ++l) {
                    if (this.isWalkable(x + this.getSlotOffsetX(id, l, i), y + this.getSlotOffsetY(id, l, i))) {
                        ++reachable;
                    }
                }
                if (reachable <= 0) {
                    continue;
                }
            }
            if ((idFlags & 0x100000) != 0x0 && !this.canMove(x, y, footX, footY, i)) {
                continue;
            }
            if ((idFlags & 0x200000) != 0x0 && this.canMove(x, y, footX, footY, i)) {
                continue;
            }
            directions |= mask;
        }
        return directions;
    }

    /**
     * Creates helper entities for placing an object of this id and returns how many. An id with
     * 0x80000 gets an item 11 on each footprint tile of every placed 0x40000 object, where the
     * tile has no surface object and allows some direction. Any other id gets an item 10 at each
     * placed 0x4 object with the same footprint whose rotation is an allowed direction; that item
     * takes the first allowed direction.
     */
    public final int applyLayerEffects(final int id) {
        final MenuScene menuScene = (MenuScene)this.client.getScene();
        final byte[] objectX = this.objectX;
        final byte[] objectY = this.objectY;
        final short[] objectIds = this.objectIds;
        final byte[] objectRot = this.objectRot;
        final int idFlags = this.flags[id];
        final byte footX = this.footprintX[id];
        final byte footY = this.footprintY[id];
        int count = 0;
        final int length = objectIds.length;
        for (int i = 0; i < length; ++i) {
            final short otherId;
            if ((otherId = objectIds[i]) == -1) {
                continue;
            }
            final byte objX = objectX[i];
            final byte objY = objectY[i];
            final byte objRot = objectRot[i];
            final int objectFlags = this.flags[otherId];
            byte objFootX = this.footprintX[otherId];
            byte objFootY = this.footprintY[otherId];
            if ((idFlags & 0x80000) != 0x0) {
                if ((objectFlags & 0x40000) != 0x0) {
                    if (objRot == 1 || objRot == 3) {
                        final byte swap = objFootX;
                        objFootX = objFootY;
                        objFootY = swap;
                    }
                    for (int j = 0; j < objFootX; ++j) {
                        for (int k = 0; k < objFootY; ++k) {
                            final int x = objX - j;
                            final int y = objY - k;
                            int direction;
                            if (!this.hasSurfaceObjectAt(x, y) && (direction = firstDirection(this.computeDirections(id, x, y))) != -1) {
                                menuScene.createItemOfType(11, x, y, direction, -1);
                                ++count;
                            }
                        }
                    }
                }
            }
            else {
                int directions;
                int direction;
                if ((objectFlags & 0x4) != 0x0 && objFootX == footX && objFootY == footY && (direction = firstDirection(directions = this.computeDirections(id, objX, objY))) != -1) {
                    if ((directions & GameScene.DIRECTION_MASKS[objRot]) != 0x0) {
                        menuScene.createItemOfType(10, objX, objY, direction, -1);
                        ++count;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Builds a scene from tile definition tileDefId on a fresh ground layer, blocking border cells
     * and blocker tiles (mask 36 for definition 52, otherwise mask 35). Right-edge cells that are
     * not blockers are mapped one column further. Entities then come from the layer's attribute
     * lists, snapped to tile centres. A type 0 entity goes at the type 3 marker, and an entity for
     * the client's target id, if any, one tile lower in y.
     */
    public final void setHighlight(final int tileDefId) {
        this.resetTileBuffers();
        final TileLayer sceneBuffer = new TileLayer(tileDefId, ResourceStream.loadBitmap(6));
        sceneBuffer.animated = true;
        sceneBuffer.setViewport(this.screenTop, this.screenWidth, this.screenHeight);
        sceneBuffer.init();
        this.sceneBuffer = sceneBuffer;
        final byte[] blockers = this.tileMasks[(tileDefId == 52) ? 36 : 35];
        final byte[] tileData = this.sceneBuffer.tileData;
        final int tileWidth = this.sceneBuffer.tileWidth;
        final int tileHeight = this.sceneBuffer.tileHeight;
        for (int i = 0; i < tileWidth; ++i) {
            for (int j = 0; j < tileHeight; ++j) {
                final boolean blocked = GameScreen.indexOfByte(tileData[i + j * tileWidth], blockers) != -1;
                if (i == 0 || i == tileWidth - 1 || j == 0 || j == tileHeight - 1 || blocked) {
                    int col = i;
                    if (!blocked && col == tileWidth - 1) {
                        ++col;
                    }
                    final int fx = col << 4 << 16;
                    final int fy = j << 3 << 16;
                    this.setCollision(this.isoX(fx, fy) >> 19, this.isoY(fx, fy) >> 19, 255, 128);
                }
            }
        }
        this.buildCollisionSprites(true);
        final MenuScene menuScene = this.client.getMenuScene();
        final Entity startMarker;
        final int startX = (startMarker = menuScene.findItemByType(3)).getX() >> 19;
        final int startY = startMarker.getY() >> 19;
        menuScene.createItemOfType(0, startX, startY, 3, 0);
        final int targetId;
        if ((targetId = this.client.getTargetId()) != -1) {
            final Entity target = menuScene.createItemOfType(1, startX, startY - 1, 1, targetId);
            menuScene.selectItem(target);
            menuScene.setWalkTarget(target);
        }
    }

    /**
     * Builds the selection map from tile definition 53. Everything starts blocked; each path tile
     * from mask 34 becomes walkable with 0x20, and its four neighbours gain 0x10. The second pass
     * clears 0x10 on 0x20 cells and clears the blocked bit on 0x10 cells, so neighbours become
     * walkable too. Example: a lone path tile ends as 0x20 and each of its neighbours as 0x10.
     */
    public final void setSelection(final boolean rebuild) {
        this.resetTileBuffers();
        final GameScreen client = this.client;
        final TileLayer sceneBuffer = new TileLayer(53, ResourceStream.loadBitmap(7));
        sceneBuffer.setViewport(this.screenTop, this.screenWidth, this.screenHeight);
        sceneBuffer.init();
        this.sceneBuffer = sceneBuffer;
        final byte[] tileData = this.sceneBuffer.tileData;
        final int tileWidth = this.sceneBuffer.tileWidth;
        final int tileHeight = this.sceneBuffer.tileHeight;
        final byte[] pathTiles = this.tileMasks[34];
        GameScreen.fillBytes(this.collisionMap, 128);
        for (int i = 0; i < tileWidth; ++i) {
            for (int j = 0; j < tileHeight; ++j) {
                if (GameScreen.indexOfByte(tileData[i + j * tileWidth], pathTiles) != -1) {
                    final int fx = i << 4 << 16;
                    final int fy = j << 3 << 16;
                    final int tx = this.isoX(fx, fy) >> 19;
                    final int ty = this.isoY(fx, fy) >> 19;
                    this.setCollision(tx, ty, -129, 32);
                    this.setCollision(tx + 1, ty, 255, 16);
                    this.setCollision(tx - 1, ty, 255, 16);
                    this.setCollision(tx, ty + 1, 255, 16);
                    this.setCollision(tx, ty - 1, 255, 16);
                }
            }
        }
        final byte[] collisionMap = this.collisionMap;
        for (int k = 0; k < collisionMap.length; ++k) {
            final byte cell = collisionMap[k];
            int mask = 255;
            if ((cell & 0x20) != 0x0) {
                mask = 239;
            }
            if ((cell & 0x10) != 0x0) {
                mask &= ~0x80;
            }
            collisionMap[k] = (byte)(cell & mask);
        }
        this.buildCollisionSprites(false);
        final MenuScene menuScene = client.getMenuScene();
        // Three starts. A rebuild places the type 0 entity on the path at the planner's last card
        // slot and emits entry 187. A pending menu cursor sets shownLayout to 16 and starts at
        // that layout's marker. Otherwise the client's stored stage and target positions are used.
        if (rebuild) {
            final DayPlanner planner = menuScene.getPlanner();
            final Entity entity = menuScene.findItemByType(planner.getSlot(planner.getLastCard(0)));
            menuScene.createItemFromPath(0, entity, 0);
            menuScene.emitEntry(187, entity, 0, 0);
            return;
        }
        final int pendingItem;
        if ((pendingItem = client.getMenuCursor()) != -1) {
            this.shownLayout = 16;
            menuScene.createItemFromPath(0, menuScene.findItemByType(this.slotIds[pendingItem]), 0);
            return;
        }
        menuScene.createItem(0, client.getStageX(), client.getStageY(), 0, 0);
        final int targetId;
        if ((targetId = client.getTargetId()) != -1) {
            menuScene.createItem(1, client.getTargetX(), client.getTargetY(), 0, targetId);
        }
        client.loadStageInfo((Unit) null);
    }

    /**
     * Turns the layer's attribute triples (type, x and y in pixels) into entities at the matching
     * fixed-point tile positions. With snap, each coordinate is floored to its tile and moved to
     * the tile centre, so 3.7 tiles becomes 3.5. Bank entries become item 111 with their
     * animation, with a vertical offset for two animation ranges.
     */
    private void buildCollisionSprites(final boolean snap) {
        final MenuScene menuScene = this.client.getMenuScene();
        final TileLayer sceneBuffer = this.sceneBuffer;
        // A null attribute list counts as zero entries.
        final int count = (sceneBuffer.attributes != null) ? (sceneBuffer.attributes.length / 3) : 0;
        final short[] attributes = sceneBuffer.attributes;
        for (int i = 0; i < count; ++i) {
            final int base = i * 3;
            final short type = attributes[base];
            final int fx = attributes[base + 1] << 16;
            final int fy = attributes[base + 2] << 16;
            int isoX = this.isoX(fx, fy);
            int isoY = this.isoY(fx, fy);
            if (snap) {
                isoX = (isoX >> 19 << 19) + 262144;
                isoY = (isoY >> 19 << 19) + 262144;
            }
            menuScene.createItem(type, isoX, isoY, 0, -1);
        }
        final int bankCount = (sceneBuffer.bankAttributes != null) ? (sceneBuffer.bankAttributes.length / 3) : 0;
        final short[] bankAttributes = sceneBuffer.bankAttributes;
        for (int j = 0; j < bankCount; ++j) {
            final int base = j * 3;
            final short anim = bankAttributes[base];
            final int fx = bankAttributes[base + 1] << 16;
            final int fy = bankAttributes[base + 2] << 16;
            int isoX = this.isoX(fx, fy);
            int isoY = this.isoY(fx, fy);
            if (snap) {
                isoX = (isoX >> 19 << 19) + 262144;
                isoY = (isoY >> 19 << 19) + 262144;
            }
            final Entity entity = menuScene.createItem(111, isoX, isoY, 0, -1);
            entity.setAnim(anim);
            if (anim != 210 && anim != 211 && anim != 212 && anim != 213 && anim != 209) {
                if (anim == 185 || anim == 186 || anim == 187 || anim == 188) {
                    entity.setOffset(-18);
                }
            }
            else {
                entity.setOffset(-50);
            }
        }
    }

    /**
     * Dropping both layers makes the next buildScene create them anew.
     */
    public final void clearBuffers() {
        this.sceneBuffer = null;
        this.overlayBuffer = null;
    }

    /**
     * Draws the ground and walls, then the sorted visible entities, clipped to the viewport, and
     * restores the caller's clip at the end. Night runs from minute 1080 of the day to minute 360,
     * hours 18 to 6, and shades tiles and entities unless the layer is frozen.
     */
    public final void renderScene(final Graphics2 g) {
        final int time;
        final boolean night = (time = this.client.getAchievementStore().getMinuteOfDay()) >= 1080 || time < 360;
        final TileLayer sceneBuffer = this.sceneBuffer;
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        g.setClip(0, this.screenTop, this.screenWidth, this.screenHeight);
        // Scroll position in 16.16, chosen so the camera lands at the centre of the view.
        sceneBuffer.scrollXFixed = this.cameraX - (this.screenWidth >> 1 << 16);
        sceneBuffer.scrollYFixed = this.cameraY - (this.screenHeight >> 1 << 16);
        boolean shaded = night;
        final int areaX = g.getClipX();
        final int areaY = g.getClipY();
        final int areaW = g.getClipWidth();
        final int areaH = g.getClipHeight();
        if (sceneBuffer.frozen) {
            shaded = false;
        }
        final int scrollX = sceneBuffer.scrollXFixed >> 16;
        final int scrollY = sceneBuffer.scrollYFixed >> 16;
        if (sceneBuffer.initialized) {
            // cached rendering: scroll the wrapped back buffer and draw it in up to four parts
            final Graphics2 buffer = sceneBuffer.bufferGraphics;
            // Only the strips exposed by scrolling are redrawn, and only while the buffer is clean
            // and the shift is at most one view in each axis. cellX and cellY track where the
            // wrapped buffer's top-left now lies. Otherwise the whole view is redrawn and the wrap
            // origin reset to 0.
            final int dx = scrollX - sceneBuffer.scrollX;
            final int dy = scrollY - sceneBuffer.scrollY;
            final int viewWidth = sceneBuffer.viewWidth;
            final int viewHeight = sceneBuffer.viewHeight;
            if (!sceneBuffer.dirty && Math.abs(dx) <= viewWidth && Math.abs(dy) <= viewHeight) {
                final int wrapX = sceneBuffer.cellX;
                final int wrapY = sceneBuffer.cellY;
                final int newWrapX = sceneBuffer.drawHorizontalWrap(buffer, scrollX, wrapX, wrapY, dx, sceneBuffer.scrollX, sceneBuffer.scrollY, shaded);
                if (sceneBuffer.linkedLayer != null) {
                    sceneBuffer.linkedLayer.drawHorizontalWrap(buffer, scrollX, wrapX, wrapY, dx, sceneBuffer.scrollX, sceneBuffer.scrollY, shaded);
                }
                sceneBuffer.cellX = newWrapX;
                final int newWrapY = sceneBuffer.drawVerticalWrap(buffer, scrollY, wrapY, dy, sceneBuffer.scrollY, scrollX, newWrapX, shaded);
                if (sceneBuffer.linkedLayer != null) {
                    sceneBuffer.linkedLayer.drawVerticalWrap(buffer, scrollY, wrapY, dy, sceneBuffer.scrollY, scrollX, newWrapX, shaded);
                }
                sceneBuffer.cellY = newWrapY;
                final int restW = viewWidth - sceneBuffer.cellX;
                final int restH = viewHeight - sceneBuffer.cellY;
                buffer.setClip(0, 0, viewWidth, viewHeight);
                if (restW != 0 && restH != 0) {
                    g.drawRegion(sceneBuffer.buffer, sceneBuffer.cellX, sceneBuffer.cellY, restW, restH, 0, 0, sceneBuffer.viewX, 20);
                }
                if (sceneBuffer.cellX != 0 && restH != 0) {
                    g.drawRegion(sceneBuffer.buffer, 0, sceneBuffer.cellY, sceneBuffer.cellX, restH, 0, restW, sceneBuffer.viewX, 20);
                }
                if (restW != 0 && sceneBuffer.cellY != 0) {
                    g.drawRegion(sceneBuffer.buffer, sceneBuffer.cellX, 0, restW, sceneBuffer.cellY, 0, 0, restH + sceneBuffer.viewX, 20);
                }
                if (sceneBuffer.cellX != 0 && sceneBuffer.cellY != 0) {
                    g.drawRegion(sceneBuffer.buffer, 0, 0, sceneBuffer.cellX, sceneBuffer.cellY, 0, restW, restH + sceneBuffer.viewX, 20);
                }
            }
            else {
                sceneBuffer.dirty = false;
                sceneBuffer.drawTiles(buffer, scrollX, scrollY, 0, 0, viewWidth, viewHeight, shaded);
                if (sceneBuffer.linkedLayer != null) {
                    sceneBuffer.linkedLayer.drawTiles(buffer, scrollX, scrollY, 0, 0, viewWidth, viewHeight, shaded);
                }
                sceneBuffer.cellX = 0;
                sceneBuffer.cellY = 0;
            }
            sceneBuffer.scrollX = scrollX;
            sceneBuffer.scrollY = scrollY;
        }
        else {
            // Without a back buffer, tiles are drawn straight to the screen inside the
            // intersection of the clip and the view.
            int drawX = areaX;
            int drawY = areaY;
            int drawW = areaW;
            int drawH = areaH;
            if (areaX < 0) {
                drawX = 0;
            }
            if (areaY < sceneBuffer.viewX) {
                drawY = sceneBuffer.viewX;
            }
            if (drawX + areaW > 0 + sceneBuffer.viewWidth) {
                drawW = areaW - (drawX + areaW - (0 + sceneBuffer.viewWidth));
            }
            if (drawY + areaH > sceneBuffer.viewX + sceneBuffer.viewHeight) {
                drawH = areaH - (drawY + areaH - (sceneBuffer.viewX + sceneBuffer.viewHeight));
            }
            sceneBuffer.drawTiles(g, scrollX, scrollY, drawX, drawY, drawW, drawH, shaded);
            if (sceneBuffer.linkedLayer != null) {
                sceneBuffer.linkedLayer.drawTiles(g, scrollX, scrollY, drawX, drawY, drawW, drawH, shaded);
            }
        }
        g.setClip(areaX, areaY, areaW, areaH);
        // bubble sort of the entities into drawing order
        final Entity[] entities = this.client.getMenuScene().getItems();
        // Passes repeat until one makes no swap. Entities are compared by projected x first and
        // then by cached extents. Extra rules between opcode 111 and opcode 0 at the listed cached
        // values apply only with fewer than 25 entities.
        boolean swapped = false;
        for (int pass = 0; pass < entities.length; ++pass) {
            for (int j = 1; j < entities.length; ++j) {
                final Entity current = entities[j];
                final Entity previous = entities[j - 1];
                if (this.tileToScreenX(current.getX(), current.getY()) < this.tileToScreenX(previous.getX(), previous.getY())) {
                    if (current.getCachedY() < previous.getCachedX()) {
                        entities[j - 1] = current;
                        entities[j] = previous;
                        swapped = true;
                    }
                    if (current.getOpcode() == 111 && previous.getOpcode() == 0 && entities.length < 25 && (current.getCachedY() == 176 || current.getCachedY() == 144 || current.getCachedY() == 112 || current.getCachedY() == 80 || current.getCachedY() == 48)) {
                        entities[j - 1] = current;
                        entities[j] = previous;
                        swapped = true;
                    }
                    if (current.getOpcode() == 0 && previous.getOpcode() == 111 && entities.length < 25 && (previous.getCachedY() == 400 || previous.getCachedY() == 368 || previous.getCachedY() == 336 || previous.getCachedY() == 304 || previous.getCachedY() == 272)) {
                        entities[j - 1] = current;
                        entities[j] = previous;
                        swapped = true;
                    }
                }
                else {
                    if (current.getCachedX() < previous.getCachedY()) {
                        entities[j - 1] = current;
                        entities[j] = previous;
                        swapped = true;
                    }
                    if (current.getOpcode() == 111 && previous.getOpcode() == 0 && entities.length < 25 && (current.getCachedY() == 176 || current.getCachedY() == 144 || current.getCachedY() == 112 || current.getCachedY() == 80)) {
                        entities[j - 1] = current;
                        entities[j] = previous;
                        swapped = true;
                    }
                    if (current.getOpcode() == 0 && previous.getOpcode() == 111 && entities.length < 25 && (previous.getCachedY() == 400 || previous.getCachedY() == 368 || previous.getCachedY() == 336 || previous.getCachedY() == 304 || previous.getCachedY() == 272)) {
                        entities[j - 1] = current;
                        entities[j] = previous;
                        swapped = true;
                    }
                }
            }
            if (!swapped) {
                break;
            }
            swapped = false;
        }
        // Marks entities as on screen within margins of 50 pixels left and right, 20 above and 60
        // below; setSelected carries that result to the draw loop.
        final Entity[] visibleCheck = this.client.getMenuScene().getItems();
        final int top = this.screenTop - 20;
        final int right = 0 + this.screenWidth + 50;
        final int bottom = this.screenTop + this.screenHeight + 60;
        final int offsetX = this.getScreenOffsetX();
        final int offsetY = this.getScreenOffsetY();
        for (int i = 0; i < visibleCheck.length; ++i) {
            final Entity target = visibleCheck[i];
            final int sx = offsetX + this.tileToScreenX(target.getX(), target.getY());
            final int sy = offsetY + this.tileToScreenY(target.getX(), target.getY());
            target.setSelected(sx >= -50 && sx <= right && sy >= top && sy <= bottom);
        }
        final GameScreen client = this.client;
        final Entity[] drawList = client.getMenuScene().getItems();
        final int length = drawList.length;
        final boolean overview = !client.getMenuScene().isModeZero();
        for (int i = 0; i < length; ++i) {
            final Entity target;
            // Skips entities with runtime flag 8192. Night shading is turned off on bridge tiles
            // while the menu scene is in mode zero, and for a non-idle Unit of type 16 for which
            // isInBounds holds.
            if ((target = drawList[i]).isSelected() && !target.hasRuntimeFlag(8192)) {
                boolean shade = night;
                final int tx = target.getX() >> 19;
                final int ty = target.getY() >> 19;
                if (!overview && this.isBridgeTile(tx, ty)) {
                    shade = false;
                }
                final Unit unit;
                if (target instanceof Unit && !target.isIdle() && (unit = (Unit) target).getUnitType() == 16 && unit.isInBounds()) {
                    shade = false;
                }
                target.render(g, shade);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // A day/night change forces a full redraw on the next frame.
        if (this.lastNight != night) {
            this.sceneBuffer.dirty = true;
        }
        this.lastNight = night;
    }

    /**
     * Screen offset that, added to tileToScreenX and tileToScreenY, puts the camera at the view
     * centre. Example: width 240 with camera x 512 << 16 gives 120 - 512 = -392.
     */
    public final int getScreenOffsetX() {
        return 0 + (this.screenWidth >> 1) - (this.cameraX >> 16);
    }

    public final int getScreenOffsetY() {
        return this.screenTop + (this.screenHeight >> 1) - (this.cameraY >> 16);
    }

    /**
     * Converts tile fixed point (19 fraction bits) to 16.16 screen pixels: one tile along x moves
     * 16 pixels right and 8 down, and one along y moves 16 left and 8 down. Example: x = 1 << 19,
     * y = 0 gives 1 << 20 before the offset, which is 16 pixels.
     */
    public final int projectX(final int x, final int y) {
        return (x - y << 4) / 8 + this.isoOffsetX;
    }

    public final int projectY(final int x, final int y) {
        return (x + y << 3) / 8 + this.isoOffsetY;
    }

    /**
     * Same projection, returning whole pixels.
     */
    public final int tileToScreenX(final int x, final int y) {
        return ((x - y << 4) / 8 >> 16) + this.isoScaleX;
    }

    public final int tileToScreenY(final int x, final int y) {
        return ((x + y << 3) / 8 >> 16) + this.isoScaleY;
    }

    /**
     * Inverse of projectX and projectY, from 16.16 pixels to tile fixed point: x is (dx/2 + dy)/2
     * and y is (dy - dx/2)/2. Example: the pixel 16 right of and 8 below the origin gives x = 1 <<
     * 19, y = 0. Shifting by 3 first keeps results valid only while differences stay below 4096
     * pixels.
     */
    public final int isoX(final int x, final int y) {
        return ((x - this.isoOffsetX << 3) / 16 + (y - this.isoOffsetY << 3) / 8 >> 1);
    }

    public final int isoY(final int x, final int y) {
        return (y - this.isoOffsetY << 3) / 8 - (x - this.isoOffsetX << 3) / 16 >> 1;
    }

    /**
     * Converts a tile index to the fixed-point centre of that tile: 2 gives (2 << 19) + 262144 =
     * 1310720.
     */
    public static int tileToCoord(final int tile) {
        return (tile << 19) + 262144;
    }

    public static int coordToTile(final int tile) {
        return (tile << 19) + 262144;
    }

    /**
     * Converts fixed point to a tile by arithmetic shift, which floors, so -1 gives -1.
     */
    public static int coordToIndex(final int coord) {
        return coord >> 19;
    }

    public static int coordToLevel(final int coord) {
        return coord >> 19;
    }

    /**
     * Fixed-point variant of isWalkable.
     */
    public final boolean isWalkableAt(final int x, final int y) {
        return this.isWalkable(x >> 19, y >> 19);
    }

    /**
     * Off-map tiles read as 128, so they are never walkable.
     */
    private boolean isWalkable(final int tx, final int ty) {
        return (this.getCollision(tx, ty) & 0x80) == 0;
    }

    /**
     * A tile counts as a bridge when it carries 0x10, or when both its left and right neighbours
     * or both its upper and lower neighbours do.
     */
    final boolean isBridgeTile(final int tx, final int ty) {
        final boolean onBridge;
        if (!(onBridge = (this.getCollision(tx, ty) & 0x10) != 0)) {
            final boolean left = (this.getCollision(tx - 1, ty) & 0x10) != 0;
            final boolean right = (this.getCollision(tx + 1, ty) & 0x10) != 0;
            if (left && right) {
                return true;
            }
            final boolean up = (this.getCollision(tx, ty - 1) & 0x10) != 0;
            final boolean down = (this.getCollision(tx, ty + 1) & 0x10) != 0;
            if (up && down) {
                return true;
            }
        }
        return onBridge;
    }

    /**
     * Returns the stored byte sign-extended, so cells with 0x80 set come back negative; callers
     * only test bits. Off-map tiles return 128.
     */
    public final int getCollision(final int tx, final int ty) {
        final int col = tx + this.halfWidth;
        final int row = ty + this.halfHeight;
        if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight) {
            return this.collisionMap[col + row * this.mapWidth];
        }
        return 128;
    }

    /**
     * Keeps the bits in keepMask and ORs in setBits; off-map tiles are ignored.
     */
    private void setCollision(final int tx, final int ty, final int keepMask, final int setBits) {
        final int col = tx + this.halfWidth;
        final int row = ty + this.halfHeight;
        if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight) {
            final byte[] collisionMap = this.collisionMap;
            final int index = col + row * this.mapWidth;
            collisionMap[index] = (byte)(collisionMap[index] & keepMask | setBits);
        }
    }

    /**
     * Applies the same update over a rectangle without bounds checks. The rectangle must lie
     * inside the 64x64 map: a column past the right edge lands in the next row, and a row past the
     * bottom throws.
     */
    public final void fillCollision(final int tx, final int ty, final int width, final int height, final int keepMask, final int setBits) {
        final byte[] collisionMap = this.collisionMap;
        final int mapWidth = this.mapWidth;
        final int left = this.halfWidth + tx;
        final int right = this.halfWidth + tx + width;
        final int top = this.halfHeight + ty;
        final int bottom = this.halfHeight + ty + height;
        for (int i = left; i < right; ++i) {
            for (int j = top; j < bottom; ++j) {
                final int index = i + j * mapWidth;
                collisionMap[index] = (byte)(collisionMap[index] & keepMask | setBits);
            }
        }
    }

    public final TileLayer getSceneBuffer() {
        return this.sceneBuffer;
    }

    /**
     * Draws the pattern along a diagonal from the bottom row upward, one column and one row per
     * step. At each step it writes the pattern entries downward from the current row and blocks
     * every written tile in the collision map. Side 0 starts at column tileWidth-last and moves
     * right; side 1 starts at column last-1 and moves left. An empty pattern starts outside the
     * layer and draws nothing.
     */
    private void drawBorderRow(final int side, final byte[] pattern) {
        final TileLayer sceneBuffer = this.sceneBuffer;
        final byte[] tiles = sceneBuffer.tileData;
        final int tileWidth = sceneBuffer.tileWidth;
        final int tileHeight = sceneBuffer.tileHeight;
        final int last = pattern.length - 1;
        int col = tileWidth - last;
        int row = tileHeight - 1;
        int step = 1;
        if (side == 1) {
            col = last - 1;
            step = -1;
        }
        final byte[] evenSources = this.tileMasks[2];
        final byte[] evenTargets = this.tileMasks[3];
        while (col >= 0 && col < tileWidth) {
            for (int i = 0; row + i < tileHeight && i < pattern.length; ++i) {
                byte tile = pattern[i];
                int index;
                // even columns use the alternate variant of the tile
                if ((col & 0x1) == 0x0 && (index = GameScreen.indexOfByte(tile, evenSources)) != -1) {
                    tile = evenTargets[index];
                }
                final int r = row + i;
                tiles[col + r * tileWidth] = tile;
                final int fx = col << 4 << 16;
                final int fy = r << 3 << 16;
                this.setCollision(this.isoX(fx, fy) >> 19, this.isoY(fx, fy) >> 19, 255, 128);
            }
            col += step;
            --row;
        }
    }

    /**
     * Renders only the two given entities with the camera temporarily set to camX and camY, then
     * restores the previous camera.
     */
    public final void updateSelection(final Graphics2 g, final Entity first, final Entity second, final int camX, final int camY) {
        final int cameraX = this.cameraX;
        final int cameraY = this.cameraY;
        this.cameraX = camX;
        this.cameraY = camY;
        final Entity[] entities = this.client.getMenuScene().getItems();
        final int length = entities.length;
        for (int i = 0; i < length; ++i) {
            final Entity entity;
            if ((entity = entities[i]) == first || entity == second) {
                entity.render(g, false);
            }
        }
        this.cameraX = cameraX;
        this.cameraY = cameraY;
    }

    public final void setCameraX(final int cameraX) {
        this.cameraX = cameraX;
    }

    public final void setCameraY(final int cameraY) {
        this.cameraY = cameraY;
    }

    public final int getCameraX() {
        return this.cameraX;
    }

    public final int getCameraY() {
        return this.cameraY;
    }

    public final int getKind(final int id) {
        return this.kinds[id];
    }

    public final int getHeight(final int id) {
        return this.heights[id];
    }

    public final int getXOffset(final int id) {
        return this.xOffsets[id];
    }

    public final int getFlags(final int id) {
        return this.flags[id];
    }

    public final int getTileState(final int id) {
        return this.tileStates[id];
    }

    public final int getTileFlag(final int id) {
        return this.tileFlags[id];
    }

    public final int getNameId(final int id) {
        return this.nameIds[id];
    }

    public final int getFootprintX(final int id) {
        return this.footprintX[id];
    }

    public final int getFootprintY(final int id) {
        return this.footprintY[id];
    }

    public final int getSpriteId(final int id) {
        return this.spriteIds[id];
    }

    /**
     * Returns 0 for indexes past the id's list.
     */
    public final int getStateAnim(final int id, final int index) {
        if (index < this.stateAnims[id].length) {
            return this.stateAnims[id][index];
        }
        return 0;
    }

    public final int getSlotCount(final int id) {
        return this.slotOffsetX[id].length;
    }

    /**
     * Rotates slot i of the id; an index outside the list is clamped and sets outOfBounds.
     * Direction 1 uses the y offset, direction 2 mirrors x against footprint y, and direction 3
     * mirrors y against footprint x, with footprints below 1 counted as 1. Example: slot (1,0),
     * footprint 2x3, direction 2 gives 1 - 1 - 3 = -3.
     */
    public final int getSlotOffsetX(final int id, int i, final int direction) {
        if (i >= this.slotOffsetX[id].length) {
            i = this.slotOffsetX[id].length - 1;
            GameScene.outOfBounds = true;
        }
        if (i < 0) {
            i = 0;
            GameScene.outOfBounds = true;
        }
        int value = this.slotOffsetX[id][i];
        final byte other = this.slotOffsetY[id][i];
        if (direction == 1) {
            value = other;
        }
        else if (direction == 2) {
            value = 1 - value - Math.max(this.footprintY[id], 1);
        }
        else if (direction == 3) {
            value = 1 - Math.max(this.footprintX[id], 1) - other;
        }
        return value;
    }

    /**
     * Companion of getSlotOffsetX for the y axis: direction 1 uses the x offset, 2 mirrors y
     * against footprint x, and 3 mirrors x against footprint y.
     */
    public final int getSlotOffsetY(final int id, int i, final int direction) {
        if (i >= this.slotOffsetX[id].length) {
            i = this.slotOffsetX[id].length - 1;
            GameScene.outOfBounds = true;
        }
        if (i < 0) {
            i = 0;
            GameScene.outOfBounds = true;
        }
        final byte other = this.slotOffsetX[id][i];
        int value = this.slotOffsetY[id][i];
        if (direction == 1) {
            value = other;
        }
        else if (direction == 2) {
            value = 1 - value - Math.max(this.footprintX[id], 1);
        }
        else if (direction == 3) {
            value = 1 - Math.max(this.footprintY[id], 1) - other;
        }
        return value;
    }

    public final short[] getLevelRows(final int id) {
        return this.tileIndices[id];
    }

    /**
     * Four entries per animation, one per direction 0..3.
     */
    public final int getDirectionalSprite(final int anim, final int direction) {
        return this.directionalSprites[(anim << 2) + direction];
    }

    /**
     * Resolves negative pose tokens to random poses. -2 picks 6..9 in equal quarters, or only 6..8
     * when b is false because the roll is scaled to 75%. -3 picks 10 or 11 and -4 picks 13 or 14;
     * other values are returned unchanged. Example: a roll of 90 with b false becomes 67, which
     * gives 8.
     */
    public static int resolveToken(int pose, final boolean b) {
        if (pose < 0) {
            int randomPercent = GameScreen.randomPercent();
            final int resolved;
            if (pose == -2) {
                if (!b) {
                    randomPercent = randomPercent * 75 / 100;
                }
                resolved = (randomPercent < 25) ? 6 : ((randomPercent < 50) ? 7 : ((randomPercent < 75) ? 8 : 9));
            }
            else {
                if (pose == -3) {
                    return (randomPercent < 50) ? 10 : 11;
                }
                if (pose != -4) {
                    return pose;
                }
                resolved = (randomPercent < 50) ? 13 : 14;
            }
            pose = resolved;
        }
        return pose;
    }

    /**
     * Reads entry pose*2, plus 1 for the second of the pair. Past the end, the second falls back
     * to 0 and the first to entry 0. Example: pose 3 in a four-entry table gives index 6, so the
     * first read returns poseAnims[0].
     */
    public final int getStanceAnim(final int stance, final int pose, final boolean second) {
        final short[] poseAnims = this.stanceAnims[stance];
        int index = pose << 1;
        if (second) {
            ++index;
        }
        if (index < poseAnims.length) {
            return poseAnims[index];
        }
        if (second) {
            return 0;
        }
        return poseAnims[0];
    }

    /**
     * Chooses a flag mask by achievement rank and returns true when none of its bits are set in
     * the id's flags. Rank 1 tests 0x20000000, rank 2 tests no bits and so returns true, and other
     * ranks test 0x30000000.
     */
    public final boolean isTileBlocked(final int id) {
        final int mask;
        switch (this.client.getAchievementStore().getRank()) {
            case 1:
                mask = 536870912;
                break;
            case 2:
                mask = 0;
                break;
            default:
                mask = 805306368;
                break;
        }
        return (this.flags[id] & mask) == 0;
    }

    /**
     * Counts the tileFlags entries that countEmptyShorts does not count; getLevelIndex returns the
     * position of the nth such entry.
     */
    public final int getLevelCount() {
        return this.tileFlags.length - GameScreen.countEmptyShorts(this.tileFlags);
    }

    public final int getLevelIndex(final int nth) {
        return GameScreen.nthNonEmptyShort(nth, this.tileFlags);
    }

    /**
     * Returns entry index of mask maskId, so the index must lie within that mask.
     */
    private final byte getOverlayByte(final int maskId, final int index) {
        return this.tileMasks[maskId][index];
    }

    private final int indexInMask(final int tile, final int maskId) {
        return GameScreen.indexOfByte(tile, this.tileMasks[maskId]);
    }

    public final int getTypeCount() {
        return this.typeIds.length;
    }

    public final int getTypeId(final int index) {
        return this.typeIds[index];
    }

    public final int getTypeFlags(final int index) {
        return this.typeFlags[index];
    }

    /**
     * Bounds-checked: returns -1 for an index outside the table.
     */
    public final int getTypeTexture(final int index) {
        int value = -1;
        if (index >= 0 && index < this.typeTextures.length) {
            value = this.typeTextures[index];
        }
        return value;
    }

    public final int getTypeWidth(final int index) {
        return this.typeWidths[index];
    }

    public final int getTypeHeight(final int index) {
        return this.typeHeights[index];
    }

    public final int getTypeOrder(final int index) {
        return this.typeOrders[index];
    }

    public final int indexOfType(final int typeId) {
        return GameScreen.indexOfShort(typeId, this.typeIds);
    }

    /**
     * Maps a code to one bit of typeTextures: codes 127, 128, 131 and 135 have their own bits, and
     * any other code uses 0x8000 (32768).
     */
    private static int flagForCode(final int code) {
        int flag;
        switch (code) {
            case 127:
                flag = 131072;
                break;
            case 128:
                flag = 16384;
                break;
            case 131:
                flag = 65536;
                break;
            case 135:
                flag = 262144;
                break;
            default:
                flag = 32768;
                break;
        }
        return flag;
    }

    /**
     * Counts the types whose typeTextures has the code's bit; findTypeFlagFrom returns the nth
     * such type.
     */
    public final int countTypeFlag(final int code) {
        return GameScreen.countMaskedBits(flagForCode(code), this.typeTextures);
    }

    public final int findTypeFlagFrom(final int code, final int nth) {
        final int flag = flagForCode(code);
        return GameScreen.nthMaskedIndex(nth, this.typeTextures, flag);
    }

    /**
     * Shifts the item value to 16.16 and scales it by the fixed constant 22937 through
     * FixedMath.multiply.
     */
    public final int getItemPrice(final int item) {
        return FixedMath.multiply(this.itemValues[item] << 16, 22937);
    }

    public final int getItemKind(final int item) {
        return this.itemKinds[item];
    }

    public final int getItemOptionCount(final int item) {
        return this.itemOptions[item].length;
    }

    public final int getItemOption(final int item, final int index) {
        return this.itemOptions[item][index];
    }

    public final int indexOfItem(final int kind) {
        return GameScreen.indexOfByte(kind, this.itemKinds);
    }

    /**
     * itemKinds entries index typeIds; findItemByType returns the first item whose type id
     * matches, or -1.
     */
    public final int getItemTypeId(final int item) {
        return this.typeIds[this.itemKinds[item]];
    }

    public final int findItemByType(final int typeId) {
        for (int i = 0; i < this.itemKinds.length; ++i) {
            if (this.getItemTypeId(i) == typeId) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isSolidType(final int index) {
        return index != -1 && (this.getTypeTexture(index) & 0x1000) != 0x0;
    }

    final int getNpcType(final int npc) {
        return this.npcTypes[npc];
    }

    final int getNpcId(final int npc) {
        return this.npcIds[npc];
    }

    final int getNpcOptionCount(final int npc) {
        return this.npcOptions[npc].length;
    }

    final int getNpcOption(final int npc, final int index) {
        return this.npcOptions[npc][index];
    }

    final int indexOfNpc(final int npcId) {
        return GameScreen.indexOfByte(npcId, this.npcIds);
    }

    /**
     * npcIds entries index typeIds in the same way.
     */
    final int getNpcTypeId(final int npc) {
        return this.typeIds[this.npcIds[npc]];
    }

    final int findNpcByType(final int typeId) {
        for (int i = 0; i < this.npcIds.length; ++i) {
            if (this.getNpcTypeId(i) == typeId) {
                return i;
            }
        }
        return -1;
    }

    final boolean isOpenType(final int index) {
        return index != -1 && (this.getTypeTexture(index) & 0x2000) != 0x0;
    }

    /**
     * Reads resource 73: byte-counted rows of ints, then byte-counted byte arrays. Fields are set
     * only after both parts are read.
     */
    private void loadSpriteTables() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new ResourceStream(73));
            final int[][] spriteRows = new int[in.readByte()][];
            for (int i = 0; i < spriteRows.length; ++i) {
                final int[] row = new int[in.readByte()];
                for (int j = 0; j < row.length; ++j) {
                    row[j] = in.readInt();
                }
                spriteRows[i] = row;
            }
            final byte[][] spriteBytes = new byte[in.readByte()][];
            for (int k = 0; k < spriteBytes.length; ++k) {
                final byte[] bytes = new byte[in.readByte()];
                in.readFully(bytes);
                spriteBytes[k] = bytes;
            }
            this.spriteRows = spriteRows;
            this.spriteBytes = spriteBytes;
        } catch (IOException ex2) {} finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Appends a key row and a value row at the first placeholder in keys, writing both at the same
     * offset so the two arrays stay aligned. A negative row index skips the group. keys must still
     * contain a placeholder with room for the row after it.
     */
    private void copySpriteRows(final int[] keys, final int[] values, final int keyRow, final int valueRow) {
        if (keyRow < 0 || valueRow < 0) {
            return;
        }
        final int[] keySource = this.spriteRows[keyRow];
        final int[] valueSource = this.spriteRows[valueRow];
        int i = -1;
        // the first free slot is marked with the 0xFF00FF placeholder
        for (int j = 0; j < keys.length; ++j) {
            if (keys[j] == 16711935) {
                i = j;
                break;
            }
        }
        System.arraycopy(keySource, 0, keys, i, keySource.length);
        System.arraycopy(valueSource, 0, values, i, valueSource.length);
    }

    public final int[] getSpriteRow(final int index) {
        return this.spriteRows[index];
    }

    public final byte[] getSpriteBytes(final int index) {
        return this.spriteBytes[index];
    }

    /**
     * Builds parallel key and value arrays for id. Both are first filled with the placeholder.
     * Then eight groups are appended, with fixed key rows 11, 34, 20, 30, 31, 32, 33 and 5 and
     * value rows taken from spriteBytes tables 1-7 and 0 at the planner's hint positions. A table
     * entry below zero leaves its group out.
     */
    public final void loadSpriteSet(final int id, final int[] keys, final int[] values) {
        final DayPlanner planner = this.client.getAchievementStore();
        final byte b1 = this.spriteBytes[1][planner.getHintAt(id, 3)];
        final byte b2 = this.spriteBytes[2][planner.getHintAt(id, 4)];
        final byte b3 = this.spriteBytes[3][planner.getHintAt(id, 5)];
        final byte b4 = this.spriteBytes[4][planner.getHintAt(id, 6)];
        final byte b5 = this.spriteBytes[5][planner.getHintAt(id, 7)];
        final byte b6 = this.spriteBytes[6][planner.getHintAt(id, 8)];
        final byte b7 = this.spriteBytes[7][planner.getHintAt(id, 9)];
        final byte b8 = this.spriteBytes[0][planner.getHintAt(id, 1)];
        for (int i = 0; i < keys.length; ++i) {
            keys[i] = 16711935;
            values[i] = 16711935;
        }
        this.copySpriteRows(keys, values, 11, b1);
        this.copySpriteRows(keys, values, 34, b2);
        this.copySpriteRows(keys, values, 20, b3);
        this.copySpriteRows(keys, values, 30, b4);
        this.copySpriteRows(keys, values, 31, b5);
        this.copySpriteRows(keys, values, 32, b6);
        this.copySpriteRows(keys, values, 33, b7);
        this.copySpriteRows(keys, values, 5, b8);
    }

    /**
     * Forgets the recorded points; only the first pathCount pairs of pathPoints are ever read.
     */
    public final void clearPath() {
        this.pathCount = 0;
    }

    /**
     * Records a tile as an x,y pair; with 20 ints the buffer holds ten points.
     */
    public final void addPathPoint(final int x, final int y) {
        final int pathCount = this.pathCount;
        this.pathPoints[pathCount << 1] = x;
        this.pathPoints[pathCount + pathCount + 1] = y;
        ++this.pathCount;
    }

    /**
     * Finds a 4-connected route between two fixed-point positions over walkable tiles. It returns
     * the route as x,y pairs of fixed-point tile centres, from the first step after the start up
     * to the end tile. The result is empty when either end is blocked, lies outside the window or
     * cannot be reached, and also when start equals end.
     */
    public final int[] findPath(final int fromX, final int fromY, final int toX, final int toY, final int pathFlags) {
        this.closedCount = 0;
        this.openCount = 0;
        GameScreen.fillShortRows(this.pathPrev);
        GameScreen.fillIntRows(this.pathCost);
        GameScreen.fillIntRows(this.pathHeuristic);
        GameScreen.fillIntRows(this.pathExtra);
        this.pathFlags = pathFlags;
        this.pathStartX = fromX >> 19;
        this.pathStartY = fromY >> 19;
        this.pathEndX = toX >> 19;
        this.pathEndY = toY >> 19;
        if (!this.isWalkable(this.pathStartX, this.pathStartY) || !this.isWalkable(this.pathEndX, this.pathEndY)) {
            return new int[0];
        }
        // search happens in a 48x48 window centred between start and end
        this.pathOffsetX = this.pathStartX + this.pathEndX - 48 >> 1;
        this.pathOffsetY = this.pathStartY + this.pathEndY - 48 >> 1;
        // The offset places the midpoint of start and end at window cell 24. Example: start 0 and
        // end 10 give offset (10 - 48) >> 1 = -19, so start is cell 19 and end is cell 29. Ends 48
        // or more tiles apart cannot both fit.
        final int startX = this.pathStartX - this.pathOffsetX;
        final int startY = this.pathStartY - this.pathOffsetY;
        if (startX < 0 || startY < 0 || startX >= 48 || startY >= 48) {
            return new int[0];
        }
        final int endX = this.pathEndX - this.pathOffsetX;
        final int endY = this.pathEndY - this.pathOffsetY;
        if (endX < 0 || endY < 0 || endX >= 48 || endY >= 48) {
            return new int[0];
        }
        this.addOpenCell(startX, startY);
        boolean done = false;
        while (!done) {
            // Picks the open cell with the lowest score by linear scan; on ties the earliest entry
            // wins.
            int best = -1;
            int bestScore = Integer.MAX_VALUE;
            for (int i = 0; i < this.openCount; ++i) {
                final int ox = this.openList[i] & 0xFF;
                final int oy = this.openList[i] >> 8 & 0xFF;
                if (bestScore > this.pathHeuristic[ox][oy]) {
                    bestScore = this.pathHeuristic[ox][oy];
                    best = i;
                }
            }
            if (best == -1) {
                return new int[0];
            }
            final int cx = this.openList[best] & 0xFF;
            final int cy = this.openList[best] >> 8 & 0xFF;
            // Visits neighbours in the order left, right, up, down. A neighbour is skipped when it
            // lies outside the window, is blocked or is already closed.
            for (int dir = 0; dir < 4; ++dir) {
                final int nx = cx + ((dir == 0) ? -1 : ((dir == 1) ? 1 : 0));
                final int ny = cy + ((dir == 2) ? -1 : ((dir == 3) ? 1 : 0));
                boolean blocked;
                if (nx >= 0 && ny >= 0 && nx < 48 && ny < 48) {
                    if (this.isWalkable(nx + this.pathOffsetX, ny + this.pathOffsetY)) {
                        final int key = nx | ny << 8;
                        blocked = false;
                        for (int j = 0; j < this.closedCount; ++j) {
                            if (key == this.closedList[j]) {
                                blocked = true;
                                break;
                            }
                        }
                    }
                    else {
                        blocked = true;
                    }
                }
                else {
                    blocked = true;
                }
                if (!blocked) {
                    // A newly opened cell gets its predecessor and cost so far. Its estimate is
                    // ten per tile of Manhattan distance to the end, plus 250 when pathFlags bit
                    // 0x1 is set and the cell is a recorded point.
                    if (this.addOpenCell(nx, ny)) {
                        this.setPathPrev(nx, ny, cx, cy);
                        this.updatePathCost(nx, ny);
                        int distX = this.pathEndX - this.pathOffsetX - nx;
                        int distY = this.pathEndY - this.pathOffsetY - ny;
                        if (distX < 0) {
                            distX = -distX;
                        }
                        if (distY < 0) {
                            distY = -distY;
                        }
                        int penalty = 0;
                        // avoid cells that are already claimed by other paths
                        if ((this.pathFlags & 0x1) != 0x0) {
                            for (int k = 0; k < this.pathCount; ++k) {
                                final int idx = k << 1;
                                if (nx + this.pathOffsetX == this.pathPoints[idx] && ny + this.pathOffsetY == this.pathPoints[idx + 1]) {
                                    penalty = 250;
                                    break;
                                }
                            }
                        }
                        this.pathExtra[nx][ny] = distX * 10 + distY * 10 + penalty;
                        this.updateHeuristic(nx, ny);
                    }
                    else {
                        // A cell that is already open is re-linked through the current cell when
                        // that makes it cheaper.
                        final int current = this.pathCost[nx][ny];
                        if (this.pathCost[cx][cy] + this.stepCost(nx, ny) < current) {
                            this.setPathPrev(nx, ny, cx, cy);
                            this.updatePathCost(nx, ny);
                            this.updateHeuristic(nx, ny);
                        }
                    }
                }
            }
            // The chosen cell moves to the closed list and the open list is shifted to close the
            // gap. The search ends once the end cell has been closed.
            this.closedList[this.closedCount] = this.openList[best];
            ++this.closedCount;
            for (int k = best; k < this.openCount - 1; ++k) {
                this.openList[k] = this.openList[k + 1];
            }
            --this.openCount;
            if (cx == endX && cy == endY) {
                done = true;
            }
        }
        // Follows predecessors back from the end, stopping at the start, a repeated cell or an
        // unset link, and collects the cells in reverse.
        int prevX = Integer.MAX_VALUE;
        int prevY = Integer.MAX_VALUE;
        int x = endX;
        int y = endY;
        int count = 0;
        short link;
        while (x >= 0 && y >= 0 && x < 48 && y < 48 && (x != startX || y != startY) && (prevX != x || prevY != y) && (link = this.pathPrev[x][y]) != -1) {
            this.pathBuffer[count] = (short)(x | y << 8);
            ++count;
            prevX = x;
            prevY = y;
            x = link & 0xFF;
            y = link >> 8 & 0xFF;
        }
        // Reverses the collected cells and converts each to the fixed-point centre of its map
        // tile.
        final int[] path = new int[count << 1];
        for (int l = 0; l < count; ++l) {
            final int src = count - l - 1;
            final int px = (this.pathBuffer[src] & 0xFF) + this.pathOffsetX;
            final int py = (this.pathBuffer[src] >> 8 & 0xFF) + this.pathOffsetY;
            path[l << 1] = (px << 19) + 262144;
            path[(l << 1) + 1] = (py << 19) + 262144;
        }
        return path;
    }

    /**
     * Allocates once; later calls return immediately.
     */
    private void initPathBuffers() {
        if (this.openList != null) {
            return;
        }
        this.openList = new short[2304];
        this.openCount = 0;
        this.closedList = new short[2304];
        this.closedCount = 0;
        this.pathPrev = new short[48][];
        for (int i = 0; i < this.pathPrev.length; ++i) {
            this.pathPrev[i] = new short[48];
        }
        this.pathCost = new int[48][];
        for (int i = 0; i < this.pathCost.length; ++i) {
            this.pathCost[i] = new int[48];
        }
        this.pathHeuristic = new int[48][];
        for (int i = 0; i < this.pathHeuristic.length; ++i) {
            this.pathHeuristic[i] = new int[48];
        }
        this.pathExtra = new int[48][];
        for (int i = 0; i < this.pathExtra.length; ++i) {
            this.pathExtra[i] = new int[48];
        }
        this.pathBuffer = new short[576];
        this.pathCount = 0;
        this.pathPoints = new int[20];
    }

    /**
     * Adds a packed cell unless it is already open, and returns whether it was added.
     */
    private boolean addOpenCell(final int x, final int y) {
        final short key = (short)(x | y << 8);
        for (int i = 0; i < this.openCount; ++i) {
            if (this.openList[i] == key) {
                return false;
            }
        }
        this.openList[this.openCount] = key;
        ++this.openCount;
        return true;
    }

    private void setPathPrev(final int x, final int y, final int prevX, final int prevY) {
        this.pathPrev[x][y] = (short)(prevX | prevY << 8);
    }

    /**
     * Cost of entering a window cell. With pathFlags 0x2 or 0x4, a 0x20 cell costs 5 under 0x2 and
     * 50 otherwise, a 0x10 cell costs 10, and any other cell 15. Without those flags every step
     * costs 15. setSelection marks path tiles with 0x20 and their neighbours with 0x10.
     */
    private int stepCost(final int x, final int y) {
        if ((this.pathFlags & 0x6) != 0x0) {
            final int collision;
            if (((collision = this.getCollision(x + this.pathOffsetX, y + this.pathOffsetY)) & 0x20) != 0x0) {
                if ((this.pathFlags & 0x2) != 0x0) {
                    return 5;
                }
                return 50;
            }
            if ((collision & 0x10) != 0x0) {
                return 10;
            }
            return 15;
        }
        return 15;
    }

    /**
     * Cost so far is the predecessor's cost plus the step cost. With pathFlags 0x8 it adds 20 when
     * the move turns, meaning the predecessor's predecessor, the predecessor and the cell share
     * neither a column nor a row. Example: (0,0), (1,0), (1,1) adds 20, while (0,0), (1,0), (2,0)
     * does not.
     */
    private void updatePathCost(final int x, final int y) {
        final int px = this.pathPrev[x][y] & 0xFF;
        final int py = this.pathPrev[x][y] >> 8 & 0xFF;
        final int base = this.pathCost[px][py];
        int turn = 0;
        // optional penalty for changing direction
        if ((this.pathFlags & 0x8) != 0x0) {
            final int ppx = this.pathPrev[px][py] & 0xFF;
            final int ppy = this.pathPrev[px][py] >> 8 & 0xFF;
            if ((ppx != px || px != x) && (ppy != py || py != y)) {
                turn = 20;
            }
        }
        this.pathCost[x][y] = base + this.stepCost(x, y) + turn;
    }

    /**
     * The selection score is the estimate plus the cost so far.
     */
    private void updateHeuristic(final int x, final int y) {
        this.pathHeuristic[x][y] = this.pathExtra[x][y] + this.pathCost[x][y];
    }
}
