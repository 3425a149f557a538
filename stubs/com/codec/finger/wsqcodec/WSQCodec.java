package com.codec.finger.wsqcodec;

/**
 * Stand-in for the scanner vendor's WSQ codec, which no package serves. It does not compress:
 * CreateWSQ2 returns the image computed from its input, a header of width and height
 * (big-endian ints) followed by the grey pixels, uncompressed. The bit rate and key are ignored.
 */
public class WSQCodec {

    /**
     * The depth argument is ignored as well, and every input byte is copied as one 8-bit pixel,
     * unlike a WSQ encoder, which encodes the image at the given bits per pixel.
     */
    public static byte[] CreateWSQ2(byte[] image, int width, int height, int depth, float bitRate, String key) {
        byte[] out = new byte[8 + width * height];
        putInt(out, 0, width);
        putInt(out, 4, height);
        System.arraycopy(image, 0, out, 8, Math.min(image.length, width * height));
        return out;
    }

    private static void putInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }
}
