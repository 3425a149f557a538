package ValdaTor.Driver;

import java.io.IOException;

/**
 *  Reads and writes the record stored on the device, as a whole or field by
 *  field.
 */
public class DeviceStore {
	private static final int GRID_LAST_COL = 26;
	private static final int GRID_LAST_ROW = 30;
	private static final int GRID_COLS = 27;
	private static final int GRID_ROWS = 31;
	private static final int TABLE_SIZE = 16;
	private static final int TABLE_LAST = 15;

	public static final int IMAGE_ROWS = 110;
	public static final int IMAGE_COLS = 126;

	public static final int MIN_FORMAT_VERSION = 3;
	public static final int KEY_TABLE_SIZE = 256;
	public static final int FLAG_MASK = 0x81000000;
	public static final int DEFAULT_LEVEL = 8;
	public static final int DEFAULT_GAIN = 6;
	public static final int DEFAULT_LIMIT_A = 10;
	public static final int DEFAULT_LIMIT_B = 30;
	public static final int MAX_RETRY_VALUE = 200;
	public static final int DEFAULT_SCAN_COUNT = 5;

	public static final int CMD_READ = 0;
	public static final int CMD_WRITE = 2;

	public static final int DEFAULT_QUALITY = 6;

	// Offsets of the stored fields
	public static final int OFFSET_HEADER = Header.byteSize() + 6;
	/**
	 * OFFSET_HEADER is Header.byteSize() past 6, the first byte after the header, where writeTable
	 * writes. KEY_TABLE_SIZE / 16 is 16, so this skips the sixteen shorts of the table.
	 */
	public static final int OFFSET_TEMPLATES = OFFSET_HEADER + ByteCodec.BIT_TWO * KEY_TABLE_SIZE / 16;
	public static final int OFFSET_CHECKSUM = OFFSET_TEMPLATES + Cell.byteSize() * 31 * 27;
	/**
	 * 13860 is 110 * 126, one byte per image element.
	 */
	public static final int OFFSET_CALIB = OFFSET_CHECKSUM + ByteCodec.BIT_ONE * 13860;
	public static final int OFFSET_SLOT_A = OFFSET_CALIB + ByteCodec.BIT_TWO;
	public static final int OFFSET_SLOT_B = OFFSET_SLOT_A + ByteCodec.BIT_TWO;
	public static final int OFFSET_MAIN = OFFSET_SLOT_B + ByteCodec.BIT_ONE * KEY_TABLE_SIZE;
	/**
	 * OFFSET_OPTIONS equals OFFSET_MAIN, OFFSET_AUX2 equals OFFSET_AUX, and OFFSET_LAST equals
	 * OFFSET_TAIL. Writes through either name of a pair reach the same position.
	 */
	public static final int OFFSET_OPTIONS = OFFSET_MAIN;
	public static final int OFFSET_EXTRA = OFFSET_OPTIONS + ByteTriple.byteSize();
	public static final int OFFSET_AUX = OFFSET_EXTRA + Trailer.byteSize();
	public static final int OFFSET_AUX2 = OFFSET_AUX;
	public static final int OFFSET_TAIL = OFFSET_AUX2 + ByteCodec.BIT_TWO;
	public static final int OFFSET_LAST = OFFSET_TAIL;

	/**
	 * Point with two float coordinates.
	 */
	private static class Point {
		float left;
		float top;

		public Point() {
		}

		public static int byteSize() {
			return ByteCodec.WORD_SIZE * 2;
		}
	}

	/**
	 * Fixed-point value split into an integer part and hundredths.
	 * 
	 */
	private static class CellValue {
		short high;
		byte low;

		public CellValue() {
		}

		public static int byteSize() {
			return ByteCodec.BIT_TWO + ByteCodec.BIT_ONE;
		}

	}

	/**
	 * Point encoded as a pair of fixed-point values.
	 */
	private static class Cell {
		CellValue whole;
		CellValue part;

		public Cell() {
			this.whole = new CellValue();
			this.part = new CellValue();
		}

		public static int byteSize() {
			return CellValue.byteSize() * 2;
		}
	}

