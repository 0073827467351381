package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.common.message.MessageExt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the broker's check of a half message left undecided by its sender: rolls it back.
 */
public class TransactionCheckListenerImpl implements TransactionCheckListener {
    private static final Logger LOG = LoggerFactory.getLogger(TransactionCheckListenerImpl.class);

    @Override
    public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
        LOG.warn("undecided half message rolled back: " + msg);
        return LocalTransactionState.ROLLBACK_MESSAGE;
    }
}
