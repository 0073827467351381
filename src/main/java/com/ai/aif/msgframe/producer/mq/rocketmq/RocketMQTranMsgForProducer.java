/*
 * Sends half messages for one cluster and later commits or rolls them back. A single
 * TransactionMQProducer, in group MF_HALF_ plus the cluster name, talks to all of the cluster's
 * name servers. send and sendOrderMsg both leave the message prepared on the broker and return its
 * SendResult. That result must later be passed to commitMessage or rollbackMessage. A message left
 * undecided is answered by the check listener given at construction.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import com.ai.aif.msgframe.common.IHalfMsgForProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.factory.MQClientInstance;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageAccessor;
import com.alibaba.rocketmq.common.message.MessageConst;
import com.alibaba.rocketmq.common.message.MessageDecoder;
import com.alibaba.rocketmq.common.protocol.RequestCode;
import com.alibaba.rocketmq.common.protocol.ResponseCode;
import com.alibaba.rocketmq.common.protocol.header.EndTransactionRequestHeader;
import com.alibaba.rocketmq.common.sysflag.MessageSysFlag;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.asiainfo.msgframe.Clusters;

import org.apache.commons.lang3.StringUtils;

/**
 * Half message producer of one cluster: a sent message stays invisible on the broker until it is
 * committed or rolled back.
 */
public class RocketMQTranMsgForProducer implements IHalfMsgForProducer {
    private final TransactionMQProducer producer;

    public RocketMQTranMsgForProducer(Clusters.Cluster cluster, TransactionCheckListener listener)
            throws MQClientException {
        producer = new TransactionMQProducer("MF_HALF_" + cluster.getName());
        producer.setTransactionCheckListener(listener);
        // The URL array is joined with semicolons, which the RocketMQ client takes as a list of
        // several name server addresses. The producer starts in the constructor, so a startup
        // failure is thrown from it.
        RocketMQProducer.start(producer, StringUtils.join(cluster.getUrlArray(), ';'));
    }

    @Override
    public SendResult send(String subject, MsgFMessage msg) throws MsgFrameException {
        try {
            // the local transaction stays undecided until commitMessage or rollbackMessage
            return producer.sendMessageInTransaction(RocketMQProducer.toMessage(subject, msg.getFilterTag(), msg),
                    (m, arg) -> LocalTransactionState.UNKNOW, null);
        } catch (Exception e) {
            throw new MsgFrameException(e.getMessage(), e);
        }
    }

    @Override
    public SendResult sendOrderMsg(String subject, MsgFMessage msg, String key) throws MsgFrameException {
        // marked as half the way sendMessageInTransaction marks it, then sent to the key's queue
        Message message = RocketMQProducer.toMessage(subject, msg.getFilterTag(), msg);
        // The broker keys its later check on the producer group property, so both properties must
        // be set before the send.
        MessageAccessor.putProperty(message, MessageConst.PROPERTY_TRANSACTION_PREPARED, "true");
        MessageAccessor.putProperty(message, MessageConst.PROPERTY_PRODUCER_GROUP, producer.getProducerGroup());
        try {
            // Unlike send, no local transaction runs here, and failures of any kind become
            // MsgFrameException.
            return producer.send(message, RocketMQProducer.ORDER_SELECTOR, key);
        } catch (Exception e) {
            throw new MsgFrameException(e.getMessage(), e);
        }
    }

    @Override
    public void commitMessage(SendResult sendResult) throws Exception {
        endTransaction(sendResult, MessageSysFlag.TransactionCommitType);
    }

    @Override
    public void rollbackMessage(SendResult sendResult) throws Exception {
        endTransaction(sendResult, MessageSysFlag.TransactionRollbackType);
    }

    /**
     * Ends the transaction as RocketMQ's own one-way request would, but waits for the broker's
     * answer, so that commits are stored in the order they are made.
     */
    private void endTransaction(SendResult sendResult, int commitOrRollback) throws Exception {
        EndTransactionRequestHeader header = new EndTransactionRequestHeader();
        header.setProducerGroup(producer.getProducerGroup());
        // The broker locates the half message by two offsets: its queue offset from the
        // SendResult, and its commit log offset, decoded from the offset-based message id the
        // broker returned.
        header.setTranStateTableOffset(sendResult.getQueueOffset());
        header.setCommitLogOffset(MessageDecoder.decodeMessageId(sendResult.getMsgId()).getOffset());
        header.setCommitOrRollback(commitOrRollback);
        // false marks this as the sender's own decision rather than an answer to a broker check.
        header.setFromTransactionCheck(false);
        header.setMsgId(sendResult.getMsgId());
        MQClientInstance client = producer.getDefaultMQProducerImpl().getmQClientFactory();
        // The request goes to the master address of the broker that stored the half message,
        // looked up from this client's publish routes. It waits up to the producer's send timeout.
        RemotingCommand response = client.getMQClientAPIImpl().getRemotingClient().invokeSync(
                client.findBrokerAddressInPublish(sendResult.getMessageQueue().getBrokerName()),
                RemotingCommand.createRequestCommand(RequestCode.END_TRANSACTION, header), producer.getSendMsgTimeout());
        // Any non-success code is raised as MQBrokerException with the broker's code and remark,
        // so the caller learns that the commit or rollback did not take effect.
        if (response.getCode() != ResponseCode.SUCCESS) {
            throw new MQBrokerException(response.getCode(), response.getRemark());
        }
    }
}
