/*
 * Reads one fixed-layout binary frame from a device, decodes it field by field into a FrameData,
 * and copies the result into a DeviceState held by the codec. readAndStore drives the path:
 * readState builds a FrameData, parseFrame fills it, and copyFrame turns cell readings into float
 * coordinates and builds 256 template bytes. The new state's members are then moved into the held
 * state. parseFrame first tries a .cfg file named after the device key in the app's files
 * directory and reads from the transport only when that fails. It then saves the freshly read
 * bytes to that file so later calls replay them. The raw bytes of the latest frame stay in the
 * buffer field, which parseFrame replaces on every call.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DeviceDataCodec {
    /**
     * Raw bytes of the most recent frame; parseFrame allocates a new array of FrameData.getSize()
     * bytes on every call, and getBuffer returns it directly.
     */
    byte[] buffer;
    /******Device key, 128bit length; also names the config file*****/
    byte[] key;
    private static final int RETRY_COUNT = 10;
    private static final int ROW_COUNT_HALF = 40;
    private static final int ROW_HALF_SIZE = 50;
    private static final int COLUMN_COUNT_HALF = 41;
    /**
     * The cell grid is ROW_COUNT rows by COLUMN_COUNT_HALF columns, 51 by 41 or 2091 cells, in
     * both FrameData and DeviceState.
     */
    private static final int ROW_COUNT = 51;
    /**
     * Source of frame bytes when no config file can be read; set once by the constructor.
     */
    private DeviceTransport device;
    /**
     * State that readAndStore updates in place; the object is kept while its members are replaced.
     */
    private DeviceState state;

    /**
     * Number of key bytes the constructor copies; devKey must hold at least this many or the copy
     * loop throws ArrayIndexOutOfBoundsException.
     */
    private static final int KEY_LENGTH = 16;
    /**
     * The image block is IMAGE_HEIGHT rows of IMAGE_WIDTH_HALF bytes, 200 by 125 or 25000 bytes,
     * stored row by row.
     */
    public static final int IMAGE_WIDTH_HALF = 125;
    public static final int IMAGE_HEIGHT = 200;
    private static final int TIMEOUT_COUNT = 10;
    private static final int MAX_FRAME_SIZE = 1250;
    private static final short StartWord = (short)0x251E;
    private static final short EndWord = (short)0x252E;
    private static final short StatusWord = (short)0x2500;
    private static final int DEFAULT_LIMIT = 100;
    private static final int MAX_RETRIES = 15;
    /**
     * Pixel count for the template: 256 one-bit flags packed into 256 / BYTE_BITS = 32 bytes, plus
     * one lookup byte per pixel.
     */
    private static final int LOOKUP_SIZE = 256;
    private static final int NO_OFFSET = 0;
    private static final int BYTE_BITS = 8;
    private static final int SMALL_COUNT = 5;
    private static final int MIN_COUNT = 10;
    private static final int WAIT_COUNT = 30;
    private static final int IMAGE_HEIGHT_DOUBLE = 200;
    private static final int FIVE_COUNT = 5;

    /**
     * Used only to find the app's files directory for the config file.
     */
    private Context context;

    /**
     * Copy data from frame to current state
     * @param destination Destination device state
     * @param sourceFrame Source data frame
     * @return True if successful
     */
    public boolean copyFrame(DeviceState destination,
                             FrameData sourceFrame)
    {
        // Returns false without touching anything when either argument is null; otherwise every
        // field is copied and the result is true.
        boolean copied = false;
        int pos;

        if (destination != null && sourceFrame != null) {
            destination.deviceType = (short) sourceFrame.productCode;
            destination.deviceSize = (int) sourceFrame.serialNumber;
            destination.header.width = sourceFrame.header.width;
            destination.header.height = sourceFrame.header.height;
            destination.header.resolution = sourceFrame.header.resolution;
            destination.header.format = sourceFrame.header.format;
            // Writes into the destination's existing Coord objects, so destination.coords must
            // already hold 51 by 41 non-null entries.
            convertCells(sourceFrame.cells, destination.coords);

            // Copies row references, not bytes: afterwards the destination rows are the same
            // arrays as the frame's, and destination.image needs at least as many rows as the
            // frame has.
            for (pos = 0; pos < sourceFrame.image.length; pos++) {
                destination.image[pos] = sourceFrame.image[pos];
            }

            destination.widthValue = (short) sourceFrame.pixelWidth;
            destination.heightValue = (short) sourceFrame.pixelHeight;
            // dest must hold at least 256 bytes; the templateData of a DeviceState does.
            buildImage(sourceFrame, destination.templateData);// use lookup && template to build BMP data
            destination.checksumValue = sourceFrame.checksum;
            destination.footer.count = sourceFrame.footer.count;
            destination.footer.flag = sourceFrame.footer.flag;
            destination.xValue = sourceFrame.xOffset;
            destination.yValue = sourceFrame.yOffset;
            copied = true;
        }
        return copied;
    }

    /**
     * Returns the current state of the fingerprint reader.
     * @return DeviceState
     */
    public DeviceState getCurrentState()
    {
        // Returns the held object itself, so callers see later changes made by readAndStore.
        return getState();
    }

    /**
     * Gets the buffer
     * @return Buffer
     */
    public byte[] getBuffer()
    {
        return buffer;
    }

    /**
     * Read one frame and set values to DeviceState
     * @param state State of the device
     * @return True if action completed
     */
    public boolean readState(DeviceState state, boolean[] updateComplete)
    {
        // A fresh FrameData per call; copyFrame runs only after parseFrame succeeds, so a failed
        // parse writes nothing into the caller's state.
        FrameData frame = new FrameData();
        boolean readSucceeded = parseFrame(frame);

        if (readSucceeded) {
            readSucceeded = copyFrame(state, frame);
        }
        return readSucceeded;
    }

    /**
     * the function accepts FrameData to parse and return to specified FrameData
     * @return True when successfully write data to frame FRAMEDATA
     */
    boolean parseFrame(FrameData frame) {
        boolean result = false;
        boolean fromConfig;
        long timeout;
        int bufferSize;
        int pos;
        int pixelPos;
        int index;
        short value;

        // The expected length comes from FrameData.getSize(), which must add up the same fields in
        // the same order the parsing below walks; any mismatch shifts every later offset.
        bufferSize = new FrameData().getSize();
        buffer = new byte[bufferSize];
        // The config file is tried first; when it loads, timeout is forced to 0 and the device is
        // not read at all.
        fromConfig = accessConfigFile(buffer, bufferSize, false);
        timeout = (fromConfig) ? 0 : device.readData(NO_OFFSET, buffer, bufferSize, false);

        // A nonzero return from readData is treated as failure, and the frame is left untouched
        // with result false.
        if (timeout == 0) {
            //parse frame data
            pos = 0;
            // Multi-byte values are handed to ByteCodec with their bytes in reverse of stream
            // order, the byte at pos+1 first; every short below uses the same swap.
            value = ByteCodec.bytesToShort(new byte[]{buffer[pos + 1], buffer[pos]});
            frame.productCode = value;
            pos += ByteCodec.BIT_TWO;

            // The four serial-number bytes are reversed the same way: pos+3, pos+2, pos+1, pos.
            int serialCode = ByteCodec.bytesToInt(new byte[]{buffer[pos + 3], buffer[pos + 2], buffer[pos + 1], buffer[pos]});
            frame.serialNumber = serialCode;
            pos += ByteCodec.BIT_FOUR;

            frame.header.width = ByteCodec.bytesToShort(new byte[]{buffer[pos + 1], buffer[pos]});
            frame.header.height = ByteCodec.bytesToShort(new byte[]{buffer[pos + 3], buffer[pos + 2]});
            frame.header.resolution = ByteCodec.bytesToShort(new byte[]{buffer[pos + 5], buffer[pos + 4]});
            frame.header.format = ByteCodec.bytesToShort(new byte[]{buffer[pos + 7], buffer[pos + 6]});
            pos += Header.getSize();

            // Each cell takes 6 bytes: a 2-byte primary value and 1 quality byte, then the same
            // for the secondary reading. 51 * 41 cells use 12546 bytes, so Cell.getSize() must
            // come to 6 for the buffer length to match.
            for (int i = 0; i < ROW_COUNT; i++) {
                for (int j = 0; j < COLUMN_COUNT_HALF; j++) {
                    frame.cells[i][j].primary.value = ByteCodec.bytesToShort(new byte[]{buffer[pos + 1],buffer[pos]});
                    frame.cells[i][j].primary.quality = buffer[pos+2];

                    frame.cells[i][j].secondary.value = ByteCodec.bytesToShort(new byte[]{buffer[pos + 4],buffer[pos + 3]});
                    frame.cells[i][j].secondary.quality = buffer[pos+5];
                    pos += 6;
                }
            }

            // x walks the 200 rows and y the 125 bytes in each row, consuming 25000 bytes.
            for (int x = 0; x < IMAGE_HEIGHT; x++) {
                for (int y = 0; y < IMAGE_WIDTH_HALF; y++) {
                    frame.image[x][y] = buffer[pos];
                    pos++;
                }
            }

            // pixel width
            frame.pixelWidth = ByteCodec.bytesToShort(new byte[]{buffer[pos + 1],buffer[pos]});
            pos += ByteCodec.BIT_TWO;
            // pixel height
            frame.pixelHeight = ByteCodec.bytesToShort(new byte[]{buffer[pos + 1], buffer[pos]});
            pos += ByteCodec.BIT_TWO;
            // template data
            for (pixelPos = 0; pixelPos < LOOKUP_SIZE / BYTE_BITS; pixelPos++) {
                frame.templateData[pixelPos] = buffer[pos];
                pos++;
            }

            // Lookup Table follows template data
            for (index = 0; index < LOOKUP_SIZE; index++) {
                frame.lookup[index] = buffer[pos];
                pos++;
            }
            // footer count
            frame.footer.count= ByteCodec.bytesToShort(new byte[]{buffer[pos + 1], buffer[pos]});
            frame.footer.flag = buffer[pos + 2];
            pos += Footer.getSize();
            // xOffset
            frame.xOffset = ByteCodec.bytesToShort(new byte[]{buffer[pos + 1], buffer[pos]});
            pos += ByteCodec.BIT_TWO;
            // yOffset
            frame.yOffset = ByteCodec.bytesToShort(new byte[]{buffer[pos + 1], buffer[pos]});
            pos += ByteCodec.BIT_TWO;
            frame.checksum = ByteCodec.bytesToShort(new byte[]{buffer[pos + 1],buffer[pos]});
            pos += ByteCodec.BIT_TWO;

            // Only bytes read from the device are written back, so the next parseFrame with the
            // same key loads this frame from the file instead of the transport; the write's result
            // does not change the return value.
            if (!fromConfig) {
                accessConfigFile(buffer, bufferSize, true);
            }
            result = true;
        }

        return result;
    }

    /**
     * Builds the image data from the template bits and the lookup table.
     * @param frameData The image frame
     * @param dest The dest image data
     * @return True if successful
     */
    public boolean buildImage(FrameData frameData, byte[] dest)
    {
        // Each of the 256 output bytes puts one template bit into bit 7 and ORs in the matching
        // lookup byte; the method always returns true.
        boolean imageBuilt = false;
        int pixelNum;
        int byteIndex;
        int bitIndex;
        byte lookupItem;
        byte pixel;
        //set the pixel according to template
        for(pixelNum = 0; pixelNum < LOOKUP_SIZE; pixelNum++){
            byteIndex = pixelNum/BYTE_BITS;
            bitIndex = (pixelNum % BYTE_BITS);
            // Bits are taken most significant first. Example: pixel 10 gives byteIndex 1 and
            // bitIndex 2, so templateData[1] is shifted right by 5; with templateData[1] = 0x20
            // the bit is 1.
            pixel = (byte)((frameData.templateData[byteIndex] >> (7 - bitIndex)) & 1);
            lookupItem = (byte) frameData.lookup[pixelNum];
            dest[pixelNum] = (byte) (pixel << (BYTE_BITS - 1));
            // Continuing the example, lookup[10] = 0x15 gives 0x80 | 0x15 = 0x95. A lookup byte
            // with its own top bit set keeps that bit even when the template bit is 0.
            dest[pixelNum] = (byte) (dest[pixelNum] | (byte) lookupItem);
        }
        imageBuilt = true;
        return imageBuilt;
    }

    /**
     * Read & store device data with manipulation
     * @param dataFlags Passed on to readState
     * @return True if data is successfully read
     */
    public boolean readAndStore(boolean[] dataFlags)
    {
        boolean success;
        // State is read into a separate object first, so a failed read leaves the held state
        // unchanged.
        DeviceState newState = new DeviceState();
        success = readState(newState, dataFlags);

        if (success) {
            // References are moved one by one, so the held object keeps its identity while its
            // arrays, header and footer become the ones built by readState.
            getState().deviceType = newState.deviceType;
            getState().deviceSize = newState.deviceSize;
            getState().header = newState.header;
            getState().coords = newState.coords;
            getState().image = newState.image;
            getState().widthValue = newState.widthValue;
            getState().heightValue = newState.heightValue;
            getState().templateData = newState.templateData;
            getState().footer = newState.footer;
            getState().xValue = newState.xValue;
            getState().yValue = newState.yValue;
            getState().checksumValue = newState.checksumValue;
        }

        return success;
    }

    /**
     * Access the configuration file
     * @param data The data
     * @param size The count size
     * @param isWrite Indicate write action if true
     * @return True if successful
     */
    boolean accessConfigFile(byte[] data, int size, boolean isWrite)
    {
        boolean success = false;
        BufferedInputStream bufferedstream;
        BufferedOutputStream bufferedOutputStream;
        FileInputStream fileInputStream;
        FileOutputStream fileOutputStream;
        // The name is the 16 key bytes turned into a String with the platform default charset,
        // plus .cfg, under the app's internal files directory.
        File file = new File(context.getFilesDir(), new String(key) + ".cfg");
        // Success is assumed, then cleared by a missing file, a file shorter than size, or a write
        // exception; a read exception returns false at once.
        success = true;

        if (!isWrite) {
            if (file.exists()) {
                try {
                    fileInputStream = new FileInputStream(file);
                    bufferedstream = new BufferedInputStream(fileInputStream);

                    // A file shorter than one full frame is rejected rather than read partially.
                    if (file.length() >= size) {
                        bufferedstream.read(buffer, NO_OFFSET, size);
                    }
                    else {
                        success = false;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // a failure on closing keeps the read result
                try {
                    bufferedstream.close();
                    fileInputStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                success = false;
                Log.d("Fdu08FwData", "config file not exist!");
            }
        }
        else {
            try {
                // Opening FileOutputStream this way truncates any existing file, so each write
                // replaces the stored frame with the whole current buffer.
                fileOutputStream = new FileOutputStream(file);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                bufferedOutputStream.write(buffer);
                bufferedOutputStream.close();
                fileOutputStream.close();
            }
            catch (Exception ee) {
                success = false;
                ee.printStackTrace();
            }
        }
        return success;
    }

    public DeviceState getState() {
        return state;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    /**
     * Parameterized Constructor
     * @param dev the Device
     * @param devKey the dev key
     * @param context Context
     */
    public DeviceDataCodec(DeviceTransport dev, byte[] devKey, Context context) {
        // The key is copied into a new 16-byte array, so later changes to devKey do not affect the
        // config file name; bytes past the sixteenth are ignored.
        this.device = dev;
        key = new byte[KEY_LENGTH];

        for (int i = NO_OFFSET; i < KEY_LENGTH; i++) {
            key[i] = devKey[i];
        }

        // Starts with a DeviceState whose arrays are allocated but zeroed, so getCurrentState
        // returns a non-null state until setState replaces it.
        setState(new DeviceState());
        this.context = context;
    }

    /******************************************************************************************************************/
    /****************************************Frame Data Struct*********************************************************/
    /******************************************************************************************************************/
    /**
     * Represents the data that is encapsulated by the fingerprint frame.
     */
    private class FrameData
    {
        /**
         * Decoded copy of one raw frame, filled by parseFrame in field order; the constructor
         * allocates every nested object and array so parsing can write into them directly.
         */
        short productCode;
        int serialNumber;
        Header header;
        Cell[][] cells;
        byte[][] image;
        short pixelWidth;
        short pixelHeight;
        byte[] templateData;
        byte[] lookup;
        Footer footer;
        short xOffset;
        short yOffset;
        short checksum;

        private FrameData()
        {
            header = new Header();
            cells = new Cell[ROW_COUNT][COLUMN_COUNT_HALF];

            for (int i = 0; i < ROW_COUNT; i++) {
                for (int j = 0; j < COLUMN_COUNT_HALF; j++) {
                    cells[i][j] = new Cell();
                }
            }

            image = new byte[IMAGE_HEIGHT][IMAGE_WIDTH_HALF];
            templateData = new byte[LOOKUP_SIZE / BYTE_BITS];
            lookup = new byte[LOOKUP_SIZE];
            footer = new Footer();
        }

        public int getSize() {
            // Sums byte widths in the order parseFrame reads them: product code and serial number,
            // header, cells, image, pixel width and height, 32 template bytes, 256 lookup bytes,
            // footer, then x offset, y offset and checksum.
            int dataSize = ByteCodec.BIT_TWO + ByteCodec.BIT_FOUR;
            dataSize += Header.getSize();
            dataSize += Cell.getSize() * ROW_COUNT * COLUMN_COUNT_HALF;
            dataSize += ByteCodec.BIT_ONE * IMAGE_HEIGHT * IMAGE_WIDTH_HALF;
            dataSize += ByteCodec.BIT_TWO;
            dataSize += ByteCodec.BIT_TWO;
            dataSize += ByteCodec.BIT_ONE * LOOKUP_SIZE / BYTE_BITS;
            dataSize += ByteCodec.BIT_ONE * LOOKUP_SIZE;
            dataSize += Footer.getSize();
            dataSize += ByteCodec.BIT_TWO;
            dataSize += ByteCodec.BIT_TWO;
            dataSize+=ByteCodec.BIT_TWO;

            return dataSize;
        }
    }

    /**
     * Represents the actual reported state of the fingerprint device.
     */
    public class DeviceState
    {
        /// <summary>
        /// Device type.
        /// </summary>
        short deviceType;
        /// <summary>
        /// Device size.
        /// </summary>
        int deviceSize;
        /// <summary>
        /// Image header.
        /// </summary>
        Header header;
        /// <summary>
        /// Coordinates of Fingerprint Image.
        /// </summary>
        Coord[][] coords;
        /**
         * Decoded state as copied out of a frame: cells become float coordinates, and templateData
         * holds the 256 bytes built by buildImage, not the 32 packed template bytes.
         */
        byte[][] image;         //The two-dimensional array for image data
        short widthValue;
        short heightValue;
        byte[] templateData;
        Footer footer;
        short xValue;
        short yValue;
        short checksumValue;

        public int getSize() {
            // Counts templateData as 256 bytes, matching the built array, and two WORD_SIZE values
            // per coordinate.
            int size = ByteCodec.BIT_TWO + ByteCodec.BIT_FOUR;
            size += Header.getSize();
            size += Coord.getSize() * ROW_COUNT * COLUMN_COUNT_HALF;
            size += ByteCodec.BIT_ONE * IMAGE_HEIGHT * IMAGE_WIDTH_HALF;
            size += ByteCodec.BIT_TWO;
            size += ByteCodec.BIT_TWO;
            size += ByteCodec.BIT_ONE * LOOKUP_SIZE;
            size += Footer.getSize();
            size += ByteCodec.BIT_TWO;
            size += ByteCodec.BIT_TWO;
            size += ByteCodec.BIT_TWO;

            return size;
        }

        public DeviceState()
        {
            // Every nested object and array is allocated here because copyFrame writes into coords
            // and templateData in place.
            header = new Header();
            coords = new Coord[ROW_COUNT][COLUMN_COUNT_HALF];

            for (int i = 0; i < ROW_COUNT; i++) {
                for (int j = 0; j < COLUMN_COUNT_HALF; j++) {
                    coords[i][j] = new Coord();
                }
            }

            image = new byte[IMAGE_HEIGHT][IMAGE_WIDTH_HALF];
            templateData = new byte[LOOKUP_SIZE];
            footer = new Footer();
        }
    }

    /**
     * Represents the data that provides information about the fingerprint image.
     */
    public static class Header
    {
        short width;
        short height;
        short resolution;
        short format;

        public static int getSize() {
            // Four shorts: width, height, resolution and format, read in that order by parseFrame.
            return  ByteCodec.BIT_TWO * 4;
        }
    }

    /**
     * Represents the x, y coordinates of the fingerprint image.
     */
    private static class Coord
    {
        /**
         * Filled by convertCells from a cell's primary and secondary reading.
         */
        float coordX;
        float coordY;

        public static int getSize() {
            return  ByteCodec.WORD_SIZE* 2;
        }
    }

    private static class Reading
    {
        /**
         * A 2-byte value plus a 1-byte quality, 3 bytes as laid out in a frame cell.
         */
        short value;
        byte quality;

        public static int getSize() {
            return ByteCodec.BIT_ONE + ByteCodec.BIT_TWO;
        }
    }

    private static class Cell
    {
        /**
         * parseFrame fills primary from the first 3 bytes of the cell and secondary from the next
         * 3.
         */
        Reading primary;
        Reading secondary;

        public static int getSize() {
            return 2* Reading.getSize();
        }

        public Cell()
        {
            primary = new Reading();
            secondary = new Reading();
        }
    }

    private static class Triplet
    {
        /**
         * Three single-byte components, 3 * BIT_ONE bytes in total.
         */
        byte component1;
        byte component2;
        byte component3;

        public static int getSize() {
            return 3 * ByteCodec.BIT_ONE;
        }
    }

    private static class Footer
    {
        /**
         * count is read as two bytes and flag as the third byte of the footer.
         */
        short count;
        byte flag;

        public static int getSize() {
            return ByteCodec.BIT_ONE + ByteCodec.BIT_TWO;
        }
    }

    /*******************************************end of Frame Data Structure************************************************/

    private void convertCells(Cell[][] data1, Coord[][] data2) {
        // Each coordinate is value + quality / 100 in float arithmetic. Example: value 120 with
        // quality 35 gives 120.35; quality is a signed byte, so a raw 0xC8 is -56 and gives
        // 119.44.
        for (int x = 0; x < ROW_COUNT; x++) {
            for (int y = 0; y < COLUMN_COUNT_HALF; y++) {
                data2[x][y].coordX = (float) data1[x][y].primary.value + (float) data1[x][y].primary.quality / 100;
                data2[x][y].coordY = (float) data1[x][y].secondary.value + (float) data1[x][y].secondary.quality / 100;
            }
        }
    }
}
