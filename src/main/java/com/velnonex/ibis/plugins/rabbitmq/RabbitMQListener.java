/*
 * Sets up and tears down one RabbitMQ consumer for a single workflow module. initListener opens a
 * connection and channel from the module properties and declares the queue. It then optionally
 * declares an exchange and binds the queue to it, and starts consuming with manual acknowledgement
 * through a worker given a fixed thread pool. The connection, channel and pool stay in fields so
 * that unregister can close them later, including after a failed init, because it null-checks each
 * one.
 */
package com.velnonex.ibis.plugins.rabbitmq;

import static com.velnonex.ibis.plugins.rabbitmq.RabbitMQConstants.*;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class RabbitMQListener {

  private static final IBISTracer Tracer = IBISTracer.getTracer(RabbitMQListener.class.getName());

  private final WorkflowExecutionContext workflowExecutionContext;
  private final IBISPluginPropertyHandler propertyHandler;
  private Channel channel = null;
  private ExecutorService executorService;
  /**
   * The factory enables automatic recovery, so the client library reconnects this connection after
   * a network failure; unregister closes it last.
   */
  private Connection recoveryConnection = null;

  RabbitMQListener(WorkflowExecutionContext workflowExecutionContext, IBISPluginPropertyHandler propertyHandler) {
    this.workflowExecutionContext = workflowExecutionContext;
    this.propertyHandler = propertyHandler;
  }

  void initListener() throws Exception {
    try {
      ConnectionFactory connectionFactory = RabbitMQUtil.createConnectionFactory(propertyHandler);
      recoveryConnection = connectionFactory.newConnection();
      channel = recoveryConnection.createChannel();
      String exchangeName = propertyHandler.getProperty(PROPERTY_EXCHANGE);
      String defaultType = RabbitMQConstants.Types.Default.toString().toLowerCase();
      String exchangeType = propertyHandler.getProperty(PROPERTY_EXCHANGE_TYPE, defaultType).toLowerCase();

      // The queue is declared before any exchange so that its broker-confirmed name, generated
      // when the Queue property is empty, is the one bound below.
      String queueName = RabbitMQUtil.queueDeclare(channel, propertyHandler);

      // With the default type no exchange is declared and no binding is made; the queue is then
      // reached through the broker's default exchange under its own name.
      if (!exchangeType.equals(defaultType)) {
        // Exchange defaults are non-durable and auto-deleting unless the properties say otherwise.
        boolean durable = Boolean.valueOf(propertyHandler.getProperty(PROPERTY_EXCHANGE_DURABLE, "false"));
        boolean autoDelete = Boolean.valueOf(propertyHandler.getProperty(PROPERTY_EXCHANGE_AUTO_DELETE, "true"));

        if (Tracer.isDebugEnabled()) {
          Tracer.debug("RabbitMQConnector declare exchange: " + exchangeName + " type: " + exchangeType
              + " durable: " + durable + " autoDelete: " + autoDelete);
        }
        
        channel.exchangeDeclare(exchangeName, exchangeType, durable, autoDelete, null);

        if (exchangeType.equals(RabbitMQConstants.Types.Topic.toString().toLowerCase())) {
          // Each non-empty routing key becomes one binding; for example, the keys order.* and
          // order.# plus an empty entry give two bindings, and an empty list gives none.
          List routingKeys = ((ListProperty) propertyHandler.get(PROPERTY_ROUTING_KEYS)).toList();
          for (Object routingKey : routingKeys) {
            String key = (String) routingKey;
            if (StringUtil.isSet(key)) {
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("RabbitMQConnector bind queue " + queueName + " to exchange " + exchangeName + " with routing key: " + key);
              }
              channel.queueBind(queueName, exchangeName, key);
            }
          }
        }
        else if (exchangeType.equals(RabbitMQConstants.Types.Headers.toString().toLowerCase())) {
          // Each map key is a routing key, and its value is the header set for one binding, so
          // headers grouped under the same key form a single binding.
          final Map<String, Map<String, Object>> routingKeysHeadersMap = RabbitMQUtil.getSortedRoutingKeysWithHeaders(propertyHandler);
          
          if (!routingKeysHeadersMap.isEmpty()) {
            for (Entry<String, Map<String, Object>> entry : routingKeysHeadersMap.entrySet()) {
              final String headersKey = entry.getKey();
              final Map<String, Object> headers = entry.getValue();
              
              if (Tracer.isDebugEnabled()) Tracer.debug("RabbitMQConnector bind queue " + queueName + " to exchange " + exchangeName + " with headers: " + headers);
              channel.queueBind(queueName, exchangeName, headersKey, headers);
            }
          } else { 
      
            // With no headers configured, the queue is still bound once, using an empty routing
            // key and an empty argument map.
            if (Tracer.isDebugEnabled()) Tracer.debug("RabbitMQConnector bind queue " + queueName + " to exchange " + exchangeName + " with empty headers set");
            
            final Map<String, Object> headers = new HashMap<>();
            channel.queueBind(queueName, exchangeName, "", headers);
          }
        } else {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("RabbitMQConnector bind queue " + queueName + " to fanout exchange " + exchangeName);
          }
          channel.queueBind(queueName, exchangeName, "");
        }
      }

      // A prefetch of one lets the broker send this channel at most one unacknowledged message at
      // a time, so the next delivery waits for the previous ack or nack.
      channel.basicQos(1);

      int threadNumber = 5;
      // The pool has a fixed size of five and an unbounded queue, so tasks beyond five wait rather
      // than being rejected.
      executorService = new ThreadPoolExecutor(threadNumber, threadNumber, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

      OnMessageWorker worker = new OnMessageWorker(getWorkflowExecutionContext(), executorService, channel);
      // autoAck is false, so each message stays unacknowledged on the broker until an ack or nack
      // is sent on this channel.
      channel.basicConsume(queueName, false, worker);
    } catch (Exception e) {
      Tracer.error("Can not init rabbitMQ listener", e);

      Exception ex = e;
      // An IOException with a cause is replaced by that cause, so the caller sees the underlying
      // error rather than the wrapper.
      if (ex instanceof IOException && ex.getCause() != null) {
        ex = (Exception) ex.getCause();
      }
      throw ex;
    }
  }

  WorkflowExecutionContext getWorkflowExecutionContext() {
    return workflowExecutionContext;
  }

  public IBISPropertyHandler getPropertyHandler() {
    return propertyHandler;
  }

  public Channel getChannel() {
    return channel;
  }

  public void unregister() {
    if (Tracer.isDebugEnabled()) {
      ModuleName moduleNameObject = getWorkflowExecutionContext().moduleData().getModuleNameObject();
      Tracer.debug("RabbitMQConnector unregister - module: " + moduleNameObject.getName() + " wf: " + getWorkflowExecutionContext().workflowId());
    }
    // The pool is closed first, then the channel, then the connection, each in its own catch so
    // one failure does not skip the rest; shutdownNow interrupts running tasks and drops queued
    // ones.
    try {
      if (executorService != null) {
        executorService.shutdownNow();
      }
    } catch (Exception ignore) {
    }
    try {
      if (channel != null) {
        channel.close();
      }
    } catch (Exception ignore) {
    }
    try {
      if (recoveryConnection != null) {
        recoveryConnection.close();
      }
    } catch (Exception ignore) {
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("RabbitMQConnector unregister done!");
    }
  }

}
