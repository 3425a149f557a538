/*
 * Moves fingerprint templates between a DeviceLink and in-memory Template objects. On the read
 * path, readFrame receives one full frame into the shared buffer and unpacks the header, checksum,
 * image info and a 31x27 grid of packed cells. readFrameChecked then checks the header and a
 * CRC-16 over everything after the crc field. parseTemplate decodes the cells into Template
 * points, interpolating when the frame carries a small 16x14 grid. The write methods pack points
 * back into cells and send them to fixed device addresses. Frame.header and Frame.info are static,
 * so every Frame shares them and each new Frame resets them.
 */
package ValdaTor.Driver;

import java.io.IOException;

/**
 * Exchanges fingerprint templates, image information and image data with the fingerprint device.
 */
public class FingerprintDriver {

    /**
     * header must hold at least 16 bytes and only the first 16 are copied, so later changes to the
     * caller's array do not reach this driver. imgType fixes the grid size for every later image
     * read or write, and getTemplate returns a zero-filled Template before the first load.
     */
    public FingerprintDriver(DeviceLink devLink, byte[] header, int imgType) {
        deviceLink = devLink;
        this.header = new byte[16];
        for (int i = 0; i < 16; i++) this.header[i] = header[i];
        frameType = imgType;
        setTemplate(new Template());
        return;
    }

    private static final int CAPTURE_CODE = 0x1A;
    private static final int SET_MODE_CODE = 0x1E;
    private static final int GET_IMAGE_CODE = 0x1B;
    private static final int SEND_DATA_CODE = 0x1F;

    //Sizes and Offsets
    private static final int BLOCK_SIZE = 0x0000000F;
    /**
     * isValidHeader requires an exact match with one of these codes. parseTemplate and the image
     * methods instead treat any value at or above LARGE_IMAGE_TYPE as large, and values from
     * SMALL_IMAGE_TYPE up to it as small.
     */
    private static final int LARGE_IMAGE_TYPE = 0x00001000;
    private static final int SMALL_IMAGE_TYPE = 0x00000100;
    /**
     * Public alias of LARGE_IMAGE_TYPE, the boundary that frameType is tested against.
     */
    public static final int LARGE_IMAGE_THRESHOLD = LARGE_IMAGE_TYPE;
    /**
     * The small grid keeps every second row and column of the 31x27 grid: rows 0, 2, ..., 30 give
     * 16 and columns 0, 2, ..., 26 give 14.
     */
    private static final int SMALL_ROWS = 16;
    private static final int SMALL_COLS = 14;
    private static final int NO_OFFSET = 0;
    /**
     * Device addresses are laid out back to back, each being the previous one plus the width of
     * the field stored there, so changing one width shifts every later address.
     */
    private static final int PARAM_ADDR = NO_OFFSET + ByteCodec.WORD_SIZE;
    private static final int SHORT_ADDR = PARAM_ADDR + ByteCodec.WORD_SIZE;
    private static final int FIRST_CELL_ADDR = SHORT_ADDR + ByteCodec.WORD_SIZE;
    private static final int SECOND_CELL_ADDR = FIRST_CELL_ADDR + ByteCodec.DWORD_SIZE;
    private static final int INFO_ADDR = SECOND_CELL_ADDR + ByteCodec.DWORD_SIZE;
    /**
     * The image area starts right after the info block, whose size is taken from
     * TemplateReader.HeaderInfo rather than ImageInfo.
     */
    private static final int IMAGE_ADDR = INFO_ADDR + TemplateReader.HeaderInfo.byteSize();

    //Inner Classes for basic building blocks
    private static class Header implements java.io.Serializable {
        short crc;
        short length;
        short imageType;
        int dataSize;

        public static int getHeaderSize() {
            return ByteCodec.WORD_SIZE * 3 + ByteCodec.DWORD_SIZE;
        }
    }

    /**
     * Image origin and size as four words, read at fixed offsets by readFrame and exchanged with
     * INFO_ADDR by readInfo and writeInfo.
     */
    public static class ImageInfo implements java.io.Serializable {
        short originX;
        short originY;
        short sizeX;
        short sizeY;

        public static int getInfoSize() {
            return ByteCodec.WORD_SIZE * 4;
        }
    }

    /**
     * A decoded coordinate pair; Template holds 31x27 of them.
     */
    private static class Point {
        float xCoord;
        float yCoord;

