/*
 * Callback contract for consuming events: the handler processes one event and returns an Action
 * telling the caller how to settle it.
 */
package com.torrorex.eventsourcing;

/**
 * 事件处理器
 */
public interface EventHandler<T> {

    Action handle(T event);

    enum Action {
        /**
         * 处理成功
         */
        ACCEPT,
        /**
         * 稍后重试
         */
        RETRY,
        /**
         * 拒绝，不再重试
         */
        REJECT,
        /**
         * 交还队列，重新投递
         */
        PASS
    }
}
