/*
 * Ordered retry delays in milliseconds, looked up by a 1-based retry count.
 */
package com.torrorex.eventsourcing;

/**
 * 消费重试策略，每次重试前的等待毫秒数
 */
public class RetryStrategy {
    public static final RetryStrategy DEFAULT = new RetryStrategy(1000, 5000, 10000, 30000, 60000);

    private final long[] ttls;

    public RetryStrategy(long... ttls) {
        this.ttls = ttls;
    }

    /**
     * 第retryCount次重试(从1开始)前的等待毫秒数，用尽时返回-1
     */
    public long getTtl(int retryCount) {
        // retryCount must be at least 1; with DEFAULT, retry 2 waits 5000 ms and retry 6 returns
        // -1.
        return retryCount > ttls.length ? -1 : ttls[retryCount - 1];
    }
}