        public static int getPointSize() {
            return ByteCodec.FLOAT_SIZE * 2;
        }
    }

    /**
     * A coordinate stored as a signed whole part plus hundredths in a signed byte; decodePoint and
     * encodePoint convert it to and from float.
     */
    private static class Sample implements java.io.Serializable {
        short wholePart;
        byte fraction;

        public static int getSampleSize() {
            return ByteCodec.WORD_SIZE + ByteCodec.BIT_ONE;
        }
    }

    /**
     * Packed x and y of one grid point. readFrame reads each cell as six bytes: the x whole part
     * low byte first, the x fraction, the y whole part, then the y fraction.
     */
    private static class Cell implements java.io.Serializable {
        Sample xSample = new Sample();
        Sample ySample = new Sample();

        public static int getCellSize() {
            return 2 * Sample.getSampleSize();
        }

        public Cell() {
        }

        // a rows x cols array of new Cells
        static Cell[][] grid(int rows, int cols) {
            Cell[][] cells = new Cell[rows][cols];
            // Every slot is filled, so callers can write into the sample fields without null
            // checks.
            for (int i = 0; i < rows; i++)
                for (int j = 0; j < cols; j++)
                    cells[i][j] = new Cell();
            return cells;
        }
    }

    /**
     * The constructor allocates points as 31x27 even for small device grids, because parseTemplate
     * and readImageData interpolate small data up to full size.
     */
    public class Template {
        short imageType;
        int size;
        int checksum;
        ImageInfo info = new ImageInfo();

        /**
         * Counts imageType as a word, size and checksum as two dwords, then the info and 31*27
         * float pairs. This is the in-memory layout size, not the frame size received from the
         * device.
         */
        public int getTemplateSize() {
            return ByteCodec.WORD_SIZE + ByteCodec.DWORD_SIZE + ByteCodec.DWORD_SIZE +
                    ImageInfo.getInfoSize() + 31 * 27 * Point.getPointSize();
        }

        Point[][] points;

        public Template() {
            //initialize 2-dimensional array of Points when Template is created
            points = new Point[31][27];
            for (int i = 0; i < 31; i++)
                for (int j = 0; j < 27; j++) {
                    points[i][j] = new Point();
                }
        }
    }

    // Inner Classes (not necessarily for basic building blocks)
    private static class Frame {
        /**
         * header and info are static and the constructor replaces them. Any new Frame therefore
         * discards what an earlier readFrame stored, so parseTemplate has to read them before
         * another Frame is made. checksum and cells belong to each instance.
         */
        static Header header;
        static ImageInfo info;
        int checksum;
        Cell[][] cells;

        private Frame() {
            header = new Header();
            info = new ImageInfo();
            cells = Cell.grid(31, 27);
        }

        /**
         * Matches the bytes readFrame consumes: header, checksum dword, info, then 31*27 cells.
         * isValidHeader compares header.length with this value for large frames.
         */
        public static int getFrameSize() {
            return Header.getHeaderSize() + ByteCodec.DWORD_SIZE + ImageInfo.getInfoSize() + 31 * 27 * Cell.getCellSize();
        }
    }

    private static class SmallFrame {
        /**
         * These statics are separate from Frame's; parseTemplate points them at Frame's objects.
         */
        static Header header;
        static ImageInfo info;
        int checksum;
        Cell[][] cells;

        private SmallFrame() {
            header = new Header();
            info = new ImageInfo();
            cells = Cell.grid(SMALL_ROWS, SMALL_COLS);
        }

        /**
         * The expected header.length for small frames: the same header, checksum and info as a
         * Frame, but only 16*14 cells.
         */
        public static int getSmallFrameSize() {
            return Header.getHeaderSize() + ByteCodec.DWORD_SIZE + ImageInfo.getInfoSize() + SMALL_ROWS * SMALL_COLS * Cell.getCellSize();
        }
    }

    // converts a 31x27 array of Cells containing image data to a 31x27 array of Points

    private void decodeGrid(Cell[][] samples, Point[][] points) {
        // Both arrays must be at least 31x27 with every element allocated; each Point is
        // overwritten in place.
        for (int i = 0; i < 31; i++)
            for (int j = 0; j < 27; j++) {
                decodePoint(samples[i][j], points[i][j]);
            }
        return;
    }

