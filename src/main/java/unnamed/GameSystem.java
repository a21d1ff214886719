/*
 * Holds the game's platform glue as static helpers, plus a thin drawing wrapper whose instances
 * forward shape, clip and color calls to a Graphics and keep a width-and-height bounds rectangle.
 * Sound playback walks a Painter chain to its value-2 node, realizes a MediaNode's Player from its
 * byte data, and shares a 16-entry slot pool under the channels lock, evicting the entry with the
 * smallest stamp when no free slot may be used. Key input flows from keyPressed and keyReleased
 * through convertKeyCode and mapKey into updateKeyTree, which tracks one held key per group on an
 * Engine. Persistent data lives in one RecordStore, and openRecord must run first to fill the
 * static cursor fields that saveRecord, readRecord and readRecordLength then read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameSystem {
  public int id;
  /**
   * Rectangle as x, y, width, height; initParams sets it to 0, 0 and the first two params, each
   * narrowed to short.
   */
  public short[] bounds;
  /**
   * Three-int copy of the constructor params; getParams reads it through the static instance.
   */
  private int[] params;
  /**
   * Target of every drawing call; only the Drawable constructor sets it, so the int[] constructor
   * leaves it null.
   */
  public Graphics graphics;
  public static boolean enabled = true;
  public static GameMidlet application;
  public static GameContext gameState;
  public static Object lock = new Object();
  public static GameMidlet midlet;
  /**
   * Engine whose held-key state keyPressed and keyReleased update.
   */
  public static Engine inputState;
  public static GameCanvas canvas;
  public static long timeoutMs = 25L;
  /**
   * Instance whose params getParams returns.
   */
  public static GameSystem instance;
  /**
   * Number of pool slots that processChannel and removeFromSlots scan.
   */
  public static short slotCount;
  /**
   * Zero-length payload that openRecord uses to pad the store with empty records.
   */
  private static byte[] emptyBytes;
  /**
   * These record fields are static, so each record call relies on openRecord having just refilled
   * them for its own index.
   */
  private static RecordStore recordStore;
  /**
   * Full bytes of the current record, a chain of tagged entries.
   */
  private static byte[] recordData;
  /**
   * Offset of the matching entry's tag byte, or recordData.length when the tag is absent.
   */
  private static int recordPos;
  /**
   * Record id in the store, computed as index % 32 + 1.
   */
  private static int recordIndex;
  /**
   * Tag byte that marks the entry inside the record, computed as index / 32.
   */
  private static int recordTag;
  /**
   * True only when openRecord found an entry with the wanted tag.
   */
  private static boolean recordOk;

  static {
    short[] pairDefaults;
    (pairDefaults = new short[2])[0] = -1;
    pairDefaults[1] = 0;
    short[] rectDefaults;
    (rectDefaults = new short[4])[0] = -1;
    rectDefaults[1] = -1;
    rectDefaults[2] = -1;
    rectDefaults[3] = -1;
    // Largest of the per-type counts and 1; with all three at 16 this gives 16.
    slotCount = (short) Math.max(Math.max(Math.max(16, 16), 16), 1);
    short[] rectDefaults2;
    (rectDefaults2 = new short[4])[0] = -1;
    rectDefaults2[1] = -1;
    rectDefaults2[2] = -1;
    rectDefaults2[3] = -1;
    // Start with no record open: every position is -1 and recordOk is false.
    emptyBytes = new byte[0];
    recordStore = null;
    recordData = null;
    recordPos = -1;
    recordIndex = -1;
    recordTag = -1;
    recordOk = false;
    short[] tableDefaults;
    (tableDefaults = new short[7])[0] = -1;
    tableDefaults[1] = -1;
    tableDefaults[2] = 3;
    tableDefaults[3] = -1;
    tableDefaults[4] = -1;
    tableDefaults[5] = -1;
    tableDefaults[6] = -1;
    short[] pairDefaults2;
    (pairDefaults2 = new short[2])[0] = -1;
    pairDefaults2[1] = 0;
  }

  /**
   * The private constructor casts spec to ResourceImage, so the Drawable must be one.
   */
  public static GameSystem fromSpec(Drawable spec) {
    return new GameSystem(spec);
  }

  /**
   * The params array must hold at least three entries, and graphics stays null.
   */
  public GameSystem(int[] params) {
    initParams(params, this);
  }

  /**
   * Graphics outlines cover one pixel more than their given size, so subtracting one makes the
   * outline span exactly width by height, the same area fillOval covers.
   */
  public final void drawOval(int x, int y, int width, int height) {
    graphics.drawArc(x, y, width - 1, height - 1, 0, 360);
  }

  public final void drawLine(int x1, int y1, int x2, int y2) {
    graphics.drawLine(x1, y1, x2, y2);
  }

  /**
   * Subtracts one for the same reason as drawOval, so a 10 by 10 call outlines exactly 10 by 10
   * pixels.
   */
  public final void drawRect(int x, int y, int width, int height) {
    graphics.drawRect(x, y, width - 1, height - 1);
  }

  public final void fillOval(int x, int y, int width, int height) {
    graphics.fillArc(x, y, width, height, 0, 360);
  }

  public final void fillRect(int x, int y, int width, int height) {
    graphics.fillRect(x, y, width, height);
  }

  public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  // the transform is passed in the high 16 bits
  public final void drawRegion(Image image, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
    // Pairs with toHigh16: a transform stored as value << 16 is shifted back down before it
    // reaches Graphics.
    graphics.drawRegion(image, x, y, width, height, transform >>> 16, destX, destY, anchor);
  }

  public final int getClipHeight() {
    return graphics.getClipHeight();
  }

  public final int getClipWidth() {
    return graphics.getClipWidth();
  }

  public final int getClipX() {
    return graphics.getClipX();
  }

  public final int getClipY() {
    return graphics.getClipY();
  }

  public final void setClip(int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
  }

  public final int getColor() {
    return graphics.getColor();
  }

  public final void setColor(int color) {
    // Drops the top 8 bits so only the 24-bit RGB part is passed; for example, 0xFF00FF00 becomes
    // 0x00FF00.
    graphics.setColor(color & 0xffffff);
  }

  /**
   * Returns the array itself, so changes made by a caller alter this instance's bounds; copyBounds
   * returns a copy instead.
   */
  public final short[] getBounds() {
    return bounds;
  }

  /**
   * Uses the Drawable's origin as width and height through makeIntTriple, and draws into the
   * image's Graphics, which getGraphics provides only for a mutable image.
   */
  private GameSystem(Drawable spec) {
    initParams(makeIntTriple(spec.originX, spec.originY), this);
    graphics = ((ResourceImage) spec).image.getGraphics();
  }

  /**
   * Copies three source values into target.params and sets bounds to 0, 0, source[0], source[1];
   * each is narrowed to short, so 70000 would wrap to 4464.
   */
  private static void initParams(int[] source, GameSystem target) {
    int[] copy;
    (copy = new int[3])[0] = source[0];
    copy[1] = source[1];
    copy[2] = source[2];
    target.params = copy;
    short width = (short) source[0];
    short height = (short) source[1];
    short[] rect;
    (rect = new short[4])[0] = 0;
    rect[1] = 0;
    rect[2] = width;
    rect[3] = height;
    target.bounds = rect;
  }

  /**
   * Climbs to the kind-2 ancestor, prefetches its active player into a slot in the channel pool,
   * and then starts it. Start failures are retried up to 20 times in total through
   * painter.count.
   */
  public static void processChannel(Painter painter) {
    // The painter chain must reach a node whose value is 2; all later steps work on that node.
    for (; painter.value != 2; painter = painter.child) {}
    while (true) {
      // Rebinding through assignPlayer stops any current playback of this channel and recreates
      // the player if it was closed.
      if (painter.first != null) {
        assignPlayer(painter.first, painter);
      }
      MediaNode node;
      // Only a REALIZED player needs a pool slot; a PREFETCHED or STARTED one goes straight to the
      // start step below.
      if (getPlayerState(node = painter.second) == Player.REALIZED && (node.player != null || createPlayer(node))) {
        Painter channels = getChannels();
        // After a failed prefetch this drops to 0, so later passes skip empty slots and evict the
        // oldest occupied entry before prefetching again.
        int allowFreeSlot = 1;
        int done = 0;
        // Repeats until the player is PREFETCHED or no slot can be found; each successful slot
        // claim loops back to check the state again.
        while (done == 0) {
          try {
            synchronized (channels) {
              if (node.player.getState() != Player.PREFETCHED) {
                Painter pool = channels.sibling;
                String mimeType = node.mimeType;
                int useFreeSlot = allowFreeSlot;
                int oldestStamp = Integer.MAX_VALUE;
                int oldestIndex = -1;
                int limitReached = 0;
                MediaNode[] slots = pool.slots;
                int oldestSameStamp = Integer.MAX_VALUE;
                int oldestSameIndex = -1;
                short sameCount = 0;
                int slot;
                findSlot: {
                  // getChannels() returns the same Painter as channels while gameState.painter is
                  // unchanged, so this re-entrant lock does not block.
                  synchronized (getChannels()) {
                    // One pass takes the first free slot when allowed, counts same-type entries,
                    // and tracks both the oldest entry overall and the oldest of the same type,
                    // oldest meaning the smallest stamp in pool.ids.
                    for (int i = 0; i < slotCount; i++) {
                      if (slots[i] == null) {
                        if (useFreeSlot != 0 && limitReached == 0) {
                          slot = i;
                          break findSlot;
                        }
                      } else if (slots[i].mimeType == mimeType) {
                        sameCount++;
                      }
                      // Each of the three types is capped at 16 entries; once the count reaches
                      // 16, free slots are no longer taken and eviction is limited to that type,
                      // so with 16 MIDI players in 16 slots the oldest MIDI entry is replaced.
                      if (mimeType.equals("audio/midi")) {
                        if (sameCount == 16) {
                          limitReached = 1;
                        }
                      } else if (mimeType.equals("audio/x-wav")) {
                        if (sameCount == 16) {
                          limitReached = 1;
                        }
                      } else if (mimeType.equals("audio/amr") && sameCount == 16) {
                        limitReached = 1;
                      }
                      if (slots[i] != null && slots[i].mimeType == mimeType && pool.ids[i] < oldestSameStamp) {
                        oldestSameStamp = pool.ids[i];
                        oldestSameIndex = i;
                      }
                      // The overall oldest stops updating once the limit is reached, because that
                      // case uses oldestSameIndex instead.
                      if (pool.ids[i] < oldestStamp && limitReached == 0 && slots[i] != null) {
                        oldestStamp = pool.ids[i];
                        oldestIndex = i;
                      }
                    }
                    // too many players of this type: evict the oldest one of the same type
                    if (limitReached != 0) {
                      oldestIndex = oldestSameIndex;
                    }
                    // A victim bound to the first channel is only deallocated, so its Player
                    // object stays for later use; any other victim is closed and dropped.
                    if (oldestIndex != -1) {
                      MediaNode victim = slots[oldestIndex];
                      for (int i = 0; i <= 0; i++) {
                        if (getChannels().children[i].child.first.parent == victim) {
                          deallocatePlayer(victim);
                          slot = oldestIndex;
                          break findSlot;
                        }
                      }
                      closePlayer(victim);
                    }
                    // slot stays -1 when no candidate was found, for example when every slot is
                    // empty and free slots are disallowed, and that ends the loop.
                    slot = oldestIndex;
                  }
                }
                if (slot != -1) {
                  // prefetch runs before the node is recorded, so a throwing prefetch leaves the
                  // slot unclaimed and lands in the catch below.
                  node.player.prefetch();
                  Painter slotPool;
                  synchronized (slotPool = channels.sibling) {
                    slotPool.slots[slot] = node;
                    // Stamps come from the rising pool counter, so a smaller id means an older
                    // claim, which the eviction scan relies on.
                    slotPool.ids[slot] = slotPool.count++;
                    // Loops back to confirm the player is now PREFETCHED.
                    continue;
                  }
                }
              }
              done = 1;
            }
          } catch (Throwable e) {
            allowFreeSlot = 0;
          }
        }
      }
      // Starts only a PREFETCHED player, and only while the channels node's visible flag is false;
      // the volume is applied first so playback begins at the current level.
      try {
        synchronized (getChannels()) {
          if (getPlayerState(node) == Player.PREFETCHED) {
            getChannels();
            if (!getChannels().visible) {
              updateVolume(painter);
              if (painter.dirty) {
                painter.dirty = false;
              }
              node.player.start();
            }
          }
        }
        return;
      } catch (Throwable e) {
        if (painter.count < 20) {
          painter.count++;
          continue;
        }
        return;
      }
    }
  }

  /**
   * Maps a key code to the game's internal character code. When the keyboard task is active or
   * visible, the code is first folded to lowercase and looked up in an alternate table, so 103
   * gives 52; keys not listed there fall through to the normal mapping.
   */
  private static int mapKey(int code, Task keyboard) {
    int alternate;
    if (!keyboard.active && !keyboard.visible) {
      alternate = 0;
    } else {
      alternate = 1;
    }
    if (alternate != 0) {
      int lower = code;
      // Folds 65-90 onto 97-122 so both cases share one entry in the alternate table.
      if (code >= 65 && code <= 90) {
        lower = code - 65 + 97;
      }
      switch (lower) {
        case 39:
          return 64;
        case 44:
          return 59;
        case 46:
          return 58;
        case 63:
          return 33;
        case 97:
          return 123;
        case 98:
          return 56;
        case 99:
          return 34;
        case 100:
          return 95;
        case 101:
          return 37;
        case 102:
          return 47;
        case 103:
          return 52;
        case 104:
          return 53;
        case 105:
          return 42;
        case 106:
          return 54;
        case 107:
          return 35;
        case 108:
          return 45;
        case 109:
          return 48;
        case 110:
          return 57;
        case 111:
          return 43;
        case 114:
          return 61;
        case 115:
          return 125;
        case 116:
          return 49;
        case 117:
          return 51;
        case 118:
          return 55;
        case 120:
          return 38;
        case 121:
          return 50;
        default:
          break;
      }
    }
    // Capitals map to lowercase; for example, 65 gives 97.
    switch (code) {
      case 65:
        return 97;
      case 66:
        return 98;
      case 67:
        return 99;
      case 68:
        return 100;
      case 69:
        return 101;
      case 70:
        return 102;
      case 71:
        return 103;
      case 72:
        return 104;
      case 73:
        return 105;
      case 74:
        return 106;
      case 75:
        return 107;
      case 76:
        return 108;
      case 77:
        return 109;
      case 78:
        return 110;
      case 79:
        return 111;
      case 80:
        return 112;
      case 81:
        return 113;
      case 82:
        return 114;
      case 83:
        return 115;
      case 84:
        return 116;
      case 85:
        return 117;
      case 86:
        return 118;
      case 87:
        return 119;
      case 88:
        return 120;
      case 89:
        return 121;
      case 90:
        return 122;
      default:
        {
          // 99999 yields 31 and 99998 yields 144, the value that convertKeyCode treats as a
          // visibility toggle.
          if (code == 99999) {
            return 31;
          }
          if (code == 99998) {
            return 144;
          }
          if (code == 99999) {
            return 145;
          }
          if (code == 99999) {
            return 145;
          }
          if (code == 99999) {
            return 8;
          }
          if (code == 32) {
            return 32;
          }
          if (code == 35) {
            return 35;
          }
          if (code == 42) {
            return 42;
          }
          int result;
          // From here the mapping matches toInternalCode: digits and printable codes 32-126 pass
          // through, listed codes above that range map to internal codes, and anything else falls
          // back to game actions.
          if (code >= 48 && code <= 57) {
            result = code - 48 + 48;
          } else {
            switch (code) {
              case 0:
                result = 0;
                break;
              case 35:
                result = 35;
                break;
              case 42:
                result = 42;
                break;
              default:
                {
                  if (code >= 32 && code <= 126) {
                    result = code;
                  } else {
                    switch (code) {
                      case 8:
                        result = 10;
                        break;
                      case 9:
                        result = 32;
                        break;
                      case 13:
                        result = 31;
                        break;
                      case 128:
                        result = 15;
                        break;
                      case 163:
                        result = 16;
                        break;
                      case 165:
                        result = 17;
                        break;
                      case 192:
                        result = 18;
                        break;
                      case 194:
                        result = 19;
                        break;
                      case 196:
                        result = 29;
                        break;
                      case 199:
                        result = 20;
                        break;
                      case 200:
                        result = 21;
                        break;
                      case 201:
                        result = 22;
                        break;
                      case 202:
                        result = 23;
                        break;
                      case 203:
                        result = 24;
                        break;
                      case 206:
                        result = 25;
                        break;
                      case 207:
                        result = 26;
                        break;
                      case 209:
                        result = 30;
                        break;
                      case 212:
                        result = 27;
                        break;
                      case 214:
                        result = 28;
                        break;
                      case 220:
                        result = 127;
                        break;
                      case 224:
                        result = 128;
                        break;
                      case 226:
                        result = 129;
                        break;
                      case 228:
                        result = 130;
                        break;
                      case 231:
                        result = 132;
                        break;
                      case 232:
                        result = 131;
                        break;
                      case 233:
                        result = 133;
                        break;
                      case 234:
                        result = 134;
                        break;
                      case 235:
                        result = 135;
                        break;
                      case 238:
                        result = 136;
                        break;
                      case 239:
                        result = 137;
                        break;
                      case 241:
                        result = 140;
                        break;
                      case 244:
                        result = 138;
                        break;
                      case 246:
                        result = 139;
                        break;
                      case 252:
                        result = 141;
                        break;
                      case 8364:
                        result = 15;
                        break;
                      default:
                        result = 0;
                        break;
                    }
                  }
                  int action = result;
                  // Only an unmapped code asks the canvas for a game action, so a code the canvas
                  // reports as FIRE gives 7; a failing lookup keeps 0.
                  if (result == 0) {
                    // fall back to the canvas game actions
                    try {
                      switch (((Canvas) canvas).getGameAction(code)) {
                        case Canvas.UP:
                          action = 1;
                          break;
                        case Canvas.LEFT:
                          action = 3;
                          break;
                        case Canvas.RIGHT:
                          action = 4;
                          break;
                        case Canvas.DOWN:
                          action = 2;
                          break;
                        case Canvas.FIRE:
                          action = 7;
                          break;
                        default:
                          break;
                      }
                    } catch (Exception e) {}
                    result = action;
                  }
                  break;
                }
            }
          }
          return result;
        }
    }
  }

  /**
   * Skips along task.next to the first task whose type is not 5, then stores len bytes of data as
   * the entry for index. The entry is overwritten in place when its length is unchanged, shrunk in
   * place, or rebuilt into a larger array. Any error closes the store and returns without a
   * signal.
   */
  public static void saveRecord(int index, byte[] data, int len, Task task) {
    while (true) {
      if (task.type != 5) {
        try {
          // Creating pads the store with records up to recordIndex, so the setRecord calls below
          // have a record to write.
          openRecord(index, true);
          // getRecord gives null for a zero-length record, such as one just added as padding, so
          // the record is written as a single entry: tag, two length bytes, then the data.
          if (recordData == null) {
            (recordData = new byte[len + 3])[0] = (byte) recordTag;
            recordData[1] = (byte) (len >> 8);
            recordData[2] = (byte) len;
            System.arraycopy(data, 0, recordData, 3, len);
            recordStore.setRecord(recordIndex, recordData, 0, recordData.length);
          } else {
            int oldLen = 0;
            // oldLen stays 0 when the tag is missing, since recordPos then equals
            // recordData.length.
            if (recordPos < recordData.length) {
              oldLen = (recordData[recordPos + 1] & 0xff) << 8 | recordData[recordPos + 2] & 0xff;
            }
            // Same size: skip the 3-byte header and overwrite the data in place.
            if (oldLen == len) {
              recordPos += 3;
              System.arraycopy(data, 0, recordData, recordPos, len);
              recordStore.setRecord(recordIndex, recordData, 0, recordData.length);
            } else if (oldLen > len) {
              recordPos++;
              recordData[recordPos++] = (byte) (len >> 8);
              recordData[recordPos++] = (byte) len;
              System.arraycopy(data, 0, recordData, recordPos, len);
              System.arraycopy(recordData, recordPos + oldLen, recordData, recordPos + len, recordData.length - recordPos - oldLen);
              recordStore.setRecord(recordIndex, recordData, 0, recordData.length - oldLen + len);
            } else {
              // Growing or appending: the new size is the old size plus the difference, plus 3 for
              // a header when the tag is new, so a 20-byte record with no entry and len 5 gives
              // 28.
              int totalLen = recordData.length + len - oldLen;
              if (oldLen == 0) {
                totalLen += 3;
              }
              byte[] newData = new byte[totalLen];
              // Copies the entries before the tag, writes a new header and the data, then the
              // entries that followed the old data.
              System.arraycopy(recordData, 0, newData, 0, recordPos);
              newData[recordPos++] = (byte) recordTag;
              newData[recordPos++] = (byte) (len >> 8);
              newData[recordPos++] = (byte) len;
              System.arraycopy(data, 0, newData, recordPos, len);
              if (oldLen != 0) {
                System.arraycopy(recordData, recordPos + oldLen, newData, recordPos + len, recordData.length - (recordPos + oldLen));
              }
              recordStore.setRecord(recordIndex, newData, 0, newData.length);
            }
          }
          recordStore.closeRecordStore();
          return;
        } catch (Exception e) {
          try {
            recordStore.closeRecordStore();
          } catch (Exception closed) {}
          return;
        }
      }
      task = task.next;
    }
  }

  /**
   * Packs a command into midlet.eventQueue as a long unless the midlet is pending resume or
   * suspended; type 6 is accepted even then. Type 5 sets pendingResume, stops any vibration when
   * enabled, and empties the queue before adding itself. Commands beyond the per-type limit are
   * dropped: 5 entries for types 1 and 9, 8 for types 5 and 6, and 6 for the rest.
   */
  public static void queueCommand(short type, short arg1, short arg2, GameMidlet midlet) {
    if (!midlet.pendingResume && !midlet.suspended || type == 6) {
      switch (type) {
        case 5:
          {
            midlet.pendingResume = true;
            getChannels();
            getChannels();
            getChannels();
            vibrate(0, getVibration().data);
            synchronized (midlet.eventQueue) {
              midlet.queueSize = 0;
              break;
            }
          }
        case 6:
          {
            getChannels();
            break;
          }
        default:
          break;
      }
      int accept = 1;
      synchronized (midlet.eventQueue) {
        switch (type) {
          case 1:
          case 9:
            if (midlet.queueSize >= 5) {
              accept = 0;
            }
            break;
          case 5:
          case 6:
            if (midlet.queueSize >= 8) {
              accept = 0;
            }
            break;
          default:
            if (midlet.queueSize >= 6) {
              accept = 0;
            }
            break;
        }
        // For example, type 2, arg1 3 and arg2 4 pack to 0x0002000300040000; the masks keep a
        // negative argument from spilling into the higher fields.
        if (accept != 0) {
          // type in bits 48-63, first argument in 32-47, second in 16-31
          midlet.eventQueue[midlet.queueSize++] = (long) type << 48 | (long) arg1 << 32 & 0xffff00000000L
              | (long) arg2 << 16 & 0xffff0000L;
        }
      }
      return;
    }
  }

  /**
   * Turns a raw key code into the key id that updateKeyTree uses. Fixed device codes map to small
   * ids, for example -6 gives 13; 144 and 145 toggle the keyboard's visible and alive flags on
   * press; other codes go through mapKey. While alive is set, lowercase results 97-122 come out as
   * capitals.
   */
  private static int convertKeyCode(int code, boolean release) {
    if (code == -9996) {
      return 1;
    }
    if (code == -9997) {
      return 2;
    }
    if (code == -9998) {
      return 3;
    }
    if (code == -9999) {
      return 4;
    }
    if (code == 99999) {
      return 9;
    }
    if (code == -8) {
      return 10;
    }
    if (code == 42) {
      return 42;
    }
    if (code == 35) {
      return 35;
    }
    if (code == 9999) {
      return 7;
    }
    if (code == -6) {
      return 13;
    }
    if (code == -7) {
      return 14;
    }
    GameContext state;
    // Creates the keyboard task on first use, as getKeyboard does.
    if ((state = gameState).background == null) {
      state.background = new Task(4);
    }
    Task keyboard = state.background;
    int mapped;
    // The flag flips only on press, so a press and its release toggle it once.
    if ((mapped = mapKey(code, keyboard)) != 0 && 144 == mapped && !release) {
      boolean toggled;
      if (!keyboard.visible) {
        toggled = true;
      } else {
        toggled = false;
      }
      keyboard.visible = toggled;
    }
    if (mapped != 0 && 145 == mapped && !release) {
      boolean toggled;
      if (!keyboard.alive) {
        toggled = true;
      } else {
        toggled = false;
      }
      keyboard.alive = toggled;
    }
    // mapKey runs again because the toggle may have changed which table applies.
    int remapped = mapKey(code, keyboard);
    int result;
    if (keyboard.alive) {
      result = remapped;
      if (remapped >= 97 && result <= 122) {
        // Clearing bit 0x20 capitalizes; for example, 97 becomes 65.
        result &= ~0x20;
      }
    } else {
      result = remapped;
    }
    if (result != 0) {
      return result;
    }
    if (code == 99999) {
      return 0;
    }
    if (code == 99999) {
      return 0;
    }
    if (code == 99999) {
      return 0;
    }
    if (code == 99999) {
      return 0;
    }
    if (code == 99999) {
      return 0;
    }
    if (code == 99999) {
      return 0;
    }
    return 0;
  }

  /**
   * Maps a character code to the game's internal code. Digits and printable codes 32-126 keep
   * their value, and the listed codes outside that range map to reserved internal values.
   * toExternalCode maps most of those back.
   */
  public static int toInternalCode(int code) {
    if (code >= 48 && code <= 57) {
      return code - 48 + 48;
    }
    switch (code) {
      case 0:
        return 0;
      case 35:
        return 35;
      case 42:
        return 42;
      default:
        {
          int result;
          if (code >= 32 && code <= 126) {
            result = code;
          } else {
            switch (code) {
              case 8:
                result = 10;
                break;
              case 9:
                result = 32;
                break;
              case 13:
                result = 31;
                break;
              case 128:
                result = 15;
                break;
              case 163:
                result = 16;
                break;
              case 165:
                result = 17;
                break;
              case 192:
                result = 18;
                break;
              case 194:
                result = 19;
                break;
              case 196:
                result = 29;
                break;
              case 199:
                result = 20;
                break;
              case 200:
                result = 21;
                break;
              case 201:
                result = 22;
                break;
              case 202:
                result = 23;
                break;
              case 203:
                result = 24;
                break;
              case 206:
                result = 25;
                break;
              case 207:
                result = 26;
                break;
              case 209:
                result = 30;
                break;
              case 212:
                result = 27;
                break;
              case 214:
                result = 28;
                break;
              case 220:
                result = 127;
                break;
              case 224:
                result = 128;
                break;
              case 226:
                result = 129;
                break;
              case 228:
                result = 130;
                break;
              case 231:
                result = 132;
                break;
              case 232:
                result = 131;
                break;
              case 233:
                result = 133;
                break;
              case 234:
                result = 134;
                break;
              case 235:
                result = 135;
                break;
              case 238:
                result = 136;
                break;
              case 239:
                result = 137;
                break;
              case 241:
                result = 140;
                break;
              case 244:
                result = 138;
                break;
              case 246:
                result = 139;
                break;
              case 252:
                result = 141;
                break;
              case 8364:
                result = 15;
                break;
              default:
                result = 0;
                break;
            }
          }
          // An unmapped code falls back to the canvas game action: UP gives 1, DOWN 2, LEFT 3,
          // RIGHT 4 and FIRE 7; any other result stays 0.
          int action = result;
          if (result != 0) {
            return result;
          }
          try {
            switch (((Canvas) canvas).getGameAction(code)) {
              case Canvas.UP:
                action = 1;
                break;
              case Canvas.LEFT:
                action = 3;
                break;
              case Canvas.RIGHT:
                action = 4;
                break;
              case Canvas.DOWN:
                action = 2;
                break;
              case Canvas.FIRE:
                action = 7;
                break;
              default:
                break;
            }
          } catch (Exception e) {}
          return action;
        }
    }
  }

  /**
   * Tracks one held key per group in engine.scratchB and reports changes to the listener. Pressing
   * a key in a group releases the key already held there first. Keys 11 and 12 change the volume,
   * and 144 and 145 are consumed by convertKeyCode.
   */
  public static final void updateKeyTree(int key, boolean release, Engine engine) {
    while (true) {
      switch (key) {
        case 0:
          return;
        case 11:
          {
            Painter channels;
            // Key 11 raises the channel volume by 51 and key 12 lowers it, only on press;
            // setVolume clamps to 0-255, so five steps go from 0 to 255.
            if (!release && (channels = gameState.painter) != null) {
              setVolume((short) (channels.depth + 51), channels);
            }
            return;
          }
        case 12:
          {
            Painter channels;
            if (!release && (channels = gameState.painter) != null) {
              setVolume((short) (channels.depth - 51), channels);
            }
            return;
          }
        case 144:
        case 145:
          return;
        default:
          {
            // scratchA serves as both a binding table and a group table: a nonzero scratchA[key]
            // redirects the key, and scratchA of the resolved key gives its group slot in
            // scratchB.
            int resolved = key;
            if (engine.scratchA[key] != 0) {
              resolved = engine.scratchA[key];
            }
            short group = engine.scratchA[resolved];
            short holder = engine.scratchB[group];
            // A release that matches the held key clears the group and reports the resolved key as
            // up.
            if (release) {
              if (holder == key) {
                engine.scratchB[group] = 0;
                if (engine.stateIndex == key) {
                  engine.stateIndex = 0;
                }
                ((KeyCanvas) engine).scene.handleKeyEvent(resolved, false);
                return;
              }
              // When engine.ready is set, releasing some other key in the group becomes a release
              // of the key held there.
              if (engine.ready) {
                release = true;
                key = holder;
                continue;
              }
            } else if (holder != 0) {
              // In a nonzero group, pressing a key that resolves to the same id as the held one is
              // ignored; otherwise the held key is released first.
              if (group != 0) {
                short other = holder;
                if (engine.scratchA[holder] != 0) {
                  other = engine.scratchA[holder];
                }
                if (other == resolved) {
                  return;
                }
              }
              updateKeyTree(holder, true, engine);
              // When engine.ready is false the loop retries the press, which then finds the group
              // cleared and records the new key.
              if (!engine.ready) {
                release = false;
                continue;
              }
            } else {
              // Records the key and marks it as the last pressed, so keyPressed skips repeats, and
              // resets engine.slot to Integer.MAX_VALUE.
              engine.scratchB[group] = (short) key;
              engine.stateIndex = key;
              engine.slot = Integer.MAX_VALUE;
              ((KeyCanvas) engine).scene.handleKeyEvent(resolved, true);
            }
            return;
          }
      }
    }
  }

  // Each record holds entries of [tag][length high][length low][data]; 32 tags share one record.
  private static void openRecord(int index, boolean create) {
    try {
      recordOk = true;
      // For example, index 70 gives record 7 and tag 2, and index 6 shares that record under tag
      // 0.
      recordIndex = index % 32 + 1;
      recordTag = (byte) (index / 32);
      recordStore = RecordStore.openRecordStore("DataStore", true);
      recordPos = 0;
      if (create) {
        // Pads with empty records until getNumRecords reaches recordIndex.
        for (int i = recordStore.getNumRecords() + 1; i <= recordIndex; i++) {
          recordStore.addRecord(emptyBytes, 0, 0);
        }
      } else if (recordStore.getNumRecords() < recordIndex) {
        recordOk = false;
        return;
      }
      if ((recordData = recordStore.getRecord(recordIndex)) == null) {
        recordOk = false;
        return;
      }
      // Walks the entries by adding 3 plus each entry's length, so entries with 4 and 2 data bytes
      // place the tags at 0, 7 and 12.
      while (recordPos < recordData.length && recordData[recordPos] != recordTag) {
        recordPos = (recordPos += (recordData[recordPos + 1] & 0xff) << 8 | recordData[recordPos + 2] & 0xff) + 3;
      }
      boolean found;
      if (recordPos < recordData.length) {
        found = true;
      } else {
        found = false;
      }
      // recordPos ends either at the matched tag or at the end of the data.
      recordOk = found;
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Binds node to the channel's value-2 ancestor and stores node.parent in second as the node that
   * owns the player. Playback that is running, or paused while the scene is hidden, is stopped
   * first. Rebinding the same node while its player exists returns early, and an old player that
   * is not prefetched is closed. The loop flag kept in visible is applied again to the new player.
   */
  public static void assignPlayer(MediaNode node, Painter painter) {
    for (; painter.value != 2; painter = painter.child) {}
    synchronized (getChannels()) {
      if (painter.second != null) {
        if (isPlaying(painter) || isPaused(painter) && !gameState.scene.isVisible) {
          stopPlayback(painter);
        }
        if (painter.first == node && painter.second.player != null) {
          return;
        }
        if (getPlayerState(painter.second) != Player.PREFETCHED && painter.second.player != null) {
          closePlayer(painter.second);
        }
      }
      // count is the start-retry counter that processChannel uses, reset for the new binding.
      painter.first = node;
      painter.count = 0;
      if (painter.first != null) {
        MediaNode target = node.parent;
        painter.second = target;
        if (target.player == null) {
          createPlayer(target);
        }
        setLooping(painter.visible, painter);
      } else {
        painter.second = null;
      }
      return;
    }
  }

  /**
   * Reads a bundled resource, with '/' prefixed to the name, byte by byte into a growing ByteList
   * and returns a trimmed copy. The name must exist, because getResourceAsStream returns null
   * otherwise.
   */
  public static byte[] readResource(String filename) {
    String fullName = new StringBuffer().append("/").append(filename).toString();
    InputStream is = System.out.getClass().getResourceAsStream(fullName);
    ByteList buffer = new ByteList();
    int read;
    try {
      read = is.read();
    } catch (IOException e) {
      read = -1;
    }
    while (read != -1) {
      byte value = (byte) read;
      int position;
      int needed;
      int capacity = needed = (position = buffer.count) + 1;
      int length;
      if (buffer.data == null) {
        length = 0;
      } else {
        length = buffer.data.length;
      }
      // Grows by at least growBy bytes; with growBy 16 and 16 bytes held, the next byte allocates
      // 32.
      if (length < needed) {
        if (needed - length < buffer.growBy) {
          capacity = length + buffer.growBy;
        }
        byte[] grown = new byte[capacity];
        for (int i = 0; i < buffer.count; i++) {
          grown[i] = buffer.data[i];
        }
        buffer.data = grown;
      }
      buffer.data[position] = value;
      buffer.count = needed;
      try {
        read = is.read();
      } catch (IOException e) {
        read = -1;
      }
    }
    try {
      is.close();
    } catch (IOException e) {
    }
    byte[] extractedBytes = new byte[buffer.count];
    for (int i = 0; i < buffer.count; i++) {
      extractedBytes[i] = buffer.data[i];
    }
    return extractedBytes;
  }

  /**
   * Reads url as zero-terminated text and, unless it is empty, passes it to exit as the platform
   * request, which also destroys the midlet. Returns true once exit returns without throwing.
   */
  public static final boolean launchBrowserUrl(ShortArrayKey url) {
    int empty;
    if (url.values[0] == 0) {
      empty = 1;
    } else {
      empty = 0;
    }
    boolean result;
    if (empty != 0) {
      result = false;
    } else {
      String urlText = toJavaString(url);
      GameMidlet midlet = GameSystem.midlet;
      boolean ok = false;
      ShortArrayKey enabledKey = fromString("Browser-Launch-Enabled");
      StateHolder holder = new StateHolder();
      String enabledName = toJavaString(enabledKey);
      ShortArrayKey holderText = holder.state;
      ShortArrayKey property = fromString(readAppProperty(enabledName));
      setShortText(property.values, shortLength(property.values), holderText);
      toJavaString(holder.state);
      try {
        // needsRepaint and appTitle are how exit learns to call platformRequest with the url.
        midlet.needsRepaint = true;
        midlet.appTitle = urlText;
        exit(midlet);
        ok = true;
      } catch (Throwable e) {}
      result = ok;
    }
    return result;
  }

  /**
   * Stops the channel's player if it is started and marks the channel paused through dirty. It
   * then deallocates and closes the player, which also frees its pool slot.
   */
  public static void stopPlayback(Painter painter) {
    for (; painter.value != 2; painter = painter.child) {}
    MediaNode node;
    if ((node = painter.second) != null && node.player != null) {
      node.mimeType.equals("audio/x-wav");
      node.mimeType.equals("audio/midi");
      node.mimeType.equals("audio/amr");
      try {
        synchronized (getChannels()) {
          if (isPlaying(painter)) {
            painter.second.player.stop();
            painter.dirty = true;
          }
        }
      } catch (Throwable e) {}
      deallocatePlayer(node);
      closePlayer(node);
    }
  }

  /**
   * Copies the entry for index and returns its length, or -1 when it is absent or an error occurs.
   * The bytes land in data only when data.length equals the stored length, so callers size data
   * with readRecordLength first.
   */
  public static final int readRecord(int index, byte[] data) {
    byte[] target = data;
    int length = -1;
    try {
      openRecord(index, false);
      if (recordOk) {
        length = (recordData[recordPos + 1] & 0xff) << 8 | recordData[recordPos + 2] & 0xff;
        if (data.length != length) {
          target = new byte[length];
        }
        System.arraycopy(recordData, recordPos + 3, target, 0, length);
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {}
    return length;
  }

  /**
   * True only when the channel's player exists and is STARTED, read under the channels lock.
   */
  public static boolean isPlaying(Painter painter) {
    for (; painter.value != 2; painter = painter.child) {}
    MediaNode node;
    boolean playing;
    if ((node = painter.second) != null && node.player != null) {
      synchronized (getChannels()) {
        if (node != null && getPlayerState(node) == Player.STARTED) {
          playing = true;
        } else {
          playing = false;
        }
      }
    } else {
      playing = false;
    }
    return playing;
  }

  /**
   * Printable codes pass through and the reserved internal codes return their character code; for
   * example, 31 gives 13, and unknown codes give 0.
   */
  public static int toExternalCode(int code) {
    if (code >= 32 && code <= 126) {
      return code;
    }
    switch (code) {
      case 10:
        return 8;
      case 15:
        return 128;
      case 16:
        return 163;
      case 17:
        return 165;
      case 18:
        return 192;
      case 19:
        return 194;
      case 20:
        return 199;
      case 21:
        return 200;
      case 22:
        return 201;
      case 23:
        return 202;
      case 24:
        return 203;
      case 25:
        return 206;
      case 26:
        return 207;
      case 27:
        return 212;
      case 28:
        return 214;
      case 29:
        return 196;
      case 30:
        return 209;
      case 31:
        return 13;
      case 127:
        return 220;
      case 128:
        return 224;
      case 129:
        return 226;
      case 130:
        return 228;
      case 131:
        return 232;
      case 132:
        return 231;
      case 133:
        return 233;
      case 134:
        return 234;
      case 135:
        return 235;
      case 136:
        return 238;
      case 137:
        return 239;
      case 138:
        return 244;
      case 139:
        return 246;
      case 140:
        return 241;
      case 141:
        return 252;
      default:
        return 0;
    }
  }

  /**
   * Stores the flag on the channel even when there is no player, so assignPlayer can apply it
   * later; -1 loops forever and 1 plays once. Errors from setLoopCount, such as on a started
   * player, are ignored.
   */
  public static void setLooping(boolean looping, Painter painter) {
    for (; painter.value != 2; painter = painter.child) {}
    synchronized (getChannels()) {
      painter.visible = looping;
      if (painter.second != null && painter.second.player != null) {
        try {
          Player player = painter.second.player;
          int loopCount;
          if (looping) {
            loopCount = -1;
          } else {
            loopCount = 1;
          }
          player.setLoopCount(loopCount);
        } catch (Exception e) {}
      }
    }
  }

  /**
   * Skips tasks of type 5 as saveRecord does, then returns the stored length for index, or -1.
   */
  public static int readRecordLength(int index, Task task) {
    while (true) {
      if (task.type != 5) {
        int length = -1;
        try {
          openRecord(index, false);
          if (recordOk) {
            length = (recordData[recordPos + 1] & 0xff) << 8 | recordData[recordPos + 2] & 0xff;
          }
          recordStore.closeRecordStore();
        } catch (Exception e) {}
        return length;
      }
      task = task.next;
    }
  }

  /**
   * Replaces dst.values with a zero-terminated copy of up to len shorts from src, stopping after a
   * zero; the result always has length len + 1, so {72, 0} with len 5 gives six shorts. Passing
   * dst's own array does nothing.
   */
  public static final void setShortText(short[] src, int len, ShortArrayKey dst) {
    if (dst.values == src) {
      return;
    }
    dst.values = null;
    dst.values = new short[len + 1];
    short[] d = dst.values;
    for (int i = 0; i < len; i++) {
      d[i] = src[i];
      if (src[i] == 0) {
        break;
      }
    }
    dst.values[dst.values.length - 1] = 0;
  }

  /**
   * Builds and realizes a Player from the child's bytes with the node's MIME type. On any failure
   * the partial player is closed and the field reset to null, so the return value tells whether
   * node.player can be used.
   */
  private static boolean createPlayer(MediaNode node) {
    try {
      synchronized (getChannels()) {
        node.player = Manager.createPlayer(new ByteArrayInputStream(node.child.data), node.mimeType);
        node.player.realize();
      }
    } catch (Throwable e) {
      if (node.player != null) {
        node.player.close();
      }
      node.player = null;
    }
    boolean created;
    if (node.player != null) {
      created = true;
    } else {
      created = false;
    }
    return created;
  }

  /**
   * Marks the midlet destroyed and stops the first channel's playback. It then runs any pending
   * platformRequest for appTitle before notifyDestroyed. Setting destroyed first stops
   * startIfReady from queueing a resume.
   */
  public static void exit(GameMidlet midlet) {
    midlet.destroyed = true;
    Painter channels = getChannels();
    synchronized (getChannels()) {
      for (int i = 0; i <= 0; i++) {
        stopPlayback(channels.children[0].child);
      }
    }
    System.gc();
    if (midlet.needsRepaint) {
      try {
        ((MIDlet) midlet).platformRequest(midlet.appTitle);
      } catch (Exception e) {}
    }
    ((MIDlet) midlet).notifyDestroyed();
  }

  /**
   * The level is painter.depth times the global channel volume, both 0 to 255, scaled to 0 to 100
   * through >> 16. For example, 255 * 255 * 100 >> 16 gives 99.
   */
  private static void updateVolume(Painter painter) {
    try {
      synchronized (getChannels()) {
        VolumeControl volControl;
        // VolumeControl is optional, so a player without one keeps its level.
        if (painter.second != null
            && (volControl = (VolumeControl) ((Controllable) painter.second.player).getControl("VolumeControl")) != null) {
          getChannels();
          volControl.setLevel(100 * painter.depth * gameState.painter.alpha >> 16);
        }
      }
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Frees the pool slot before closing, so the pool does not keep a closed player; close errors
   * are ignored and the field is cleared either way.
   */
  private static void closePlayer(MediaNode node) {
    if (node.player == null) {
      return;
    }
    synchronized (getChannels()) {
      removeFromSlots(node, getChannels().sibling);
      try {
        node.player.close();
      } catch (Exception e) {}
      node.player = null;
    }
  }

  /**
   * Returns a new four-element rectangle, unlike getBounds, which shares its array.
   */
  public static short[] copyBounds(short[] source) {
    short[] copy;
    (copy = new short[4])[0] = source[0];
    copy[1] = source[1];
    copy[2] = source[2];
    copy[3] = source[3];
    return copy;
  }

  /**
   * Clamps to 0-255, so 280 becomes 255, stores the value as both depth and alpha, and pushes the
   * new level to the first channel.
   */
  private static void setVolume(short volume, Painter painter) {
    if (volume > 255) {
      volume = 255;
    }
    if (volume < 0) {
      volume = 0;
    }
    painter.depth = volume;
    painter.alpha = painter.depth;
    for (int i = 0; i <= 0; i++) {
      updateVolume(painter.children[0].child);
    }
  }

  /**
   * Records the first call time in pausedAt when it is unset (-1). Then queues command 5 unless
   * the midlet is already pending resume, suspended, startable or destroyed.
   */
  public static void startIfReady(GameMidlet midlet) {
    long now = System.currentTimeMillis();
    if (midlet.pausedAt == -1L) {
      midlet.pausedAt = now;
    }
    if (!midlet.pendingResume && !midlet.suspended && !midlet.canStart && !midlet.destroyed) {
      queueCommand((short) 5, (short) 0, (short) 0, midlet);
    }
  }

  /**
   * Clears only the first slot that holds node.
   */
  private static void removeFromSlots(MediaNode node, Painter pool) {
    synchronized (pool) {
      for (int i = 0; i < slotCount; i++) {
        if (pool.slots[i] == node) {
          pool.slots[i] = null;
          break;
        }
      }
      return;
    }
  }

  /**
   * Converts the shorts before the first zero into chars.
   */
  public static String toJavaString(ShortArrayKey key) {
    int size = shortLength(key.values);
    int offset = 0;
    char[] chars = new char[size];
    for (int i = 0; i < size; i++) {
      int current = offset;
      offset++;
      chars[i] = (char) key.values[current];
    }
    return new String(chars);
  }

  /**
   * Releases the pool slot and the player's prefetched resources, leaving it REALIZED for a later
   * prefetch; any error, including a null player, is swallowed.
   */
  private static void deallocatePlayer(MediaNode node) {
    try {
      synchronized (getChannels()) {
        removeFromSlots(node, getChannels().sibling);
        node.player.deallocate();
      }
      return;
    } catch (Throwable e) {
      return;
    }
  }

  /**
   * Searches values between low and high inclusive, reading each as unsigned 16-bit; a smaller key
   * recurses into the lower half and a larger one moves low past mid. values must be sorted
   * ascending in that unsigned order; for {3, 7, 9} and key 7 the first mid is 1 and matches.
   */
  public static final int binarySearch(short[] values, int key, int low, int high, int notFound, TextMap table) {
    int mid;
    for (; low <= high; low = mid + 1) {
      mid = low + high >> 1;
      int value = values[mid] & 0xffff;
      if (key == value) {
        return mid;
      }
      if (key < value) {
        return binarySearch(values, key, low, mid - 1, notFound, table);
      }
    }
    return notFound;
  }

  public static final short getVolume(Painter painter) {
    return painter.depth;
  }

  /**
   * Copies each char into a short array with a zero terminator, so "ab" gives {97, 98, 0}.
   */
  public static ShortArrayKey fromString(String text) {
    char[] chars;
    short[] values = new short[(chars = text.toCharArray()).length + 1];
    for (int i = 0; i < chars.length; i++) {
      values[i] = (short) chars[i];
    }
    values[values.length - 1] = 0;
    return new ShortArrayKey(values);
  }

  /**
   * Returns 0 when there is no player, which matches none of the Player state constants.
   */
  private static int getPlayerState(MediaNode node) {
    int state = 0;
    synchronized (getChannels()) {
      if (node.player != null) {
        state = node.player.getState();
      }
    }
    return state;
  }

  public static String getAppProperty(String name) {
    new StateHolder();
    return readAppProperty(name);
  }

  /**
   * Vibrates only when node.enabled is set; a time of 0 stops any vibration.
   */
  private static void vibrate(int time, TaskData node) {
    if (node.enabled) {
      Display.getDisplay(gameState.midlet).vibrate(time);
      System.currentTimeMillis();
    }
  }

  /**
   * dirty is set by stopPlayback and cleared when processChannel starts the channel again.
   */
  private static boolean isPaused(Painter painter) {
    boolean paused;
    synchronized (getChannels()) {
      paused = painter.dirty;
    }
    return paused;
  }

  /**
   * Builds {a, b, 24}.
   */
  public static int[] makeIntTriple(int a, int b) {
    int[] triple;
    (triple = new int[3])[0] = a;
    triple[1] = b;
    triple[2] = 24;
    return triple;
  }

  /**
   * Clears all 149 held-key slots so no group holds a key, and forgets the last pressed key;
   * scratchB must hold at least 149 entries.
   */
  public static final void clearKeys(Engine engine) {
    short[] pressed = engine.scratchB;
    for (int i = 0; i < 149; i++) {
      pressed[i] = 0;
    }
    engine.stateIndex = 0;
  }

  public static PointerState getResources() {
    GameContext state;
    if ((state = gameState).pointer == null) {
      state.pointer = new PointerState();
    }
    return state.pointer;
  }

  /**
   * Ignores repeats of the key already recorded as last pressed, so holding a key sends one press.
   */
  public static final void keyPressed(int code) {
    int key = convertKeyCode(code, false);
    if (inputState.stateIndex != key) {
      updateKeyTree(key, false, inputState);
    }
  }

  /**
   * Reads a big-endian short; bytes 0x01 and 0x02 give 258.
   */
  public static short readShort(byte[] data, int offset) {
    return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
  }

  public static Task getVibration() {
    if (gameState.hud == null) {
      gameState.hud = new Task(0);
    }
    return gameState.hud;
  }

  /**
   * Lazily creates the shared channels Painter, whose monitor guards most player state changes in
   * this class.
   */
  public static Painter getChannels() {
    if (gameState.painter == null) {
      gameState.painter = new Painter(1);
    }
    return gameState.painter;
  }

  /**
   * Falls back to the literal text NULL, so callers never receive null.
   */
  private static String readAppProperty(String name) {
    String value = null;
    try {
      value = ((MIDlet) midlet).getAppProperty(name);
    } catch (Exception e) {}
    if (value == null) {
      value = "NULL";
    }
    return value;
  }

  public static TextMap getKeyTable() {
    return ((KeyCanvas) gameState.scene).textMap;
  }

  public static Task getStorage() {
    GameContext state;
    if ((state = gameState).overlay == null) {
      state.overlay = new Task(5);
    }
    return state.overlay;
  }

  public static Task getKeyboard() {
    GameContext state;
    if ((state = gameState).background == null) {
      state.background = new Task(4);
    }
    return state.background;
  }

  /**
   * Clears held keys first, so no group still holds a key bound under the old mapping, then
   * redirects keyCode to mappedKeyCode.
   */
  public static final void setKeyBindingSystem(int keyCode, int mappedKeyCode, Engine engine) {
    clearKeys(engine);
    engine.scratchA[keyCode] = (short) mappedKeyCode;
  }

  /**
   * Flags the scene dirty, then exits the midlet.
   */
  public static void shutdown() {
    Engine engine;
    if (!(engine = gameState.scene).isDirty) {
      engine.isDirty = true;
    }
    exit(midlet);
  }

  /**
   * Releases always go through, even for id 0, which updateKeyTree ignores.
   */
  public static final void keyReleased(int code) {
    updateKeyTree(convertKeyCode(code, true), true, inputState);
  }

  public static SoundState getServices() {
    GameContext state;
    if ((state = gameState).ticker == null) {
      state.ticker = new SoundState();
    }
    return state.ticker;
  }

  public static void copyShorts(short[] src, short[] dst, int len) {
    System.arraycopy(src, 0, dst, 0, len);
  }

  /**
   * Counts the shorts before the first zero, so values must contain a zero terminator.
   */
  public static int shortLength(short[] values) {
    int i;
    for (i = 0; values[i] != 0; i++) {}
    return i;
  }

  /**
   * Copies len bytes from src, starting at offset, into the start of dst; the destination is the
   * first argument.
   */
  public static void copyBytes(byte[] dst, byte[] src, int offset, int len) {
    System.arraycopy(src, offset, dst, 0, len);
  }

  /**
   * Vibrates for 400 ms when the task's data allows it.
   */
  public static final void buzz(Task task) {
    vibrate(400, task.data);
  }

  public static final Painter getFirstChannel(Painter painter) {
    return painter.children[0];
  }

  public static ShortArrayKey wrapShortText(short[] values) {
    return new ShortArrayKey(values);
  }

  /**
   * On the keyboard task, setting active makes mapKey use its alternate table.
   */
  public static final void markKeyMapDirty(Task keyMap) {
    keyMap.active = true;
  }

  public static final int getSecondParam(int[] params) {
    return params[1];
  }

  public static final int getFirstParam(int[] params) {
    return params[0];
  }

  public static short[] getShorts(ShortArrayKey key) {
    return key.values;
  }

  /**
   * Reads the private params of the static instance.
   */
  public static int[] getParams() {
    return instance.params;
  }

  public static KeyCanvas getKeyCanvas() {
    return (KeyCanvas) gameState.scene;
  }

  /**
   * Counterpart of drawRegion's >>> 16; for example, 2 becomes 131072.
   */
  public static int toHigh16(int value) {
    return value << 16;
  }

  public static long currentTimeMs() {
    return System.currentTimeMillis();
  }
}
