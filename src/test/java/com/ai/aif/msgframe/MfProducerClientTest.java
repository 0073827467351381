/*
 * JUnit tests for MfProducerClient against the broker started once per class; each sends and then
 * waits on Broker.await for the message by its id. They cover plain, async, one-way and keyed
 * sends, failures routed to RecordingPersistence, configuration reload through
 * AmberConfigCallBack, and syncSend replies. The failure test restores msgframe.xml in a finally
 * block, but the reload test leaves its NEW subject in force for later tests.
 */
package com.ai.aif.msgframe;

import static org.junit.Assert.*;

import com.ai.aif.amber.callback.producer.AmberConfigCallBack;
import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MfProducerClientTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own client.
     */
    private final MfProducerClient client = new MfProducerClient();

    @BeforeClass
    public static void startBroker() throws Exception {
        Broker.start();
    }

    static MsgFMessage message(String body) {
        MsgFMessage message = new MsgFMessage();
        message.setBody(body);
        return message;
    }

    @Test
    public void sendDeliversBodyAndHeaders() throws Exception {
        MsgFMessage message = message("hello");
        message.setHeaderAttribute("city", "Nanjing");
        client.send("ORDER", message);
        MsgFMessage received = Broker.body(Broker.await("ORDER", message.getMsgId(), 10000));
        assertEquals("hello", received.getBody());
        assertEquals("Nanjing", received.getHeaderAttribute("city"));
    }

    @Test
    public void asyncSendCallsListenerAndDelivers() throws Exception {
        final CountDownLatch completed = new CountDownLatch(1);
        MsgFMessage message = message("async");
        client.asyncSend("ORDER", message, new CompletionListener() {
            @Override
            public void onCompletion(MsgFMessage m) {
                completed.countDown();
            }

            @Override
            public void onException(MsgFMessage m, Exception e) {
            }
        });
        // onException is empty, so a failed async send shows up only as this ten-second wait
        // running out.
        assertTrue(completed.await(10, TimeUnit.SECONDS));
        assertNotNull(Broker.await("ORDER", message.getMsgId(), 10000));
    }

    @Test
    public void sendOnewayDelivers() throws Exception {
        MsgFMessage message = message("oneway");
        client.sendOneway("ORDER", message);
        assertEquals("oneway", Broker.body(Broker.await("ORDER", message.getMsgId(), 10000)).getBody());
    }

    @Test
    public void sendOrderMsgKeepsOrderOnOneQueue() throws Exception {
        List<MsgFMessage> sent = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            sent.add(message("step" + i));
            client.sendOrderMsg("ORDER", sent.get(i), "order-42");
        }
        assertInOrderOnOneQueue(sent);
    }

    /**
     * Awaits each message in send order and requires each one after the first to have its
     * predecessor's queue id and a strictly larger queue offset, for example offsets 10, 11 and 12
     * on queue 3.
     */
    static void assertInOrderOnOneQueue(List<MsgFMessage> sent) throws Exception {
        MessageExt previous = null;
        for (MsgFMessage message : sent) {
            MessageExt received = Broker.await("ORDER", message.getMsgId(), 10000);
            if (previous != null) {
                assertEquals(previous.getQueueId(), received.getQueueId());
                assertTrue(received.getQueueOffset() > previous.getQueueOffset());
            }
            previous = received;
        }
    }

    @Test
    public void failedSendsReachTheExceptionHandler() throws Exception {
        RecordingPersistence.CALLS.clear();
        // an unknown subject is not an IO failure: straight to the handler, no resend
        MsgFMessage unknown = message("nowhere");
        long start = System.currentTimeMillis();
        client.send("NO_SUCH_SUBJECT", unknown);
        // Each call is a message, subject and exception array, recorded in that order by
        // RecordingPersistence.
        Object[] call = RecordingPersistence.CALLS.poll(10, TimeUnit.SECONDS);
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertSame(unknown, call[0]);
        assertEquals("NO_SUCH_SUBJECT", call[1]);
        assertFalse(call[2] instanceof IOException);

        // nothing listens on the DOWN cluster's name server: resent twice, a second apart, then handled
        MsgFMessage down = message("down");
        start = System.currentTimeMillis();
        client.send("DOWN", down);
        call = RecordingPersistence.CALLS.poll(30, TimeUnit.SECONDS);
        // Two resends a second apart put the handler call at least 2000 ms after the send.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertSame(down, call[0]);
        assertEquals("DOWN", call[1]);
        assertTrue(call[2] instanceof IOException);
        // Another record within a second would mean the handler ran more than once for one failed
        // send.
        assertNull(RecordingPersistence.CALLS.poll(1, TimeUnit.SECONDS));

        // with no handler configured the failure goes back to the caller
        String cfg = config();
        // Without the DOTALL flag the pattern matches only a persistence element written on one
        // line; removing it leaves no handler, so the send must throw MsgFrameException.
        reload(cfg.replaceAll("<persistence>.*</persistence>", ""));
        try {
            client.send("NO_SUCH_SUBJECT", message("unhandled"));
            fail();
        } catch (MsgFrameException expected) {
        } finally {
            // Restoring in finally keeps the handler configured for later tests even when the
            // assertion fails.
            reload(cfg);
        }
    }

    private static String config() throws Exception {
        return new String(Files.readAllBytes(Paths.get(MfProducerClientTest.class.getResource("/msgframe.xml").toURI())), "UTF-8");
    }

    private static void reload(String cfg) throws Exception {
        new AmberConfigCallBack().reload(new ByteArrayInputStream(cfg.getBytes("UTF-8")));
    }

    @Test
    public void reloadReplacesTheConfigurationUnlessItDoesNotParse() throws Exception {
        // Adds a subject NEW on cluster c1 just before the closing cfg tag.
        reload(config().replace("</cfg>", "<subject name=\"NEW\" clusters=\"c1\"/></cfg>"));
        MsgFMessage message = message("new subject");
        client.send("NEW", message);
        assertNotNull(Broker.await("NEW", message.getMsgId(), 10000));
        // This text cannot parse; the next send still reaching NEW shows the previous
        // configuration stayed in force.
        reload("<cfg");
        message = message("config kept");
        client.send("NEW", message);
        assertNotNull(Broker.await("NEW", message.getMsgId(), 10000));
    }

    @Test
    public void syncSendReturnsTheReply() throws Exception {
        // The assertions expect the reply to be the request body in upper case, so first gives
        // FIRST.
        Broker.respond("ORDER");
        assertEquals("FIRST", client.syncSend("ORDER", message("first")));
        assertEquals("SECOND", client.syncSend("ORDER", message("second")));
        long start = System.currentTimeMillis();
        // QUIET has no responder, so syncSend must return null, and only after waiting at least
        // three seconds.
        assertNull(client.syncSend("QUIET", message("nobody answers")));
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }
}
