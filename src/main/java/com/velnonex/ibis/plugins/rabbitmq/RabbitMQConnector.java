package com.velnonex.ibis.plugins.rabbitmq;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.xsltext.Misc;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Output-only connector. Each execute call opens a new connection and channel, publishes the input
 * body, closes both, and passes the input body through to the output unchanged.
 */
public class RabbitMQConnector implements I_IBIS_SC_PluginInterface {

    private static final IBISTracer Tracer = IBISTracer.getTracer(RabbitMQConnector.class.getName());
    private static final String CONNECTION_TEST_FAILED = "RabbitMQConnectorConnectionTestFailed";
    private IBISPluginPropertyHandler propertyHandler = null;

    @Override
    public String getSystemConnectionIdentifier(String moduleId, String moduleName,
                                                IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        return null;
    }

    @Override
    public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler)
            throws VelnonexException {
        HashMap<String, String> serverDetails = new HashMap<>();
        serverDetails.put("serverUrl", propertyHandler.getProperty("URL"));
        serverDetails.put("userName", propertyHandler.getProperty("Login"));

        return serverDetails;
    }

    /**
     * Execute function called by IBIS, main method of the plugin
     * The plugin works as an output connector for RabbitMQ system
     *
     * @param inputMessages
     *            input messages
     * @param propertyMessages
     *            message property message
     * @param outputMessages
     *            output messages
     * @param propertyOutputMessages
     *            message property message
     */
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages,
                        OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
        Tracer.debug("execute(...) RabbitMQConnector");

        // Input index 0 is required. Property messages need two non-null entries, although only
        // the first is read here.
        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
            throw new VelnonexException("MissingInputMessage");
        }
        if (propertyMessages == null || propertyMessages.length < 2 || propertyMessages[0] == null
                || propertyMessages[1] == null) {
            throw new VelnonexException("MissingPropertyMessage");
        }

        ByteArrayOutputStream inputMessage = new ByteArrayOutputStream();

        try {
            propertyHandler = new IBISPluginPropertyHandler();
            propertyHandler.read(propertyMessages[0]);

            IBISPluginStreamUtils.readStream(inputMessages[0], inputMessage);
        } catch (Exception e) {
            throw new VelnonexException("Can not configure RabbitMQ output connector", e);
        }

        // A configuration flagged as an input connector is rejected even if it is also flagged as
        // output.
        if (propertyHandler.isOutputConnector() && !propertyHandler.isInputConnector()) {
            try {
                executeOutputConnector(inputMessage);
            } finally {
                // Runs whether or not publishing succeeded, copying the input body unchanged to
                // the first output stream. Failures here are swallowed, because an exception
                // thrown from a finally block would replace the one from executeOutputConnector.
                try {
                    IBISPluginStreamUtils.readStream(new ByteArrayInputStream(inputMessage.toByteArray()),
                            outputMessages[0]);
                    outputMessages[0].close();
                } catch (Exception e) {
                }

                try {
                    inputMessage.close();
                } catch (Exception e) {
                }
            }
        } else {
            throw new VelnonexException("RabbitMQConnector supports only output connector mode");
        }
    }

    /**
     * Executes the RabbitMQConnector in the output connector mode.
     * Messages are sent to RabbitMQ.
     *
     * @param inputMessage
     *            output messages content
     */
    private void executeOutputConnector(ByteArrayOutputStream inputMessage) throws VelnonexException {
        Tracer.debug("executeOutputConnector(...)");
        // Stays empty unless a queue is declared. In the exchange branch it is then used only for
        // binding and logging.
        String queueName = "";

        try {
            ConnectionFactory factory = RabbitMQUtil.createConnectionFactory(propertyHandler);

            // try-with-resources closes the channel first, then the connection, reverse to
            // declaration order.
            try (Connection recoveryConnection = factory.newConnection();
                 Channel channel = recoveryConnection.createChannel()) {

                // Get exchange properties
                String exchangeName = this.propertyHandler.getProperty("Exchange");
                String defaultType = RabbitMQConstants.Types.Default.toString().toLowerCase();
                String exchangeType = this.propertyHandler.getProperty("ExchangeType", defaultType).toLowerCase();
                AMQP.BasicProperties.Builder amqpPropertiesBuilder = getAMQPPropertiesBuilder(this.propertyHandler);

                // The default type skips exchange declaration. It publishes to the nameless
                // default exchange with the queue name as routing key, which delivers straight to
                // that queue. Other types declare the exchange; unset flags give a non-durable,
                // auto-deleted exchange with no queue binding.
                if (!exchangeType.equals(defaultType)) {
                    boolean durable = Boolean.parseBoolean(this.propertyHandler.getProperty("ExchangeDurable", "false"));
                    boolean autoDelete = Boolean.parseBoolean(this.propertyHandler.getProperty("ExchangeAutoDelete", "true"));
                    boolean bindQueue = Boolean.parseBoolean(this.propertyHandler.getProperty("BindQueueToExchange", "false"));

                    if (Tracer.isDebugEnabled())
                        Tracer.debug("RabbitMQConnector declare exchange: " + exchangeName + " type: " + exchangeType + " durable: " + durable + " autoDelete: " + autoDelete);
                    // The broker rejects this with a channel error if an exchange of this name
                    // already exists with a different type or flags.
                    channel.exchangeDeclare(exchangeName, exchangeType, durable, autoDelete, null);

                    if (bindQueue) {
                        queueName = RabbitMQUtil.queueDeclare(channel, this.propertyHandler);
                        // The binding uses an empty routing key and no arguments.
                        channel.queueBind(queueName, exchangeName, "");
                    }

                    publishMessage(channel, this.propertyHandler, exchangeType, exchangeName, queueName, amqpPropertiesBuilder, inputMessage);
                } else {
                    queueName = RabbitMQUtil.queueDeclare(channel, this.propertyHandler);
                    channel.basicPublish("", queueName, amqpPropertiesBuilder.build(), inputMessage.toByteArray());
                }
            }

        } catch (Exception e) {
            // Every failure is wrapped under this message, including publish errors already
            // wrapped by publishMessage.
            throw new VelnonexException("Can not configure RabbitMQ output connector", e);
        }
    }

    /**
     * Publishes a message to RabbitMQ using the configured exchange and routing settings.
     * For 'topic' exchanges the routing keys, for 'headers' exchanges the routing keys with headers
     * are read from the property handler; other exchange types are published with an empty routing key.
     * The message is published using the provided AMQP properties.
     *
     * @param channel                 The RabbitMQ channel used to publish the message.
     * @param propertyHandler         A handler for accessing configuration properties related to the exchange and routing.
     * @param exchangeType            The type of the RabbitMQ exchange.
     * @param exchangeName            The name of the RabbitMQ exchange to which the message is to be published.
     * @param queueName               The name of the RabbitMQ queue to which the message will be routed (if applicable).
     * @param amqpPropertiesBuilder   A builder for constructing the AMQP properties of the message.
     * @param inputMessage            The message body to be published.
     * @throws VelnonexException if an error occurs during message publication, such as when the message cannot be sent.
     */
    public void publishMessage(Channel channel, IBISPluginPropertyHandler propertyHandler, String exchangeType, String exchangeName, String queueName, AMQP.BasicProperties.Builder amqpPropertiesBuilder, ByteArrayOutputStream inputMessage) throws VelnonexException {
        try {
            // One publish per non-empty key, with the same body and properties; an empty list
            // publishes nothing. RoutingKeys must be a ListProperty, otherwise the
            // ClassCastException ends up in the VelnonexException below.
            if (exchangeType.equals(RabbitMQConstants.Types.Topic.toString().toLowerCase())) {
                List<Object> routingKeys = ((ListProperty) propertyHandler.get("RoutingKeys")).toList();

                for (Object routingKey : routingKeys) {
                    String key = ((String) routingKey);

                    if (StringUtil.isSet(key)) {
                        Tracer.debug("RabbitMQConnector (topic) publish queue " + queueName + " to exchange " + exchangeName + " with routing key: " + key);
                        channel.basicPublish(exchangeName, key, amqpPropertiesBuilder.build(), inputMessage.toByteArray());
                    }
                }
            } else if (exchangeType.equals(RabbitMQConstants.Types.Headers.toString().toLowerCase())) {
                // One publish per map entry, in the map's iteration order.
                Map<String, Map<String, Object>> routingKeysHeadersMap = RabbitMQUtil.getSortedRoutingKeysWithHeaders(propertyHandler);

                if (!routingKeysHeadersMap.isEmpty()) {
                    for (Map.Entry<String, Map<String, Object>> entry : routingKeysHeadersMap.entrySet()) {
                        String routingKey = entry.getKey();
                        Map<String, Object> headers = entry.getValue();

                        Tracer.debug("RabbitMQConnector (headers) publish queue " + queueName + " to exchange " + exchangeName + " with headers: " + headers);
                        // The caller's builder is changed in place. headers() replaces the
                        // previous entry's headers, so each message carries only its own entry's
                        // headers.
                        amqpPropertiesBuilder.headers(headers);

                        channel.basicPublish(exchangeName, routingKey, amqpPropertiesBuilder.build(), inputMessage.toByteArray());
                    }
                } else {
                    // With no entries configured, the message is still sent once, with an empty
                    // routing key and no headers set here.
                    channel.basicPublish(exchangeName, "", amqpPropertiesBuilder.build(), inputMessage.toByteArray());
                }
            } else {
                // Fanout, direct and any other type publish with an empty routing key. A direct
                // exchange routes that only to queues bound with the empty key, such as the one
                // bound in executeOutputConnector.
                channel.basicPublish(exchangeName, "", amqpPropertiesBuilder.build(), inputMessage.toByteArray());
            }
        } catch (Exception e) {
            throw new VelnonexException("Can't publish the message to RabbitMQ server", e);
        }
    }

    /**
     * Called by IBIS when a connection test on the system connection is invoked.
     * Creates a test connection with the current connection settings and tries
     * to connect with them. Fails if there is a problem when connecting
     *
     * @param propertyHandler
     *            current property settings
     * @throws VelnonexException
     *             if test connection failed
     */
    @Override
    public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        Connection testConnection = null;

        try {
            ConnectionFactory factory = RabbitMQUtil.createConnectionFactory(propertyHandler);
            testConnection = factory.newConnection();

            // The server-properties check runs only with debug tracing on; then a null or empty
            // map fails the test. Otherwise opening the connection is the whole test.
            Map<String, Object> serverProperties = testConnection.getServerProperties();

            if (Tracer.isDebugEnabled()) {
                if (serverProperties == null || serverProperties.isEmpty()) {
                    throw new VelnonexException("RabbitMQConnectorConnectionTestNoProperties");
                } else {
                    Tracer.debug("RabbitMQ server properties:");
                    for (String key: serverProperties.keySet()) {
                        Tracer.debug(key + ": " + serverProperties.get(key));
                    }
                }
            }
        } catch (TimeoutException e) {
            Tracer.error("RabbitMQConnector.testConnection: ", e);
            throw new VelnonexException(CONNECTION_TEST_FAILED, e);
        } catch (IOException e) {
            Tracer.error("RabbitMQConnector.testConnection: ", e);
            Throwable ex = e;
            // One level of cause is unwrapped so the reported reason is the underlying error
            // rather than the IOException around it.
            if (ex.getCause() != null) ex = ex.getCause();
            throw new VelnonexException(CONNECTION_TEST_FAILED, ex);
        } catch (CertificateException | UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException |
                 KeyManagementException e) {
            throw new VelnonexException(CONNECTION_TEST_FAILED, e);
        } finally {
            // Close errors are ignored so they cannot replace the test outcome.
            try {
                if (testConnection != null) {
                    testConnection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Creates and returns a `BasicProperties.Builder` instance configured with properties from the given
     * `IBISPropertyHandler`. This method extracts AMQP properties from the handler, including content type,
     * content encoding, delivery mode, priority, correlation ID, reply-to address, expiration, message ID,
     * user ID, app ID, cluster ID, and message type. The properties are set only if they are specified and valid;
     * a generated message ID is used if none is specified, and the timestamp is set to the current time.
     *
     * @param propertyHandler An `IBISPropertyHandler` instance containing the properties used to configure the message.
     * @return A `BasicProperties.Builder` instance configured with the specified properties.
     */
    AMQP.BasicProperties.Builder getAMQPPropertiesBuilder(IBISPropertyHandler propertyHandler) {
        AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();

        // These keys match those OnMessageWorker sets for received messages, so values read from a
        // delivery can be published again under the same names.
        String propertyContentType = propertyHandler.getProperty("RabbitMQ.AMQP.ContentType", "");
        if (StringUtil.isSet(propertyContentType)) {
            builder.contentType(propertyContentType);
        }

        String propertyContentEncoding = propertyHandler.getProperty("RabbitMQ.AMQP.ContentEncoding", "");
        if (StringUtil.isSet(propertyContentEncoding)) {
            builder.contentEncoding(propertyContentEncoding);
        }

        String propertyDeliveryMode = propertyHandler.getProperty("RabbitMQ.AMQP.DeliveryMode", "");
        if (StringUtil.isSet(propertyDeliveryMode)) {
            try {
                // A non-numeric delivery mode or priority is logged and left unset; the message is
                // still published. In AMQP 0-9-1, delivery mode 1 is transient and 2 persistent;
                // the value is not range-checked here.
                Integer integerValue = Integer.parseInt(propertyDeliveryMode);
                builder.deliveryMode(integerValue);
            } catch (Exception e) {
                Tracer.error("Can not set AMQP 'delivery mode' property, the property value '" + propertyDeliveryMode + "' is not an Integer");
            }
        }

        String propertyPriority = propertyHandler.getProperty("RabbitMQ.AMQP.Priority", "");
        if (StringUtil.isSet(propertyPriority)) {
            try {
                Integer integerValue = Integer.parseInt(propertyPriority);
                builder.priority(integerValue);
            } catch (Exception e) {
                Tracer.error("Can not set AMQP 'priority' property, the property value '" + propertyPriority + "' is not an Integer");
            }
        }

        String propertyCorrelationID = propertyHandler.getProperty("RabbitMQ.AMQP.CorrelationId", "");
        if (StringUtil.isSet(propertyCorrelationID)) {
            builder.correlationId(propertyCorrelationID);
        }

        String propertyReplyTo = propertyHandler.getProperty("RabbitMQ.AMQP.ReplyTo", "");
        if (StringUtil.isSet(propertyReplyTo)) {
            builder.replyTo(propertyReplyTo);
        }

        String propertyExpiration = propertyHandler.getProperty("RabbitMQ.AMQP.Expiration", "");
        if (StringUtil.isSet(propertyExpiration)) {
            builder.expiration(propertyExpiration);
        }

        String propertyUserID = propertyHandler.getProperty("RabbitMQ.AMQP.UserId", "");
        if (StringUtil.isSet(propertyUserID)) {
            builder.userId(propertyUserID);
        }

        String propertyAppID = propertyHandler.getProperty("RabbitMQ.AMQP.AppId", "");
        if (StringUtil.isSet(propertyAppID)) {
            builder.appId(propertyAppID);
        }

        String propertyClusterID = propertyHandler.getProperty("RabbitMQ.AMQP.ClusterId", "");
        if (StringUtil.isSet(propertyClusterID)) {
            builder.clusterId(propertyClusterID);
        }

        String propertyType = propertyHandler.getProperty("RabbitMQ.AMQP.Type", "");
        if (StringUtil.isSet(propertyType)) {
            builder.type(propertyType);
        }

        String propertyMessageID = propertyHandler.getProperty("RabbitMQ.AMQP.MessageId", "");
        if (StringUtil.isSet(propertyMessageID)) {
            builder.messageId(propertyMessageID);
        } else {
            // Every published message carries a message ID. Misc.guid() supplies one only when
            // none is configured.
            builder.messageId(Misc.guid());
        }

        // The timestamp is always the build time, never read from properties. AMQP timestamps hold
        // whole seconds, so milliseconds are lost on the wire.
        builder.timestamp(new java.util.Date());

        return builder;
    }
}
