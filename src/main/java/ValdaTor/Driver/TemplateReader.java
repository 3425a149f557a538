/*
 * Reads a fixed-layout template block from the sensor and turns it into TemplateData.
 * readTemplateBytes sizes a buffer from RawTemplate.byteSize, fills it through receiveBlock and
 * walks it with a running offset, swapping the byte order of each multi-byte field. fillTemplate
 * copies that raw form into a TemplateData, converting each sample to a float and supplying
 * defaults for fields that older versions lack. loadTemplate installs the result into the held
 * template only when the read succeeded. rawBuffer keeps the bytes of the last read.
 */
package ValdaTor.Driver;

public class TemplateReader {
    public static final int IMAGE_WIDTH = 150;
    public static final int IMAGE_HEIGHT = 100;
    private static final int DEFAULT_OFFSET = 40;
    private static final int DEFAULT_GAIN = 30;
    private static final int SEED_LENGTH = 16;
    private static final int SEED_MAX = 15;
    private static final int GRID_WIDTH = 41;
    private static final int GRID_HEIGHT = 31;
    private static final int VERSION_EXTENDED = 3;
    private static final int INFO_BYTES = 256;
    private static final int LINE_BYTES = 8;
    private static final int CELL_BYTES = 6;
    private static final int SCALE = 10;
    private static final int TAIL_BYTES = 30;
    private static final int MIN_PIXELS = 200;
    private static final int EXTRA_LEN = 5;
    private AbstractSensor device;
    private TemplateData template;
    /**
     * Copied from the constructor argument and kept at SEED_LENGTH bytes; nothing else here reads
     * it.
     */
    byte[] seed;
    /**
     * Replaced on each readTemplateBytes call with a buffer sized for the full layout, whatever
     * the version.
     */
    byte[] rawBuffer;

    /**
     * Combines each sample's position and signed quality byte into one float as position + quality
     * / 100; for example, position 12 with quality 45 gives 12.45, and quality -56 gives 11.44.
     * The loop bounds 41 and 31 match GRID_WIDTH and GRID_HEIGHT.
     */
    private void copyBlockScores(SampleBlock[][] source, BlockValue[][] target) {
        for (int i = 0; i < 41; ++i) {
            for (int j = 0; j < 31; ++j) {
                target[i][j].primary = source[i][j].first.position + (float) source[i][j].first.quality / 100.0F;
                target[i][j].secondary = source[i][j].second.position + (float) source[i][j].second.quality / 100.0F;
            }
        }
    }

    public TemplateData currentTemplate() {
        return this.getTemplate();
    }

    public byte[] getRawBuffer() {
        return this.rawBuffer;
    }

    /**
     * If the read fails, the fields copied here are the zeros of a fresh RawTemplate, so the
     * version-below-2 defaults are applied. The status flag is set to false only on success and is
     * left untouched otherwise.
     */
    public boolean fillTemplate(TemplateData destination, boolean[] status) {
        RawTemplate source = new RawTemplate();
        boolean ok = readTemplateBytes(source);

        destination.version = source.version;
        destination.dataLength = source.dataLength;
        destination.header.vendorId = source.header.vendorId;
        destination.header.productId = source.header.productId;
        destination.header.deviceType = source.header.deviceType;
        destination.header.firmware = source.header.firmware;
        for (int i = 0; i < 16; i++) {
            destination.codes[i] = source.codes[i];
        }
        copyBlockScores(source.blocks, destination.blocks);
        for (int i = 0; i < source.image.length; i++) {

            destination.image[i] = source.image[i];
        }
        destination.width = source.width;
        destination.height = source.height;
        // extraB is copied for every version; below version 3 it is never parsed and stays 0.
        destination.extraB = source.extraB;
        for (int i = 0; i < source.extra.length; i++) {
            destination.extra[i] = source.extra[i];
        }

        if (source.version >= 3) {
            destination.info.valueA = source.info.valueA;
            destination.info.valueB = source.info.valueB;
            destination.info.valueC = source.info.valueC;
            destination.extraInfo.code = source.extraInfo.code;
            destination.extraInfo.level = source.extraInfo.level;
            destination.extraA = source.extraA;
        } else if (source.version >= 2) {
            destination.info.valueA = source.info.valueA;
            destination.info.valueB = source.info.valueB;
            destination.info.valueC = source.info.valueC;
            destination.extraInfo.code = source.extraInfo.code;
            destination.extraInfo.level = source.extraInfo.level;
            destination.extraA = LINE_BYTES;
        } else {
            // Versions below 2 carry none of these fields, so fixed defaults fill all of them.
            destination.info.valueA = CELL_BYTES;
            destination.info.valueB = SCALE;
            destination.info.valueC = TAIL_BYTES;
            destination.extraInfo.code = (short) -56;
            destination.extraInfo.level = EXTRA_LEN;
            destination.extraA = LINE_BYTES;
        }

        if (ok && status != null) {
            status[0] = false;
        }

        return ok;
    }

