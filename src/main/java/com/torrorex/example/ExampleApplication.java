/*
 * Starts the example Spring Boot service. It adds custom argument resolvers to Spring MVC, exposes
 * a Jackson module for page objects, and declares one RabbitMQ event consumer built from the
 * auto-configured ConnectionFactory.
 */
package com.torrorex.example;

import com.fasterxml.jackson.databind.Module;
import com.torrorex.eventsourcing.EventContainerFactoryBean;
import com.torrorex.eventsourcing.EventHandler;
import com.torrorex.eventsourcing.RetryStrategy;
import com.torrorex.mvc.JsonBodyResolver;
import com.torrorex.mvc.JsonWapperResolver;
import com.torrorex.mvc.PageDbResolver;
import com.torrorex.mvc.PageDbSerializer;
import com.torrorex.mvc.QueryParamResolver;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 示例服务：注册参数解析器、分页序列化和事件消费
 */
@SpringBootApplication
public class ExampleApplication implements WebMvcConfigurer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Spring consults custom resolvers after its built-in ones, in list order, which lets
     * controllers take the parameter kinds used in ExampleController.
     */
    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(new JsonBodyResolver());
        resolvers.add(new JsonWapperResolver());
        resolvers.add(new PageDbResolver());
        resolvers.add(new QueryParamResolver());
    }

    /**
     * Spring Boot adds Module beans to its auto-configured ObjectMapper, so page objects in
     * responses are written by this module.
     */
    @Bean
    public Module pageDbModule() {
        return PageDbSerializer.MODEL;
    }

    @Bean
    public EventContainerFactoryBean<String> exampleEvents(ConnectionFactory connectionFactory) {
        EventContainerFactoryBean<String> bean = new EventContainerFactoryBean<>();
        bean.setConnectionFactory(connectionFactory);
        // Sets the exchange, error exchange, queue and routing key the consumer uses; DEFAULT
        // waits 1, 5, 10, 30 and then 60 seconds across five retries.
        bean.setExchange("example.event");
        bean.setErrorExchange("example.event.error");
        bean.setQueue("example.event.queue");
        bean.setRoutingKey("example");
        bean.setRetryStrategy(RetryStrategy.DEFAULT);
        // This handler accepts every event after logging it, so the retry delays are never used
        // here.
        bean.setEventHandler(event -> {
            LOGGER.info("event handled: " + event);
            return EventHandler.Action.ACCEPT;
        });
        return bean;
    }
}
