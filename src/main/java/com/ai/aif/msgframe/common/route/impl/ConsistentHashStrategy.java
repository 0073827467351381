/*
 * Maps a key to one cluster URL of a subject through a hash ring rebuilt on every call. It reuses
 * the same mapping to find the reply listener of a request. Each URL is placed on the ring 16
 * times. A key goes to the first point at or after its hash, wrapping around to the lowest point.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;

import java.util.Map;
import java.util.TreeMap;

/**
 * A hash ring over the subject's cluster URLs: one key always gives the same target.
 */
public class ConsistentHashStrategy implements ILoadBalanceStrategy {
    private static final int VIRTUAL_NODES = 16;

    @Override
    public ProducerModel routeProducer(SubjectModel subject, MsgFMessage message, Object orderId) {
        TreeMap<Integer, ProducerModel> ring = new TreeMap<Integer, ProducerModel>();
        for (ClusterModel cluster : subject.getClusters()) {
            for (int i = 0; i < cluster.getCluster().sizeOfUrlArray(); i++) {
                ProducerModel node = new ProducerModel(cluster, i, subject.getName(), message.getFilterTag());
                for (int v = 0; v < VIRTUAL_NODES; v++) {
                    // Points are keyed by cluster name, URL and replica number, so they sit in the
                    // same places whatever order the clusters are listed in.
                    ring.put(hash(node.getClusterName() + "#" + node.getUrl() + "#" + v), node);
                }
            }
        }
        // String.valueOf turns a null key into "null", so all null keys land on one URL.
        Map.Entry<Integer, ProducerModel> entry = ring.ceilingEntry(hash(String.valueOf(orderId)));
        return (entry == null ? ring.firstEntry() : entry).getValue();
    }

    /** The reply listener of topic "<subject>_REPLY" on the URL that msgId gives. */
    public ConsumerModel routeConsumer(SubjectModel subject, MsgFMessage message, Object msgId) {
        ProducerModel node = routeProducer(subject, message, msgId);
        return ConsumerModel.get(subject.getName() + "_REPLY", node.getClusterName(), node.getUrl(), node.getIndex());
    }

    private static int hash(String key) {
        // Multiplying by an odd constant and then folding the high half into the low half spreads
        // nearby String hash codes across the ring.
        int h = key.hashCode() * 0x9E3779B9;
        return h ^ (h >>> 16);
    }
}
