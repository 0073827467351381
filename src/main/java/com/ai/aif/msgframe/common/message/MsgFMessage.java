/*
 * A message and its metadata, carried whole as the RocketMQ body after Java serialization, so
 * every field, headers and body included, reaches the consumer. The id is a random UUID fixed at
 * construction. RocketMQProducer uses it as the RocketMQ key, and replies are matched on it.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A message; sent as the RocketMQ body in Java serialization.
 */
public class MsgFMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String msgId = UUID.randomUUID().toString();
    private String topic;
    private String filterTag;
    /**
     * Defaults to NORMAL; RocketMQProducer sends one-way only when this equals ONEWAY's value.
     */
    private int sendMode = SendMode.NORMAL.getValue();
    /**
     * The test responder reads headers such as msg_isNeedReturn and msg_subject_name to decide
     * whether to reply and where to send the reply.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    private Serializable body;

    public String getMsgId() {
        return msgId;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getFilterTag() {
        return filterTag;
    }

    public void setFilterTag(String filterTag) {
        this.filterTag = filterTag;
    }

    public int getSendMode() {
        return sendMode;
    }

    public void setSendMode(int sendMode) {
        this.sendMode = sendMode;
    }

    public String getHeaderAttribute(String key) {
        return headers.get(key);
    }

    public void setHeaderAttribute(String key, String value) {
        headers.put(key, value);
    }

    public Serializable getBody() {
        return body;
    }

    public void setBody(Serializable body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "MsgFMessage[msgId=" + msgId + ",topic=" + topic + ",filterTag=" + filterTag + ",headers=" + headers + "]";
    }
}
