/*
 * RocketMQProducer's async send calls onCompletion on success, else onException with the failure.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * Result of an async send.
 */
public interface CompletionListener {

    void onCompletion(MsgFMessage message);

    void onException(MsgFMessage message, Exception exception);
}
