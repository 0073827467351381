/*
 * A subject name with its resolved clusters, in configuration order. The list passed in is kept as
 * it is, not copied.
 */
package com.ai.aif.msgframe.common.model.impl;

import java.util.List;

public class SubjectModel {
    private final String name;
    private final List<ClusterModel> clusters;

    public SubjectModel(String name, List<ClusterModel> clusters) {
        this.name = name;
        this.clusters = clusters;
    }

    public String getName() {
        return name;
    }

    public List<ClusterModel> getClusters() {
        return clusters;
    }
}
