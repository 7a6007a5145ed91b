package com.velnonex.ibis.plugins.iguasu.model;

import java.util.Arrays;
import java.util.Map;

/**
 * IGUASU Message model that consists of message attributes, raw message and info whether server response received
 */
public class IGUASUMessage {

    private final Map<String, String> attributes;

    private final byte[] message;

    private final boolean isResponseReceived;

    /**
     * Create IGUASU message
     *
     * @param attributes         Attributes
     * @param message            message as raw bytes
     * @param isResponseReceived whether a response was received
     */
    public IGUASUMessage(final Map<String, String> attributes, final byte[] message, final boolean isResponseReceived) {
        // The map and array are kept by reference. Changes the caller makes afterwards show
        // through this message and its getters.
        this.attributes = attributes;
        this.message = message;
        this.isResponseReceived = isResponseReceived;
    }

    /**
     * Returns message attributes
     *
     * @return Returns attributes
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Returns message body
     *
     * @return Returns message as byte array
     */
    public byte[] getMessage() {
        return message;
    }

    /**
     * @return Returns whether a response was received.
     */
    public boolean isResponseReceived() {
        return isResponseReceived;
    }

    @Override
    public String toString() {
        // Every payload byte is printed as a number, so large messages produce very long strings.
        return "IGUASUMessage{" +
                "attributes=" + attributes +
                ", message=" + Arrays.toString(message) +
                ", isResponseReceived=" + isResponseReceived +
                '}';
    }
}
