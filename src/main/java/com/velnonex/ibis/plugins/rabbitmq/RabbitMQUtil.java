/*
 * Builds RabbitMQ client objects from module properties. It creates a connection factory with
 * host, port, virtual host, credentials, automatic recovery and optional TLS, declares a queue
 * with type-dependent defaults, and collects header sets for headers-exchange bindings. The
 * listener calls createConnectionFactory first, then queueDeclare on the opened channel, and then
 * the header method when the exchange type is headers. No state is kept between calls.
 */
package com.velnonex.ibis.plugins.rabbitmq;

import static com.velnonex.ibis.plugins.rabbitmq.RabbitMQConstants.*;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

class RabbitMQUtil {

  private static final IBISTracer Tracer = IBISTracer.getTracer(RabbitMQUtil.class.getName());
  
  /**
   * The returned factory is configured but not connected; a bad port or failing TLS material
   * throws here, before any connection attempt.
   */
  static ConnectionFactory createConnectionFactory(IBISPluginPropertyHandler properties) throws NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, CertificateException, KeyStoreException, IOException {
    ConnectionFactory factory = new ConnectionFactory();
    setFactoryProperties(factory, properties);
    return factory;
  }
  
  
  /**
   * An empty name lets the broker generate one. The returned name is the one the broker confirmed.
   * Defaults are non-durable, non-exclusive and auto-deleting for classic queues, and durable,
   * non-exclusive and not auto-deleting for other queue types.
   */
  static String queueDeclare(Channel channel, IBISPropertyHandler propertyHandler) throws IOException {
    String queueName = propertyHandler.getProperty(PROPERTY_QUEUE, "");
    String queueType = propertyHandler.getProperty(PROPERTY_QUEUE_TYPE, QueueTypes.Classic.toString());
    // Classic is matched ignoring case; any other text, such as Quorum, gets durable true and
    // autoDelete false unless the properties set them.
    boolean classic = QueueTypes.Classic.toString().equalsIgnoreCase(queueType);
    boolean durable = Boolean.parseBoolean(propertyHandler.getProperty(PROPERTY_QUEUE_DURABLE, classic ? "false" : "true"));
    boolean exclusive = Boolean.parseBoolean(propertyHandler.getProperty(PROPERTY_QUEUE_EXCLUSIVE, "false"));
    boolean autoDelete = Boolean.parseBoolean(propertyHandler.getProperty(PROPERTY_QUEUE_AUTO_DELETE, classic ? "true" : "false"));
    
    // The type argument is always sent, even for classic queues; for example, QueueType Stream
    // gives x-queue-type stream.
    Map<String, Object> args = new HashMap<>();
    // Quorum and stream queues must be durable and non-exclusive on the broker, so the defaults
    // above differ for them.
    args.put("x-queue-type", queueType.toLowerCase());
    
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("RabbitMQConnector declare queue: " + queueName 
          + "type: " + queueType 
          + " durable: " + durable 
          + " exclusive: " + exclusive 
          + " autoDelete: " + autoDelete);
    }
    return channel.queueDeclare(queueName, durable, exclusive, autoDelete, args).getQueue();
  }
  
  private static void setFactoryProperties(ConnectionFactory factory, IBISPluginPropertyHandler properties) throws KeyManagementException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException{
    // An unset port or virtual host leaves the library defaults in place, and a port that is not a
    // number throws NumberFormatException.
    factory.setHost(properties.getProperty(PROPERTY_URL));
    if (StringUtil.isSet(properties.getProperty(PROPERTY_PORT))) {
      factory.setPort(Integer.parseInt(properties.getProperty(PROPERTY_PORT)));
    }
    if (StringUtil.isSet(properties.getProperty(PROPERTY_VHOST))) {
      factory.setVirtualHost(properties.getProperty(PROPERTY_VHOST));
    }
    String login = "";
    String password = "";
    // An alias is used only when IsAliasSelected is true and Alias is non-empty; if no password
    // data exists for it, login and password stay empty rather than falling back to the Login and
    // Password properties.
    if (properties.getBoolProperty("IsAliasSelected") && StringUtil.isSet(properties.getProperty("Alias"))) {
      String alias = properties.getProperty("Alias", "");
      PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
      if (pmData != null) {
        login = pmData.getUserName();
        password = PropertyHelper.decipherPassword(pmData.getPassword());
      }
    } else {
      login = properties.getProperty(PROPERTY_LOGIN);
      password = properties.getProperty(PROPERTY_PASSWORD);
    }
    factory.setUsername(login);
    factory.setPassword(password);
    // The client library then reconnects and re-creates channels and consumers after a lost
    // connection.
    factory.setAutomaticRecoveryEnabled(true);

    if (properties.getBoolProperty(PROPERTY_ENCRYPTED)) {
      SSLContext context = SSLContext.getInstance(RabbitMQConstants.ENCRYPTION_PROTOCOL);
      TrustManager[] trustManagers = SSLConfigUtil.getServerAuthTrustManagers(properties);
      KeyManager[] keyManagers = SSLConfigUtil.getClientAuthKeyManagers(properties);
      // Trust managers check the broker's certificate and key managers supply a client
      // certificate, both taken from the module's SSL settings.
      context.init(keyManagers, trustManagers, new SecureRandom());
      factory.useSslProtocol(context);
    }
  }
  
  /**
   * Walks header.1, header.2 and so on until the first missing or empty name, grouping each header
   * under its routing key. For example, a=x with key k, b=y with key k, and c with no value and no
   * key give {k={a=x,b=y}, ""={c=""}}. A gap such as a missing header.4 ends the walk even if
   * header.5 exists.
   */
  public static Map<String, Map<String, Object>> getSortedRoutingKeysWithHeaders(IBISPropertyHandler propertyHandler) {
    final Map<String, Map<String, Object>> routingKeysHeadersMap = new HashMap<>();
    
    // Any other property kind, or no Headers property at all, yields an empty map, which the
    // listener turns into one binding with no headers.
    if (propertyHandler.get(PROPERTY_HEADERS) instanceof MapProperty) {
      final Map<String, IBISProperty> properties = ((MapProperty) propertyHandler.get(PROPERTY_HEADERS)).getMapValue();
      final String propPrefix = "header.";
      int counter=1;
      for (Object name = properties.get(propPrefix + counter + ".name"); name != null && StringUtil.isSet(name.toString()); name = properties.get(propPrefix + counter + ".name")) {
        IBISProperty propertyValue = properties.get(propPrefix + counter + ".name");
        final String headerName = getPropertyHeader(propertyValue, name);
        // A missing value becomes the empty string and a missing key the empty routing key; the
        // value keeps its stored type through getValue.
        final Object headerValue = ((propertyValue=properties.get(propPrefix + counter + ".value"))!=null) ? propertyValue.getValue() : ""; 
        final String routingKey =((propertyValue=properties.get(propPrefix + counter + ".key"))!=null) ? propertyValue.getStringValue() : "";
        
        Map<String,Object> keyHeaders = routingKeysHeadersMap.get(routingKey);
        if (keyHeaders == null) {
          keyHeaders = new HashMap<String, Object>();
          keyHeaders.put(headerName, headerValue);
          routingKeysHeadersMap.put(routingKey, keyHeaders);
        } else {
          keyHeaders.put(headerName, headerValue);
        }
        counter++;
      }
    }
    return routingKeysHeadersMap;
  }
  
  private static String getPropertyHeader(final IBISProperty propertyValue, Object name) {
    return (propertyValue != null) ? propertyValue.getStringValue() : name.toString();
  }
}
