/*
 * Buffers messages per thread and sends them together on commit, placing them all in one cluster
 * shared by every subject involved; rollback discards the buffer, since nothing has been sent yet.
 * send and sendOrderMsg append to the calling thread's list. commit intersects the subjects'
 * cluster lists, routes each message inside the first common cluster and sends it through the
 * normal producer. A separate pair of methods sends RocketMQ or ONS half messages with a local
 * transaction executor through the routed cluster's transactional producer, independent of the
 * buffer.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;
import com.ai.aif.msgframe.common.route.impl.ConsistentHashStrategy;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.alibaba.rocketmq.client.producer.LocalTransactionExecuter;
import com.alibaba.rocketmq.client.producer.SendResult;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MfTXProducerClient {
    private static final Logger log = LoggerFactory.getLogger(MfTXProducerClient.class);

    protected static final ContainerModel CONTAINER = ContainerModel.getInstance();

    private static final ILoadBalanceStrategy RANDOM_STRATEGY = new RandomStrategy();

    private static final ILoadBalanceStrategy CONSISTENT_HASH_STRATEGY = new ConsistentHashStrategy();

    /**
     * Each thread holds its own pending list, made on its first use.
     */
    private ThreadLocal<List<MsgFMessageTX>> threadLocalTX = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Shared by all threads using this instance while the buffers are per thread: once any thread
     * commits it stays true, and every later send or sendOrderMsg on this instance throws, even
     * from other threads.
     */
    private volatile boolean isCommit;

    /**
     * Sets a list only for the constructing thread; any other thread gets its own empty list from
     * withInitial on its first get.
     */
    public MfTXProducerClient() {
        threadLocalTX.set(new ArrayList<MsgFMessageTX>());
    }

    private void checkCommitState() throws MsgFrameException {
        if (isCommit) {
            throw new MsgFrameException("事物已经提交，不允许send操作");
        }
    }

    /**
     * 发布消息
     * 
     * @param subject
     * @param message
     * @throws MsgFrameException
     */
    public void send(String subject, MsgFMessage message) throws MsgFrameException, RemoteException {
        // The topic is set here while buffering; sendOrderMsg does not set it at this point.
        message.setTopic(subject);
        checkCommitState();
        // A null order id marks a plain message; commit uses it to choose between random and hash
        // routing.
        threadLocalTX.get().add(new MsgFMessageTX(message, subject, null));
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
    public void sendOrderMsg(String subject, MsgFMessage message, String orderId) throws Exception {
        checkCommitState();
        threadLocalTX.get().add(new MsgFMessageTX(message, subject, orderId));
    }

    /**
     * 提交消息。
     * 
     * @return 没有待提交的消息时返回false
     * @throws MsgFrameException
     */
    public boolean commit() throws MsgFrameException, RemoteException {
        // The flag is set before the empty check, so even a commit with nothing pending blocks
        // later sends on this instance.
        isCommit = true;
        if (threadLocalTX.get().isEmpty()) {
            return false;
        }
        // Duplicates collapse, so each subject's clusters are looked up once.
        Set<String> subjects = new HashSet<String>();
        for (MsgFMessageTX tx : threadLocalTX.get()) {
            subjects.add(tx.getSubject());
        }

        List<ClusterModel> clusterModelList = null;
        List<ClusterModel> resultClusterModelList = null;
        // The first subject's clusters seed the list; each further subject keeps only clusters
        // both contain, by ClusterModel equality. Example: A on [c1, c2] and B on [c2, c3] leave
        // [c2]; then C on [c3] leaves [] and the loop stops.
        for (String subject : subjects) {
            if (clusterModelList == null) {
                clusterModelList = CONTAINER.findDestination(subject).getClusters();
            } else {
                resultClusterModelList = new ArrayList<ClusterModel>();
                for (ClusterModel clusterModel : CONTAINER.findDestination(subject).getClusters()) {
                    if (clusterModelList.contains(clusterModel)) {
                        resultClusterModelList.add(clusterModel);
                    }
                }
                clusterModelList = resultClusterModelList;
                if (clusterModelList.isEmpty()) {
                    // 跳出循环
                    break;
                }
            }
        }

        // Not null here: the buffer was non-empty, so at least one subject seeded the list.
        if (clusterModelList.isEmpty()) {
            throw new MsgFrameException(subjects.toString() + "主题找不到公共的集群");
        }

        // 找到了公共的集群
        ProducerModel model = null;
        for (MsgFMessageTX tx : threadLocalTX.get()) {
            // Every message is routed into the first common cluster; within it, a message with an
            // order id goes by that id to one URL and queue.
            if (tx.getOrderId() == null) {
                // The common cluster is passed to the random strategy in place of a key.
                model = RANDOM_STRATEGY.routeProducer(CONTAINER.findDestination(tx.getSubject()), tx.getMessage(),
                        clusterModelList.get(0));
            } else {
                // A SubjectModel holding only the common cluster limits the hash to that cluster,
                // so the order id picks its target there.
                model = CONSISTENT_HASH_STRATEGY.routeProducer(new SubjectModel(tx.getSubject(),
                        Collections.singletonList(clusterModelList.get(0))), tx.getMessage(), tx.getOrderId());
            }
            // Records the queue actually chosen on the buffered entry.
            tx.setRealQueue(model.getRealQueue());

            // A failure partway leaves earlier messages sent and the whole list, sent entries
            // included, still buffered, since clear runs only after the loop.
            try {
                if (tx.getOrderId() == null) {
                    model.getNormalProducer().send(tx.getMessage(), null);
                } else {
                    model.getNormalProducer().sendOrderMsg(tx.getMessage(), tx.getOrderId());
                }
            } catch (Exception e) {
                // 无法回滚事物了
                throw new MsgFrameException(e.getMessage(), e);
            }
        }

        threadLocalTX.get().clear();
        return true;
    }

    /**
     * 回滚消息
     * 
     * @return
     * @throws MsgFrameException
     */
    public boolean rollback() throws MsgFrameException {
        // Only the calling thread's list is emptied; isCommit is left as it is.
        threadLocalTX.get().clear();
        return true;
    }


    /**
     * 发送half消息
     * 
     * @param subject
     *            消息发送目的地址
     * @param msg
     * @param executor 消息发送事物
     * @return 发送失败时返回null
     * @throws MsgFrameException
     */
    public SendResult sendMessageInTransaction(String subject, MsgFMessage msg, LocalTransactionExecuter executor)
            throws MsgFrameException {
        // The catch covers routing as well as the broker call, so an unknown subject also yields
        // null rather than an exception.
        SendResult result = null;
        try {
            SubjectModel subjectModel = CONTAINER.findDestination(subject);
            ProducerModel producerModel = RANDOM_STRATEGY.routeProducer(subjectModel, msg, null);
            result = producerModel.getTxProducer().sendMessageInTransaction(msg, executor);
        } catch (Exception e) {
            log.error("half消息发送异常", e);
        }
        return result;
    }

    /**
     * 发送Ons half消息
     * 
     * @param subject
     *            消息发送目的地址
     * @param msg
     * @param executor 消息发送事物
     * @return 发送失败时返回null
     * @throws MsgFrameException
     */
    public com.aliyun.openservices.ons.api.SendResult sendOnsInTransaction(String subject, MsgFMessage msg,
            com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter executor) throws MsgFrameException {
        // Same flow as sendMessageInTransaction; the ONS executor type selects the ONS overload of
        // the transactional producer's method.
        com.aliyun.openservices.ons.api.SendResult result = null;
        try {
            SubjectModel subjectModel = CONTAINER.findDestination(subject);
            ProducerModel producerModel = RANDOM_STRATEGY.routeProducer(subjectModel, msg, null);
            result = producerModel.getTxProducer().sendMessageInTransaction(msg, executor);
        } catch (Exception e) {
            log.error("half消息发送异常", e);
        }
        return result;
    }

}
