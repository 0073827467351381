/*
 * Starts an in-process RocketMQ name server and broker for the tests, along with plain RocketMQ
 * clients that act as the receiving program. start must run before await or respond, since both
 * connect to NAMESRV and respond sends through the shared client. await starts one consumer per
 * topic on first use, which records every message by key. respond starts a separate consumer group
 * that answers request messages. All data goes to a new temporary directory, so each JVM begins
 * with empty topics.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.*;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.*;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.*;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.*;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang3.SerializationUtils;

/**
 * The real RocketMQ 3.2.6 name server (at the address of the test msgframe.xml) and broker, started
 * once in this JVM, and plain RocketMQ clients that play the consuming program.
 */
public final class Broker {
    static final String NAMESRV = "127.0.0.1:19876";
    /**
     * Messages seen per topic, by RocketMQ key; a message redelivered or sent twice with one key
     * keeps the last copy.
     */
    private static final Map<String, Map<String, MessageExt>> RECEIVED = new ConcurrentHashMap<>();
    /**
     * Also serves as the flag that start has already run.
     */
    private static DefaultMQProducer client;

    public static synchronized void start() throws Exception {
        if (client != null) {
            return;
        }
        System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
        File dir = Files.createTempDirectory("rocketmq").toFile();
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(dir, "kvConfig.json").getPath());
        NettyServerConfig netty = new NettyServerConfig();
        netty.setListenPort(19876);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, netty);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig config = new BrokerConfig();
        config.setNamesrvAddr(NAMESRV);
        config.setBrokerIP1("127.0.0.1");
        config.setBrokerIP2("127.0.0.1");
        netty = new NettyServerConfig();
        // The broker and HA ports are free ports found at startup, so only the name server port is
        // fixed.
        netty.setListenPort(freePort());
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(dir.getPath());
        store.setStorePathCommitLog(new File(dir, "commitlog").getPath());
        store.setHaListenPort(freePort());
        // 8 << 20 is 8,388,608 bytes per commit log file, which keeps the temporary store small.
        store.setMapedFileSizeCommitLog(8 << 20);
        store.setMapedFileSizeConsumeQueue(200000);
        store.setMaxHashSlotNum(10000);
        store.setMaxIndexNum(40000);
        BrokerController broker = new BrokerController(config, netty, new NettyClientConfig(), store);
        broker.initialize();
        broker.start();

        client = new DefaultMQProducer("TEST_CLIENT");
        client.setNamesrvAddr(NAMESRV);
        client.setInstanceName("TEST");
        client.start();
        // consumers read routes only every 30 s: every topic exists before one starts
        for (String topic : new String[] {"ORDER", "ORDER_REPLY", "QUIET", "QUIET_REPLY", "NEW"}) {
            // Each topic is created with 4 queues.
            client.createTopic("TBW102", topic, 4);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Binding port 0 lets the OS pick an unused port; the socket is closed before the port
            // is returned for the broker to bind.
            return socket.getLocalPort();
        }
    }

    /** The message with this key (a MsgFMessage id) on the topic, waiting up to millis; else null. */
    public static MessageExt await(String topic, String key, long millis) throws Exception {
        // The consumer starts inside computeIfAbsent, so only the first await for a topic starts
        // one. It reads from the first offset, so a message sent before that first await is still
        // found.
        Map<String, MessageExt> received = RECEIVED.computeIfAbsent(topic, t -> {
            Map<String, MessageExt> messages = new ConcurrentHashMap<>();
            consume("TEST_" + t, t, (msgs, context) -> {
                msgs.forEach(msg -> messages.put(msg.getKeys(), msg));
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            });
            return messages;
        });
        // Polls every 50 ms until the key appears or millis have passed; a zero or negative wait
        // checks once and returns at once.
        for (long end = System.currentTimeMillis() + millis; !received.containsKey(key) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        return received.get(key);
    }

    public static MsgFMessage body(MessageExt msg) {
        // Only for messages whose body is a serialized MsgFMessage; replies from respond carry a
        // String and fail the cast.
        return (MsgFMessage) SerializationUtils.deserialize(msg.getBody());
    }

    /**
     * The consuming side of request/reply: a message with msg_isNeedReturn=true is answered with its
     * body upper-cased, to topic msg_subject_name, tag = its filter tag, key = its id.
     */
    public static void respond(String topic) {
        // Uses its own group, apart from await's TEST_ group, so a topic can be both watched and
        // answered and each consumer gets every message.
        consume("TEST_RESPONDER_" + topic, topic, (msgs, context) -> {
            for (MessageExt msg : msgs) {
                MsgFMessage request = body(msg);
                if ("true".equals(request.getHeaderAttribute("msg_isNeedReturn"))) {
                    try {
                        // The key is the request id, which is what ConsumerModel.receive waits on.
                        // The reply reaches a ConsumerModel only if the filter tag equals that
                        // model's tag, since that is the only tag it subscribes to.
                        client.send(new Message(request.getHeaderAttribute("msg_subject_name"), request.getFilterTag(),
                                request.getMsgId(), SerializationUtils.serialize(((String) request.getBody()).toUpperCase())));
                    } catch (Exception e) {
                        // A failed reply returns the whole batch for redelivery, so earlier
                        // requests in it may be answered twice.
                        return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                    }
                }
            }
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
    }

    private static void consume(String group, String topic, MessageListenerConcurrently listener) {
        try {
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(group);
            consumer.setNamesrvAddr(NAMESRV);
            // All test consumers share one instance name; their groups differ, so each keeps its
            // own offsets.
            consumer.setInstanceName("TEST");
            consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
            consumer.subscribe(topic, "*");
            consumer.registerMessageListener(listener);
            consumer.start();
        } catch (Exception e) {
            // Start failures become unchecked so that the method can run inside computeIfAbsent's
            // lambda.
            throw new IllegalStateException(e);
        }
    }
}
