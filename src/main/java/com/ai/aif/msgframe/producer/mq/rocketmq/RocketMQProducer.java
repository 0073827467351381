/*
 * Sends MsgFMessages to the topic and tag of its ProducerModel, each as a RocketMQ message keyed
 * by the message id with the serialized message as body. Plain, one-way, async and ordered sends,
 * and the RocketMQ transactional send, all go through one TransactionMQProducer per URL. The ONS
 * transactional send uses a separate ONS producer per URL. Both kinds of client sit in one static
 * map, are started on first use and are shared by every RocketMQProducer for that URL. Client
 * failures come out as RemoteException and other failures as MsgFrameException, except in the
 * transactional sends, which throw library exceptions unchanged.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.TransactionCheckListenerImpl;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.LocalTransactionExecuter;
import com.alibaba.rocketmq.client.producer.MessageQueueSelector;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.PropertyKeyConst;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Sender bound to a ProducerModel: writes its realQueue with RocketMQ tag = its tag and key = the
 * message id. The RocketMQ and ONS clients are created once per URL and reused.
 */
public class RocketMQProducer {
    /**
     * Keys are the URL for the RocketMQ client and "ONS@" plus the URL for the ONS one, so both
     * kinds can be held for one URL.
     */
    private static final Map<String, Object> CLIENTS = new HashMap<String, Object>();

    /** One order id always picks the same queue. */
    static final MessageQueueSelector ORDER_SELECTOR = (mqs, msg, orderId) -> mqs.get(Math.abs(orderId.hashCode() % mqs.size()));

    private final ProducerModel model;

    public RocketMQProducer(ProducerModel model) {
        this.model = model;
    }

    /** ONEWAY: one-way send; with a listener: async send; else sync send. */
    public void send(final MsgFMessage message, final CompletionListener listener)
            throws MsgFrameException, RemoteException {
        try {
            Message msg = toMessage(model.getRealQueue(), model.getTag(), message);
            // One-way is checked first, so a listener passed with a ONEWAY message is never
            // called.
            if (message.getSendMode() == SendMode.ONEWAY.getValue()) {
                producer().sendOneway(msg);
            } else if (listener != null) {
                // The listener gets the original MsgFMessage, not the SendResult; a Throwable that
                // is not an Exception arrives wrapped in one.
                producer().send(msg, new SendCallback() {
                    @Override
                    public void onSuccess(SendResult sendResult) {
                        listener.onCompletion(message);
                    }

                    @Override
                    public void onException(Throwable e) {
                        listener.onException(message, e instanceof Exception ? (Exception) e : new Exception(e));
                    }
                });
            } else {
                // Sync send: it waits for the broker and reports failure only by exception.
                producer().send(msg);
            }
        } catch (Exception e) {
            rethrow(e);
        }
    }

    public void sendOrderMsg(MsgFMessage message, String orderId) throws MsgFrameException, RemoteException {
        try {
            // The selector takes the order id's hash modulo the queue count and drops the sign.
            // For example, hash -7 with 4 queues gives -3, so queue 3. One order id therefore
            // stays on one queue as long as the queue count does not change.
            producer().send(toMessage(model.getRealQueue(), model.getTag(), message), ORDER_SELECTOR, orderId);
        } catch (Exception e) {
            rethrow(e);
        }
    }

    public SendResult sendMessageInTransaction(MsgFMessage message, LocalTransactionExecuter executer)
            throws MQClientException {
        // The executer runs the local transaction after the half message is stored, and its answer
        // decides commit or rollback. If it answers unknown, the broker's later check goes to
        // TransactionCheckListenerImpl.
        return producer().sendMessageInTransaction(toMessage(model.getRealQueue(), model.getTag(), message), executer,
                null);
    }

    /** Through the ONS transaction producer, pointed at this URL with the cluster's accessKey/secretKey. */
    public com.aliyun.openservices.ons.api.SendResult sendMessageInTransaction(MsgFMessage message,
            com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter executer) {
        TransactionProducer producer;
        // The lock covers lookup, creation and start, so concurrent first calls for one URL create
        // a single producer.
        synchronized (CLIENTS) {
            producer = (TransactionProducer) CLIENTS.get("ONS@" + model.getUrl());
            if (producer == null) {
                Properties properties = new Properties();
                // All ONS producers share one group id; the accessKey and secretKey come from the
                // cluster configuration of this route.
                properties.put(PropertyKeyConst.GROUP_ID, "MF_ONS_PRODUCER");
                properties.put(PropertyKeyConst.NAMESRV_ADDR, model.getUrl());
                properties.put(PropertyKeyConst.InstanceName, model.getUrl());
                properties.put(PropertyKeyConst.AccessKey, model.getCluster().getCluster().getAccessKey());
                properties.put(PropertyKeyConst.SecretKey, model.getCluster().getCluster().getSecretKey());
                // an undecided transaction is rolled back, as TransactionCheckListenerImpl does
                producer = ONSFactory.createTransactionProducer(properties, msg -> TransactionStatus.RollbackTransaction);
                producer.start();
                CLIENTS.put("ONS@" + model.getUrl(), producer);
            }
        }
        // The ONS message mirrors toMessage: topic, tag, the message id as key and the serialized
        // MsgFMessage as body.
        return producer.send(new com.aliyun.openservices.ons.api.Message(model.getRealQueue(), model.getTag(),
                message.getMsgId(), SerializationUtils.serialize(message)), executer, null);
    }

    private TransactionMQProducer producer() throws MQClientException {
        synchronized (CLIENTS) {
            TransactionMQProducer producer = (TransactionMQProducer) CLIENTS.get(model.getUrl());
            if (producer == null) {
                producer = new TransactionMQProducer("MF_PRODUCER");
                producer.setTransactionCheckListener(new TransactionCheckListenerImpl());
                // start runs before put, so a client that fails to start is not cached and the
                // next call tries again. Its MQClientException propagates to the caller.
                CLIENTS.put(model.getUrl(), start(producer, model.getUrl()));
            }
            return producer;
        }
    }

    /** Clients of different name servers need different instance names. */
    static <T extends DefaultMQProducer> T start(T producer, String namesrvAddr) throws MQClientException {
        producer.setNamesrvAddr(namesrvAddr);
        producer.setInstanceName(namesrvAddr);
        producer.start();
        return producer;
    }

    /** The RocketMQ body is the whole Java-serialized MsgFMessage. */
    static Message toMessage(String topic, String tag, MsgFMessage message) {
        // A body that fails to serialize throws SerializationException here, which send and
        // sendOrderMsg turn into MsgFrameException.
        return new Message(topic, tag, message.getMsgId(), SerializationUtils.serialize(message));
    }

    /** The broker side failing to take the message is a RemoteException; anything else a MsgFrameException. */
    private static void rethrow(Exception e) throws MsgFrameException, RemoteException {
        // A SerializationException from toMessage, for instance, falls through to
        // MsgFrameException.
        if (e instanceof MQClientException || e instanceof RemotingException || e instanceof MQBrokerException) {
            throw new RemoteException(e.getMessage(), e);
        }
        throw new MsgFrameException(e.getMessage(), e);
    }
}
