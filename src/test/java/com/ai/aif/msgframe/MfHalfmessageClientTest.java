/*
 * JUnit tests for MfHalfmessageClient against the broker started once per class: sends stay
 * undelivered until commit, rollback drops what is pending without harming later sends, and keyed
 * half messages land on one queue in send order. The assertions expect Broker.await to give null
 * when a message has not arrived within the given milliseconds.
 */
package com.ai.aif.msgframe;

import static com.ai.aif.msgframe.MfProducerClientTest.message;
import static org.junit.Assert.*;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class MfHalfmessageClientTest {

    @BeforeClass
    public static void startBroker() throws Exception {
        Broker.start();
    }

    @Test
    public void commitDeliversAndRollbackNever() throws Exception {
        MfHalfmessageClient client = new MfHalfmessageClient();
        List<MsgFMessage> sent = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            sent.add(message("half" + i));
            client.send("ORDER", sent.get(i));
        }
        // Only the first message is probed, for one second, before commit; finding it then would
        // mean a send went out without waiting for commit.
        assertNull(Broker.await("ORDER", sent.get(0).getMsgId(), 1000));
        assertTrue(client.commit());
        for (MsgFMessage message : sent) {
            assertNotNull(Broker.await("ORDER", message.getMsgId(), 10000));
        }

        MsgFMessage rolledBack = message("rolled back");
        client.send("ORDER", rolledBack);
        assertTrue(client.rollback());
        MsgFMessage next = message("next");
        client.send("ORDER", next);
        assertTrue(client.commit());
        assertNotNull(Broker.await("ORDER", next.getMsgId(), 10000));
        // The rolled-back message is checked only after next has arrived, so it has had at least
        // as long as a committed send to show up, plus a second.
        assertNull(Broker.await("ORDER", rolledBack.getMsgId(), 1000));
    }

    @Test
    public void orderedHalfMessagesArriveInOrderOnOneQueue() throws Exception {
        MfHalfmessageClient client = new MfHalfmessageClient();
        List<MsgFMessage> sent = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            sent.add(message("ordered half" + i));
            client.sendOrderMsg("ORDER", sent.get(i), "order-7");
        }
        assertTrue(client.commit());
        MfProducerClientTest.assertInOrderOnOneQueue(sent);
    }
}
