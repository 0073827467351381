package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/** Starts the broker, sends with MfProducerClient and prints what a consumer got and what syncSend returned. */
public class Example {
    public static void main(String[] args) throws Exception {
        Broker.start();
        // Gives syncSend on ORDER a reply; in the tests a subject with no responder makes syncSend
        // return null after three seconds or more.
        Broker.respond("ORDER");
        MfProducerClient client = new MfProducerClient();
        MsgFMessage message = new MsgFMessage();
        message.setBody("hello");
        client.send("ORDER", message);
        System.out.println("consumer received: " + Broker.body(Broker.await("ORDER", message.getMsgId(), 10000)).getBody());
        message = new MsgFMessage();
        message.setBody("ping");
        System.out.println("syncSend returned: " + client.syncSend("ORDER", message));
        System.exit(0);
    }
}
