/*
 * Picks the cluster URL that one message of a subject is sent to; each implementation defines what
 * key means.
 */
package com.ai.aif.msgframe.common.route;

import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;

public interface ILoadBalanceStrategy {

    ProducerModel routeProducer(SubjectModel subject, MsgFMessage message, Object key);
}
