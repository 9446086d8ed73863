/*
 * Integration tests that drive the event container against a live RabbitMQ broker and count how
 * many times the handler sees each event. Every bean gets unique exchange and queue names and is
 * published to through its own RabbitTemplate. The tests poll the shared counts, wait one more
 * second so stray redeliveries can show up, then check again. tearDown stops each bean and deletes
 * its queues and exchanges.
 */
package com.torrorex.eventsourcing;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;

/**
 * 需要本机RabbitMQ(localhost:5672, guest)
 */
public class EventContainerFactoryBeanTest {
    private final CachingConnectionFactory connectionFactory = new CachingConnectionFactory("localhost");
    private final RabbitAdmin rabbitAdmin = new RabbitAdmin(connectionFactory);
    /**
     * Keyed by event text, so each test must publish distinct strings; counts are bumped on
     * consumer threads and read by the test thread.
     */
    private final Map<String, AtomicInteger> deliveries = new ConcurrentHashMap<>();
    private final List<EventContainerFactoryBean<String>> beans = new ArrayList<>();
    /**
     * Read by newBean, so a test must set it before creating its bean.
     */
    private boolean withErrorExchange = true;

    @After
    public void tearDown() {
        for (EventContainerFactoryBean<String> bean : beans) {
            bean.stop();
            rabbitAdmin.deleteQueue(bean.getQueue());
            // Deletes the _retry companion queue as well as the main one.
            rabbitAdmin.deleteQueue(bean.getQueue() + "_retry");
            rabbitAdmin.deleteExchange(bean.getExchange());
            if (bean.getErrorExchange() != null) {
                rabbitAdmin.deleteExchange(bean.getErrorExchange());
            }
        }
        connectionFactory.destroy();
    }

    @Test
    public void acceptAndRejectAreHandledOnceAndAcked() throws Exception {
        EventContainerFactoryBean<String> bean = newBean(true,
                event -> event.startsWith("reject") ? EventHandler.Action.REJECT : EventHandler.Action.ACCEPT);
        publish(bean, "ok-1", "reject-1");
        awaitCount("ok-1", 1);
        awaitCount("reject-1", 1);
        Thread.sleep(1000);
        assertCount("ok-1", 1);
        assertCount("reject-1", 1);
        assertQueueEmpty(bean);
    }

    @Test
    public void retryAndFailureAreRedeliveredAfterEachDelayUntilUsedUp() throws Exception {
        EventContainerFactoryBean<String> bean = newBean(true, event -> {
            if (event.startsWith("fail")) {
                throw new IllegalStateException("handler failed");
            }
            return EventHandler.Action.RETRY;
        });
        publish(bean, "retry-1", "fail-1");
        // Two retry delays mean one first delivery plus two retries, three in all; the test
        // expects a thrown exception to be retried just like RETRY.
        awaitCount("retry-1", 3);
        awaitCount("fail-1", 3);
        Thread.sleep(1000);
        assertCount("retry-1", 3);
        assertCount("fail-1", 3);
        assertQueueEmpty(bean);
    }

    @Test
    public void passIsHandedBackAlone() throws Exception {
        EventContainerFactoryBean<String> bean = newBean(true, event ->
                event.equals("pass-1") && deliveries.get(event).get() == 1 ? EventHandler.Action.PASS : EventHandler.Action.ACCEPT);
        publish(bean, "pass-1", "ok-1", "ok-2");
        awaitCount("pass-1", 2);
        awaitCount("ok-1", 1);
        awaitCount("ok-2", 1);
        Thread.sleep(1000);
        assertCount("pass-1", 2);
        assertCount("ok-1", 1);
        assertCount("ok-2", 1);
        assertQueueEmpty(bean);
    }

    @Test
    public void worksWithoutErrorExchange() throws Exception {
        withErrorExchange = false;
        // Without an error exchange, retries still run to the same total of three deliveries.
        EventContainerFactoryBean<String> bean = newBean(true, event -> EventHandler.Action.RETRY);
        publish(bean, "retry-1");
        awaitCount("retry-1", 3);
        Thread.sleep(1000);
        assertCount("retry-1", 3);
    }

    @Test
    public void consumesOnlyBetweenStartAndStop() throws Exception {
        // Publishing before start must leave the event waiting rather than handled; start then
        // consumes it, and after stop nothing more is handled.
        EventContainerFactoryBean<String> bean = newBean(false, event -> EventHandler.Action.ACCEPT);
        publish(bean, "before-start");
        Thread.sleep(1000);
        assertCount("before-start", 0);
        bean.start();
        awaitCount("before-start", 1);
        bean.stop();
        publish(bean, "after-stop");
        Thread.sleep(1000);
        assertCount("after-stop", 0);
    }

    private EventContainerFactoryBean<String> newBean(boolean autoStart, EventHandler<String> handler) throws Exception {
        // A random name keeps exchanges and queues apart between tests and between runs.
        String name = "test." + UUID.randomUUID();
        EventContainerFactoryBean<String> bean = new EventContainerFactoryBean<>();
        bean.setConnectionFactory(connectionFactory);
        bean.setExchange(name);
        bean.setErrorExchange(withErrorExchange ? name + ".error" : null);
        bean.setQueue(name);
        bean.setRoutingKey("test");
        // Two 200 ms delays keep the retry tests short, with at most three deliveries per event.
        bean.setRetryStrategy(new RetryStrategy(200, 200));
        bean.setAutoStart(autoStart);
        // Counts every delivery, redeliveries included, before delegating to the test's handler.
        bean.setEventHandler(event -> {
            deliveries.computeIfAbsent(event, key -> new AtomicInteger()).incrementAndGet();
            return handler.handle(event);
        });
        // Called directly because there is no Spring context here to run the bean lifecycle.
        bean.afterPropertiesSet();
        beans.add(bean);
        return bean;
    }

    private void publish(EventContainerFactoryBean<String> bean, String... events) {
        for (String event : events) {
            bean.getRabbitTemplate().convertAndSend(bean.getExchange(), bean.getRoutingKey(), event);
        }
    }

    private int count(String event) {
        AtomicInteger count = deliveries.get(event);
        return count == null ? 0 : count.get();
    }

    private void awaitCount(String event, int expected) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, then asserts, so a timeout reports the
        // actual count.
        for (int i = 0; i < 200 && count(event) < expected; i++) {
            Thread.sleep(50);
        }
        assertCount(event, expected);
    }

    private void assertCount(String event, int expected) {
        assertEquals(event, expected, count(event));
    }

    /**
     * 停止消费并断开连接，未确认的消息会回到队列
     */
    private void assertQueueEmpty(EventContainerFactoryBean<String> bean) {
        bean.stop();
        connectionFactory.resetConnection();
        // A zero count then means each message was acknowledged, not merely held by the stopped
        // consumer.
        assertEquals(0, rabbitAdmin.getQueueProperties(bean.getQueue()).get(RabbitAdmin.QUEUE_MESSAGE_COUNT));
        assertEquals(0, rabbitAdmin.getQueueProperties(bean.getQueue() + "_retry").get(RabbitAdmin.QUEUE_MESSAGE_COUNT));
    }
}
