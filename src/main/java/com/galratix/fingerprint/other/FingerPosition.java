/*
 * Pairs each finger with the int code that getFingerId returns. ordinal() is one less than that
 * code, but only the code stays fixed if the constants are reordered.
 */
package com.galratix.fingerprint.other;

/**
 * The ten fingers, each with its standard finger code: 1 right thumb .. 5 right little, 6 left
 * thumb .. 10 left little.
 */
public enum FingerPosition {
    RIGHT_THUMB(1), RIGHT_INDEX(2), RIGHT_MIDDLE(3), RIGHT_RING(4), RIGHT_LITTLE(5),
    LEFT_THUMB(6), LEFT_INDEX(7), LEFT_MIDDLE(8), LEFT_RING(9), LEFT_LITTLE(10);

    private final int fingerId;

    FingerPosition(int fingerId) {
        this.fingerId = fingerId;
    }

    public int getFingerId() {
        return fingerId;
    }
}
