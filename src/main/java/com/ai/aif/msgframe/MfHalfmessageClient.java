/*
 * Sends half messages through one RocketMQ transactional producer per cluster, then commits or
 * rolls them back as one batch. A static block builds those producers into a shared map when the
 * class loads. Each send routes the subject to a cluster and looks up that cluster's producer. It
 * then records the producer and its SendResult in two instance lists at matching positions. commit
 * and rollback walk those lists pairwise and clear them on success, so an instance holds one open
 * batch at a time.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.IHalfMsgForProducer;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;
import com.ai.aif.msgframe.common.route.impl.ConsistentHashStrategy;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQTranMsgForProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.asiainfo.msgframe.Clusters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * half消息生产者.
 */
public class MfHalfmessageClient  {
    private static final Logger LOG = LoggerFactory.getLogger(MfHalfmessageClient.class);

    protected static final ContainerModel CONTAINER = ContainerModel.getInstance();

    private static final ILoadBalanceStrategy RANDOM_STRATEGY = new RandomStrategy();

    private static final ILoadBalanceStrategy CONSISTENT_HASH_STRATEGY = new ConsistentHashStrategy();

    /**
     * Static and filled only by the static block, so every client instance shares the same
     * producers; a cluster whose producer failed to build has no entry.
     */
    private static Map<String,IHalfMsgForProducer> producerMap=new HashMap<String,IHalfMsgForProducer>();

     /**
      * Parallel to sendResults: entry i is the producer that returned result i, which is how
      * commit and rollback pair each result with its producer.
      */
     private List<IHalfMsgForProducer> producerList=new ArrayList<IHalfMsgForProducer>();
    
     private List<SendResult>  sendResults=new ArrayList<SendResult>();
    
    static {
        // Failures outside the per-cluster loop, such as reading the cluster list from the
        // configuration, abort class loading with ExceptionInInitializerError, so any later use of
        // this class fails.
        try {
             LOG.info("配置了transactionCheckListener,开始初始化half消息生产者!");
          // One transactional producer per cluster, keyed by cluster name, so that every routed
          // URL of the cluster finds it.
          for (Clusters.Cluster cluster:CONTAINER.getCfg().getClusters().getClusterArray()){
              // A fresh listener instance is created by reflection for each cluster; a failure is
              // caught per cluster, so the other clusters still get producers and the failed one
              // only leaves a log entry.
              try {
                    //半消息需要每一个cluster一个TransactionCheckListener
                    producerMap.put(cluster.getName(), new RocketMQTranMsgForProducer(cluster,(TransactionCheckListener) Class.forName("com.ai.aif.msgframe.producer.mq.rocketmq.api.TransactionCheckListenerImpl").newInstance()));
              }catch(Exception e){
                  LOG.error("初始化half消息生产者失败,请检查相关配置信息，失败原因:", e);
              }
          }
        } catch (Exception e) {
            LOG.error("初始化配置文件数据错误,系统停止", e);
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * 开始half消息的提交
     */
    public boolean commit() throws MsgFrameException {
        // Two passes: the first checks every result before anything is committed, so a batch with
        // one non-SEND_OK result commits nothing and returns false, and the lists stay filled so
        // rollback can still undo the whole batch.
        boolean commitFlag = true;
        try {
            //判断proresult有无没发送成功的
            for (int i = 0; i < sendResults.size(); i++) {
                // Example: results [SEND_OK, FLUSH_DISK_TIMEOUT] stop here at index 1, before any
                // commitMessage call.
                if (sendResults.get(i).getSendStatus() != SendStatus.SEND_OK) {
                    LOG.error("half 消息发送不成功，不能提交事务！");
                    return false;
                }
            }

            for (int j = 0; j < sendResults.size(); j++) {
                // Index j pairs each result with the producer that sent it; if one commitMessage
                // throws, the earlier ones stay committed, the method returns false and the lists
                // are not cleared.
                producerList.get(j).commitMessage(sendResults.get(j));
            }
            // Clearing only after every commit has run empties the batch, so the instance can
            // collect a new one.
            producerList.clear();
            sendResults.clear();
            return commitFlag;
        } catch (Exception e) {
            commitFlag = false;
            LOG.error("数据提交异常", e);
        }
        return commitFlag;
    }
    
    /**
     * 发布消息,必须先调用该方法，待消息的half状态发送成功，再发送具体消息
     * @param subject
     * @param message
     */
    public void send(String subject, MsgFMessage message) throws Exception {
        SubjectModel subjectModel = CONTAINER.findDestination(subject);
        // The null key means no key-based routing; the random strategy picks the cluster and
        // target for the subject.
        ProducerModel producerModel = RANDOM_STRATEGY.routeProducer(subjectModel, message, null);
        // The subject is routed randomly; the chosen cluster then selects its half-message
        // producer.
        LOG.debug("开始发送消息，消息路由信息--->" + producerModel.toString() + " 消息信息：" + message);
        send(message, producerModel, subject, null);
    }



    /**
     * Shared by send and sendOrderMsg: a null key sends a plain half message, otherwise an ordered
     * one on the key. Producer and result are recorded only after the broker call returns, so a
     * throwing send leaves both lists unchanged and in step.
     */
    private void send(MsgFMessage message, ProducerModel producerModel, String subject, String key) throws MsgFrameException {
        message.setTopic(subject);
      // ih is null when no producer was built for this cluster, and the next call then throws.
      IHalfMsgForProducer ih=producerMap.get(producerModel.getClusterName());
             SendResult sr= key == null ? ih.send(subject,message) : ih.sendOrderMsg(subject, message, key);
      producerList.add(ih);
             LOG.info("half消息发送结果:"+sr);
                 sendResults.add(sr);     
    }

    public void sendOrderMsg(String subject, MsgFMessage message, String key) throws Exception {
        // Hashing on the key keeps every half message of one key on the same producer and queue.
        ProducerModel producerModel = CONSISTENT_HASH_STRATEGY.routeProducer(CONTAINER.findDestination(subject), message, key);
        send(message, producerModel, subject, key);
    }
    /**
     * Unlike commit, there is no status check: every recorded result is passed to rollbackMessage
     * with its producer; an exception partway returns false and keeps both lists, including
     * entries already rolled back.
     */
    public boolean rollback() {
        boolean rollbackFlag = true;
        try {
            // Every recorded half message reached a broker, whatever its status, so all are rolled
            // back; the lists are then cleared as commit does.
            for (int i = 0; i < sendResults.size(); i++) {
                LOG.info("回滚消息："+sendResults.get(i));
            }

            for (int j = 0; j < sendResults.size(); j++) {
                producerList.get(j).rollbackMessage(sendResults.get(j));
            }
            producerList.clear();
            sendResults.clear();
            return rollbackFlag;
        } catch (Exception e) {
            rollbackFlag = false;
            LOG.error("数据提交异常", e);
        }
        return rollbackFlag;
    }
    

}
