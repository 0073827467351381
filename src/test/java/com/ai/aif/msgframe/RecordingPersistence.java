package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The failure handler of the test msgframe.xml: records each call as {message, subject, exception}. */
public class RecordingPersistence implements IExceptionPersitence {
    /**
     * Static, so calls from any instance the framework creates land in one queue; tests clear it
     * before use.
     */
    static final BlockingQueue<Object[]> CALLS = new LinkedBlockingQueue<>();

    @Override
    public void processException(MsgFMessage message, String subject, Exception exception) {
        // The queue is unbounded, so add never blocks the sending thread.
        CALLS.add(new Object[] {message, subject, exception});
    }
}