    /**
     * Returns false with destination unchanged when receiveBlock gives a nonzero code. Otherwise
     * it parses in order: version, dataLength, header, 16 codes, the 41 × 31 sample grid, the 150
     * × 100 image, width, height, 256 extra bytes, and then the version-gated fields.
     */
    boolean readTemplateBytes(RawTemplate destination) {
        // A RawTemplate instance is needed because byteSize reads codes.length; the size also
        // counts the optional version 2 and 3 fields, so shorter layouts leave unused bytes at the
        // end.
        int totalSize = new RawTemplate().byteSize();
        rawBuffer = new byte[totalSize];
        long received = device.receiveBlock(rawBuffer, totalSize, false);
        if (received != 0L) {
            return false;
        }
        // Multi-byte fields are stored with their bytes in reverse order
        int offset = 0;
        {
            byte[] temp = new byte[2];
            temp[0] = rawBuffer[offset + 1];
            temp[1] = rawBuffer[offset + 0];
            destination.version = ByteCodec.bytesToShort(temp);
            offset += ByteCodec.BIT_TWO;
        }
        {
            byte[] temp = new byte[4];
            temp[0] = rawBuffer[offset + 3];
            temp[1] = rawBuffer[offset + 2];
            temp[2] = rawBuffer[offset + 1];
            temp[3] = rawBuffer[offset + 0];
            destination.dataLength = ByteCodec.bytesToInt(temp);
            offset += ByteCodec.BIT_FOUR;
        }

        {
            // The header's four fields are read at relative offsets 0, 2, 4 and 6 without moving
            // offset, which then advances once by HeaderInfo.byteSize.
            byte[] temp = new byte[2];
            temp[0] = rawBuffer[offset + 1];
            temp[1] = rawBuffer[offset + 0];
            destination.header.vendorId = ByteCodec.bytesToShort(temp);
        }
        {
            byte[] temp = new byte[2];
            temp[0] = rawBuffer[offset + 3];
            temp[1] = rawBuffer[offset + 2];
            destination.header.productId = ByteCodec.bytesToShort(temp);
        }
        {
            byte[] temp = new byte[2];
            temp[0] = rawBuffer[offset + 5];
            temp[1] = rawBuffer[offset + 4];
            destination.header.deviceType = ByteCodec.bytesToShort(temp);
        }
        {
            byte[] temp = new byte[2];
            temp[0] = rawBuffer[offset + 7];
            temp[1] = rawBuffer[offset + 6];
            destination.header.firmware = ByteCodec.bytesToShort(temp);
        }
        offset += HeaderInfo.byteSize();
        for (int i = 0; i < destination.codes.length; i++) {
            byte[] temp = new byte[2];
            // Code i occupies bytes offset + 2i and offset + 2i + 1, read swapped; offset advances
            // only after the loop.
            temp[0] = rawBuffer[offset + 1 + i * 2];
            temp[1] = rawBuffer[offset + i * 2];
            destination.codes[i] = ByteCodec.bytesToShort(temp);
        }
        offset += (destination.codes.length * ByteCodec.BIT_TWO);
        // Each grid cell is six bytes: a swapped two-byte position, a quality byte, another
        // swapped position and a quality byte, in that order.
        for (int i = 0; i < GRID_WIDTH; i++) {
            for (int j = 0; j < GRID_HEIGHT; j++) {
                {
                    byte[] temp = new byte[2];
                    temp[0] = rawBuffer[offset + 1];
                    temp[1] = rawBuffer[offset + 0];
                    destination.blocks[i][j].first.position = ByteCodec.bytesToShort(temp);
                }
                {
                    destination.blocks[i][j].first.quality = rawBuffer[offset + 2];
                }
                {
                    byte[] temp = new byte[2];
                    temp[0] = rawBuffer[offset + 4];
                    temp[1] = rawBuffer[offset + 3];
                    destination.blocks[i][j].second.position = ByteCodec.bytesToShort(temp);
                }
                {
                    destination.blocks[i][j].second.quality = rawBuffer[offset + 5];
                }
                offset += 6;

            }
        }
        // Image bytes are single-byte and need no swap; the second index runs fastest, so bytes
        // fill image[i] 100 at a time.
        for (int i = 0; i < 150; i++) {
            for (int j = 0; j < 100; j++) {
                {
                    destination.image[i][j] = rawBuffer[offset + 0];
                }
                offset++;

            }
        }
        {
            byte[] temp = new byte[2];
            temp[0] = rawBuffer[offset + 1];
            temp[1] = rawBuffer[offset + 0];
            destination.width = ByteCodec.bytesToShort(temp);
        }
        offset += ByteCodec.BIT_TWO;
        {
            byte[] temp = new byte[2];
            temp[0] = rawBuffer[offset + 1];
            temp[1] = rawBuffer[offset + 0];
            destination.height = ByteCodec.bytesToShort(temp);
        }
        offset += ByteCodec.BIT_TWO;
        for (int i = 0; i < destination.extra.length; i++) {
            destination.extra[i] = rawBuffer[offset + 0];
            offset++;
        }
        // Fields present only from version 2 on; for older versions offset stops at the end of the
        // extra bytes.
        if (destination.version >= 2) {
            destination.info.valueA = rawBuffer[offset + 0];
            destination.info.valueB = rawBuffer[offset + 1];
            destination.info.valueC = rawBuffer[offset + 2];

            offset += ByteTriplet.byteSize();
            {
                byte[] temp = new byte[2];
                temp[0] = rawBuffer[offset + 1];
                temp[1] = rawBuffer[offset + 0];
                destination.extraInfo.code = ByteCodec.bytesToShort(temp);
            }
            {
                destination.extraInfo.level = rawBuffer[offset + 2];
            }
            offset += ExtraInfo.byteSize();
        }
        // Version 3 adds extraA and extraB.
        if (destination.version >= 3) {
            {
                byte[] temp = new byte[2];
                temp[0] = rawBuffer[offset + 1];
                temp[1] = rawBuffer[offset + 0];
                destination.extraA = ByteCodec.bytesToShort(temp);
            }
            offset += ByteCodec.BIT_TWO;
            {
                byte[] temp = new byte[2];
                temp[0] = rawBuffer[offset + 1];
                temp[1] = rawBuffer[offset + 0];
                destination.extraB = ByteCodec.bytesToShort(temp);
            }
            offset += ByteCodec.BIT_TWO;
        }
        return true;
    }