    // converts a Cell representing packed coordinates to a Point containing x, y coordinates
    private void decodePoint(Cell cell, Point point) {
        // fraction counts hundredths, so wholePart 3 and fraction 25 give 3.25. A negative value
        // carries its sign in both parts, so -1 and -50 give -1.5.
        point.xCoord = (float) (cell.xSample.wholePart + cell.xSample.fraction / 100.0);
        point.yCoord = (float) (cell.ySample.wholePart + cell.ySample.fraction / 100.0);
        return;
    }

    /**
     * Inverse of decodeGrid over the full 31x27 grid; the cells must already exist, as Cell.grid
     * provides.
     */
    private void encodeGrid(Point[][] points, Cell[][] samples) {
        for (int i = 0; i < 31; i++)
            for (int j = 0; j < 27; j++) {
                encodePoint(points[i][j], samples[i][j]);
            }
        return;
    }

    private void encodePoint(Point point, Cell cell) {
        // Scaling by 100 and casting truncates toward zero, so 3.257 becomes 325, giving whole
        // part 3 and fraction 25, and digits past hundredths are dropped. Java division and
        // remainder keep the sign of x100, so -1.5 becomes -150, then -1 and -50, which
        // decodePoint turns back into -1.5.
        int x100 = (int) (point.xCoord * 100.0F);
        cell.xSample.wholePart = (short) (x100 / 100);
        cell.xSample.fraction = (byte) (x100 % 100);
        int y100 = (int) (point.yCoord * 100.0F);
        cell.ySample.wholePart = (short) (y100 / 100);
        cell.ySample.fraction = (byte) (y100 % 100);
        return;
    }

    // checks that the header length matches the frame size of its image type
    boolean isValidHeader(Header header) {
        // Any imageType other than the two exact codes, or a length of zero or below, makes the
        // header invalid.
        boolean isValid = false;
        if (header.length > 0) {
            if (header.imageType == LARGE_IMAGE_TYPE) {
                if (header.length == Frame.getFrameSize())
                    isValid = true;
            } else if (header.imageType == SMALL_IMAGE_TYPE) {
                if (header.length == SmallFrame.getSmallFrameSize())
                    isValid = true;
            }
        }
        return isValid;
    }

    /**
     * isValidTemplate, if not null, receives whether the CRC matched. With checkCRC true, a
     * mismatch or an invalid header fails the call and leaves template untouched. With checkCRC
     * false, template is filled even when the CRC is wrong.
     */
    boolean parseTemplate(Template template, boolean[] isValidTemplate, boolean checkCRC) {

        boolean rslt = true;
        Frame frame = new Frame();
        buffer = new byte[Frame.getFrameSize()];
        // Starts false, and readFrameChecked sets it only for a valid header, so an invalid header
        // reports false here.
        boolean[] crcValid = new boolean[1];
        rslt = readFrameChecked(frame, crcValid);
        if (isValidTemplate != null) isValidTemplate[0] = crcValid[0];
        if (checkCRC && !crcValid[0]) rslt = false;
        if (rslt) {
            template.imageType = Frame.header.imageType;
            template.size = Frame.header.dataSize;
            template.checksum = frame.checksum;
            ImageInfo tinfo = template.info;
            tinfo.originX = Frame.info.originX;
            tinfo.originY = Frame.info.originY;
            tinfo.sizeX = Frame.info.sizeX;
            tinfo.sizeY = Frame.info.sizeY;
            // Ranges choose the path: 0x1000 and above decode the 31x27 cells directly, 0x100 up
            // to 0xFFF take the small path, and lower types leave points unchanged. On the small
            // path the received cells are read in row order across the 31x27 grid and refilled 14
            // to a row, so index 27, frame.cells[1][0], becomes smallFrame.cells[1][13].
            if (template.imageType >= LARGE_IMAGE_TYPE) {
                decodeGrid(frame.cells, template.points);
            } else if (template.imageType >= SMALL_IMAGE_TYPE) {
                // fill the small frame
                SmallFrame smallFrame = new SmallFrame();
                // The small frame's cells follow one another, 14 to a row.
                for (int i = 0; i < SMALL_ROWS * SMALL_COLS; i++)
                    smallFrame.cells[i / SMALL_COLS][i % SMALL_COLS] = frame.cells[i / 27][i % 27];
                smallFrame.checksum = frame.checksum;
                // Points SmallFrame's static fields at the same objects as Frame's, so both then
                // share one header and one info.
                smallFrame.header = Frame.header;
                smallFrame.info = Frame.info;
                // Interpolates the 16x14 cells up to the template's 31x27 points.
                upsampleGrid(smallFrame.cells, template.points);
            }
        }
        return rslt;
    }

