/*
 * Reads one fixed-layout binary record, either from a cache file in the app's files directory or
 * from the sensor link, and keeps the decoded result as the current data. The record holds a
 * header, a grid of coordinate pairs, a 150 by 100 byte image, a bit mask, a 256-byte table and
 * trailing words. parseBuffer fills a raw ParsedData field by field in a single fixed order.
 * copyData then turns that into a DeviceData by making floats from the grid and merging the mask
 * into the table. loadCurrent drives this chain and points the held record's fields at the new
 * objects, and a block read from the link is saved to the cache so later loads read the file
 * instead.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FingerprintStore {

	private static final int ROW_PAD = 10;
	private static final int COL_PAD = 10;
	private static final int SAMPLE_ROWS = 30;
	private static final int SAMPLE_COLS = 40;
	private static final int COLUMNS = 31;
	/**
	 * Grid height: 30 + 10 + 1 = 41 rows, each of COLUMNS (31) cells.
	 */
	private static final int ROWS = SAMPLE_ROWS + ROW_PAD + 1;
	private static final int KEY_LENGTH = 16;
	private static final int MAX_BUFFER = 1250;
	private static final int IMAGE_COLS = 100;
	public static final int IMAGE_ROWS = 150;
	public static final int IMAGE_WIDTH = IMAGE_COLS;
	private static final int PAD_LENGTH = 15;
	private static final int LOOKUP_LENGTH = 256;
	private static final int ZERO_OFFSET = 0;
	private static final int BYTE_BITS = 8;
	private static final int PAIR_LENGTH = 6;
	private static final int TAIL_SIZE = 10;
	private static final int TAIL_PAD = 30;
	private static final int DATA_BLOCK = 200;
	private static final int BLOCK_COUNT = 5;
	private DeviceData currentData;
	/**
	 * Raw bytes of the last parse, replaced on every parseBuffer call; null until the first one.
	 */
	byte[] buffer;
	private AbstractSensor link;
	/**
	 * First KEY_LENGTH bytes of the constructor key; turned into a String to name the cache file.
	 */
	byte[] fileName;
	private Context context;

	/**
	 * Raw record exactly as decoded from the byte stream, before grid conversion and mask merging.
	 */
	private class ParsedData {
		int fileSize;
		short vendorId;
		Header header;
		Cell[][] cells;
		byte[][] image;
		short imageWidth;
		short imageHeight;
		byte[] mask;
		byte[] lookup;
		Trailer footer;
		short tailCode;
		short tailLength;

		private ParsedData() {
			header = new Header();
			cells = new Cell[ROWS][COLUMNS];
			for (int i = ZERO_OFFSET; i < ROWS; i++) {
				for (int j = ZERO_OFFSET; j < COLUMNS; j++) {
					cells[i][j] = new Cell();
				}
			}
			image = new byte[IMAGE_ROWS][IMAGE_WIDTH];
			mask = new byte[LOOKUP_LENGTH / BYTE_BITS];
			lookup = new byte[LOOKUP_LENGTH];
			footer = new Trailer();
		}

		/**
		 * Byte count of the raw record, summed in stream order. The parser consumes 2 + 4 + 8 +
		 * 1271 cells * 6 + 15000 + 2 + 2 + 32 + 256 + 3 + 2 + 2 = 22939 bytes, so this sum must
		 * not be smaller.
		 */
		public int size() {
			int result = ByteCodec.WORD_SIZE;
			result += ByteCodec.DWORD_SIZE;
			result += Header.size();
			result += Cell.size() * ROWS * COLUMNS;
			result += ByteCodec.BYTE_SIZE * IMAGE_WIDTH * IMAGE_ROWS;
			result += ByteCodec.WORD_SIZE;
			result += ByteCodec.WORD_SIZE;
			result += (ByteCodec.BYTE_SIZE * LOOKUP_LENGTH) / BYTE_BITS;
			result += ByteCodec.BYTE_SIZE * LOOKUP_LENGTH;
			result += Trailer.size();
			result += ByteCodec.WORD_SIZE;
			result += ByteCodec.WORD_SIZE;
			return result;
		}
	}

	private static class Cell {
		Value top;
		Value bottom;

		public static int size() {
			return Value.size() * 2;
		}

		public Cell() {
			top = new Value();
			bottom = new Value();
		}
	}

	/**
	 * Fixed-point number: convertGrid reads it as whole plus fraction hundredths.
	 */
	private static class Value {
		short whole;
		byte fraction;

		public static int size() {
			return ByteCodec.WORD_SIZE + ByteCodec.BYTE_SIZE;
		}
	}

	public static class Header {
		short minX;
		short minY;
		short maxX;
		short maxY;

		public static int size() {
			return ByteCodec.WORD_SIZE * 4;
		}
	}

	private static class Trailer {
		short scale;
		byte flag;

		public static int size() {
			return ByteCodec.BYTE_SIZE + ByteCodec.WORD_SIZE;
		}
	}

	private static class Triplet {
		byte r, g, b;

		public static int size() {
			return ByteCodec.BYTE_SIZE * 3;
		}
	}

	private static class Position {
		float posX;
		float posY;

		public static int size() {
			return ByteCodec.FLOAT_SIZE * 2;
		}
	}
	
	/**
	 * Both arrays must be fully populated ROWS by COLUMNS. For example, whole 12 with fraction 34
	 * gives 12.34, and because fraction is a signed byte, fraction -5 gives 11.95.
	 */
	private void convertGrid(Cell[][] data, Position[][] result) {
		for (int i = ZERO_OFFSET; i < ROWS; i++) {
			for (int j = ZERO_OFFSET; j < COLUMNS; j++) {
				Position position = result[i][j];
				Cell cell = data[i][j];
				position.posX = cell.top.whole + (float) cell.top.fraction
						/ 100.0F;
				position.posY = cell.bottom.whole
						+ (float) cell.bottom.fraction
						/ 100.0F;
			}
		}
	}

	public class DeviceData {
		int fileSize;
		short vendorId;
		Header header;
		Position[][] cells;
		byte[][] image;
		short imageWidth;
		short imageHeight;
		byte[] mask;
		Trailer footer;
		short tailCode;
		short tailLength;

		/**
		 * Size of the converted form: each coordinate is a float, and the mask is the full
		 * 256-entry merged table rather than 32 packed bytes.
		 */
		public int size() {
			int result = ByteCodec.WORD_SIZE;
			result += ByteCodec.DWORD_SIZE;
			result += Header.size();
			result += Position.size() * ROWS * COLUMNS;
			result += ByteCodec.BYTE_SIZE * IMAGE_WIDTH * IMAGE_ROWS;
			result += ByteCodec.WORD_SIZE;
			result += ByteCodec.WORD_SIZE;
			result += ByteCodec.BYTE_SIZE * LOOKUP_LENGTH;
			result += Trailer.size();
			result += ByteCodec.WORD_SIZE;
			result += ByteCodec.WORD_SIZE;
			return result;
		}

		public DeviceData() {
			header = new Header();
			cells = new Position[ROWS][COLUMNS];
			for (int i = ZERO_OFFSET; i < ROWS; i++) {
				for (int j = ZERO_OFFSET; j < COLUMNS; j++) {
					cells[i][j] = new Position();
				}
			}
			image = new byte[IMAGE_ROWS][IMAGE_WIDTH];
			mask = new byte[LOOKUP_LENGTH];
			footer = new Trailer();
		}
	}

	/**
	 * Returns false without touching anything when either side is null. The grid is rebuilt as
	 * floats, the image is shared, and the mask bits are merged into the lookup table, which
	 * becomes target.mask.
	 */
	public boolean copyData(DeviceData target, ParsedData source) {
		boolean ok = false;
		if ((target != null)&& (source != null)) {
			target.fileSize = source.fileSize;
			target.vendorId = source.vendorId;

			target.header.minX = source.header.minX;
			target.header.minY = source.header.minY;
			target.header.maxX = source.header.maxX;
			target.header.maxY = source.header.maxY;

			convertGrid(source.cells, target.cells);
			// Copies row references, so target and source share the same image row arrays
			// afterwards.
			for (int i = ZERO_OFFSET; i < source.image.length; i++)
				target.image[i] = source.image[i];

			target.imageWidth = source.imageWidth;
			target.imageHeight = source.imageHeight;
			
			expandLookup(source,target.mask);
			
			target.tailLength = source.tailLength;
			
			target.footer.scale = source.footer.scale;
			target.footer.flag = source.footer.flag;
			
			target.tailCode = source.tailCode;
			ok = true;
		}
		return ok;
	}

	public DeviceData getData() {
		return getCurrentData();
	}

	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Always parses into a fresh ParsedData, so a failed parse leaves data untouched.
	 */
	public boolean loadData(DeviceData data, boolean[] ok) {
		ParsedData datar = new ParsedData();
		boolean retVal = parseBuffer(datar);
		if (retVal)
			return copyData(data, datar);
		else
			return retVal;
	}

	/**
	 * Allocates a new buffer sized by ParsedData.size() and fills data from it. Returns false only
	 * when the link read returns a nonzero value; a cache hit always parses.
	 */
	boolean parseBuffer(ParsedData data) {
		boolean retVal = false;

		ParsedData parsed = new ParsedData();
		int byteSize = parsed.size();
		buffer = new byte[byteSize];
		// Tries the cache file first; a hit skips the link entirely and bytesread stays 0.
		boolean cached = transferConfig(buffer, byteSize, false);
		long bytesread = cached ? 0 : link.receiveBlock(buffer, byteSize,
				false);
		// Zero from receiveBlock is treated as success, matching the cached path.
		if (bytesread == 0) {
			int offset = 0;
			byte[] ByteArray = new byte[ByteCodec.WORD_SIZE];
			// Each multi-byte field is placed into ByteArray in reverse index order before
			// ByteCodec converts it, so the stream's first byte lands at the highest index.
			ByteArray[1] = buffer[offset++];
			ByteArray[0] = buffer[offset++];
			data.vendorId = ByteCodec.bytesToShort(ByteArray);

			ByteArray = new byte[ByteCodec.DWORD_SIZE];
			ByteArray[3] = buffer[offset++];
			ByteArray[2] = buffer[offset++];
			ByteArray[1] = buffer[offset++];
			ByteArray[0] = buffer[offset++];
			data.fileSize = ByteCodec.bytesToInt(ByteArray);

			ByteArray = new byte[ByteCodec.WORD_SIZE];
			ByteArray[1] = buffer[offset++];
			ByteArray[0] = buffer[offset++];
			data.header.minX = ByteCodec.bytesToShort(ByteArray);
			ByteArray[1] = buffer[offset++];
			ByteArray[0] = buffer[offset++];
			data.header.minY = ByteCodec.bytesToShort(ByteArray);
			ByteArray[1] = buffer[offset++];
			ByteArray[0] = buffer[offset++];
			data.header.maxX = ByteCodec.bytesToShort(ByteArray);
			ByteArray[1] = buffer[offset++];
			ByteArray[0] = buffer[offset++];
			data.header.maxY = ByteCodec.bytesToShort(ByteArray);

			// Six bytes per cell in row-major order: top whole word, top fraction byte, bottom
			// whole word, bottom fraction byte.
			for (int i = ZERO_OFFSET; i < ROWS; i++) {
				for (int j = ZERO_OFFSET; j < COLUMNS; j++) {
					ByteArray[1] = buffer[offset++];
					ByteArray[0] = buffer[offset++];
					data.cells[i][j].top.whole = ByteCodec.bytesToShort(ByteArray);
					data.cells[i][j].top.fraction = buffer[offset++];
					ByteArray[1] = buffer[offset++];
					ByteArray[0] = buffer[offset++];
					data.cells[i][j].bottom.whole = ByteCodec.bytesToShort(ByteArray);
					data.cells[i][j].bottom.fraction = buffer[offset++];
				}
			}

			for (int i = ZERO_OFFSET; i < IMAGE_ROWS; i++) {
				for (int j = ZERO_OFFSET; j < IMAGE_WIDTH; j++) {
					data.image[i][j] = buffer[offset++];
				}
			}
			
			ByteArray = new byte[ByteCodec.WORD_SIZE];
			ByteArray[1] = buffer[offset++];
			ByteArray[0] = buffer[offset++];
			data.imageWidth = ByteCodec.bytesToShort(ByteArray);
			ByteArray[1] = buffer[offset++];
			ByteArray[0] = buffer[offset++];
			data.imageHeight = ByteCodec.bytesToShort(ByteArray);

			// 256 / 8 = 32 packed bytes, one bit per lookup entry.
			for (int i = ZERO_OFFSET; i < LOOKUP_LENGTH
					/ BYTE_BITS; i++) {
				data.mask[i] = buffer[offset++];
			}
			
			for (int i = ZERO_OFFSET; i < LOOKUP_LENGTH; i++) {
				data.lookup[i] = buffer[offset++];
			}
			

			ByteArray[1] = buffer[offset++];
			ByteArray[0] = buffer[offset++];
			data.footer.scale = ByteCodec.bytesToShort(ByteArray);
			data.footer.flag = buffer[offset++];

			ByteArray[1] = buffer[offset++];
			ByteArray[0] = buffer[offset++];
			data.tailCode = ByteCodec.bytesToShort(ByteArray);
			ByteArray[1] = buffer[offset++];
			ByteArray[0] = buffer[offset++];
			data.tailLength = ByteCodec.bytesToShort(ByteArray);
			// Only a block fresh from the link is written back, which creates or refreshes the
			// cache.
			if (!cached)
				transferConfig(buffer, byteSize, true);
			retVal = true;
		}
		return retVal;
	}

	/**
	 * For entry i, takes bit (7 - i % 8) of mask[i / 8], scanning most significant bit first, and
	 * ORs it into bit 7 of data.lookup[i]. For i = 10 this reads bit 5 of mask[1]; if that bit is
	 * set, the entry gets 128 added to its low bits and becomes negative as a byte. lookup needs
	 * at least 256 entries.
	 */
	public boolean expandLookup(ParsedData data, byte[] lookup) {
		for (int i = ZERO_OFFSET; i < LOOKUP_LENGTH; i++) {
			int addr_row = i / (BYTE_BITS),
				addr_col = i % (BYTE_BITS);
			int val = (data.mask[addr_row] >> (BYTE_BITS - 1 - addr_col)) & 1;
			int b = val << (BYTE_BITS - 1);
			lookup[i] = (byte) (b | data.lookup[i]);
		}

		return true;
	}

	/**
	 * On success each field of the held record is pointed at the newly built objects rather than
	 * copied into them, so currentData must not be null.
	 */
	public boolean loadCurrent(boolean[] ok) {
		DeviceData result = new DeviceData();
		boolean retVal = loadData(result, ok);
		if (retVal) {
			this.getCurrentData().vendorId = result.vendorId;
			this.getCurrentData().fileSize = result.fileSize;
			this.getCurrentData().header = result.header;
			this.getCurrentData().cells = result.cells;
			this.getCurrentData().image = result.image;
			this.getCurrentData().imageWidth = result.imageWidth;
			this.getCurrentData().imageHeight = result.imageHeight;
			this.getCurrentData().mask = result.mask;
			this.getCurrentData().footer = result.footer;
			this.getCurrentData().tailCode = result.tailCode;
			this.getCurrentData().tailLength = result.tailLength;
		}
		return retVal;
	}

	/**
	 * With save false, fills the buffer field from the key-named ".cfg" file and returns true only
	 * if the file exists and holds at least byteSize bytes. With save true, writes the whole
	 * buffer field to that file.
	 */
	boolean transferConfig(byte[] data, int byteSize, boolean save) {
		boolean flag = true;
		boolean retVal = false;
	    File sdcard = context.getFilesDir();
	    File file = new File(sdcard, new String(this.fileName)+".cfg");
		if (!save) {
			if (file.exists()) {
				try {
					FileInputStream fis = new FileInputStream(file);
					BufferedInputStream bis = new BufferedInputStream(fis);
					// A shorter file returns false so the caller falls back to the link; bytes
					// past byteSize are ignored.
					if (file.length() >= byteSize) {
						bis.read(buffer, 0, byteSize);
					} else
						flag = false;

					// A failure while closing still returns the read result held in flag.
					try {
						bis.close();
						fis.close();
						retVal = flag;
					} catch (Exception e) {
						e.printStackTrace();
						retVal = flag;
					}
				} catch (Exception e) {
					retVal = false;
					e.printStackTrace();
				}
			} else {
				// A missing file returns false, which sends parseBuffer to the link.
				Log.d("Fdu08FwData", "config file not exist!");
			}
		} else {
			FileOutputStream os = null;
			try {
				
				// Replaces any existing file with the current buffer contents.
				os = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(os);
				bos.write(buffer);
				bos.close();
				
				os.close();
				retVal = flag;
			} catch (Exception e) {
				retVal = false;
				e.printStackTrace();
			}
		}
		return retVal;
	}

	public DeviceData getCurrentData() {
		return currentData;
	}

	public void setCurrentData(DeviceData currentData) {
		this.currentData = currentData;
	}

	/**
	 * key must hold at least KEY_LENGTH (16) bytes, or the copy throws. Context is kept for
	 * locating the cache file.
	 */
	public FingerprintStore(AbstractSensor link, byte[] key, Context context) {
		this.link = link;
		this.fileName = new byte[KEY_LENGTH];
		for (int i = ZERO_OFFSET; i < KEY_LENGTH; i++)
			fileName[i] = key[i];
		// Starts with an empty record so loadCurrent has an object whose fields it can point at
		// the new data.
		this.setCurrentData(new DeviceData());
		this.context = context;
	}
}
