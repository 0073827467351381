/*
 * JUnit tests for MfTXProducerClient against the broker started once per class. A client holds its
 * plain and ordered sends until commit, refuses sends after commit, delivers nothing after
 * rollback, and fails to commit when one transaction spans ORDER and DOWN. The in-transaction
 * sends deliver only when their callback answers commit.
 */
package com.ai.aif.msgframe;

import static com.ai.aif.msgframe.MfProducerClientTest.message;
import static org.junit.Assert.*;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import org.junit.BeforeClass;
import org.junit.Test;

public class MfTXProducerClientTest {

    @BeforeClass
    public static void startBroker() throws Exception {
        Broker.start();
    }

    @Test
    public void heldMessagesGoOutOnCommitOnly() throws Exception {
        MfTXProducerClient client = new MfTXProducerClient();
        MsgFMessage first = message("held");
        List<MsgFMessage> ordered = Arrays.asList(message("held 1"), message("held 2"), message("held 3"));
        // The sends and the commit run as one task on a single worker thread; get returns commit's
        // result and rethrows any failure from the task.
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> {
            client.send("ORDER", first);
            for (MsgFMessage message : ordered) {
                client.sendOrderMsg("ORDER", message, "order-1");
            }
            return client.commit();
        }).get());
        assertNotNull(Broker.await("ORDER", first.getMsgId(), 10000));
        MfProducerClientTest.assertInOrderOnOneQueue(ordered);
        // After commit, another send on the same client is expected to throw MsgFrameException.
        try {
            client.send("ORDER", message("after commit"));
            fail();
        } catch (MsgFrameException expected) {
        }

        MfTXProducerClient rolledBack = new MfTXProducerClient();
        MsgFMessage dropped = message("dropped");
        rolledBack.send("ORDER", dropped);
        assertTrue(rolledBack.rollback());
        // With nothing left after rollback, commit is expected to return false, not throw.
        assertFalse(rolledBack.commit());
        assertNull(Broker.await("ORDER", dropped.getMsgId(), 1000));

        MfTXProducerClient apart = new MfTXProducerClient();
        apart.send("ORDER", message("c1"));
        // Nothing listens on DOWN's name server, so committing this mix with an ORDER message is
        // expected to throw.
        apart.send("DOWN", message("down"));
        try {
            apart.commit();
            fail();
        } catch (MsgFrameException expected) {
        }
    }

    @Test
    public void inTransactionSendsDeliverOnCommitOnly() throws Exception {
        MfTXProducerClient client = new MfTXProducerClient();
        MsgFMessage committed = message("commit"), rolledBack = message("rollback");
        MsgFMessage onsCommitted = message("ons commit"), onsRolledBack = message("ons rollback");
        // The callback's LocalTransactionState decides the outcome; a commit must give a non-null
        // result.
        assertNotNull(client.sendMessageInTransaction("ORDER", committed, (m, arg) -> LocalTransactionState.COMMIT_MESSAGE));
        client.sendMessageInTransaction("ORDER", rolledBack, (m, arg) -> LocalTransactionState.ROLLBACK_MESSAGE);
        assertNotNull(client.sendOnsInTransaction("ORDER", onsCommitted, (m, arg) -> TransactionStatus.CommitTransaction));
        // The ONS variant is expected to return null when its callback answers
        // RollbackTransaction.
        assertNull(client.sendOnsInTransaction("ORDER", onsRolledBack, (m, arg) -> TransactionStatus.RollbackTransaction));
        assertNotNull(Broker.await("ORDER", committed.getMsgId(), 10000));
        assertNotNull(Broker.await("ORDER", onsCommitted.getMsgId(), 10000));
        // Rolled-back messages are checked last, for one second each, after the committed ones
        // have arrived.
        assertNull(Broker.await("ORDER", rolledBack.getMsgId(), 1000));
        assertNull(Broker.await("ORDER", onsRolledBack.getMsgId(), 1000));
    }
}