	/**
	 * Encodes a grid of points into cells.
	 * 
	 * @param points source points
	 * @param cells  encoded destination
	 */
	private void convertGrid(Point[][] points, Cell[][] cells) {
		// Both arrays must be at least 31 by 27.
		for (int outer = 0; outer < 31; outer++) {
			for (int inner = 0; inner < 27; inner++) {
				convertPoint(points[outer][inner], cells[outer][inner]);
			}
		}
	}

	/**
	 * Encodes a single point as two fixed-point cell values.
	 * 
	 * @param point source point
	 * @param cell  encoded destination
	 */
	private void convertPoint(Point point, Cell cell) {
		// Scale to hundredths and split into integer and fractional parts
		int scaled = (int) (point.left * 100.0f);
		CellValue value = cell.whole;
		// Both parts are truncated toward zero and keep the sign. 12.345 scales to 1234, stored as
		// 12 and 34. -1.25 scales to -125, stored as -1 and -25.
		value.high = (short) (scaled / 100);
		value.low = (byte) (scaled % 100);
		scaled = (int) (point.top * 100.0f);
		value = cell.part;
		value.high = (short) (scaled / 100);
		value.low = (byte) (scaled % 100);
	}

	/**
	 * Calculates a CRC checksum over the first {@code size} bytes of {@code data}.
	 * 
	 * The submitted buffer is first delivered through an intermediate copy.
	 * 
	 * @param data source buffer
	 * @param size number of bytes to process
	 * @return computed CRC checksum
	 */
	short checksum(byte[] data, int size) {
		// size must not exceed data.length. A size of 0 returns the seed 0.
		byte[] copy = new byte[size];

		for (int i = 0; i < size; i++) {
			copy[i] = data[i];
		}

		return updateCrc((short) 0, copy, size);
	}

	/**
	 * Updates a CRC checksum.
	 * 
	 * @param crc  checksum seed
	 * @param data source buffer
	 * @param size number of bytes to process
	 * @return updated CRC checksum
	 */
	short updateCrc(short crc, byte[] data, int size) {
		for (int i = 0; i < size; i++) {
			// Only the byte's bits land in the top eight bits of the short. Sign extension of a
			// negative byte is shifted past bit 15 and dropped by the short cast.
			crc = (short) (crc ^ (short) ((short) data[i] << 8));

			for (short j = 0; j < 8; j++) {
				// Top bit before the shift decides whether the polynomial is applied
				int carry = crc & 0x8000;
				crc = (short) (crc << 1);

				if (carry != 0) {
					// 4129 is 0x1021. With a zero seed and the top bit processed first, this is
					// CRC-16/XMODEM, which gives 0x31C3 for the ASCII bytes "123456789".
					crc = (short) (crc ^ 4129);
				}
			}
		}

		return crc;
	}

	/**
	 * Internal structure for template data
	 */
	public class TemplateData {
		short version;
		int length;
		Header header;
		short[] table;
		Point[][] points;
		byte[][] image;
		short scanLimit;
		short scanCount;
		byte[] tail;
		short checksum;
		ByteTriple settings;
		Trailer extraSettings;
		short qualityLevel;

		public TemplateData() {
			this.header = new Header();
			this.table = new short[16];
			points = new Point[31][27];

			for (int outer = 0; outer < 31; outer++) {
				for (int inner = 0; inner < 27; inner++) {
					this.points[outer][inner] = new Point();
				}
			}

			this.image = new byte[110][126];
			this.tail = new byte[KEY_TABLE_SIZE];
			this.settings = new ByteTriple();
			this.extraSettings = new Trailer();
		}

		/**
		 * Calculates full size of record in bytes
		 * 
		 * @return record size in bytes
		 */
		public int size() {
			// Field order and sizes follow the parsing order in readRecord. The total is fixed and
			// always includes the version 2 and 3 fields.
			int size = ByteCodec.BIT_TWO;
			size += ByteCodec.BIT_FOUR;
			size += Header.byteSize();
			size += ByteCodec.BIT_TWO * 16;
			size += Point.byteSize() * 31 * 27;
			size += ByteCodec.BIT_ONE * 110 * 126;
			size += ByteCodec.BIT_TWO;
			size += ByteCodec.BIT_TWO;
			size += ByteCodec.BIT_ONE * KEY_TABLE_SIZE;
			size += ByteTriple.byteSize();
			size += Trailer.byteSize();
			size += ByteCodec.BIT_TWO;
			size += ByteCodec.BIT_TWO;

			return size;
		}
	}

