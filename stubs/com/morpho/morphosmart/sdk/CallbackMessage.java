package com.morpho.morphosmart.sdk;

/**
 * Stand-in for the Morpho scanner library (a device library, not served anywhere): one live
 * acquisition report, type 1 a finger state (Integer), type 3 the live quality (Integer).
 */
public class CallbackMessage {

    private final int messageType;
    private final Object message;

    CallbackMessage(int messageType, Object message) {
        this.messageType = messageType;
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public Object getMessage() {
        return message;
    }
}
