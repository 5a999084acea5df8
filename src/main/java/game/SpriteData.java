/*
 * Loads and caches sprite layouts read from two packed resource files. Each layout holds groups of
 * offset parts drawn from a SpriteSheet, and frames that list their groups and bounds. Ids 0..89
 * index three parallel static arrays: the cached object, a load state in which 1 locks the id, and
 * the sheet resource id. load() fills an entry, draw() renders one group of a frame, and the two
 * unlock sweeps reset or dispose unlocked ids before releasing sheets.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteData {
  private static SpriteData[] cache = new SpriteData[90];
  private short groupCount;
  private short[] groupSizes;
  /**
   * Per group, the sheet part index of each entry; draw() reads it unsigned with & 255.
   */
  private byte[][] partIndex;
  private byte[][] partDx;
  private byte[][] partDy;
  private short frameCount;
  private short[] framePartCounts;
  private short[][] frameParts;
  public byte[] frameLeft;
  public byte[] frameRight;
  public byte[] frameTop;
  public byte[] frameBottom;
  public short boxLeft;
  public short boxRight;
  public short boxTop;
  public short boxBottom;
  private short resourceId;
  private SpriteSheet renderer;
  /**
   * 1 marks a locked id: setLoadState() never overwrites it and both unlock sweeps skip it.
   */
  private static int[] loadStates = new int[90];

  /**
   * Sheet resource id per id, set to -1 by evictUnlocked().
   */
  private static int[] loadKeys = new int[90];

  private SpriteData() {
  }

  public final short getFrameCount() {
    return this.frameCount;
  }

  public final short getPartCount(int f) {
    return this.framePartCounts[f];
  }

  /**
   * The low 16 bits of f pick the frame and pic picks one of its groups, after which both
   * parameters are reused as loop temporaries. The flip bits also go to the sheet with each part
   * index; e.g. f = 0x80000002 draws frame 2 with every dx negated.
   */
  public final void draw(Graphics g, int x, int y, int f, int pic, int palette, int mode) {
    // bit 31 mirrors the x offsets, bit 30 mirrors the y offsets
    int flipX = f & 0x80000000;
    int flipY = f & 0x40000000;
    f &= 65535;
    int part = this.frameParts[f][pic];
    int n = this.groupSizes[part];

    for (int i = 0; i < n; i++) {
      pic = this.partIndex[part][i] & 255;
      f = this.partDx[part][i];
      if (flipX != 0) {
        f = -f;
      }

      int p = this.partDy[part][i];
      if (flipY != 0) {
        p = -p;
      }

      this.renderer.draw(g, x + f, y + p, pic | flipX | flipY, palette, mode);
    }

  }

  /**
   * Only the bookkeeping is reset; cached objects stay, so get() still returns them.
   */
  public static final void evictUnlocked() {
    for(int i = 0; i < loadStates.length; ++i) {
      if (loadStates[i] != 1) {
        loadStates[i] = 0;
        loadKeys[i] = -1;
      }
    }

    SpriteSheet.releaseUnlocked();
  }

  public static final void freeUnlocked() {
    for(int i = 0; i < loadStates.length; ++i) {
      if (loadStates[i] != 1 && cache[i] != null) {
        cache[i].dispose();
        cache[i] = null;
        loadStates[i] = 0;
      }
    }

    SpriteSheet.releaseAll();
  }

  /**
   * Leaves the object unusable for draw(), and a second call throws NullPointerException because
   * frameParts is already null.
   */
  public final void dispose() {
    this.frameLeft = null;
    this.frameRight = null;
    this.frameTop = null;
    this.frameBottom = null;

    for(int i = 0; i < this.frameParts.length; ++i) {
      this.frameParts[i] = null;
    }

    this.frameParts = null;

    for(int i = 0; i < this.partIndex.length; ++i) {
      this.partIndex[i] = null;
      this.partDx[i] = null;
      this.partDy[i] = null;
    }

    this.partIndex = null;
    this.partDx = null;
    this.partDy = null;
    this.groupSizes = null;
    this.framePartCounts = null;
    this.renderer = null;
  }

  public static final SpriteData get(int id) {
    return cache[id];
  }

  /**
   * State 1 is sticky: once set, later calls cannot change it.
   */
  public static final void setLoadState(int id, int state) {
    if (loadStates[id] != 1) {
      loadStates[id] = state;
    }

  }

  /**
   * A cached id only refreshes its state and touches its sheet. Otherwise the record is parsed in
   * this order: a skipped byte, the sheet id byte, the group count, each group's size and its
   * part, dx and dy byte triples, then the frame count. Each frame follows with four bound bytes,
   * a part count and its part bytes, and four box shorts end the record. Any exception, or a sheet
   * that fails to load, returns null without caching.
   */
  public static final SpriteData load(int id, int state) {
    if (cache[id] != null) {
      setLoadState(id, state);
      loadKeys[id] = cache[id].resourceId;
      SpriteSheet.touch(loadKeys[id], state);
      return cache[id];
    } else {
      SpriteData spr = new SpriteData();

      try {
        DataInputStream in;
        // Ids 0..49 read the first file at index id, and larger ids read the second at index id -
        // 50.
        if (id < 50) {
          in = GameMIDlet.openResource("/res/a0.bin", id);
        } else {
          in = GameMIDlet.openResource("/res/a1.bin", id - 50);
        }

        GameMIDlet.readByte(in);
        spr.resourceId = GameMIDlet.readByte(in);
        loadKeys[id] = spr.resourceId;
        spr.groupCount = GameMIDlet.readShort(in);
        spr.groupSizes = new short[spr.groupCount];
        spr.partIndex = new byte[spr.groupCount][];
        spr.partDx = new byte[spr.groupCount][];
        spr.partDy = new byte[spr.groupCount][];

        for(int i = 0; i < spr.groupCount; ++i) {
          spr.groupSizes[i] = GameMIDlet.readShort(in);
          spr.partIndex[i] = new byte[spr.groupSizes[i]];
          spr.partDx[i] = new byte[spr.groupSizes[i]];
          spr.partDy[i] = new byte[spr.groupSizes[i]];

          for(int j = 0; j < spr.groupSizes[i]; ++j) {
            spr.partIndex[i][j] = GameMIDlet.readByte(in);
            if (spr.partIndex[i][j] < 0) {
              spr.partIndex[i][j] = (byte)(spr.partIndex[i][j] + 256);
            }

            spr.partDx[i][j] = GameMIDlet.readByte(in);
            spr.partDy[i][j] = GameMIDlet.readByte(in);
          }
        }

        spr.frameCount = GameMIDlet.readShort(in);
        spr.frameLeft = new byte[spr.frameCount];
        spr.frameRight = new byte[spr.frameCount];
        spr.frameTop = new byte[spr.frameCount];
        spr.frameBottom = new byte[spr.frameCount];
        spr.framePartCounts = new short[spr.frameCount];
        spr.frameParts = new short[spr.frameCount][];

        for(int i = 0; i < spr.frameCount; ++i) {
          spr.frameLeft[i] = GameMIDlet.readByte(in);
          spr.frameRight[i] = GameMIDlet.readByte(in);
          spr.frameTop[i] = GameMIDlet.readByte(in);
          spr.frameBottom[i] = GameMIDlet.readByte(in);
          spr.framePartCounts[i] = GameMIDlet.readShort(in);
          spr.frameParts[i] = new short[spr.framePartCounts[i]];

          for(int j = 0; j < spr.framePartCounts[i]; ++j) {
            spr.frameParts[i][j] = GameMIDlet.readByte(in);
            // The byte is widened to short here, so adding 256 turns a negative read into
            // 128..255.
            if (spr.frameParts[i][j] < 0) {
              spr.frameParts[i][j] = (short)(spr.frameParts[i][j] + 256);
            }
          }
        }

        spr.boxLeft = GameMIDlet.readShort(in);
        spr.boxRight = GameMIDlet.readShort(in);
        spr.boxTop = GameMIDlet.readShort(in);
        spr.boxBottom = GameMIDlet.readShort(in);
        in.close();
        spr.renderer = SpriteSheet.load(spr.resourceId, state);
        if (spr.renderer == null) {
          return null;
        }
        // The entry is cached only once its sheet has loaded.
        cache[id] = spr;
        loadStates[id] = state;
        loadKeys[id] = spr.resourceId;
        return spr;
      } catch (Exception e) {
        return null;
      }
    }
  }
}
