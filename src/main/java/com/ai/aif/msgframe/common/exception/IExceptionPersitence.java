package com.ai.aif.msgframe.common.exception;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * Handler of failed sends, configured as persistence/exceptionPersistence@producerExceptionClass.
 */
public interface IExceptionPersitence {

    /**
     * Gets the failed message, its subject and the exception of that send.
     */
    void processException(MsgFMessage message, String subject, Exception exception);
}