    /**
     * Parses into a fresh TemplateData and, only on success, moves its field references into the
     * held template; a failed read leaves the current template as it was.
     */
    public boolean loadTemplate(boolean[] status) {
        TemplateData parsed = new TemplateData();
        boolean ok = fillTemplate(parsed, status);

        if (ok) {
            getTemplate().version = parsed.version;
            getTemplate().dataLength = parsed.dataLength;
            getTemplate().header = parsed.header;
            getTemplate().codes = parsed.codes;
            getTemplate().blocks = parsed.blocks;
            getTemplate().image = parsed.image;
            getTemplate().width = parsed.width;
            getTemplate().height = parsed.height;
            getTemplate().extra = parsed.extra;
            getTemplate().info = parsed.info;
            getTemplate().extraInfo = parsed.extraInfo;
            getTemplate().extraA = parsed.extraA;
            getTemplate().extraB = parsed.extraB;
        }

        return ok;
    }

    public TemplateData getTemplate() {
        return this.template;
    }

    public void setTemplate(TemplateData template) {
        this.template = template;
    }

    public static class HeaderInfo {
        short vendorId;
        short productId;
        short deviceType;
        short firmware;

        public static int byteSize() {
            return ByteCodec.BIT_TWO * 4;
        }
    }

    private static class ByteTriplet {
        byte valueA;
        byte valueB;
        byte valueC;

        public static int byteSize() {
            return ByteCodec.BIT_ONE * 3;
        }
    }

    private static class ExtraInfo {
        short code;
        byte level;

        public static int byteSize() {
            return ByteCodec.BIT_ONE + ByteCodec.BIT_TWO;
        }
    }

    private static class Sample {
        short position;
        byte quality;

        public static int byteSize() {
            return ByteCodec.BIT_TWO + ByteCodec.BIT_ONE;
        }
    }

    /**
     * Wire-format mirror of TemplateData, in which each grid cell keeps its two raw samples
     * instead of floats.
     */
    private class RawTemplate {
        short version;
        int dataLength;
        HeaderInfo header;
        short[] codes;
        SampleBlock[][] blocks;
        byte[][] image;
        short width;
        short height;
        byte[] extra;
        ByteTriplet info;
        ExtraInfo extraInfo;
        short extraA;
        short extraB;

