/*
 * Consumes typed events from a RabbitMQ queue and hands each one to an EventHandler. Events that
 * fail are delayed in a dead-letter queue and then delivered again. afterPropertiesSet first
 * declares the exchanges, queues and bindings. It then builds a manually acknowledged listener
 * container with this object as its listener, and starts it unless autoStart is false. onMessage
 * converts each delivery and lets the handler pick an action; its finally block may republish a
 * retry copy with a TTL from the retry strategy, then either recovers the channel or acknowledges
 * the delivery. The connection factory, queue and concurrency settings reach the container only
 * when afterPropertiesSet runs.
 */
package com.torrorex.eventsourcing;

import com.google.common.collect.Maps;
import com.rabbitmq.client.Channel;
import com.torrorex.Conv;
import com.torrorex.YvanUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.beans.factory.InitializingBean;

/**
 * T is the event type; onMessage casts the converter's output to T without a check, so the
 * converter must produce objects the handler accepts.
 */
public class EventContainerFactoryBean<T> implements InitializingBean, ChannelAwareMessageListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventContainerFactoryBean.class);
    /**
     * Combined with the queue name, this gives the retry routing key ("retry_" + queue) and the
     * dead-letter queue name (queue + "_retry"); for queue "order" these are "retry_order" and
     * "order_retry".
     */
    private static final String RETRY_ROUTING_KEY = "retry";
    /**
     * Header holding how many times an event has been republished; a first delivery has no such
     * header and counts as 0.
     */
    private static final String RETRY_MESSAGE_PROP_KEY = "retry_count";

    /**
     * Read directly by onMessage to decode and re-encode events, and also handed to the container
     * and to the template built here when none is injected.
     */
    private volatile MessageConverter messageConverter = new SimpleMessageConverter();

    /**
     * When false, afterPropertiesSet builds the container but start must be called separately.
     */
    private volatile boolean autoStart = true;

    /**
     * 队列交换机名称
     */
    private volatile String exchange;
    /**
     * 异常交换机名称
     */
    private volatile String errorExchange;
    /**
     * 队列路由KEY
     */
    private volatile String routingKey;
    /**
     * 队列名称
     */
    private volatile String queue;

    /**
     * 单个队列并发消费者个数
     */
    private volatile int concurrentConsumers = 1;
    /**
     * 消费重试策略
     */
    private volatile RetryStrategy retryStrategy = RetryStrategy.DEFAULT;
    /**
     * RabbitMQ连接工厂
     */
    private volatile ConnectionFactory connectionFactory;
    /**
     * 事件处理器
     */
    private volatile EventHandler<T> eventHandler;

    /**
     * Assigned only in afterPropertiesSet; start and stop dereference it, so they must not run
     * before that.
     */
    private volatile SimpleMessageListenerContainer listenerContainer;

    /**
     * An injected template is used as is and its converter is left unchanged; retries are sent
     * through it.
     */
    private volatile RabbitTemplate rabbitTemplate;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Broker objects are declared before the container exists, so the queue is in place when
        // consumers start.
        init();
        LOGGER.info("retry queue:" + exchange + " inited.");
        //监听器容器
        this.listenerContainer = new SimpleMessageListenerContainer(connectionFactory);
        listenerContainer.setExposeListenerChannel(true);
        listenerContainer.setMessageConverter(messageConverter);
        listenerContainer.setQueueNames(queue);

        listenerContainer.setAcknowledgeMode(AcknowledgeMode.MANUAL);
        listenerContainer.setMessageListener(this);
        listenerContainer.setConcurrentConsumers(concurrentConsumers);
        // Minimum and maximum are the same value, so the consumer count stays fixed.
        listenerContainer.setMaxConcurrentConsumers(concurrentConsumers);
        // Each consumer holds at most one unacknowledged delivery at a time.
        listenerContainer.setPrefetchCount(1);

        if (rabbitTemplate == null) {
            rabbitTemplate = new RabbitTemplate(connectionFactory);
            rabbitTemplate.setMessageConverter(this.messageConverter);
        }

        if (autoStart) {
            start();
        }
    }

    @Override
    public void onMessage(Message message, Channel channel) throws Exception {
        long tag = message.getMessageProperties().getDeliveryTag();
        int retryCount = Conv.NI(message.getMessageProperties().getHeaders().getOrDefault(RETRY_MESSAGE_PROP_KEY, "0"));
        // Starts as RETRY so that a failure before the handler returns still ends in a retry
        // decision in finally.
        EventHandler.Action action = EventHandler.Action.RETRY;
        T object = null;
        // Filled only after the handler returns, so error logs for exceptions show "null".
        String objectJson = "null";
        try {
            object = (T) messageConverter.fromMessage(message);
            action = eventHandler.handle(object);
            objectJson = YvanUtil.toJson(object);
        } catch (Exception e) {
            action = EventHandler.Action.RETRY;
            LOGGER.error("[" + exchange + "].onMessage error, object:" + objectJson, e);
            // The exception is rethrown only after finally has run, so the delivery is still
            // acknowledged and possibly republished.
            throw e;
        } finally {
            if (action == EventHandler.Action.RETRY) {
                MessageProperties prop = new MessageProperties();
                // Null means conversion failed or produced null; nothing is republished and the
                // delivery is still acked below, so the event is dropped.
                if (object == null) {
                    LOGGER.info("retry fail, object is null");
                } else {
                    // Example: a first delivery has no header, so retryCount goes from 0 to 1 and
                    // getTtl(1) sets the delay; a copy carrying retry_count 3 asks for getTtl(4).
                    retryCount++;
                    LOGGER.info("retry [" + exchange + "], object:" + objectJson);
                    prop.getHeaders().put(RETRY_MESSAGE_PROP_KEY, retryCount);
                    long ttl = retryStrategy.getTtl(retryCount);
                    // A TTL of -1 ends retrying; the delivery is acked below, so the event is
                    // dropped after this log line.
                    if (ttl == -1) {
                        LOGGER.info("retry end [" + exchange + "], object:" + objectJson + ", retry count:" + retryCount);
                    } else {
                        prop.setExpiration(Conv.NS(ttl));
                        // The copy is built from the object with a fresh property set, so original
                        // headers other than retry_count are not carried over.
                        message = messageConverter.toMessage(object, prop);
                        // The routing key is the queue name, which init binds on the error
                        // exchange to the dead-letter queue; on expiry the broker dead-letters the
                        // copy with key retry_<queue>, which routes it back to the main queue.
                        rabbitTemplate.send(getErrorExchange(), getQueue(), message);
                    }
                }
            } else if (action == EventHandler.Action.REJECT) {
                // REJECT is acknowledged below like any non-PASS action, so the event is
                // discarded.
                LOGGER.warn("reject [" + exchange + "], object:" + objectJson);
            }
            if (action == EventHandler.Action.PASS) {
                // PASS redelivers this channel's unacknowledged deliveries with requeue, instead
                // of acking.
                channel.basicRecover(true);
            } else {
                // Each other action, RETRY included, acks the original, because a retry travels as
                // a new message.
                channel.basicAck(tag, false);
            }
        }
    }

    private void init() {
        RabbitAdmin rabbitAdmin = new RabbitAdmin(connectionFactory);
        //创建交换机
        rabbitAdmin.declareExchange(new DirectExchange(getExchange()));
        // Without an error exchange, none of the retry exchange, dead-letter queue or retry
        // bindings are declared.
        if (getErrorExchange() != null) {
            rabbitAdmin.declareExchange(new DirectExchange(getErrorExchange()));
        }
        //创建队列
        rabbitAdmin.declareQueue(new Queue(getQueue()));
        rabbitAdmin.declareBinding(
                new Binding(getQueue(), Binding.DestinationType.QUEUE, getExchange(), getRoutingKey(), null));
        //创建死信队列
        if (getErrorExchange() != null) {
            Map<String, Object> args = Maps.newHashMap();
            args.put("x-dead-letter-exchange", getErrorExchange()); //DLX
            args.put("x-dead-letter-routing-key", getRetryRouteKey()); //dead letter携带的routing key

            // Durable, non-exclusive, non-auto-delete; nothing here consumes it, so messages leave
            // only by expiring and being dead-lettered.
            rabbitAdmin.declareQueue(new Queue(getDeadLetterQueueName(), true, false, false, args));
            rabbitAdmin.declareBinding(new Binding(getDeadLetterQueueName(), Binding.DestinationType.QUEUE, getErrorExchange(), getQueue(), null)); //重试消息按队列名路由到死信队列
            // Closes the loop: expired retries reach the error exchange with key retry_<queue> and
            // return to the main queue.
            rabbitAdmin.declareBinding(new Binding(getQueue(), Binding.DestinationType.QUEUE, getErrorExchange(), getRetryRouteKey(), null));
        }
    }

    private String getRetryRouteKey() {
        return RETRY_ROUTING_KEY + "_" + getQueue();
    }

    private String getDeadLetterQueueName() {
        return getQueue() + "_" + RETRY_ROUTING_KEY;
    }

    /**
     * Only valid after afterPropertiesSet has built the container.
     */
    public void start() {
        this.listenerContainer.start();
    }

    public void stop() {
        this.listenerContainer.stop();
    }

    public MessageConverter getMessageConverter() {
        return messageConverter;
    }

    public void setMessageConverter(MessageConverter messageConverter) {
        this.messageConverter = messageConverter;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getErrorExchange() {
        return errorExchange;
    }

    public void setErrorExchange(String errorExchange) {
        this.errorExchange = errorExchange;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public int getConcurrentConsumers() {
        return concurrentConsumers;
    }

    public void setConcurrentConsumers(int concurrentConsumers) {
        this.concurrentConsumers = concurrentConsumers;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public void setRetryStrategy(RetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public EventHandler<T> getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(EventHandler<T> eventHandler) {
        this.eventHandler = eventHandler;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public RabbitTemplate getRabbitTemplate() {
        return rabbitTemplate;
    }

    public void setRabbitTemplate(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }
}
