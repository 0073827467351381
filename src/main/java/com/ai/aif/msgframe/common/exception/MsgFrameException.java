/*
 * Checked exception of the framework, with a message and, optionally, the cause that led to it.
 */
package com.ai.aif.msgframe.common.exception;

public class MsgFrameException extends Exception {

    public MsgFrameException(String message) {
        super(message);
    }

    public MsgFrameException(String message, Throwable cause) {
        super(message, cause);
    }
}
