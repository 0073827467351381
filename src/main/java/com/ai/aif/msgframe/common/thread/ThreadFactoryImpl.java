/*
 * Names each new thread with the prefix plus a counter starting at 1, such as "mq-1", "mq-2"; the
 * atomic counter keeps names distinct across threads.
 */
package com.ai.aif.msgframe.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactoryImpl implements ThreadFactory {
    private final AtomicInteger index = new AtomicInteger();
    private final String prefix;

    public ThreadFactoryImpl(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, prefix + index.incrementAndGet());
    }
}
