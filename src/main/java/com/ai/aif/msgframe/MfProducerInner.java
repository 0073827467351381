/*
 * Sends a message on a randomly routed producer and, when a producer exception class is
 * configured, takes over failures on a lazily created pool of six threads. IO failures, including
 * a RemoteException from the producer, are resent after a configured delay up to a configured
 * number of times. Other failures, and resends that all fail, go to the configured
 * IExceptionPersitence implementation in a further pool task. Without that class the exception is
 * thrown back to the caller. The executor, lock and routing strategy are static, so every instance
 * shares them.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.ILoadBalanceStrategy;
import com.ai.aif.msgframe.common.route.impl.RandomStrategy;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MfProducerInner {
    private static final Logger log = LoggerFactory.getLogger(MfProducerInner.class);
    protected static final ContainerModel CONTAINER = ContainerModel.getInstance();
    /**
     * Guards only the first creation of the executor.
     */
    private static Object lock = new Object();
    /**
     * Null until the first failure that finds a producer exception class configured.
     */
    private static ExecutorService producerExceptionexecutor;
    private static final ILoadBalanceStrategy RANDOM_STRATEGY = new RandomStrategy();

    public void send(final String subject, final MsgFMessage message, final CompletionListener completionListener)
            throws MsgFrameException, RemoteException {
        try {
            sendInner(subject, message, completionListener);
        } catch (final Exception e) {
            // The pool handles the failure only while a producer exception class is configured;
            // otherwise the failure is thrown to the caller.
            log.error("消息中间件发送消息异常 ,消息主题：" + subject + " 消息信息:" + message, e);
            // When this returns true the caller's send returns normally: retry and failure
            // handling happen later on a pool thread, and the caller never sees this exception.
            if (checkloadProducerExceptionexecutor()) {
                producerExceptionexecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Defaults used when the producer section of the configuration is absent:
                        // one resend after 1000 ms.
                        int resenddelay = 1000;
                        int resendTimes = 1;
                        if (null != CONTAINER.getCfg().getProducerCfg()) {
                            resenddelay = CONTAINER.getCfg().getProducerCfg().getResenddelay();
                            resendTimes = CONTAINER.getCfg().getProducerCfg().getResendTimes();
                        }
                        if (e instanceof IOException) {
                            // flag counts resends from 1. With resendTimes 3 and every resend
                            // failing with an IOException, resends run at flag 1, 2 and 3 and flag
                            // ends at 4, which equals resendTimes + 1, so the original exception
                            // is handled. With resendTimes 0 the loop is skipped and flag 1 equals
                            // 1, so the message goes straight to handling; with a negative value
                            // neither runs.
                            int flag = 1;
                            // 尝试重发

                            while (flag <= resendTimes) {
                                try {
                                    log.error("消息中间件发送消息异常,稍后" + resenddelay + "毫秒尝试第" + flag + "重发,消息主题："
                                            + subject + " 消息信息:" + message, e);
                                    // 休眠时间
                                    Thread.sleep(resenddelay);

                                    // The resend calls sendInner, not send, so a failing resend
                                    // starts no new pool task; the sleep before each attempt holds
                                    // one of the six pool threads.
                                    sendInner(subject, message, completionListener);
                                    log.info("消息中间件发送消息异常,第" + flag + "重发,重发已经成功,消息主题：" + subject
                                            + " 消息信息:" + message);
                                    return;
                                } catch (Exception e2) {
                                    flag = flag + 1;
                                    // 非IO异常不再重发，直接进入异常处理
                                    if (!(e2 instanceof IOException)) {
                                        log.error("msgframe消息重发遇到内部错误，", e);
                                        // A non-IO failure on a resend stops retrying and hands
                                        // the new exception e2, not the original, to the handler.
                                        handleFailedMessages(subject, message, e2);
                                        return;
                                    }
                                }
                            }
                            // 发送次数多次(包括重发次数)都失败则进入异常处理
                            if (flag == resendTimes + 1) {
                                // Reached only when the loop ran out; a successful resend or a
                                // non-IO failure has already returned.
                                handleFailedMessages(subject, message, e);
                            }
                        } else {
                            handleFailedMessages(subject, message, e);
                        }
                    }
                });
            } else {
                // This compiles with only MsgFrameException and RemoteException declared because
                // Java's precise rethrow tracks that the try block throws no other checked type
                // through the final catch parameter.
                throw e;
            }
        }
    }

    /**
     * Schedules the handler as its own task on the shared pool, so the pool must already exist;
     * every caller runs on that pool after checkloadProducerExceptionexecutor returned true.
     */
    private static void handleFailedMessages(final String subject, final MsgFMessage message, final Exception e) {
        producerExceptionexecutor.execute(new Runnable() {
            @Override
            public void run() {
                String className =
                        CONTAINER.getCfg().getPersistence().getExceptionPersistence().getProducerExceptionClass();
                try {
                    log.error("开始调用错误处理接口，消息对象 " + message + " 接口名称" + className, e);
                    IExceptionPersitence exceptionPersitence =
                            (IExceptionPersitence) ObjectInstanceLoaderHelper
                                    .getCacheObjectByClassName(className);
                    // A missing or wrong class, or an exception from processException itself, is
                    // only logged; nothing further happens to the message here.
                    exceptionPersitence.processException(message, subject, e);
                } catch (Exception e1) {
                    log.error("生产端异常处理类配置错误" + className, e1);
                }
            }
        });
    }

    /**
     * Returns true only when the persistence section, its exception persistence and the producer
     * exception class are all set; the checks run outermost first, so a missing section stops the
     * chain before a deeper getter is called.
     */
    private boolean checkloadProducerExceptionexecutor() {
        // 配置了生产端异常处理类才开启
        if ((null != CONTAINER.getCfg().getPersistence())
                && (null != CONTAINER.getCfg().getPersistence().getExceptionPersistence())
                && (null != CONTAINER.getCfg().getPersistence().getExceptionPersistence()
                        .getProducerExceptionClass())) {

        } else {
            return false;
        }
        // 首次发送失败时初始化线程池
        if (producerExceptionexecutor == null) {
            synchronized (lock) {
                if (producerExceptionexecutor == null) {
                    // 开启线程池进行消息重发和异常处理
                    producerExceptionexecutor =
                            Executors.newFixedThreadPool(6, new ThreadFactoryImpl("ConsumerExecutorThread_"));
                }
            }
        }
        return true;
    }

    /**
     * 真正的发送消息
     * 
     * @param subject
     * @param message
     * @param completionListener
     * @throws RemoteException
     * @throws MsgFrameException
     */
    private void sendInner(String subject, MsgFMessage message, CompletionListener completionListener)
            throws MsgFrameException, RemoteException {
        // Topic and routing are redone on every call, so a resend may go to a different cluster or
        // queue than the failed attempt.
        message.setTopic(subject);
        SubjectModel subjectModel = CONTAINER.findDestination(subject);
        ProducerModel producerModel = RANDOM_STRATEGY.routeProducer(subjectModel, message, null);
        // The guard avoids building the argument array when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(
                    "开始发送消息，消息路由信息--->ClusterName={},Url={},Subject={},Tag={},Index={},RealQueue={},MsgFMessage={}",
                    new Object[] {producerModel.getClusterName(), producerModel.getUrl(), producerModel.getSubject(),
                            producerModel.getTag(), producerModel.getIndex(), producerModel.getRealQueue(), message});
        }
        try {
            producerModel.getNormalProducer().send(message, completionListener);
        } catch (RemoteException e) {
            // The broker side failed to take the message: an IOException, passed on unwrapped so
            // that send() resends it. Every other failure is wrapped in MsgFrameException.
            throw e;
        } catch (Exception e) {
            // The cause and its message are kept; send then resends this exception only if it is
            // an IOException, otherwise it goes straight to handling.
            throw new MsgFrameException(e.getMessage(), e);
        }
    }
}