	/**
	 * Raw record as read from the device.
	 */
	private static class ReadBuffer {
		short version;
		int length;
		Header header;
		short[] table;
		Point[][] points;
		byte[][] image;
		short scanLimit;
		short scanCount;
		byte[] tail;
		short checksum;
		ByteTriple settings;
		Trailer extraSettings;
		short qualityLevel;

		public ReadBuffer() {
			this.header = new Header();
			this.table = new short[16];
			points = new Point[31][27];

			for (int outer = 0; outer < 31; outer++) {
				for (int inner = 0; inner < 27; inner++) {
					this.points[outer][inner] = new Point();
				}
			}

			this.image = new byte[110][126];
			this.tail = new byte[KEY_TABLE_SIZE];
			this.settings = new ByteTriple();
			this.extraSettings = new Trailer();
		}

		/**
		 * Calculates full size of record in bytes
		 * 
		 * @return record size in bytes
		 */
		public int size() {
			// Kept identical to TemplateData.size(). readRecord sizes raw from this value, and
			// verifyRecord sizes the CRC range from it.
			int size = ByteCodec.BIT_TWO;
			size += ByteCodec.BIT_FOUR;
			size += Header.byteSize();
			size += ByteCodec.BIT_TWO * 16;
			size += Point.byteSize() * 31 * 27;
			size += ByteCodec.BIT_ONE * 110 * 126;
			size += ByteCodec.BIT_TWO;
			size += ByteCodec.BIT_TWO;
			size += ByteCodec.BIT_ONE * KEY_TABLE_SIZE;
			size += ByteTriple.byteSize();
			size += Trailer.byteSize();
			size += ByteCodec.BIT_TWO;
			size += ByteCodec.BIT_TWO;

			return size;
		}
	}

	/**
	 * Header record of four shorts.
	 * 
	 */
	public static class Header {
		short x;
		short y;
		short width;
		short height;

		public static int byteSize() {
			return ByteCodec.BIT_TWO * 4;
		}
	}

	/**
	 * Record of three bytes, used for the settings.
	 */
	public static class ByteTriple {
		byte first;
		byte second;
		byte third;

		public static int byteSize() {
			return ByteCodec.BIT_ONE * 3;
		}
	}

	/**
	 * Record of a short value and a byte flag.
	 */
	public static class Trailer {
		short value;
		byte flag;

		public static int byteSize() {
			return ByteCodec.BIT_ONE + ByteCodec.BIT_TWO;
		}

	}

	/**
	 * Holds the bytes of the most recent readRecord call and is null before the first read.
	 */
	byte[] raw;

	/**
	 * Provides a view to access the template data
	 * 
	 * @return data view
	 */
	public TemplateData getData() {
		return data;
	}

	// Template data
	private TemplateData data;

	/**
	 * Device communication object.
	 */
	private AbstractSensor transport;

	// encryption key internal buffer
	byte[] keyBytes;

	/**
	 * Constructor
	 * 
	 * @param transport Sensor object
	 * @param keyBytes  Encryption key
	 */
	public DeviceStore(AbstractSensor transport, byte[] keyBytes) {
		this.transport = transport;
		// Only the first 16 bytes are kept. They are copied, so later changes to the caller's
		// array have no effect. A shorter array throws ArrayIndexOutOfBoundsException.
		this.keyBytes = new byte[16];

		for (int i = 0; i < 16; i++) {
			this.keyBytes[i] = keyBytes[i];
		}

		setData(new TemplateData());
	}

	/**
	 * Setter method for template data property
	 * 
	 * @param value New value
	 */
	public void setData(TemplateData value) {
		this.data = value;
	}

	/**
	 * Returns the same template data as {@link #getData()}
	 * 
	 * @return data view
	 */
	public TemplateData getDataView() {
		return this.getData();
	}

	/**
	 * Getter for raw template data buffer property
	 * 
	 * @return buffer contents
	 */
	public byte[] getRaw() {
		return raw;
	}

