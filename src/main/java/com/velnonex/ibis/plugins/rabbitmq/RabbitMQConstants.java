/*
 * Holds the string keys and fixed values shared by the RabbitMQ connector code. These are module
 * property names read by the listener, registry and utility classes, names under the
 * RabbitMQ.Envelope. and RabbitMQ.AMQP. prefixes, the TLS protocol name, and enums for exchange
 * and queue types. The enum constants are lowercased to form broker strings, so their spelling
 * matters beyond display.
 */
package com.velnonex.ibis.plugins.rabbitmq;

public class RabbitMQConstants {

  /**
   * Both names are returned unchanged by the connector client's getPluginName and
   * getComponentName.
   */
  public static final String PLUGIN_NAME = "RabbitMQ Connector";
  public static final String COMPONENT_NAME = "RabbitMQConnector";

  /**
   * Passed to SSLContext.getInstance when the Encryption property is true, so it must be a
   * protocol name the JVM's TLS provider accepts.
   */
  public static final String ENCRYPTION_PROTOCOL = "TLS";

  /**
   * URL is handed to ConnectionFactory.setHost as is, so it holds a host name; Port must parse as
   * an int whenever it is set.
   */
  public static final String PROPERTY_URL = "URL";
  public static final String PROPERTY_PORT = "Port";
  public static final String PROPERTY_VHOST = "VHost";
  public static final String PROPERTY_LOGIN = "Login";
  public static final String PROPERTY_PASSWORD = "Password";
  /**
   * ExchangeType defaults to the lowercased Default value, and the listener lowercases whatever is
   * stored before comparing it.
   */
  public static final String PROPERTY_EXCHANGE_TYPE = "ExchangeType";
  public static final String PROPERTY_QUEUE = "Queue";
  public static final String PROPERTY_EXCHANGE = "Exchange";
  /**
   * RoutingKeys must hold a ListProperty because the listener casts it; Headers is read only as a
   * MapProperty with header.N.name, .value and .key entries.
   */
  public static final String PROPERTY_ROUTING_KEYS = "RoutingKeys";
  public static final String PROPERTY_HEADERS = "Headers";
  public static final String PROPERTY_BIND_QUEUE = "BindQueueToExchange";
  public static final String PROPERTY_QUEUE_TYPE = "QueueType";
  /**
   * These flags are parsed with Boolean.valueOf or parseBoolean, so any text other than true, in
   * any case, counts as false.
   */
  public static final String PROPERTY_QUEUE_DURABLE = "QueueDurable";
  public static final String PROPERTY_QUEUE_AUTO_DELETE = "QueueAutoDelete";
  public static final String PROPERTY_QUEUE_EXCLUSIVE = "QueueExclusive";
  public static final String PROPERTY_EXCHANGE_DURABLE = "ExchangeDurable";
  public static final String PROPERTY_EXCHANGE_AUTO_DELETE = "ExchangeAutoDelete";
  public static final String PROPERTY_ENCRYPTED = "Encryption";
  /**
   * SynchronousMode, Nack, Requeue and ackBeforeWorkflowExecution are read by the registry with
   * getBoolProperty into ExecutionOptions.
   */
  public static final String PROPERTY_SYNC_MODE = "SynchronousMode";
  public static final String PROPERTY_REQUEUE = "Requeue";
  public static final String PROPERTY_NACK = "Nack";
  public static final String PROPERTY_BEFORE_WORKFLOW_EXECUTION = "ackBeforeWorkflowExecution";
  public static final String PROPERTY_AFTER_WORKFLOW_EXECUTION = "ackAfterWorkflowExecution";

  public static final String PROPERTY_ENVELOPE_DELIVERY_TAG = "RabbitMQ.Envelope.DeliveryTag";
  public static final String PROPERTY_ENVELOPE_EXCHANGE = "RabbitMQ.Envelope.Exchange";
  public static final String PROPERTY_ENVELOPE_ROUTING_KEY = "RabbitMQ.Envelope.RoutingKey";
  public static final String PROPERTY_ENVELOPE_REDELIVER = "RabbitMQ.Envelope.Redeliver";
  public static final String PROPERTY_AMQP_CONTENT_TYPE = "RabbitMQ.AMQP.ContentType";
  public static final String PROPERTY_AMQP_CONTENT_ENCODING = "RabbitMQ.AMQP.ContentEncoding";
  public static final String PROPERTY_AMQP_DELIVERY_MODE = "RabbitMQ.AMQP.DeliveryMode";
  public static final String PROPERTY_AMQP_PRIORITY = "RabbitMQ.AMQP.Priority";
  public static final String PROPERTY_AMQP_CORRELATION_ID = "RabbitMQ.AMQP.CorrelationId";
  public static final String PROPERTY_AMQP_REPLY_TO = "RabbitMQ.AMQP.ReplyTo";
  public static final String PROPERTY_AMQP_EXPIRATION = "RabbitMQ.AMQP.Expiration";
  public static final String PROPERTY_AMQP_MESSAGE_ID = "RabbitMQ.AMQP.MessageId";
  public static final String PROPERTY_AMQP_TYPE = "RabbitMQ.AMQP.Type";
  public static final String PROPERTY_AMQP_USER_ID = "RabbitMQ.AMQP.UserId";
  public static final String PROPERTY_AMQP_APP_ID = "RabbitMQ.AMQP.AppId";
  public static final String PROPERTY_AMQP_CLUSTER_ID = "RabbitMQ.AMQP.ClusterId";
  public static final String PROPERTY_AMQP_TIMESTAMP = "RabbitMQ.AMQP.Timestamp";
  public static final String PROPERTY_AMQP_HEADER = "RabbitMQ.AMQP.Header";

  /**
   * Lowercasing gives default, fanout, topic or headers; with Default the listener declares no
   * exchange and binds nothing.
   */
  public enum Types {
    Default, Fanout, Topic, Headers
  }
  
  /**
   * Matched case-insensitively against QueueType and also sent lowercased as the x-queue-type
   * argument; only Classic gets non-durable, auto-deleting defaults.
   */
  public enum QueueTypes {
    Classic, Quorum, Stream
  }
  
  public static final String LOGGERNAME_LYRA = "net.jodah.lyra";
}