    // expands a 16x14 array of Cells to a 31x27 array of Points, interpolating the points in between
    void upsampleGrid(Cell[][] samples, Point[][] points) {
        // The first pass fills even rows and columns from the samples: points[2k][2m] comes from
        // samples[k][m], covering indices 0 to 30 and 0 to 26 exactly. The later passes read only
        // those even-even points, so this pass must run first. For example, x values 2 at [0][0]
        // and 4 at [0][2] give 3 at [0][1], and a centre point averages its four diagonal
        // neighbours.
        Point point100 = new Point();
        // fill quarter grid
        for (int i = 0; i < 31; i += 2)
            for (int j = 0; j < 27; j += 2) {
                decodePoint(samples[i / 2][j / 2], point100);
                points[i][j].xCoord = point100.xCoord;
                points[i][j].yCoord = point100.yCoord;
            }
        // fill horizontal neighbors
        for (int i = 0; i < 31; i += 2)
            for (int j = 1; j < 27; j += 2) {
                points[i][j].xCoord = (float) ((double) (points[i][j - 1].xCoord + points[i][j + 1].xCoord) / 2.0);
                points[i][j].yCoord = (float) ((double) (points[i][j - 1].yCoord + points[i][j + 1].yCoord) / 2.0);
            }
        // fill vertical neighbors
        for (int i = 1; i < 31; i += 2)
            for (int j = 0; j < 27; j += 2) {
                points[i][j].xCoord = (float) ((double) (points[i - 1][j].xCoord + points[i + 1][j].xCoord) / 2.0);
                points[i][j].yCoord = (float) ((double) (points[i - 1][j].yCoord + points[i + 1][j].yCoord) / 2.0);
            }
        // fill remaining neighbors
        for (int i = 1; i < 31; i += 2)
            for (int j = 1; j < 27; j += 2) {
                points[i][j].xCoord = (float) ((double) (points[i - 1][j - 1].xCoord + points[i - 1][j + 1].xCoord + points[i + 1][j - 1].xCoord + points[i + 1][j + 1].xCoord) / 4.0);
                points[i][j].yCoord = (float) ((double) (points[i - 1][j - 1].yCoord + points[i - 1][j + 1].yCoord + points[i + 1][j - 1].yCoord + points[i + 1][j + 1].yCoord) / 4.0);
            }
        return;
    }

    /**
     * Returns the same object as getTemplate; no copy is made.
     */
    public Template getCurrentTemplate() {
        return (getTemplate());
    }

    /**
     * Returns the shared array itself, holding the last received frame; each read installs a new
     * array rather than reusing this one.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    /**
     * Parses into a fresh Template and installs it only on success, so a failed read or rejected
     * CRC keeps the current template.
     */
    boolean loadTemplate(boolean[] isValidTemplate, boolean checkCRC) {

        Template template = new Template();
        boolean rslt = true;

        rslt = parseTemplate(template, isValidTemplate, checkCRC);
        if (rslt) {
            setTemplate(template);
        }

        return rslt;
    }