	/**
	 * Selects the offset belonging to a record format version
	 * 
	 * @param result format version
	 * @return Data offset for the given version
	 */
	int selectOffset(short result) {
		// Versions 2 and 3 have their own offsets. Any other version, including 0 and 1, uses
		// OFFSET_MAIN.
		switch (result) {
		case 2:
			return OFFSET_AUX;
		case 3:
			return OFFSET_TAIL;
		default:
			return OFFSET_MAIN;
		}
	}

	/**
	 * Load template data
	 * 
	 * @param target output data structure
	 * @param ok     integrity check result
	 * @return Data reading operation status
	 */
	public boolean loadData(TemplateData target, boolean[] ok) {
		boolean success;
		ReadBuffer buffer = new ReadBuffer();
		success = verifyRecord(buffer, ok);

		// Fields are copied whenever the read succeeded, even when ok[0] reports a CRC mismatch.
		if (success) {
			target.version = buffer.version;

			target.header.x = buffer.header.x;
			target.header.y = buffer.header.y;
			target.header.width = buffer.header.width;
			target.header.height = buffer.header.height;

			for (int i = 0; i < 16; i++) {
				target.table[i] = buffer.table[i];
			}

			for (int col = 0; col < 31; col++) {
				for (int row = 0; row < 27; row++) {
					target.points[col][row].left = buffer.points[col][row].left;
					target.points[col][row].top = buffer.points[col][row].top;
				}
			}

			for (int i = 0; i < buffer.image.length; i++) {
				// Image rows are shared with the temporary buffer rather than copied element by
				// element.
				target.image[i] = buffer.image[i];
			}

			target.scanLimit = buffer.scanLimit;
			target.scanCount = buffer.scanCount;

			for (int i = 0; i < buffer.tail.length; i++) {
				target.tail[i] = buffer.tail[i];
			}

			target.checksum = buffer.checksum;

			// Copy added data when format version suggests it
			if (buffer.version >= 3) {
				target.settings.first = buffer.settings.first;
				target.settings.second = buffer.settings.second;
				target.settings.third = buffer.settings.third;
				target.extraSettings.value = buffer.extraSettings.value;
				target.extraSettings.flag = buffer.extraSettings.flag;
				target.qualityLevel = buffer.qualityLevel;
			} else if (buffer.version >= 2) {
				target.settings.first = buffer.settings.first;
				target.settings.second = buffer.settings.second;
				target.settings.third = buffer.settings.third;
				target.extraSettings.value = buffer.extraSettings.value;
				target.extraSettings.flag = buffer.extraSettings.flag;
				target.qualityLevel = 8;
			} else {
				// These literals equal DEFAULT_GAIN, DEFAULT_LIMIT_A, DEFAULT_LIMIT_B,
				// DEFAULT_SCAN_COUNT for the flag and DEFAULT_LEVEL for qualityLevel. They are not
				// tied to those constants, so changing a constant leaves them as they are.
				target.settings.first = 6;
				target.settings.second = 10;
				target.settings.third = 30;
				target.extraSettings.value = -56;
				target.extraSettings.flag = 5;
				target.qualityLevel = 8;
			}
		}

		return success;
	}

