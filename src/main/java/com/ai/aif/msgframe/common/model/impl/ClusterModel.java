package com.ai.aif.msgframe.common.model.impl;

import com.asiainfo.msgframe.Clusters;

/**
 * A configured cluster, shared by the subjects that name it.
 */
public class ClusterModel {
    /**
     * Shared as is; ProducerModel reads name, URLs and keys from it on every call.
     */
    private final Clusters.Cluster cluster;

    public ClusterModel(Clusters.Cluster cluster) {
        this.cluster = cluster;
    }

    public Clusters.Cluster getCluster() {
        return cluster;
    }
}
