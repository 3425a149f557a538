package com.morpho.morphosmart.sdk;

/** Stand-in for the Morpho scanner library (a device library, not served anywhere): callback bits. */
public enum CallbackMask {
    MORPHO_CALLBACK_COMMAND_CMD(1),
    MORPHO_CALLBACK_IMAGE_CMD(2),
    MORPHO_CALLBACK_ENROLLMENT_CMD(4),
    MORPHO_CALLBACK_CODEQUALITY(8),
    MORPHO_CALLBACK_DETECTQUALITY(16);

    private final int value;

    CallbackMask(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
