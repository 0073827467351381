/*
 * Pairs a message with the subject and order id it is to be sent with. The real queue is filled in
 * later by a setter, so it starts as null.
 */
package com.ai.aif.msgframe.common.message;

/**
 * A message held by MfTXProducerClient until commit.
 */
public class MsgFMessageTX {
    private final MsgFMessage message;
    private final String subject;
    private final String orderId;
    private String realQueue;

    public MsgFMessageTX(MsgFMessage message, String subject, String orderId) {
        this.message = message;
        this.subject = subject;
        this.orderId = orderId;
    }

    public MsgFMessage getMessage() {
        return message;
    }

    public String getSubject() {
        return subject;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setRealQueue(String realQueue) {
        this.realQueue = realQueue;
    }
}
