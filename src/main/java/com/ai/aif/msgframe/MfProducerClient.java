/*
 * Producer facade that hands plain, one-way and asynchronous sends to a MfProducerInner, which
 * routes randomly and handles failures. Ordered sends bypass it and go straight to a producer
 * chosen by consistent hashing on the order id. syncSend builds on send: it picks a reply consumer
 * by hashing the message id and writes that consumer's routing data into the headers. It then
 * sends and blocks on that consumer until a reply with the same id arrives or the configured
 * timeout ends. The hashing strategy is created on first use and reused by the instance.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.impl.ConsistentHashStrategy;
import com.ai.aif.msgframe.facade.IMsgForProducer;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息生产者.
 */
public class MfProducerClient implements IMsgForProducer {

    private static final Logger log = LoggerFactory.getLogger(MfProducerClient.class);

    /**
     * Filled only by getInstance, which creates and keeps a separate MfProducerClient; no other
     * method of this object uses it.
     */
    private IMsgForProducer mfProducerClient;
    /**
     * Each client owns its inner sender, but the inner sender's executor and routing strategy are
     * static and shared by all clients.
     */
    private MfProducerInner mfProducerInner = new MfProducerInner();
    protected static final ContainerModel CONTAINER = ContainerModel.getInstance();


    // 按一致性hash选择接收返回消息的consumer，首次使用时创建
    private ConsistentHashStrategy CONSISTENT_HASH_STRATEGY;


    @Override
    public void send(String subject, MsgFMessage message) throws MsgFrameException, RemoteException {
        // No completion listener; failures follow MfProducerInner's rules, so with a producer
        // exception class configured the call can return normally while the resend happens later
        // on a pool thread.
        mfProducerInner.send(subject, message, null);

    }

    /**
     * 同步发送消息，等待消费端返回结果
     * 
     * @param subject
     *            该消息订阅code
     * @param message
     *            消息体
     * @throws Exception
     */
    @Override
    public Serializable syncSend(String subject, MsgFMessage message) throws Exception {

        // 监听消息返回
        SubjectModel subjectModel = CONTAINER.findDestination(subject);

        if (CONSISTENT_HASH_STRATEGY == null)
            CONSISTENT_HASH_STRATEGY = new ConsistentHashStrategy();
        // Hashing on the message id means one id always picks the same consumer among the
        // subject's consumers, and that consumer later waits for the reply.
        ConsumerModel consumerModel =
                CONSISTENT_HASH_STRATEGY.routeConsumer(subjectModel, message, message.getMsgId());

        // The headers mark the message as needing a reply and carry the reply consumer's subject,
        // cluster, index and broker URL, plus its tag as filter tag, so the reply can reach the
        // consumer chosen above.
        message.setHeaderAttribute("msg_isNeedReturn", "true");// 消费端需要返回结果
        message.setHeaderAttribute("msg_subject_name", consumerModel.getSubject());
        message.setHeaderAttribute("msg_cluster", consumerModel.getClusterName());// 集群信息
        message.setFilterTag(consumerModel.getTag()); // 同步监听接受返回值的consumer的 tag
        message.setHeaderAttribute("msg_index", String.valueOf(consumerModel.getIndex())); // 同步监听接受返回值的consumer索引位置
        message.setHeaderAttribute("msg_broker_url", consumerModel.getUrl());
        // The topic is set inside the inner send; all headers must be written before this call
        // because the message leaves here.
        send(subject, message);
        log.debug("开始监听回调消息，消息路由信息--->" + consumerModel.toString());
        // receive is keyed by the same message id that was used for routing the reply consumer.
        return consumerModel.receive(message.getMsgId(), CONTAINER.getCfg().getProducerCfg().getReplyTimeOut());// 等待返回结果，超时时间取自配置
    }

    /**
     * 发送顺序消息
     * 
     * @param subject
     *            该消息订阅code
     * @param message
     *            消息体
     * @param orderId
     *            顺序id
     * @throws Exception
     */
    @Override
    public void sendOrderMsg(String subject, MsgFMessage message, String orderId) throws Exception {

        message.setTopic(subject);

        SubjectModel subjectModel = CONTAINER.findDestination(subject);

        if (CONSISTENT_HASH_STRATEGY == null)
            CONSISTENT_HASH_STRATEGY = new ConsistentHashStrategy();
        // One order id always routes to the same producer; no retry or failure handler applies
        // here, unlike send.
        ProducerModel producerModel =
                CONSISTENT_HASH_STRATEGY.routeProducer(subjectModel, message, orderId);

        log.debug("开始发送顺序消息，消息路由信息，顺序id:" + orderId + "  消息信息" + message + "--->" + producerModel.toString());
        producerModel.getNormalProducer().sendOrderMsg(message, orderId);
    }

    /**
     * Lazily builds another client on the first call and returns that same object on later calls.
     */
    public IMsgForProducer getInstance() {
        if (null == mfProducerClient) {
            mfProducerClient = new MfProducerClient();
        }
        return mfProducerClient;
    }

    @Override
    public void sendOneway(String subject, MsgFMessage message) throws MsgFrameException, RemoteException {
        message.setTopic(subject);
        // The one-way mode travels on the message itself, since send takes no mode argument.
        message.setSendMode(SendMode.ONEWAY.getValue());
        send(subject, message);
    }

    @Override
    public void asyncSend(String subject, MsgFMessage message, CompletionListener completionListener)
            throws MsgFrameException, RemoteException {
        message.setTopic(subject);
        // The listener is passed through to the producer; on a send failure the retry path passes
        // the same listener to each resend.
        mfProducerInner.send(subject, message, completionListener);
    }

}
