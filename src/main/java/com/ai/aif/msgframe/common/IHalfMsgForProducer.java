package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.alibaba.rocketmq.client.producer.SendResult;

/**
 * Half messages: invisible to consumers until committed.
 */
public interface IHalfMsgForProducer {

    /**
     * Returns the SendResult that commitMessage or rollbackMessage needs to end the message.
     */
    SendResult send(String subject, MsgFMessage msg) throws MsgFrameException;

    /** Half messages of one key go to one queue. */
    SendResult sendOrderMsg(String subject, MsgFMessage msg, String key) throws MsgFrameException;

    /**
     * Makes the half message visible to consumers.
     */
    void commitMessage(SendResult sendResult) throws Exception;

    /**
     * Drops the half message.
     */
    void rollbackMessage(SendResult sendResult) throws Exception;
}
