/*
 * Holds the target of one send and builds senders for it. Routing strategies create it from a
 * ClusterModel, a URL index, the subject name and the message's filter tag. The cluster name and
 * URL are read from the cluster configuration on each call rather than copied. Both producer
 * getters return a fresh RocketMQProducer around this model, and that class reuses one client per
 * URL.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQProducer;

/**
 * The route of one send: a cluster, its URL at index, the subject and the message's filter tag. The
 * broker topic written (realQueue) is the subject's name.
 */
public class ProducerModel {
    private final ClusterModel cluster;
    private final int index;
    private final String subject;
    private final String tag;

    public ProducerModel(ClusterModel cluster, int index, String subject, String tag) {
        this.cluster = cluster;
        this.index = index;
        this.subject = subject;
        this.tag = tag;
    }

    public ClusterModel getCluster() {
        return cluster;
    }

    public String getClusterName() {
        return cluster.getCluster().getName();
    }

    public String getUrl() {
        return cluster.getCluster().getUrlArray(index);
    }

    public int getIndex() {
        return index;
    }

    public String getSubject() {
        return subject;
    }

    public String getTag() {
        return tag;
    }

    /**
     * RocketMQProducer writes to this topic, so the messages of a subject land on a topic of the
     * same name.
     */
    public String getRealQueue() {
        return subject;
    }

    public RocketMQProducer getNormalProducer() {
        return new RocketMQProducer(this);
    }

    public RocketMQProducer getTxProducer() {
        return new RocketMQProducer(this);
    }

    @Override
    public String toString() {
        return "ProducerModel[clusterName=" + getClusterName() + ",url=" + getUrl() + ",subject=" + subject + ",tag=" + tag
                + ",index=" + index + ",realQueue=" + getRealQueue() + "]";
    }
}