    /**
     * Always receives a large-frame byte count, whatever the type, and unpacks fields in the order
     * getFrameSize counts them. A nonzero receiveBlock result returns false before any field is
     * written, though the new buffer is already installed. Header and info go into Frame's static
     * fields; checksum and cells go into frame.
     */
    boolean readFrame(Frame frame) {

        buffer = new byte[Frame.getFrameSize()];

        // receive data into the buffer
        if (deviceLink.receiveBlock(buffer, Frame.getFrameSize(), false) != 0)
            return false;   // read error

        // parse the header (values are stored low byte first)
        int offset = NO_OFFSET;
        // Each field's bytes are handed to ByteCodec in reverse order, and offset advances by the
        // field width after each one.
        Frame.header.crc = ByteCodec.bytesToShort(new byte[]{buffer[offset + 1], buffer[offset]});
        offset += ByteCodec.WORD_SIZE;
        Frame.header.length = ByteCodec.bytesToShort(new byte[]{buffer[offset + 1], buffer[offset]});
        offset += ByteCodec.WORD_SIZE;
        Frame.header.imageType = ByteCodec.bytesToShort(new byte[]{buffer[offset + 1], buffer[offset]});
        offset += ByteCodec.WORD_SIZE;
        Frame.header.dataSize = ByteCodec.bytesToInt(new byte[]{buffer[offset + 3], buffer[offset + 2], buffer[offset + 1], buffer[offset]});
        offset += ByteCodec.DWORD_SIZE;

        // parse the checksum
        frame.checksum = ByteCodec.bytesToInt(new byte[]{buffer[offset + 3], buffer[offset + 2], buffer[offset + 1], buffer[offset]});
        offset += ByteCodec.DWORD_SIZE;

        // parse image info
        Frame.info.originX = ByteCodec.bytesToShort(new byte[]{buffer[offset + 1], buffer[offset]});
        // The info fields are read at fixed offsets without moving offset, which skips the whole
        // info block only afterwards.
        Frame.info.originY = ByteCodec.bytesToShort(new byte[]{buffer[offset + 3], buffer[offset + 2]});
        Frame.info.sizeX = ByteCodec.bytesToShort(new byte[]{buffer[offset + 5], buffer[offset + 4]});
        Frame.info.sizeY = ByteCodec.bytesToShort(new byte[]{buffer[offset + 7], buffer[offset + 6]});

        // parse the cells
        offset += ImageInfo.getInfoSize();
        // Cells are stored row by row, 27 per row, six bytes each.
        for (int i = 0; i < 31; i++) {
            for (int j = 0; j < 27; j++) {
                frame.cells[i][j].xSample.wholePart = ByteCodec.bytesToShort(new byte[]{buffer[offset + 1], buffer[offset]});
                frame.cells[i][j].xSample.fraction = buffer[offset + 2];
                frame.cells[i][j].ySample.wholePart = ByteCodec.bytesToShort(new byte[]{buffer[offset + 4], buffer[offset + 3]});
                frame.cells[i][j].ySample.fraction = buffer[offset + 5];
                offset += 6;
            }
        }
        return true;
    }

    /**
     * The return value reflects only the receive. The CRC outcome reaches the caller solely
     * through isValidTemplate, which stays as it was when the header is invalid. The checksum
     * covers length minus one word bytes starting after the crc field, so it excludes the crc
     * itself.
     */
    boolean readFrameChecked(Frame frame, boolean[] isValidTemplate) {
        boolean rslt = true;
        rslt = readFrame(frame);
        if (rslt) {
            boolean checkCRC = false;
            if (isValidHeader(Frame.header)) {
                short crc = 0;
                int length = Frame.header.length - ByteCodec.WORD_SIZE;
                byte[] temp = new byte[length];
                for (int i = 0; i < length; i++)
                    temp[i] = buffer[ByteCodec.WORD_SIZE + i];
                crc = computeChecksum(temp, length);
                checkCRC = (crc == Frame.header.crc);
                if (isValidTemplate != null) isValidTemplate[0] = checkCRC;
            }
        }
        return rslt;
    }

