/*
 * Chooses a URL at random for each send, either from a random cluster of the subject or from the
 * ClusterModel passed as key. Any other kind of key is ignored.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ClusterModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;

import java.util.List;
import java.util.Random;

/**
 * A random URL of a random cluster of the subject; only within the cluster when key is a ClusterModel.
 */
public class RandomStrategy implements ILoadBalanceStrategy {
    private final Random random = new Random();

    @Override
    public ProducerModel routeProducer(SubjectModel subject, MsgFMessage message, Object key) {
        List<ClusterModel> clusters = subject.getClusters();
        ClusterModel cluster = key instanceof ClusterModel ? (ClusterModel) key : clusters.get(random.nextInt(clusters.size()));
        // Random.nextInt throws IllegalArgumentException when the cluster list or the URL array is
        // empty.
        int index = random.nextInt(cluster.getCluster().sizeOfUrlArray());
        return new ProducerModel(cluster, index, subject.getName(), message.getFilterTag());
    }
}
