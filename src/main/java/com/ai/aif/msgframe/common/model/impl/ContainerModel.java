/*
 * Holds the parsed configuration and a map from subject name to its SubjectModel with resolved
 * clusters, in one process-wide instance built when the class initializes. The constructor parses
 * msgframe.xml through this class's class loader. If that fails, cfg stays null and no subject is
 * known, so findDestination throws for every name. updateConfig can swap in a new configuration
 * later. Readers always see a whole map, because it is built fully before the volatile field is
 * set.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.asiainfo.msgframe.CfgDocument;
import com.asiainfo.msgframe.Clusters;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide configuration, loaded from msgframe.xml on the classpath when created.
 */
public class ContainerModel {
    private static final Logger LOG = LoggerFactory.getLogger(ContainerModel.class);

    private static final ContainerModel INSTANCE = new ContainerModel();

    private volatile CfgDocument.Cfg cfg;
    private volatile Map<String, SubjectModel> subjects = new HashMap<String, SubjectModel>();

    private ContainerModel() {
        updateConfig(ContainerModel.class.getClassLoader().getResourceAsStream("msgframe.xml"));
    }

    public static ContainerModel getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the configuration; one that does not parse is logged and the old one stays.
     */
    public void updateConfig(InputStream inputStream) {
        try {
            CfgDocument.Cfg newCfg = CfgDocument.Factory.parse(inputStream).getCfg();
            Map<String, ClusterModel> clusters = new HashMap<String, ClusterModel>();
            for (Clusters.Cluster cluster : newCfg.getClusters().getClusterArray()) {
                // Clusters are indexed by name; a later cluster with the same name replaces an
                // earlier one.
                clusters.put(cluster.getName(), new ClusterModel(cluster));
            }
            Map<String, SubjectModel> newSubjects = new HashMap<String, SubjectModel>();
            for (CfgDocument.Cfg.Subject subject : newCfg.getSubjectArray()) {
                List<ClusterModel> subjectClusters = new ArrayList<ClusterModel>();
                for (Object name : subject.getClusters()) {
                    // A name with no matching cluster adds null to the subject's list.
                    subjectClusters.add(clusters.get(name));
                }
                newSubjects.put(subject.getName(), new SubjectModel(subject.getName(), subjectClusters));
            }
            cfg = newCfg;
            subjects = newSubjects;
        } catch (Exception e) {
            LOG.error("msgframe config not loaded, the old one stays", e);
        }
    }

    public SubjectModel findDestination(String subject) throws MsgFrameException {
        SubjectModel subjectModel = subjects.get(subject);
        if (subjectModel == null) {
            throw new MsgFrameException("unknown subject: " + subject);
        }
        return subjectModel;
    }

    public CfgDocument.Cfg getCfg() {
        return cfg;
    }
}
