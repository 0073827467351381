/*
 * Send modes and the ints stored in MsgFMessage's sendMode field.
 */
package com.ai.aif.msgframe.common.message;

public enum SendMode {
    NORMAL(0), ONEWAY(1);

    private final int value;

    SendMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