        /**
         * The sum follows the parse order in readTemplateBytes, including the optional fields, and
         * differs from TemplateData.byteSize only in the grid term.
         */
        public int byteSize() {
            int total = ByteCodec.BIT_TWO + ByteCodec.BIT_FOUR + HeaderInfo.byteSize()
                    + ByteCodec.BIT_TWO * this.codes.length + SampleBlock.byteSize() * GRID_WIDTH * GRID_HEIGHT
                    + ByteCodec.BIT_ONE * IMAGE_WIDTH * IMAGE_HEIGHT + ByteCodec.BIT_TWO + ByteCodec.BIT_TWO
                    + ByteCodec.BIT_ONE * INFO_BYTES + ByteTriplet.byteSize() + ExtraInfo.byteSize();
            return total + ByteCodec.BIT_TWO + ByteCodec.BIT_TWO;
        }

        private RawTemplate() {
            this.header = new HeaderInfo();
            this.codes = new short[SEED_LENGTH];
            this.blocks = new SampleBlock[GRID_WIDTH][GRID_HEIGHT];

            for (int i = 0; i < GRID_WIDTH; i++) {
                for (int j = 0; j < GRID_HEIGHT; j++) {
                    this.blocks[i][j] = new SampleBlock();
                }

            }

            this.image = new byte[IMAGE_WIDTH][IMAGE_HEIGHT];
            this.extra = new byte[INFO_BYTES];
            this.info = new ByteTriplet();
            this.extraInfo = new ExtraInfo();
        }
    }

    /**
     * Float pair produced by copyBlockScores from one SampleBlock.
     */
    private static class BlockValue {
        float primary;
        float secondary;

        public static int byteSize() {
            return ByteCodec.WORD_SIZE * 2;
        }
    }
    private static class SampleBlock {
        Sample first;
        Sample second;

        public static int byteSize() {
            return Sample.byteSize() * 2;
        }

        public SampleBlock() {
            this.first = new Sample();
            this.second = new Sample();
        }
    }

    /**
     * Inner class, so each instance belongs to a TemplateReader; the constructor allocates every
     * array and nested object, so fillTemplate can write into it without null checks.
     */
    public class TemplateData {
        short version;
        int dataLength;
        HeaderInfo header;
        short[] codes;
        BlockValue[][] blocks;
        byte[][] image;
        short width;
        short height;
        byte[] extra;
        ByteTriplet info;
        ExtraInfo extraInfo;
        short extraA;
        short extraB;

        /**
         * Counts the grid as BlockValue units of two WORD_SIZE each instead of the six-byte raw
         * cells.
         */
        public int byteSize() {
            int total = ByteCodec.BIT_TWO + ByteCodec.BIT_FOUR + HeaderInfo.byteSize()
                    + ByteCodec.BIT_TWO * this.codes.length + BlockValue.byteSize() * GRID_WIDTH * GRID_HEIGHT
                    + ByteCodec.BIT_ONE * IMAGE_WIDTH * IMAGE_HEIGHT + ByteCodec.BIT_TWO + ByteCodec.BIT_TWO
                    + ByteCodec.BIT_ONE * INFO_BYTES + ByteTriplet.byteSize() + ExtraInfo.byteSize();
            return total + ByteCodec.BIT_TWO + ByteCodec.BIT_TWO;
        }

        public TemplateData() {
            this.header = new HeaderInfo();
            this.codes = new short[SEED_LENGTH];
            this.blocks = new BlockValue[GRID_WIDTH][GRID_HEIGHT];

            for (int i = 0; i < GRID_WIDTH; i++) {
                for (int j = 0; j < GRID_HEIGHT; j++) {
                    this.blocks[i][j] = new BlockValue();
                }

            }

            this.image = new byte[IMAGE_WIDTH][IMAGE_HEIGHT];
            this.extra = new byte[INFO_BYTES];
            this.info = new ByteTriplet();
            this.extraInfo = new ExtraInfo();
        }
    }

    /**
     * Copies exactly SEED_LENGTH bytes, so a seed shorter than 16 throws, and creates an empty
     * template so that getTemplate is non-null before any load.
     */
    public TemplateReader(AbstractSensor device, byte[] seed) {
        this.device = device;
        this.seed = new byte[SEED_LENGTH];
        for (int i = 0; i < SEED_LENGTH; i++) {
            this.seed[i] = seed[i];
        }
        this.setTemplate(new TemplateData());
    }
}
