/*
 * Declares what a message producer offers for publishing a MsgFMessage to a named topic: a plain
 * send, an asynchronous send reported through a CompletionListener, an order-preserving send keyed
 * by a sharding key, a synchronous send that returns a result, and a one-way send.
 */
package com.ai.aif.msgframe.facade;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.Serializable;

/**
 * Every method declares throws Exception, so callers must catch or pass on a checked exception
 * whichever send mode they use.
 */
public interface IMsgForProducer {
	
	//普通的发送
	public void send(String topic, MsgFMessage msg) throws Exception;
	
	//异步发送方式，配合listener监听接口使用
	public void asyncSend(String topic, MsgFMessage msg, CompletionListener listener) throws Exception;
	
	//有序发送消息(有序的队列)
	public void sendOrderMsg(String topic, MsgFMessage msg, String shardingkey) throws Exception;
	
	//同步发送消息方式，返回发送结果
	public Serializable syncSend(String topic, MsgFMessage msg) throws Exception;
	
	//单向发送，不管结果
	public void sendOneway(String topic, MsgFMessage msg) throws Exception;
	
}
