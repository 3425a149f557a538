/*
 * Loads a fixed-size configuration block and turns it into an FwData. The bytes come from a cache
 * file in the app's files directory when one is present, and from DeviceLink when it is not. A
 * refresh runs refreshData, then readData, then parseBuffer (which calls transferFile and
 * link.receiveBlock), then copyData (which calls convertCells and unpackBitmap). The buffer field
 * holds the raw bytes of the last load, key names the cache file, and data holds the current
 * result. The constructor must run first, since transferFile needs both the context and the key.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;

public class FwConfigManager {
  private static final int ROWS_A = 10;
  private static final int ROWS_B = 10;
  private static final int ROWS_C = 30;
  private static final int ROWS_D = 40;
  private static final int COLS = 31;
  private static final int GRID_ROWS = 41;
  private static final int KEY_LENGTH = 16;
  private static final int MAX_BLOCK = 1250;
  private static final int SMALL_BLOCK = 100;
  public static final int IMAGE_ROWS = 150;
  public static final int IMAGE_COLS = 100;
  private static final int HEADER_PAD = 15;
  private static final int TABLE_SIZE = 256;
  private static final int NO_OFFSET = 0;
  private static final int BYTE_BITS = 8;
  private static final int FIELD_GAP = 5;
  private static final int TAIL_GAP = 10;
  private static final int SERIAL_LENGTH = 30;
  private static final int BUFFER_LIMIT = 200;
  private static final int MIN_GAP = 5;
  /**
   * parseBuffer allocates this array anew on every load, and transferFile reads into it and writes
   * from it directly rather than through its parameter.
   */
  byte[] buffer;
  /**
   * Holds a private 16-byte copy made in the constructor; turned into a String, it forms the cache
   * file name.
   */
  byte[] key;
  private FwData data;
  private Context context;
  private DeviceLink link;

  /**
   * Each fixed-point cell becomes floats as whole plus hundredths/100, so whole 12 and hundredths
   * 34 give 12.34. Because hundredths is a signed byte, a value of -5 gives whole minus 0.05. Both
   * arrays must be at least 41 by 31 and already filled with objects.
   */
  private void convertCells(Cell[][] source, FloatPoint[][] target) {
    for (int i = 0; i < 41; i++) {
      for (int j = 0; j < 31; j++) {
        target[i][j].horizontal = source[i][j].start.whole + (float) source[i][j].start.hundredths / 100.0F;
        target[i][j].vertical = source[i][j].end.whole + (float) source[i][j].end.hundredths / 100.0F;
      }
    }
  }

  /**
   * Returns false without touching dst when either argument is null. Otherwise it copies the
   * decoded fields, converting cells to floats and folding the serial bits into the table.
   */
  public boolean copyData(FwData dst, FwParsedData src) {
    if (dst == null || src == null) {
      return false;
    } else {
      dst.version = src.version;
      dst.length = src.length;
      dst.header.originX = src.header.originX;
      dst.header.originY = src.header.originY;
      dst.header.sizeX = src.header.sizeX;
      dst.header.sizeY = src.header.sizeY;
      this.convertCells(src.cells, dst.calibration);

      // Only row references are copied, so the rows of dst.image become the same arrays as the
      // rows of src.image.
      for (int i = 0; i < src.image.length; i++) {
        dst.image[i] = src.image[i];
      }

      dst.flags = src.flags;
      dst.checksum = src.checksum;
      this.unpackBitmap(src, dst.table);
      dst.pageSize = src.pageSize;
      dst.trailer.number = src.trailer.number;
      dst.trailer.check = src.trailer.check;
      dst.pageCount = src.pageCount;
      return true;
    }
  }

  public FwData fetchData() {
    return this.getData();
  }

  public byte[] getBuffer() {
    return this.buffer;
  }

  /**
   * Parses into a temporary FwParsedData and fills fwData only when parsing succeeded; errState is
   * not read here.
   */
  public boolean readData(FwData fwData, boolean[] errState) {
    FwParsedData parsed = new FwParsedData();
    boolean parseState = this.parseBuffer(parsed);
    if (parseState) {
      parseState = this.copyData(fwData, parsed);
    }

    return parseState;
  }

  // Loads the raw config from the cached file, or from the device when there is no cache,
  // then decodes its little-endian fields and caches a freshly received copy.
  boolean parseBuffer(FwParsedData out) {
    // The size is the sum of the field sizes, so it matches the length of the file, the device
    // read and the buffer.
    int cfgSize = (new FwParsedData()).getRawSize();
    this.buffer = new byte[cfgSize];
    boolean fromCache = this.transferFile(this.buffer, cfgSize, false);
    // The device is asked only when the cache load returned false, and a nonzero result aborts
    // before any decoding.
    long readErr = fromCache ? 0L : this.link.receiveBlock(this.buffer, cfgSize, false);
    if (readErr != 0L) {
      return false;
    } else {
      boolean success = false;
      int offset = 0;
      // Each multibyte field has its bytes reversed before ByteCodec sees it, so the byte at the
      // lowest offset ends up last in the array.
      out.version = ByteCodec.bytesToShort(new byte[]{this.buffer[offset + 1], this.buffer[offset]});
      offset += ByteCodec.BIT_TWO;
      out.length = ByteCodec.bytesToInt(new byte[]{this.buffer[offset + 3], this.buffer[offset + 2], this.buffer[offset + 1], this.buffer[offset]});
      offset += ByteCodec.BIT_FOUR;
      out.header.originX = ByteCodec.bytesToShort(new byte[]{this.buffer[offset + 1], this.buffer[offset]});
      out.header.originY = ByteCodec.bytesToShort(new byte[]{this.buffer[offset + 3], this.buffer[offset + 2]});
      out.header.sizeX = ByteCodec.bytesToShort(new byte[]{this.buffer[offset + 5], this.buffer[offset + 4]});
      out.header.sizeY = ByteCodec.bytesToShort(new byte[]{this.buffer[offset + 7], this.buffer[offset + 6]});
      offset += Header.getSize();

      // Each cell takes six bytes in this order: start whole (two), start hundredths (one), end
      // whole (two), end hundredths (one).
      for (int row = 0; row < 41; ++row) {
        for (int col = 0; col < 31; ++col) {
          out.cells[row][col].start.whole = ByteCodec.bytesToShort(new byte[]{this.buffer[offset + 1], this.buffer[offset]});
          out.cells[row][col].start.hundredths = this.buffer[offset + 2];
          out.cells[row][col].end.whole = ByteCodec.bytesToShort(new byte[]{this.buffer[offset + 4], this.buffer[offset + 3]});
          out.cells[row][col].end.hundredths = this.buffer[offset + 5];
          offset += 6;
        }
      }

      for (int row = 0; row < 150; ++row) {
        for (int col = 0; col < 100; ++col) {
          out.image[row][col] = this.buffer[offset];
          ++offset;
        }
      }

      out.flags = ByteCodec.bytesToShort(new byte[]{this.buffer[offset + 1], this.buffer[offset]});
      offset += ByteCodec.BIT_TWO;
      out.checksum = ByteCodec.bytesToShort(new byte[]{this.buffer[offset + 1], this.buffer[offset]});
      offset += ByteCodec.BIT_TWO;

      // The 32 serial bytes hold 256 bits, one for each table entry, and unpackBitmap consumes
      // them later.
      for (int idx = 0; idx < 32; ++idx) {
        out.serial[idx] = this.buffer[offset];
        ++offset;
      }

      for (int idx = 0; idx < 256; ++idx) {
        out.table[idx] = this.buffer[offset];
        ++offset;
      }

      // The trailer is a two-byte number followed by a one-byte check, read before pageCount and
      // pageSize.
      out.trailer.number = ByteCodec.bytesToShort(new byte[]{this.buffer[offset + 1], this.buffer[offset]});
      out.trailer.check = this.buffer[offset + 2];
      offset += Trailer.getSize();
      out.pageCount = ByteCodec.bytesToShort(new byte[]{this.buffer[offset + 1], this.buffer[offset]});
      offset += ByteCodec.BIT_TWO;
      out.pageSize = ByteCodec.bytesToShort(new byte[]{this.buffer[offset + 1], this.buffer[offset]});
      offset += ByteCodec.BIT_TWO;
      // Only data received from the device is written back, so a load from the cache does not
      // rewrite its own file.
      if (!fromCache) {
        this.transferFile(this.buffer, cfgSize, true);
      }

      success = true;
      return success;
    }
  }

  // Combines each table byte with the matching bit of the serial bitmap (most significant bit first).
  public boolean unpackBitmap(FwParsedData in, byte[] table) {
    // For example, i = 10 gives byteIdx 1 and bitIdx 2, so bit 5 of serial[1] becomes bit 7 of
    // table[10]. The result always returns true.
    for (int i = 0; i < 256; i++) {
      int byteIdx = i / 8;
      int bitIdx = i % 8;
      byte bitVal = (byte) (in.serial[byteIdx] >> 7 - bitIdx & 1);
      table[i] = (byte) (bitVal << 7 | in.table[i]);
    }
    return true;
  }


  /**
   * The stored FwData receives the new objects only after a successful read; on failure it keeps
   * its earlier contents. The assigned arrays and objects are shared with the local fresh instance
   * rather than copied.
   */
  public boolean refreshData(boolean[] errState) {
    FwData fresh = new FwData();
    boolean readState = this.readData(fresh, errState);
    if (readState) {
      this.getData().version = fresh.version;
      this.getData().length = fresh.length;
      this.getData().header = fresh.header;
      this.getData().calibration = fresh.calibration;
      this.getData().image = fresh.image;
      this.getData().flags = fresh.flags;
      this.getData().checksum = fresh.checksum;
      this.getData().table = fresh.table;
      this.getData().trailer = fresh.trailer;
      this.getData().pageCount = fresh.pageCount;
      this.getData().pageSize = fresh.pageSize;
    }

    return readState;
  }

  // Reads the cached config into the buffer field, or saves the buffer field when save is set.
  boolean transferFile(byte[] buffer, int length, boolean save) {
    File targetFile = new File(this.context.getFilesDir(), new String(this.key) + ".cfg");
    boolean hit = true;
    boolean done = false;
    if (!save) {
      if (targetFile.exists()) {
        try {
          FileInputStream fileIn = new FileInputStream(targetFile);
          BufferedInputStream bufIn = new BufferedInputStream(fileIn);
          long size = targetFile.length();
          // A file shorter than length counts as a miss, while a longer file is accepted and only
          // its first length bytes are requested.
          if (size >= length) {
            bufIn.read(this.buffer, 0, length);
          } else {
            hit = false;
          }

          // done stays false if an exception occurs, and the caller then falls back to the device.
          done = hit;
          bufIn.close();
          fileIn.close();
        } catch (Exception readError) {
          readError.printStackTrace();
        }
      } else {
        Log.d("Fdu08FwData", "config file not exist!");
      }
    } else {
      try {
        FileOutputStream fileOut = new FileOutputStream(targetFile);
        OutputStream bufOut = new BufferedOutputStream(fileOut);
        // The whole buffer field is written, whatever the length argument.
        bufOut.write(this.buffer);
        bufOut.close();
        fileOut.close();
        done = hit;
      } catch (Exception writeError) {
        writeError.printStackTrace();
      }
    }

    return done;
  }

  public FwData getData() {
    return this.data;
  }

  public void setData(FwData data) {
    this.data = data;
  }

  /**
   * key must have at least 16 elements. Only the first 16 are copied, so later changes to the
   * caller's array do not change the cache file name.
   */
  public FwConfigManager(DeviceLink link, byte[] key, Context context) {
    this.link = link;
    byte[] localKey = new byte[16];

    for (int i = 0; i < 16; ++i) {
      localKey[i] = key[i];
    }

    this.key = localKey;
    this.setData(new FwData());
    this.context = context;
  }

  /**
   * Holds the fields in their on-wire form, with fixed-point cells and a separate 32-byte serial
   * bitmap, before copyData converts them.
   */
  private class FwParsedData {
    short version;
    int length;
    Header header = new Header();
    Cell[][] cells;
    byte[][] image;
    short flags;
    short checksum;
    byte[] serial;
    byte[] table;
    Trailer trailer;
    short pageCount;
    short pageSize;

    private FwParsedData() {
      this.cells = (Cell[][]) Array.newInstance(Cell.class, new int[]{41, 31});

      int i;
      int j;
      for (i = 0; i < 41; ++i) {
        for (j = 0; j < 31; ++j) {
          this.cells[i][j] = new Cell();
        }
      }

      this.image = (byte[][]) Array.newInstance(byte.class, new int[]{150, 100});
      this.serial = new byte[32];
      this.table = new byte[256];
      this.trailer = new Trailer();
    }

    /**
     * The term 256 / 8 counts the serial bitmap as one bit per table entry, which matches the
     * 32-byte serial array.
     */
    public int getRawSize() {
        int size = ByteCodec.BIT_TWO + ByteCodec.BIT_FOUR;
        size += Header.getSize() + Cell.getSize() * 41 * 31;
        size += ByteCodec.BIT_ONE * 150 * 100;
        size += ByteCodec.BIT_TWO + ByteCodec.BIT_TWO + ByteCodec.BIT_ONE * 256 / 8;
        size += ByteCodec.BIT_ONE * 256;
        size += Trailer.getSize() + ByteCodec.BIT_TWO + ByteCodec.BIT_TWO;
        return size;
    }
  }

  private static class Cell {
    CellValue start;
    CellValue end;

    public Cell() {
      this.start = new CellValue();
      this.end = new CellValue();
    }

    public static int getSize() {
      return CellValue.getSize() * 2;
    }
  }

  private static class CellValue {
    short whole;
    byte hundredths;

    public static int getSize() {
      return (ByteCodec.BIT_TWO + ByteCodec.BIT_ONE);
    }
  }

  private static class FloatPoint {
    float horizontal;
    float vertical;

    public static int getSize() {
      return ByteCodec.WORD_SIZE * 2;
    }
  }

  public class FwData {
    short version;
    int length;
    Header header;
    FloatPoint[][] calibration;
    byte[][] image;
    short flags;
    short checksum;
    byte[] table;
    Trailer trailer;
    short pageCount;
    short pageSize;

    /**
     * Sizes the converted form: float points take the place of cells, and there is no serial field
     * because its bits are merged into table.
     */
    public int getSize() {
        int size = ByteCodec.BIT_TWO + ByteCodec.BIT_FOUR;
        size += FwConfigManager.Header.getSize() + FloatPoint.getSize() * 41 * 31;
        size += ByteCodec.BIT_ONE * 150 * 100;
        size += ByteCodec.BIT_TWO + ByteCodec.BIT_TWO + ByteCodec.BIT_ONE * 256;
        size += FwConfigManager.Trailer.getSize();
        size += ByteCodec.BIT_TWO + ByteCodec.BIT_TWO;
        return size;
    }

    public FwData() {
      this.header = new Header();
      this.calibration = (FloatPoint[][]) Array.newInstance(FloatPoint.class, new int[]{41, 31});

      int i;
      int j;
      for (i = 0; i < 41; ++i) {
        for (j = 0; j < 31; ++j) {
          this.calibration[i][j] = new FwConfigManager.FloatPoint();
        }
      }

      this.image = (byte[][]) Array.newInstance(byte.class, new int[]{150, 100});
      this.table = new byte[256];
      this.trailer = new FwConfigManager.Trailer();
    }
  }

  public static class Header {
    short originX;
    short originY;
    short sizeX;
    short sizeY;

    public static int getSize() {
      return ByteCodec.BIT_TWO * 4;
    }
  }

  private static class Trailer {
    short number;
    byte check;

    public static int getSize() {
      return (ByteCodec.BIT_ONE + ByteCodec.BIT_TWO);
    }
  }

  private static class ByteTriple {
    byte channelA;
    byte channelB;
    byte channelC;

    public static int getSize() {
      return ByteCodec.BIT_ONE * 3;
    }

  }
}
