package com.morpho.morphosmart.sdk;

/** Stand-in for the Morpho scanner library (a device library, not served anywhere): detect modes. */
public enum DetectionMode {
    MORPHO_DEFAULT_DETECT_MODE(0);

    private final int value;

    DetectionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
