package com.ai.aif.msgframe.common;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Listener for the replies of syncSend: subject is the reply topic, tag a token unique to this
 * process. Cached per subject and URL, so its consumer lives on.
 */
public class ConsumerModel {
    /**
     * One per process and fixed for its life; only replies carrying this tag reach this process's
     * listeners.
     */
    private static final String TAG = UUID.randomUUID().toString();
    /**
     * Keyed subject@url and guarded by the class lock of get.
     */
    private static final Map<String, ConsumerModel> MODELS = new HashMap<String, ConsumerModel>();

    private final String subject;
    private final String clusterName;
    private final String url;
    private final int index;
    private final Map<String, Serializable> replies = new HashMap<String, Serializable>();
    private DefaultMQPushConsumer consumer;

    private ConsumerModel(String subject, String clusterName, String url, int index) {
        this.subject = subject;
        this.clusterName = clusterName;
        this.url = url;
        this.index = index;
    }

    /**
     * The first call for a subject@url wins; clusterName and index of later calls with the same
     * key are ignored.
     */
    public static synchronized ConsumerModel get(String subject, String clusterName, String url, int index) {
        if (!MODELS.containsKey(subject + "@" + url)) {
            MODELS.put(subject + "@" + url, new ConsumerModel(subject, clusterName, url, index));
        }
        return MODELS.get(subject + "@" + url);
    }

    public String getSubject() {
        return subject;
    }

    public String getTag() {
        return TAG;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getUrl() {
        return url;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Waits for the reply keyed msgId: its body, or null after the timeout. The consumer starts on
     * first use, from the first offset, so a reply that came first is not lost.
     */
    public Serializable receive(String msgId, long timeout) throws MQClientException, InterruptedException {
        // Deadline fixed up front, so wakeups for other ids do not stretch the total wait past
        // timeout.
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (replies) {
            // Created under the replies lock, so two first callers start only one consumer.
            if (consumer == null) {
                // one group per subject and URL: consumers of one group share out the queues
                consumer = new DefaultMQPushConsumer((subject + "_" + url + "_" + TAG).replaceAll("[^\\w-]", "_"));
                consumer.setNamesrvAddr(url);
                consumer.setInstanceName(url);
                consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
                consumer.subscribe(subject, TAG);
                consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
                    // Same lock as receive; wait() releases it, so replies can be stored while
                    // callers wait.
                    synchronized (replies) {
                        for (MessageExt msg : msgs) {
                            // Keyed by the RocketMQ key, the request's msgId; a second reply with
                            // the same key overwrites the first.
                            replies.put(msg.getKeys(), (Serializable) SerializationUtils.deserialize(msg.getBody()));
                        }
                        // Wakes every waiter; each rechecks its own msgId.
                        replies.notifyAll();
                    }
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                });
                consumer.start();
            }
            // With timeout 0 or less this returns null at once unless the reply is already there,
            // since wait(0) would block with no end.
            for (long left = timeout; !replies.containsKey(msgId); left = deadline - System.currentTimeMillis()) {
                if (left <= 0) {
                    return null;
                }
                replies.wait(left);
            }
            // Removed, so each reply is handed out once.
            return replies.remove(msgId);
        }
    }

    @Override
    public String toString() {
        return "ConsumerModel[subject=" + subject + ",tag=" + TAG + ",clusterName=" + clusterName + ",url=" + url
                + ",index=" + index + "]";
    }
}