	/**
	 * Read the record from the device. Output is loaded into the buffer property
	 * 
	 * @param output target structure
	 * @return Operation status
	 */
	boolean readRecord(ReadBuffer output) {
		ReadBuffer buffer = new ReadBuffer();
		int bulkOffset = 0;

		// The buffer always has the full size including the version 2 and 3 fields, so every
		// version is read with the same length. Bytes past the fields of the record's version are
		// left unparsed. raw is replaced on each call, and verifyRecord reads it afterwards.
		raw = new byte[buffer.size()];

		// Read the whole record in one block
		if (transport.receiveBlock(raw, buffer.size(), false) == 0) {
			// Each multi-byte field is stored with its bytes in the opposite order to the one
			// ByteCodec converts. The bytes are reversed into shortBytes first, e.g. raw[1] then
			// raw[0] for the version.
			byte[] shortBytes = new byte[2];
			shortBytes[0] = raw[1];
			shortBytes[1] = raw[0];
			bulkOffset = 0;
			output.version = ByteCodec.bytesToShort(shortBytes);
			byte[] wordBytes = new byte[4];

			bulkOffset += ByteCodec.BIT_TWO;

			wordBytes[0] = raw[bulkOffset + 3];
			wordBytes[1] = raw[bulkOffset + 2];
			wordBytes[2] = raw[bulkOffset + 1];
			wordBytes[3] = raw[bulkOffset + 0];
			output.length = ByteCodec.bytesToInt(wordBytes);
			bulkOffset += ByteCodec.BIT_FOUR;

			// Header data - 8 bytes
			shortBytes = new byte[2];
			shortBytes[0] = raw[bulkOffset + 1];
			shortBytes[1] = raw[bulkOffset + 0];
			output.header.x = ByteCodec.bytesToShort(shortBytes);

			shortBytes[0] = raw[bulkOffset + 3];
			shortBytes[1] = raw[bulkOffset + 2];
			output.header.y = ByteCodec.bytesToShort(shortBytes);

			shortBytes[0] = raw[bulkOffset + 5];
			shortBytes[1] = raw[bulkOffset + 4];
			output.header.width = ByteCodec.bytesToShort(shortBytes);

			shortBytes[0] = raw[bulkOffset + 7];
			shortBytes[1] = raw[bulkOffset + 6];
			output.header.height = ByteCodec.bytesToShort(shortBytes);

			bulkOffset += Header.byteSize();

			for (int i = 0; i < output.table.length; i++) {
				shortBytes[0] = raw[bulkOffset + 1 + i * 2];
				shortBytes[1] = raw[bulkOffset + i * 2];
				output.table[i] = ByteCodec.bytesToShort(shortBytes);
			}

			bulkOffset += ByteCodec.BIT_TWO * output.table.length;

			// Array of points
			wordBytes = new byte[4];

			for (int col = 0; col < 31; col++) {
				for (int row = 0; row < 27; row++) {
					wordBytes[0] = raw[bulkOffset + 3];
					wordBytes[1] = raw[bulkOffset + 2];
					wordBytes[2] = raw[bulkOffset + 1];
					wordBytes[3] = raw[bulkOffset + 0];
					output.points[col][row].left = ByteCodec.bytesToFloat(wordBytes);

					wordBytes[0] = raw[bulkOffset + 7];
					wordBytes[1] = raw[bulkOffset + 6];
					wordBytes[2] = raw[bulkOffset + 5];
					wordBytes[3] = raw[bulkOffset + 4];
					output.points[col][row].top = ByteCodec.bytesToFloat(wordBytes);

					// Each point takes 8 bytes here, two 4-byte floats.
					bulkOffset += 8;
				}
			}

			// Template image
			for (int col = 0; col < 110; col++) {
				for (int row = 0; row < 126; row++) {
					output.image[col][row] = raw[bulkOffset];
					bulkOffset += 1;
				}
			}

			shortBytes[0] = raw[bulkOffset + 1];
			shortBytes[1] = raw[bulkOffset + 0];
			output.scanLimit = ByteCodec.bytesToShort(shortBytes);
			bulkOffset += ByteCodec.BIT_TWO;

			shortBytes[0] = raw[bulkOffset + 1];
			shortBytes[1] = raw[bulkOffset + 0];
			output.scanCount = ByteCodec.bytesToShort(shortBytes);
			bulkOffset += ByteCodec.BIT_TWO;

			// array of 1-byte fields
			for (int col = 0; col < 256; col++) {
				output.tail[col] = raw[bulkOffset];
				bulkOffset += 1;
			}

			// Added data when format version suggests it exists
			if (output.version >= 2) {
				output.settings.first = raw[bulkOffset + 0];
				output.settings.second = raw[bulkOffset + 1];
				output.settings.third = raw[bulkOffset + 2];
				bulkOffset += ByteTriple.byteSize();
				shortBytes[0] = raw[bulkOffset + 1];
				shortBytes[1] = raw[bulkOffset + 0];
				output.extraSettings.value = ByteCodec.bytesToShort(shortBytes);
				output.extraSettings.flag = raw[bulkOffset + 2];
				bulkOffset += Trailer.byteSize();
			}

			if (output.version >= 3) {
				shortBytes[0] = raw[bulkOffset + 1];
				shortBytes[1] = raw[bulkOffset + 0];
				output.qualityLevel = ByteCodec.bytesToShort(shortBytes);
				bulkOffset += ByteCodec.BIT_TWO;

				// Stored CRC
				shortBytes[0] = raw[bulkOffset + 1];
				shortBytes[1] = raw[bulkOffset + 0];
				output.checksum = ByteCodec.bytesToShort(shortBytes);
				bulkOffset += ByteCodec.BIT_TWO;
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the record and verifies it by comparing CRC sums
	 * 
	 * @param output target object
	 * @param ok     verification result, may be null
	 * @return whether the record could be read
	 */
	boolean verifyRecord(ReadBuffer output, boolean[] ok) {
		short[] value = new short[1];
		boolean success = false;
		boolean status = false;

		// The body runs once. ok[0] receives the CRC result, while the return value only reports
		// whether the read succeeded.
		for (int i = 0; (i < 1) && !success; i = i + 1) {
			status = readRecord(output);

			if (status) {
				// Formats before 3 exchange the word at the version-specific offset
				if (output.version < 3) {
					transferShortsAt(output.version, value);
				}

				if (output.version == 0) {
					// Version 0 records are not checked
					success = true;
				} else {
					// CRC covers everything between the version number and the stored CRC
					byte[] header = new byte[output.size() - ByteCodec.BIT_TWO - ByteCodec.BIT_TWO];

					for (int j = 0; j < header.length; j++) {
						header[j] = raw[ByteCodec.BIT_TWO + j];
					}

					if (checksum(header, header.length) == output.checksum) {
						success = true;
					} else {
						success = false;
					}

					// When ok is not null, it needs at least one element.
					if (ok != null) {
						ok[0] = success;
					}
				}
			}
		}

		if (ok != null) {
			ok[0] = success;
		}

		return status;
	}

	/**
	 * Load to primary record
	 * 
	 * @param ok integrity check result, may be null
	 * @return whether the record could be read
	 */
	boolean load(boolean[] ok) {
		boolean success;
		TemplateData loaded = new TemplateData();

		success = loadData(loaded, ok);

		if (success) {
			// data is replaced only when the read succeeded. A failed read keeps the previous
			// template data.
			data = loaded;
		}

		return success;
	}

	/**
	 * Transfers shorts at the offset of a format version after conversion into bytes
	 * 
	 * @param offset format version selecting the offset
	 * @param value  values to send, receives the first returned value
	 * @return whether the transfer succeeded
	 */
	boolean transferShortsAt(short offset, short[] value) {
		boolean success = false;
		byte[] bytes = ByteCodec.shortsToBytes(value);

		// value[0] is rebuilt from the same bytes after the send, so it changes only if sendBlock
		// writes back into them.
		if (transport.sendBlock(selectOffset(offset), bytes, bytes.length, false) == 0) {
			if (value != null) {
				value[0] = ByteCodec.bytesToShort(bytes);
			}

			success = true;
		}

		return success;
	}

	boolean transferInts(int[] value) {
		boolean success = false;
		byte[] bytes = ByteCodec.intsToBytes(value);

		if (transport.sendBlock(CMD_WRITE, bytes, bytes.length, false) == 0) {
			if (value != null) {
				value[0] = ByteCodec.bytesToInt(bytes);
			}

			success = true;
		}

		return success;
	}

	boolean transferShorts(short[] value) {
		boolean success = false;
		byte[] bytes = ByteCodec.shortsToBytes(value);

		if (transport.sendBlock(CMD_READ, bytes, bytes.length, false) == 0) {
			if (value != null) {
				value[0] = ByteCodec.bytesToShort(bytes);
			}

			success = true;
		}

		return success;
	}

	boolean writeHeader(int x, int y, int width, int height) {
		Header header = new Header();
		// Each cast keeps the low 16 bits, so 70000 is stored as 4464.
		header.x = (short) x;
		header.y = (short) y;
		header.width = (short) width;
		header.height = (short) height;

		// 6 skips the two-byte version and the four-byte length, which is where readRecord finds
		// the header.
		int offset = 6;

		byte[] bytes = new byte[Header.byteSize()];

		try {
			// If serialize throws, the zero-filled array of the expected size is sent instead. The
			// same holds for the other write methods that serialize.
			bytes = ByteCodec.serialize(header);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (transport.sendBlock(offset, bytes, bytes.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	boolean writeExtra(Trailer value) {
		int offset = OFFSET_EXTRA;

		byte[] bytes = new byte[Trailer.byteSize()];

		try {
			bytes = ByteCodec.serialize(value);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (transport.sendBlock(offset, bytes, bytes.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	boolean writeOptions(ByteTriple value) {
		int offset = OFFSET_OPTIONS;

		byte[] bytes = new byte[ByteTriple.byteSize()];

		try {
			bytes = ByteCodec.serialize(value);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (transport.sendBlock(offset, bytes, bytes.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	boolean writeChecksum(byte[] value) {
		int offset = OFFSET_CHECKSUM;

		if (transport.sendBlock(offset, value, value.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	boolean writeTable(short[] value) {
		int offset = OFFSET_HEADER;
		// Only the first 16 entries are sent. A shorter array throws
		// ArrayIndexOutOfBoundsException.
		short[] table = new short[16];

		for (int i = 0; i < 16; i++) {
			table[i] = value[i];
		}

		byte[] bytes = new byte[ByteCodec.BIT_TWO * 16];

		try {
			bytes = ByteCodec.serialize(table);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (transport.sendBlock(offset, bytes, bytes.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	boolean writePoints(Point[][] value) {
		int offset = OFFSET_TEMPLATES;
		Cell[][] cell = new Cell[31][27];

		for (int outer = 0; outer < 31; outer++) {
			for (int inner = 0; inner < 27; inner++) {
				cell[outer][inner] = new Cell();
			}
		}

		// Points go out as Cells of whole and hundredths, so any part below 0.01 is dropped before
		// sending.
		convertGrid(value, cell);

		byte[] bytes = new byte[Cell.byteSize() * 31 * 27];

		try {
			bytes = ByteCodec.serialize(cell);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (transport.sendBlock(offset, bytes, bytes.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	// Writes the table of 1-byte fields
	boolean writeTail(byte[] value) {
		int offset = OFFSET_SLOT_B;

		// The whole array is sent, whatever its length.
		if (transport.sendBlock(offset, value, value.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	boolean restore() {
		ReadBuffer buffer = new ReadBuffer();

		boolean success = readRecord(buffer);
		short crc = 0;

		if (success) {
			byte[] bytes = null;

			try {
				bytes = ByteCodec.serialize(buffer);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The last two bytes of the serialized record are left out of the CRC that writeLast
			// stores.
			crc = checksum(bytes, buffer.size() - ByteCodec.BIT_TWO);
			success = writeLast(crc);
		}

		return success;
	}

	boolean writeLast(short value) {
		int offset = OFFSET_LAST;
		byte[] bytes = ByteCodec.shortToBytes(value);

		if (transport.sendBlock(offset, bytes, bytes.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	boolean writeCalib(short value) {
		int offset = OFFSET_CALIB;
		byte[] bytes = ByteCodec.shortToBytes(value);

		if (transport.sendBlock(offset, bytes, bytes.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	boolean writeAux(short value) {
		int offset = OFFSET_AUX2;
		byte[] bytes = ByteCodec.shortToBytes(value);

		if (transport.sendBlock(offset, bytes, bytes.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	boolean writeSlotA(short value) {
		int offset = OFFSET_SLOT_A;
		byte[] bytes = ByteCodec.shortToBytes(value);

		if (transport.sendBlock(offset, bytes, bytes.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	boolean writeInt(int value) {
		int offset = CMD_WRITE;
		byte[] bytes = ByteCodec.intToBytes(value);

		if (transport.sendBlock(offset, bytes, bytes.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	boolean writeShort(short value) {
		int offset = CMD_READ;
		byte[] bytes = ByteCodec.shortToBytes(value);

		if (transport.sendBlock(offset, bytes, bytes.length, true) == 0) {
			return true;
		} else {
			return false;
		}
	}
}