    /**
     * Each non-null out array gets its value in element 0. The method sends an info-sized buffer
     * to INFO_ADDR and deserializes that buffer; outputs are written only when the transfer
     * returned 0 and deserialization succeeded.
     */
    boolean readInfo(int[] originX, int[] originY, int[] sizeX, int[] sizeY) {
        ImageInfo info = new ImageInfo();
        int length = ImageInfo.getInfoSize();
        int address = INFO_ADDR;
        byte[] buffer = new byte[length];
        long rc = deviceLink.sendBlock(address, buffer, length, false);
        try {
            info = (ImageInfo) ByteCodec.deserialize(buffer);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        if (rc == 0) {
            if (originX != null) originX[0] = info.originX;
            if (originY != null) originY[0] = info.originY;
            if (sizeX != null) sizeX[0] = info.sizeX;
            if (sizeY != null) sizeY[0] = info.sizeY;
            return true;
        } else {
            return false;
        }
    }

    // reads the header block from the device and deserializes it
    boolean readHeader(Header header) {
        // Fields are copied into the caller's Header so existing references to it see the result;
        // on any failure header is left unchanged.
        int headerSize = Header.getHeaderSize();
        byte[] buffer = new byte[headerSize];
        if (deviceLink.receiveBlock(buffer, headerSize, false) != 0)
            return false;   // read error
        try {
            Header read = (Header) ByteCodec.deserialize(buffer);
            header.crc = read.crc;
            header.length = read.length;
            header.imageType = read.imageType;
            header.dataSize = read.dataSize;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * frameType picks the grid: 31x27 cells are decoded straight into points, while 16x14 cells
     * are interpolated up with upsampleGrid. The cells are serialized, passed to sendBlock at
     * IMAGE_ADDR and deserialized back from the same buffer. points are filled before the
     * sendBlock result is checked, so a false return can still leave them updated.
     */
    boolean readImageData(Point[][] points) {
        int address = IMAGE_ADDR;
        long rc = 0;
        if (frameType >= LARGE_IMAGE_TYPE) {     // large image
            Cell[][] cells = Cell.grid(31, 27);
            byte[] buffer = new byte[31 * 27 * Cell.getCellSize()];
            try {
                buffer = ByteCodec.serialize(cells);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            rc = deviceLink.sendBlock(address, buffer, buffer.length, false);
            try {
                cells = (Cell[][]) ByteCodec.deserialize(buffer);
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            decodeGrid(cells, points);
        } else {    // small image
            Cell[][] cells = Cell.grid(SMALL_ROWS, SMALL_COLS);
            byte[] buffer = new byte[SMALL_ROWS * SMALL_COLS * Cell.getCellSize()];
            try {
                buffer = ByteCodec.serialize(cells);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            rc = deviceLink.sendBlock(address, buffer, buffer.length, false);
            try {
                cells = (Cell[][]) ByteCodec.deserialize(buffer);
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            upsampleGrid(cells, points);
        }
        if (rc == 0) return true;
        else return false;
    }

    // stores every second point of the 31x27 grid into the 16x14 array of Cells
    void encodeHalfGrid(Point[][] points, Cell[][] cells) {
        // Odd rows and columns are dropped, so writeImage's small path loses them and upsampleGrid
        // later rebuilds them by averaging; points[30][26] lands in cells[15][13].
        for (int i = 0; i < 31; i += 2)
            for (int j = 0; j < 27; j += 2) {
                encodePoint(points[i][j], cells[i / 2][j / 2]);
            }
        return;
    }

    /**
     * Each value is cast to short, so out-of-range inputs wrap: 40000 is stored as -25536. Returns
     * true only when sendBlock returns 0.
     */
    boolean writeInfo(int originX, int originY, int sizeX, int sizeY) {
        ImageInfo info = new ImageInfo();
        int address = INFO_ADDR;
        info.originX = (short) originX;
        info.originY = (short) originY;
        info.sizeX = (short) sizeX;
        info.sizeY = (short) sizeY;
        byte[] buffer = new byte[ImageInfo.getInfoSize()];
        try {
            buffer = ByteCodec.serialize(info);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return deviceLink.sendBlock(address, buffer, buffer.length, true) == 0;
    }

    /**
     * Uses the same grid choice as readImageData: large types send all 31x27 encoded points,
     * others send only the even points as 16x14 cells. sendBlock receives the serialized length,
     * not the preallocated buffer size.
     */
    boolean writeImage(Point[][] points) {
        int address = IMAGE_ADDR;
        long rc = 0;
        if (frameType >= LARGE_IMAGE_TYPE) {    // large image
            Cell[][] cells = Cell.grid(31, 27);
            encodeGrid(points, cells);
            byte[] buffer = new byte[31 * 27 * Cell.getCellSize()];
            try {
                buffer = ByteCodec.serialize(cells);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            rc = deviceLink.sendBlock(address, buffer, buffer.length, true);
        } else {    // small image
            Cell[][] cells = Cell.grid(SMALL_ROWS, SMALL_COLS);
            encodeHalfGrid(points, cells);
            byte[] buffer = new byte[SMALL_ROWS * SMALL_COLS * Cell.getCellSize()];
            try {
                buffer = ByteCodec.serialize(cells);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            rc = deviceLink.sendBlock(address, buffer, buffer.length, true);
        }
        if (rc == 0) return true;
        else return false;
    }

    /**
     * Runs three steps in order, each only if the previous one succeeded: send a header announcing
     * frameType and the expected frame length, receive the frame, then send back the CRC-16 of
     * everything after the received crc field. crc and dataSize of the outgoing header stay 0. The
     * received frame stays in buffer and Frame's statics; no Template is filled here.
     */
    boolean readTemplateFromDevice() {

        short checksum;
        Frame frame = new Frame();

        // first sending image header to device
        Header imageHeader = new Header();
        imageHeader.imageType = (short) frameType;
        imageHeader.length = (short) ((frameType >= LARGE_IMAGE_TYPE) ? Frame.getFrameSize() : SmallFrame.getSmallFrameSize());
        boolean rslt = writeHeader(imageHeader);
        // parse read data
        if (rslt) {
            rslt = readFrame(frame);
        }
        if (rslt) {
            // The received header.length, not the announced one, marks the end of the checked
            // range.
            checksum = computeChecksum(java.util.Arrays.copyOfRange(buffer, ByteCodec.WORD_SIZE, Frame.header.length), Frame.header.length - ByteCodec.WORD_SIZE);
            rslt = writeCommandCode(checksum);
        }
        return rslt;
    }

    /**
     * Sends the ByteCodec encoding of commandCode to address 0, the same address writeHeader uses.
     */
    boolean writeCommandCode(short commandCode) {
        byte[] buffer = ByteCodec.shortToBytes(commandCode);
        return deviceLink.sendBlock(0, buffer, buffer.length, true) == 0;
    }

    /**
     * Sends param encoded by ByteCodec.intToBytes to PARAM_ADDR; returns true only when sendBlock
     * returns 0.
     */
    boolean writeParam(int param) {
        int address = PARAM_ADDR;
        byte[] buffer = ByteCodec.intToBytes(param);
        return deviceLink.sendBlock(address, buffer, buffer.length, true) == 0;
    }

    // sends the serialized header to the device
    boolean writeHeader(Header header) {
        // The serialized form's own length is sent, whatever getHeaderSize returns.
        byte[] buffer = new byte[Header.getHeaderSize()];
        try {
            buffer = ByteCodec.serialize(header);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return deviceLink.sendBlock(0, buffer, buffer.length, true) == 0;
    }

    /**
     * Performs the same transfer as writeParam.
     */
    boolean writeParamOnly(int param) {
        int address = PARAM_ADDR;
        byte[] buffer = ByteCodec.intToBytes(param);
        return deviceLink.sendBlock(address, buffer, buffer.length, true) == 0;
    }

    // low level method which sends short parameter to device
    boolean writeShortParam(short param) {
        // Targets SHORT_ADDR, the word after PARAM_ADDR.
        int address = SHORT_ADDR;
        byte[] buffer = ByteCodec.shortToBytes(param);
        return deviceLink.sendBlock(address, buffer, buffer.length, true) == 0;
    }

    /**
     * Runs the CRC over the first length bytes of block, starting from 0; block must hold at least
     * length bytes.
     */
    short computeChecksum(byte[] block, int length) {
        short crc = 0;
        byte[] actual = new byte[length];
        for (int i = 0; i < length; i++) actual[i] = block[i];
        crc = updateCrc16(crc, actual, length);
        return crc;
    }

    // CRC-16 with polynomial 0x1021, processing the most significant bit first
    short updateCrc16(short crc, byte[] buf, int len) {
        // Each byte is moved into the high eight bits, then eight shift steps XOR in 0x1021
        // whenever bit 15 was set before the shift. The compound assignments narrow back to short,
        // dropping bits shifted past bit 15 and the sign extension of negative bytes. A nonzero
        // starting crc continues a running checksum.
        for (int i = 0; i < len; i++) {
            crc ^= (buf[i] << 8);
            for (int j = 0; j < 8; j++) {
                int generator = 0x1021;
                int topBit = 0x8000 & crc;
                crc <<= 1;
                if (topBit != 0) {
                    crc ^= generator;
                }
            }
        }
        return crc;
    }

    /**
     * Current template; replaced only through setTemplate, which loadTemplate calls after a
     * successful parse.
     */
    private Template template;
    /**
     * Bytes of the most recent frame. readFrame and parseTemplate allocate a new array each time,
     * and the CRC steps read from it.
     */
    byte[] buffer;
    private DeviceLink deviceLink;
    /**
     * Private copy of the first 16 bytes given to the constructor.
     */
    byte[] header;
    /**
     * Image type fixed at construction. Values at or above LARGE_IMAGE_TYPE select the 31x27 grid
     * in readImageData, writeImage and readTemplateFromDevice.
     */
    int frameType;
}
