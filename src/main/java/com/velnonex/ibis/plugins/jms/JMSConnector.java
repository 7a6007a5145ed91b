/*
 * Sends and receives JMS messages for workflow modules in four modes: output (send), input
 * (receive), request/reply through a temporary queue, and registered listeners that start
 * workflows. execute loads the module properties into instance fields through initializeProperties
 * and builds a JNDI context through initializeContext, which also takes a pooled connection for
 * the current context key. It then sends or receives, and its finally block returns the connection
 * to the static pool. A daily timer closes pooled connections idle for over a day. Listeners queue
 * messages on messagesPool for JMSListenerThread, or run the workflow directly in synchro mode;
 * IBISExceptionListener evicts failed connections and schedules re-registration.
 */
package com.velnonex.ibis.plugins.jms;

import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.jms.core.model.JMSModel;
import com.velnonex.ibis.plugins.ldap.core.utils.LDAPUtil;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISListenerEngine;
import com.velnonex.ibis.server.JMSPartnerManagementSetting;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;

/**
 * Instance fields hold the configuration read by the most recent initializeProperties call, plus
 * the current connection and session. Each call to execute, testConnection or
 * registerMessageListener overwrites them, so later calls on the same instance act on whatever
 * configuration was read last.
 */
public class JMSConnector implements I_IBIS_SC_PluginInterface, I_IBIS_ModuleVariablesInfoProvider {

    private static final IBISTracer TRACER = IBISTracer.getTracer(JMSConnector.class.getName());


    /**
     * Used only as the reply wait in the request/reply path of execute. If no reply arrives within
     * this time, receive returns null and that null is handed to the converter.
     */
    private static final int RECEIVE_TIMEOUT = 1200000; // twenty minutes
    /**
     * 86,400,000 ms is one day. The idle sweep runs every day plus one millisecond. A pooled
     * connection counts as idle once its last recorded use is more than this long ago.
     */
    private static final int TWENTYFOUR_HOURS = 86400000;
    /**
     * Counts the threads created by the executor's factory, starting at zero, so the first thread
     * is numbered 1.
     */
    private static final AtomicInteger createdThreads = new AtomicInteger(0);
    private static final ExecutorService executor;
    static {
    	// The cached pool creates threads on demand and names them JMS-1, JMS-2 and so on in
    	// creation order. The pool is static, so every instance shares it, and stopJMSListener on
    	// any instance shuts it down for all of them.
    	executor = Executors.newCachedThreadPool(r -> new Thread(r, "JMS-" + createdThreads.incrementAndGet()));
    }

    /**
     * String properties such as the anonymous-login flag are compared to this exact text. Any
     * other value, including "False" or "no", is treated as not false.
     */
    public static final String FALSE = "false";

    //System Connection Parameters
    public static final String CONTEXT_PROVIDER_URL = "ContextProviderUrl";
    public static final String NAMING_CONTEXT_FACTORY = "NamingContextFactory";
    public static final String CLOSE_CONNECTION = "closeConnection";

    //Execution Messages
    public static final String JMS_ERROR_WHILE_SENDING_MESSAGE = "JMSErrorWhileSendingMessage";
    public static final String MISSING_OUTPUT_INPUT_MESSAGE = "MissingOutputInputMessage";
    public static final String MESSAGE_PROPERTIES_SIZE = "MessagePropertiesSize";
    public static final String OUTPUT_CONNECTOR = "OutputConnector";
    public static final String INPUT_CONNECTOR = "InputConnector";
    public static final String JMS_PROPERTY_MISSING = "JMSPropertyMissing";
    public static final String TOPIC_CONNECTION_FACTORY = "TopicConnectionFactory";
    public static final String CONTEXT_URL_PREFIXES = "ContextUrlPrefixes";
    public static final String ERROR_CONNECTING_TO_JMS_PROVIDER = "ErrorConnectingToJMSProvider";
    public static final String ANONYMOUS_LOGIN = "AnonymousLogin";

    /**
     * Static pool shared by every instance, keyed by getContextKey. Hashtable synchronizes each
     * single call but not iteration. closeConnectionPool sets it to null, and from then on
     * updateConnectionPools closes returned connections instead of storing them.
     */
    private static Map<String, Connection> connectionsPool = new Hashtable<>();
    /**
     * Last-use time in epoch milliseconds for each pooled connection. The idle sweep only
     * considers connections that have an entry here, so a pooled connection without a timestamp is
     * never closed by the sweep.
     */
    private static final Map<Connection, Long> connectionsLastUseTime = new Hashtable<>();
    /**
     * Static timer that runs the daily idle sweep. IBISExceptionListener also uses it to schedule
     * reconnect attempts. closeConnectionPool cancels it and sets it to null.
     */
    private static Timer timer = new Timer();

    static {
        // The first run comes one day plus one millisecond after class loading, and later runs
        // follow at that same fixed interval.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TRACER.debug("run:");
                removeUnusedConnections();
            }
        }, TWENTYFOUR_HOURS + 1, TWENTYFOUR_HOURS + 1);
        TRACER.debug("static initializer: JMS Timer=" + timer);
    }

    /**
     * Closes the idle connections first and only then removes their keys from the pool. Every
     * exception is logged rather than rethrown, because an exception escaping a TimerTask would
     * end the timer thread and stop all later sweeps.
     */
    public static void removeUnusedConnections() {
        TRACER.debug("removeUnusedConnections:");
        try {
            final List<String> closedConnections = closeUnusedConnections();
            removeClosedConnections(closedConnections);
        } catch (final Exception ex) {
            TRACER.error("removeUnusedConnections: ignore", ex);
        }
    }

    /**
     * Keys are removed only after the sweep has finished iterating over the entry set, so the map
     * is not changed while it is being walked.
     */
    private static void removeClosedConnections(final List<String> closedConnections) {
        for (final String string : closedConnections) {
            connectionsPool.remove(string);
        }
    }

    /**
     * Selects a pooled connection only when it has a last-use entry that is more than one day old.
     * The connection is closed, its timestamp is dropped, and its key is collected for the caller
     * to remove from the pool. Example: last use at time T and a sweep at T plus one day plus 5 ms
     * leads to a close.
     */
    private static List<String> closeUnusedConnections() {
        final List<String> closedConnections = new ArrayList<>();
        for (final Map.Entry<String, Connection> entry : connectionsPool.entrySet()) {
            final Connection connection = entry.getValue();
            if (connectionsLastUseTime.containsKey(connection) && isConnectionUnused(connection)) {
                closeConnection(connection);
                connectionsLastUseTime.remove(connection);
                closedConnections.add(entry.getKey());
            }
        }
        return closedConnections;
    }

    /**
     * The stored Long is unboxed, so the caller must first confirm that a timestamp exists; its
     * containsKey check does this. Example: lastUsed 1,000 is idle once the clock passes
     * 86,401,000.
     */
    private static boolean isConnectionUnused(final Connection connection) {
        final long lastUsed = connectionsLastUseTime.get(connection);
        return lastUsed + TWENTYFOUR_HOURS < System.currentTimeMillis();
    }

    /**
     * Accepts null and does nothing. A JMSException from close is logged and swallowed, so callers
     * continue with their cleanup.
     */
    private static void closeConnection(final Connection c) {
        TRACER.debug("closeConnection:");
        if (c != null) {
            try {
                c.close();
            } catch (final JMSException e) {
                TRACER.error("closeConnection:", e);
            }
        }
    }

    /**
     * Cancels the timer first so that no sweep runs while the pool is being closed. It then clears
     * the timestamps, closes every pooled connection and finally drops the map, after which
     * returned connections are closed instead of pooled.
     */
    public static void closeConnectionPool() {
        TRACER.debug("closeConnectionPool:");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            connectionsLastUseTime.clear();
            for (final Connection connection1 : connectionsPool.values()) {
                closeConnection(connection1);
            }
        } catch (final Exception ex) {
            TRACER.error("closeConnectionPool: ignore", ex);
        }
        connectionsPool = null;
    }

    /**
     * Test harness that runs execute repeatedly, each time with a new connector, on one input
     * message and three property messages read from local files. It forces garbage collection and
     * logs heap figures in kilobytes whenever the counter is a multiple of ten.
     */
    public static void main(final String[] argv) {
        TRACER.fatal("main: Start test");
        try {
            final byte[] inBytes = IBISFileHandler.readFileAsBytes("/home/user/tmp/jms/input_0");
            final byte[] prop1Bytes = IBISFileHandler.readFileAsBytes("/home/user/tmp/jms/properties_0");
            final byte[] prop2Bytes = IBISFileHandler.readFileAsBytes("/home/user/tmp/jms/properties_1");
            final byte[] prop3Bytes = IBISFileHandler.readFileAsBytes("/home/user/tmp/jms/properties_2");

            for (int i = 0; i < 100; i++) {
                TRACER.debug("main: loop i = " + i);
                final InputStream[] in = {new ByteArrayInputStream(inBytes)};
                final InputStream[] prop = {new ByteArrayInputStream(prop1Bytes),
                        new ByteArrayInputStream(prop2Bytes), new ByteArrayInputStream(prop3Bytes)};

                final JMSConnector connector = new JMSConnector();
                // Of the three property streams, execute reads index 0 as the module properties
                // and index 1 as the workflow system properties.
                connector.execute(in, prop, new OutputStream[1], new OutputStream[1]);

                if (i % 10 == 0) {
                    IBISUtilsHandler.freeMemory(0);
                    final Runtime runtime = Runtime.getRuntime();
                    final long totalMemory = runtime.totalMemory() / 1024;
                    final long freeMemory = runtime.freeMemory() / 1024;
                    final long usedMemory = totalMemory - freeMemory;
                    TRACER.fatal("total = " + totalMemory + ", free = " + freeMemory + ", used = " + usedMemory);
                    i = 0;
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        closeConnectionPool();
    }

    /**
     * Hand-off between VelnonexListener.onMessage in non-synchro mode, which appends, and
     * JMSListenerThread, which removes from the front. Every access synchronizes on this deque,
     * and both sides use its monitor for wait and notifyAll.
     */
    private final Deque<ListenerData> messagesPool = new LinkedList<>();
    /**
     * One converter per instance. It is reconfigured on every initializeProperties call, and the
     * listener thread and listeners use it to turn messages into bytes.
     */
    private final MessageConverterUtil messageConverterUtil = new MessageConverterUtil();

    /**
     * Environment key under which updateJMSProperties stores the anonymous flag.
     * getQueueConnection and the request/reply path read the flag back from the context
     * environment to decide whether to pass credentials.
     */
    String annonymousLogin = "annonymousLogin";
    /**
     * Cached bytes of the input messages. The first sendMessage call reads the streams into this
     * array, and later calls on the same instance resend these bytes because a stream can be read
     * only once. This lets the retry in execute resend the same content.
     */
    byte[][] inputs;

    private JMSListenerThread listenerThread;

    /**
     * Session opened by the most recent get* helper. closeSession closes it and clears it, and the
     * request/reply path assigns it temporarily.
     */
    private Session session;
    /**
     * Current connection, either taken from the pool by initializeContext or newly created by a
     * get* helper. execute puts it back into the pool and then clears it.
     */
    private Connection connection;
    /**
     * Module name mapped to the consumers registered for that module. registration,
     * unregistration, stopJMSListener, the listener thread and IBISExceptionListener all change it
     * while holding this map's monitor.
     */
    private final HashMap<String, Vector<MessageConsumer>> registeredListener = new HashMap<>();
    private boolean useDefaultJndiConfiguration_;
    private String jndiAdditionalProperties;
    private String queueConnectionFactoryName_;
    private String queueName_;
    private String topicConnectionFactoryName_;
    private String topicName_;
    private boolean topicNoLocal_;
    private String namingContextFactoryName_;
    private String contextProviderUrl_;
    private String securityManager_;
    private boolean useSecurityManager_;
    private String contextUrlPrefixes_;
    private boolean sessionIsTransacted_ = false;
    /**
     * Starts as AUTO_ACKNOWLEDGE and changes only for CLIENT_ACKNOWLEDGE or DUPS_OK_ACKNOWLEDGE.
     * Any other text, or a missing property, keeps the value from an earlier call on the same
     * instance. Only sessions opened by the queue and topic helpers use this setting.
     */
    private int messageAcknowledgement_ = Session.AUTO_ACKNOWLEDGE;
    private boolean useMessageSelector_;
    private String messageSelector_; // set to the value from the gui or to an empty string
    /**
     * True for a module registered as a listener. execute rejects such modules, initializeContext
     * skips the pool for them, and the receiver and subscriber helpers open a new connection for
     * each of them.
     */
    private boolean useListener_ = false;
    private boolean useQueue = true; // false means use a topic
    private boolean useDurableSubscription_;
    private String durableSubscriptionId_;
    private String durableSubscriptionName_;
    private String durableSubscriptionPassKey;
    private String login_;
    private String password_;
    private String isAnonymous_;
    private String isAliasSelected;
    private String aliasName;
    /**
     * Set at the end of initializeProperties. When OutputConnector and InputConnector are both
     * true, neither flag is set, and execute falls through to request/reply.
     */
    protected boolean isOutputConnector;
    private boolean isInputConnector;

    /**
     * Builds the identifier from the provider URL and the module id. Example: URL "srv" and module
     * "M1" give "JMS_srv_M1"; a missing or empty URL gives "JMS_M1".
     */
    @Override
    public String getSystemConnectionIdentifier(final String moduleId, final String moduleName,
            final IBISPluginPropertyHandler propertyHandler) {
        String scIdentifier = "JMS_";
        final String serverName = propertyHandler.getProperty(CONTEXT_PROVIDER_URL);
        if (serverName == null || serverName.equalsIgnoreCase("")) {
            scIdentifier += moduleId;
        } else {
            scIdentifier += serverName + "_" + moduleId;
        }
        TRACER.debug("getSystemConnectionIdentifier: return scIdentifier=" + scIdentifier);
        return scIdentifier;
    }

    /**
     * Copies ContextProviderUrl into serverUrl and Login into userName. Either value is null when
     * the property is absent.
     */
    @Override
    public HashMap<String, String> getSystemConnectionServerDetails(final IBISPluginPropertyHandler propertyHandler)
            throws VelnonexException {
        final HashMap<String, String> serverDetails = new HashMap<String, String>();
        serverDetails.put("serverUrl", propertyHandler.getProperty(CONTEXT_PROVIDER_URL));
        serverDetails.put("userName", propertyHandler.getProperty("Login"));
        return serverDetails;
    }

    /**
     * Walks every resource setting but copies only the provider URL and the login into the given
     * map under the same keys used by getSystemConnectionServerDetails. It changes that map and
     * returns the same instance.
     */
    @Override
    public HashMap<String, String> updateSystemConnectorResourceSettings(
            final HashMap<String, String> linkedSCDetails, final MapProperty resourceSettingsProperty)
            throws VelnonexException {
        final List<String> settingsList = resourceSettingsProperty.getPropertyNames();
        for (int i = 0; i < settingsList.size(); i++) {
            final String propertyName = settingsList.get(i);
            final IBISProperty property = resourceSettingsProperty.get(propertyName);
            final String propertyValue = property.getStringValue();

            if (CONTEXT_PROVIDER_URL.equals(propertyName)) {
                linkedSCDetails.put("serverUrl", propertyValue);
            }
            if ("Login".equals(propertyName)) {
                linkedSCDetails.put("userName", propertyValue);
            }
            TRACER.debug(i + ".)found propertyName=" + propertyName + ", propertyValue=" + propertyValue);
        }
        return linkedSCDetails;
    }

    /**
     * Property stream 0 holds the module properties and stream 1 the workflow system properties.
     * Output modules send inputMessages, input modules receive into outputMessages[0], and any
     * other module runs request/reply: it sends inputMessages[0] with a temporary reply queue and
     * writes the answer to outputMessages[0].
     */
    @Override
    public void execute(final InputStream[] inputMessages, final InputStream[] propertyMessages,
            final OutputStream[] outputMessages, final OutputStream[] propertyOutputMessages) throws VelnonexException {
        TRACER.debug("myExecute: JMSConnector");

        // The returned handler wraps the workflow system properties. Receiving passes it to the
        // converter, and it is later written to property output slot 1.
        final IBISPropertyHandler wfsp = initializeProperties(propertyMessages);

        TRACER.debug("myExecute: JMSConnector isOutputConnector: " + isOutputConnector);
        TRACER.debug("myExecute: JMSConnector isInputConnector: " + isInputConnector);

        // check start parameters
        checkStartParameters(inputMessages, outputMessages);

        // Send and receive modules are handled inside this block, which returns, while
        // request/reply modules continue below. The loop makes at most two attempts.
        if (isOutputConnector || isInputConnector) {
            if (useListener_) {
                throw new VelnonexException("IError",
                        "For JMS listener connector should be used register() method, not execute()!");
            }
            for (int i = 0; i < 2; i++) // 2 - retry connection
            {
                try {
                    final Context context = initializeContext();
                    if (isOutputConnector) {
                        if (inputMessages == null || inputMessages[0] == null) {
                            throw new VelnonexException(MISSING_OUTPUT_INPUT_MESSAGE);
                        }
                        if (useQueue) {
                            sendMessage(getQueueSender(context), inputMessages);
                        } else {
                            sendMessage(getTopicPublisher(context), inputMessages);
                        }
                    } else {
                        if (!useListener_) {
                            if (outputMessages == null || outputMessages[0] == null) {
                                throw new VelnonexException(MISSING_OUTPUT_INPUT_MESSAGE);
                            }
                            if (useQueue) {
                                // The receive helpers wait only 5 ms for a message, so an empty
                                // destination yields no message rather than blocking.
                                receiveMessage(getQueueReceiver(context), outputMessages, wfsp);
                            } else {
                                receiveMessage(getTopicSubscriber(context), outputMessages, wfsp);
                            }
                            // The workflow system properties, as they are after the receive, are
                            // written as XML only when the caller supplies a second non-null
                            // output slot.
                            if (propertyOutputMessages != null && propertyOutputMessages.length > 1
                                    && propertyOutputMessages[1] != null) {
                                wfsp.writeAsXml(propertyOutputMessages[1]);
                            }
                        }
                    }
                    TRACER.debug("execute: OK,break");
                    // Leaves the retry loop after a successful send or receive. The finally block
                    // below still runs first.
                    break;
                } catch (final VelnonexException ex) {
                    TRACER.error("execute: ", ex);
                    final String msg = ex.getFormattedMessageForLog();
                    TRACER.debug("execute: msg = " + msg);
                    // Retries only on the first attempt, and only when the logged text names a
                    // naming communication failure or an IOException. Any other VelnonexException,
                    // or a second failure, is thrown to the caller.
                    if (i == 0 && msg != null
                            && (msg.contains("javax.naming.CommunicationException") || msg.contains("java.io.IOException"))) {
                        // drop the pooled connection and retry with a new one
                        TRACER.debug("execute: retry with new connection");
                        // The finally block still runs after continue. Because connection is now
                        // null, updateConnectionPools pools nothing and the second attempt opens a
                        // new connection.
                        connectionsPool.remove(getContextKey());
                        connection = null;
                        continue;
                    }
                    throw ex;
                } catch (final IOException e) {
                    TRACER.error("execute: ", e);
                } finally {
                    // Closes the session, then puts the connection back into the pool under the
                    // current context key with a new timestamp, then drops the instance reference
                    // so the next call takes it from the pool again.
                    closeSession();
                    updateConnectionPools();
                    connection = null;
                }
            }
            return;
        }

        // JMS 1.1 is detected by whether the ConnectionFactory interface on the classpath declares
        // createConnection. If it does, the generic Connection and Session API is used; otherwise
        // the queue-specific API is used.
        boolean jms11Available = getMethodIfAvailable(ConnectionFactory.class, "createConnection") != null;
        final Context context = initializeContext();

        ConnectionFactory cf;
        Connection myConnection;
        Session mySession;
        try {
            cf = (ConnectionFactory) context.lookup(queueConnectionFactoryName_);
            if (jms11Available) {
                // Credentials come from the environment that updateJMSProperties built. A user and
                // password are passed only when the anonymous flag is exactly "false" and the
                // principal is not blank.
                final Hashtable<String, String> props = (Hashtable<String, String>) context.getEnvironment();
                if (FALSE.equals(props.get(annonymousLogin))
                        && StringUtils.isNotBlank(props.get(Context.SECURITY_PRINCIPAL))) {
                    myConnection = cf.createConnection(props.get(Context.SECURITY_PRINCIPAL),
                            props.get(Context.SECURITY_CREDENTIALS));
                } else {
                    myConnection = cf.createConnection();
                }
                // The request/reply session is always non-transacted with automatic
                // acknowledgement, whatever SessionIsTransacted and MessageAcknowledgement say.
                mySession = myConnection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            } else {
                myConnection = getQueueConnection(context);
                mySession = ((QueueConnection) myConnection).createQueueSession(false,
                        javax.jms.Session.AUTO_ACKNOWLEDGE);
            }
            // Stored in the field so that getQueue and the message converter use this session.
            session = mySession;
        } catch (JMSException | NamingException e) {
            throw new VelnonexException(JMS_ERROR_WHILE_SENDING_MESSAGE, e);
        }

        final Queue q;
        try {
            // Looks up the queue by name in JNDI. When the name is not bound, a queue of that name
            // is created through the session and bound.
            q = getQueue(context);
            TRACER.warn("got my queue " + q.getQueueName());
        } catch (NamingException | JMSException e2) {
            throw new VelnonexException(JMS_ERROR_WHILE_SENDING_MESSAGE, e2);
        }

        TemporaryQueue responseQueue = null;
        MessageProducer producer = null;
        MessageConsumer consumer = null;

        final Message requestMessage;
        try {
            // The whole first input stream becomes one request message. The producer does not
            // exist yet, so the converter receives null for it.
            requestMessage = messageConverterUtil
                    .byteArrayToMessage(IBISUtilsHandler.readStream(inputMessages[0]).toByteArray(), producer,
                            useMessageSelector_, session);
        } catch (final IOException e1) {
            throw new VelnonexException(JMS_ERROR_WHILE_SENDING_MESSAGE, e1);
        }

        try {
            // The connection must be started before the consumer can receive the reply. Sending
            // alone would not need it.
            myConnection.start();

            if (jms11Available) {
                // The temporary queue is set as the JMSReplyTo of the request, and its consumer is
                // created before the request is sent, so the reply has a listening consumer when
                // it arrives.
                responseQueue = mySession.createTemporaryQueue();
                producer = mySession.createProducer(q);
                consumer = mySession.createConsumer(responseQueue);
                requestMessage.setJMSReplyTo(responseQueue);
                producer.send(requestMessage);
            } else {
                final QueueSession queueSession = (QueueSession) mySession;
                responseQueue = queueSession.createTemporaryQueue();
                final QueueSender sender = queueSession.createSender(q);
                producer = sender;
                consumer = queueSession.createReceiver(responseQueue);
                requestMessage.setJMSReplyTo(responseQueue);
                sender.send(requestMessage);
            }
            // Blocks for up to RECEIVE_TIMEOUT and returns null if no reply arrives in time.
            final Message receivedMessage = consumer.receive(RECEIVE_TIMEOUT);

            // The reply is written to outputMessages[0], which checkStartParameters required to be
            // non-null for non-listener modules.
            messageConverterUtil.messageToOutputStream(receivedMessage, outputMessages[0], wfsp);
        } catch (final JMSException e) {
        	TRACER.debug("Exception while sending or receiving message",e);
        	throw new VelnonexException(JMS_ERROR_WHILE_SENDING_MESSAGE, e);
        } finally {
            try {
            	// Cleared first so that no later call on this instance reuses a session that is
            	// about to be closed.
            	session = null;

                if (consumer != null) {
                    consumer.close();
                }
                mySession.close();

                // Calls shouldStop(Connection) reflectively when the factory's class offers it.
                // The connection is stopped before it is closed only when that method returns
                // true. Any exception thrown by the call is caught by the generic handler below
                // and logged.
                final Method shouldStop = getMethodIfAvailable(cf.getClass(), "shouldStop", myConnection.getClass());
                if (shouldStop != null && (Boolean) shouldStop.invoke(cf, myConnection)) {
                    myConnection.stop();
                }

                myConnection.close();
            } catch (final JMSException ex) {
                TRACER.debug("Could not close JMS MessageConsumer", ex);
            } catch (final Exception ex) {
                TRACER.debug("Unexpected exception on closing JMS MessageConsumer", ex);
            }

            // The producer is closed in its own try block, so a failure in the closing steps above
            // does not prevent this attempt.
            if (producer != null) {
                try {
                    producer.close();
                } catch (final JMSException ex) {
                    TRACER.debug("Could not close JMS MessageProducer", ex);
                } catch (final Exception ex) {
                    TRACER.debug("Unexpected exception on closing JMS MessageProducer", ex);
                }
            }

            // The temporary reply queue is deleted last. A failure is logged at debug level and
            // not rethrown.
            if (responseQueue != null) {
                try {
                    responseQueue.delete();
                } catch (final JMSException e) {
                    TRACER.debug("Could not delete responseQueue", e);
                }
            }
        }
    }

    protected void checkStartParameters(final InputStream[] inputMessages, final OutputStream[] outputMessages)
            throws VelnonexException {
        // An output connector needs inputMessages[0]. Every other non-listener module,
        // request/reply included, needs outputMessages[0]. An empty array throws
        // ArrayIndexOutOfBoundsException rather than VelnonexException.
        if ((isOutputConnector && (inputMessages == null || inputMessages[0] == null))
                || (!isOutputConnector && !useListener_ && (outputMessages == null || outputMessages[0] == null))) {
        	throw new VelnonexException(MISSING_OUTPUT_INPUT_MESSAGE);
        }
    }

    /**
     * Class.getMethod also finds inherited public methods. The method returns null rather than
     * throwing when the method does not exist. The asserts take effect only when assertions are
     * enabled.
     */
    public Method getMethodIfAvailable(final Class<?> clazz, final String methodName, final Class<?>... paramTypes) {
        assert clazz != null;
        assert methodName != null;

        try {
            return clazz.getMethod(methodName, paramTypes);
        } catch (final NoSuchMethodException ex) {
            return null;
        }
    }

    /**
     * Queue modules in synchro mode register JMSListenerSynchroModeNumberOfMessages listeners,
     * default 1. Example: a value of 3 adds three consumers under the same module name. Topic
     * modules and queue modules outside synchro mode always register one listener.
     */
    public void registerMessageListener(final WorkflowModuleData module, final IBISPropertyHandler[] propertyMessages,
            final String workflowId, final String globalPId, final boolean registerOnExecution) throws VelnonexException {

        TRACER.debug("registerMessageListener:");
        final IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyMessages[0]);
        final IBISPropertyHandler wfsp = readWfsp(propertyMessages);

        if (useQueue) {
            final boolean synchroMode = propertyHandler.getBoolProperty("JMSListenerSynchroMode", false);
            TRACER.debug("InublitListener: synchroMode = " + synchroMode);

            if (synchroMode) {
                final int numberOfMessagesToReadFromQueue = propertyHandler.getIntProperty(
                        "JMSListenerSynchroModeNumberOfMessages", 1);
                TRACER.debug("VelnonexListener: numberOfMessagesToReadFromQueue = " + numberOfMessagesToReadFromQueue);

                for (int i = 0; i < numberOfMessagesToReadFromQueue; i++) {
                    registerMessageListener(module, propertyHandler, workflowId, globalPId, wfsp, registerOnExecution);
                }
            } else {
                registerMessageListener(module, propertyHandler, workflowId, globalPId, wfsp, registerOnExecution);
            }
        } else {
            registerMessageListener(module, propertyHandler, workflowId, globalPId, wfsp, registerOnExecution);
        }
    }

    /**
     * Uses the second handler as the workflow system properties when the array has at least two
     * entries, and otherwise uses an empty handler.
     */
    private IBISPropertyHandler readWfsp(final IBISPropertyHandler[] in) {
        TRACER.debug("readWfsp:");


        IBISPropertyHandler wfsp = null;
        if (in != null && in.length > 1) {
            wfsp = new IBISPropertyHandler(in[1]);
        } else {
            wfsp = new IBISPropertyHandler();
        }
        return wfsp;
    }

    public void registerMessageListener(final WorkflowModuleData module,
            final IBISPropertyHandler propertyHandler, final String workflowId, final String globalPId,
            final IBISPropertyHandler wfsp, final boolean registerOnExecution) throws VelnonexException {

        // Properties are read, the context is built and the consumer is added while holding the
        // registeredListener lock, so concurrent registrations on this instance do not mix their
        // configuration.
        TRACER.debug("registerMessageListener: moduleName = " + module + ", workflowId = " + workflowId + ", propertyHandler = " + propertyHandler);

        synchronized (registeredListener) {
            initializeProperties(propertyHandler);
            final Context context = initializeContext();

            // The listener counts as a medium connector when the module is neither input-only nor
            // output-only; the listener thread unregisters such a consumer after its first
            // message.
            final VelnonexListener listener = new VelnonexListener(module, workflowId, globalPId, messagesPool, !isInputConnector && !isOutputConnector,
                    propertyHandler, useQueue, wfsp);

            // A consumer is attached in two cases. A listener module that is not both input and
            // output is registered when registerOnExecution is false. A module that is input,
            // output and listener is registered only when registerOnExecution is true. Every other
            // combination, including any non-listener module, discards the listener.
            if (module.getIsInputConnector() && module.getIsOutputConnector()
                    || !module.getIsListenerConnector() || registerOnExecution) {
                if (module.getIsInputConnector() && module.getIsOutputConnector()
                        && module.getIsListenerConnector() && registerOnExecution) {
                    registerMessageListenerOnExecution(module, context, listener);
                }
            } else {
                registerMessageListenerOnExecution(module, context, listener);
            }
        }
    }

    /**
     * Creates a queue receiver or topic subscriber bound to the listener and records it under the
     * module's name.
     */
    private void registerMessageListenerOnExecution(final WorkflowModuleData module,
            final Context context, final VelnonexListener listener) throws VelnonexException {
        if (useQueue) {
            addConsumer(module.getModuleNameObject().getName(), getQueueReceiver(context, listener));
        } else {
            addConsumer(module.getModuleNameObject().getName(), getTopicSubscriber(context, listener));
        }
    }

    /**
     * Returns one entry per registered consumer across all modules. The entry is null when the
     * consumer's listener cannot be read.
     */
    public Vector getListeners() {
        TRACER.debug("getListeners:");
        final Vector<MessageListener> listeners = new Vector<>();
        for (final Vector<MessageConsumer> consumers : registeredListener.values()) {
            for (final MessageConsumer msgConsumer : consumers) {
                VelnonexListener listener = null;
                try {
                    listener = (VelnonexListener) msgConsumer.getMessageListener();
                } catch (final JMSException ex) {
                    TRACER.error("getListeners: ignore", ex);
                }
                listeners.add(listener);
            }
        }
        TRACER.debug("getListeners: listeners = " + listeners);
        return listeners;
    }

    private void addConsumer(final String moduleName, final MessageConsumer consumer) {
        // Creates the list on the first consumer of a module. The only caller runs inside
        // registerMessageListener's lock on registeredListener.
        final Vector<MessageConsumer> consumers = registeredListener.computeIfAbsent(moduleName, k -> new Vector<>());
        consumers.add(consumer);
    }

    /**
     * Removes the module's whole list under the lock and then closes its consumers outside the
     * lock. An unknown module name does nothing.
     */
    public void unregisterMessageListener(final String moduleName) {
        TRACER.debug("unregisterMessageListener: moduleName = " + moduleName);
        Vector<MessageConsumer> listeners;
        synchronized (registeredListener) {
            if (!registeredListener.containsKey(moduleName)) {return;}
            listeners = registeredListener.remove(moduleName); //remove immediately to leave lock ASAP
        }
        for (final MessageConsumer messageConsumer: listeners) {
            unregisterListener(messageConsumer);
        }
    }

    /**
     * Unregisters at most one consumer, the first whose listener has the given workflow id, and
     * removes the module's entry once its list is empty. Any exception, for example a null
     * workflow id, is logged and the rest of the pass is skipped.
     */
    public void unregisterMessageListener(final String moduleName, final String workflowId) {
        TRACER.debug("unregisterMessageListener: moduleName = " + moduleName +
                ", workflowId = " + workflowId);
        synchronized (registeredListener) {
            if (registeredListener.containsKey(moduleName)) {
                final Vector<MessageConsumer> consumers = registeredListener.get(moduleName);
                try {
                    for (int i = 0; i < consumers.size(); i++) {
                        final MessageConsumer consumer = consumers.get(i);
                        final VelnonexListener listener = (VelnonexListener) consumer.getMessageListener();
                        if (workflowId.equals(listener.getWorkflowId())) {
                            unregisterListener(consumer);
                            consumers.remove(i);
                            break;
                        }
                    }
                    if (consumers.isEmpty()) {
                        registeredListener.remove(moduleName);
                    }
                } catch (final Exception ex) {
                    TRACER.error("unregisterMessageListener: ignore", ex);
                }
            }
        }
    }

    /**
     * Detaches the listener first so that no further onMessage calls arrive, then closes the
     * listener's own connection, then the consumer. An exception at any step skips the remaining
     * steps and is logged.
     */
    private void unregisterListener(final MessageConsumer consumer) {
        TRACER.debug("unregisterListener: ");
        try {
            final VelnonexListener listener = (VelnonexListener) consumer.getMessageListener();
            consumer.setMessageListener(null);
            listener.closeConnection();
            consumer.close();
        } catch (final Exception ex) {
            TRACER.error("unregisterListener: Ignore", ex);
        }
    }

    /**
     * Sends each input as its own message, in array order, through the same producer; topics
     * publish through TopicPublisher. Any failure is wrapped as JMSErrorWhileSendingMessage, and a
     * message that failed part-way is not resent.
     */
    private void sendMessage(final MessageProducer producer, final InputStream[] messages) throws VelnonexException {
        TRACER.debug("sendMessage: ");
        boolean newInputs = false;
        Message message;
        if (inputs == null) {
            inputs = new byte[messages.length][];
            newInputs = true;
        }

        try {
            for (int i = 0; i < messages.length; i++) {
                if (newInputs) {
                    inputs[i] = IBISUtilsHandler.readStream(messages[i])
                            .toByteArray();
                }
                message = messageConverterUtil.byteArrayToMessage(inputs[i], producer,
                        useMessageSelector_, session);
                if (useQueue) {
                    producer.send(message);
                } else {
                    ((TopicPublisher) producer).publish(message);
                }
            }
        } catch (final Exception ex) {
            TRACER.error("sendMessage: ", ex);
            throw new VelnonexException(JMS_ERROR_WHILE_SENDING_MESSAGE, ex);
        }
    }

    /**
     * Does nothing when there is no session. Close errors are logged at debug level, and the field
     * is cleared either way.
     */
    private void closeSession() {
        TRACER.debug("closeSession:");
        if (session != null) {
            try {
                session.close();
            } catch (final JMSException e) {
                TRACER.debug("closeSession: ignore", e);
            }
            session = null;
        }
    }

    /**
     * Each call looks up the factory and opens a new connection. A user and password are passed
     * only when the anonymous flag in the environment is exactly "false" and the principal is not
     * blank.
     */
    private QueueConnection getQueueConnection(final Context context) throws JMSException, NamingException {
        TRACER.debug("getQueueConnection: ");
        final Hashtable<String, String> props = (Hashtable<String, String>) context.getEnvironment();
        final QueueConnection c;
        if (FALSE.equals(props.get(annonymousLogin)) && StringUtils.isNotBlank(props.get(Context.SECURITY_PRINCIPAL))) {
            c = ((QueueConnectionFactory) context.lookup(queueConnectionFactoryName_)).createQueueConnection(props.get(Context.SECURITY_PRINCIPAL),
                    props.get(Context.SECURITY_CREDENTIALS));
        } else {
            c = ((QueueConnectionFactory) context.lookup(queueConnectionFactoryName_)).createQueueConnection();
        }
        return c;
    }

    /**
     * Unlike the request/reply path, this honours the configured transacted flag and
     * acknowledgement mode.
     */
    private QueueSession getQueueSession(final QueueConnection connection) throws JMSException {
        TRACER.debug("getQueueSession: ");
        return connection.createQueueSession(sessionIsTransacted_, messageAcknowledgement_);
    }

    private Queue getQueue(final Context context) throws NamingException, JMSException {
        return getQueue(context, (QueueSession) session);
    }

    /**
     * When the name is not bound in JNDI, a queue of that name is created through the given
     * session and bound. A failure to bind propagates to the caller.
     */
    private Queue getQueue(final Context context, final QueueSession session) throws NamingException, JMSException {
        TRACER.debug("getQueue: ");
        try {
            return (Queue) context.lookup(queueName_);
        } catch (final NameNotFoundException ex) {
            TRACER.error("The queue could not be retrieved, try create new one.", ex);
            return createNewQueue(context, session);
        }
    }

    /**
     * Reuses the pooled connection when one is present and otherwise opens a new one. If opening a
     * session throws IllegalStateException, the pool entry is dropped and one new connection is
     * tried. A second failure, like any other error, becomes ERROR_CONNECTING_TO_JMS_PROVIDER. The
     * connection is not started, because sending does not need it.
     */
    private QueueSender getQueueSender(final Context context) throws VelnonexException {
        TRACER.debug("getQueueSender: ");
        try {
            if (connection == null) {
                connection = getQueueConnection(context);
                // A new connection gets an exception listener without an VelnonexListener, which
                // only evicts it from the pool and closes it.
                addExceptionListener(null);
            }
            try {
                session = getQueueSession((QueueConnection) connection);
            } catch (final javax.jms.IllegalStateException ex) {
                TRACER.debug("getQueueSender: ignore", ex);
                // Removing the entry drops only the map entry and its timestamp; the old
                // connection object is not closed here.
                removeFromConnectionsPool(getContextKey());
                connection = getQueueConnection(context);
                addExceptionListener(null);
                session = getQueueSession((QueueConnection) connection);
            }
            return ((QueueSession) session).createSender(getQueue(context));
        } catch (final Exception ex) {
            TRACER.error("getQueueSender: ", ex);
            throw new VelnonexException(ERROR_CONNECTING_TO_JMS_PROVIDER, ex);
        }
    }

    private void addExceptionListener(final VelnonexListener listener) throws JMSException {
        TRACER.debug("addExceptionListener:");
        // Replaces any exception listener already on the connection. The context key is captured
        // now, so a later failure evicts the pool entry for the configuration active at this
        // moment.
        connection.setExceptionListener(new IBISExceptionListener(getContextKey(), connection, listener));
    }

    private QueueReceiver getQueueReceiver(final Context context) throws VelnonexException {
        return getQueueReceiver(context, null);
    }

    /**
     * Listener modules always get a new connection, which the listener keeps and closes when it is
     * unregistered. Other modules reuse the pooled one. A selector is applied only when it is
     * enabled and non-empty. The connection is started so that both receive and asynchronous
     * delivery work. On any failure the session and the current connection are closed before the
     * exception is wrapped.
     */
    private QueueReceiver getQueueReceiver(final Context context, final VelnonexListener listener) throws VelnonexException {
        TRACER.debug("getQueueReceiver: ");
        try {
            if (useListener_ || connection == null) {
                connection = getQueueConnection(context);
            }
            try {
                session = getQueueSession((QueueConnection) connection);
            } catch (final javax.jms.IllegalStateException ex) {
                removeFromConnectionsPool(getContextKey());
                connection = getQueueConnection(context);
                session = getQueueSession((QueueConnection) connection);
            }

            QueueReceiver receiver;
            if (useMessageSelector_ && messageSelector_ != null && !messageSelector_.isEmpty()) {
                receiver = ((QueueSession) session).createReceiver(
                        getQueue(context, (QueueSession) session),
                        messageSelector_);
                TRACER.debug("A QueueReceiver with a message selector was created, message selector = " + messageSelector_);
            } else {
                receiver = ((QueueSession) session).createReceiver(getQueue(context,
                        (QueueSession) session));
                TRACER.debug("A QueueReceiver without a message selector was created");
            }
            if (listener != null) {
                listener.setConsumer(receiver);
                listener.setConnection(connection);

                receiver.setMessageListener(listener);
            }
            connection.start();
            // An exception listener with a VelnonexListener is added only for listener
            // registrations and only when the connection has none, so a pooled connection keeps
            // the listener it already has.
            if (connection.getExceptionListener() == null && listener != null) addExceptionListener(listener);
            return receiver;
        } catch (final Exception ex) {
            closeSession();
            closeConnection(connection);
            TRACER.error("getQueueReceiver: ", ex);
            throw new VelnonexException(ERROR_CONNECTING_TO_JMS_PROVIDER, ex);
        }
    }

    /**
     * Credentials follow this precedence: a durable subscription connects with the durable
     * subscription name and password; otherwise login and password are used when the anonymous
     * flag is exactly "false" and the login is not blank; otherwise no credentials are passed.
     */
    private TopicConnection getTopicConnection(final Context context) throws JMSException, NamingException {
        TRACER.debug("getTopicConnection: ");
        final TopicConnectionFactory topicFactory = (TopicConnectionFactory) context.lookup(topicConnectionFactoryName_);
        TRACER.debug("getTopicConnection: lookup OK");
        if (useDurableSubscription_) {
            TRACER.debug("getTopicConnection: useDurableSubscription_==true, durableSubscriptionName_ = "
                    + durableSubscriptionName_);
            return topicFactory.createTopicConnection(durableSubscriptionName_,
                    durableSubscriptionPassKey);
        } else if (FALSE.equals(isAnonymous_) && StringUtils.isNotBlank(login_)) {
            return topicFactory.createTopicConnection(login_, password_);
        } else {
            TRACER.debug("getTopicConnection: topicFactory.createTopicConnection");
            return topicFactory.createTopicConnection();
        }
    }

    private TopicSession getTopicSession(final TopicConnection connection) throws JMSException {
        TRACER.debug("getTopicSession: ");
        return connection.createTopicSession(sessionIsTransacted_, messageAcknowledgement_);
    }

    private Topic getTopic(final Context context) throws NamingException, JMSException {
        return getTopic(context, (TopicSession) session);
    }

    /**
     * When the topic name is not bound, a topic of that name is created through the given session
     * and bound into the context.
     */
    private Topic getTopic(final Context context, final TopicSession session) throws NamingException, JMSException {
        TRACER.debug("getTopic: ");
        try {
            return (Topic) context.lookup(topicName_);
        } catch (final NameNotFoundException ex) {
            TRACER.log("The topic could not be retrieved\n" + ex);
            return createNewTopic(context, session);
        }
    }

    /**
     * Reuses the pooled connection or opens a new one, and replaces it once if opening a session
     * throws IllegalStateException. No start is needed for publishing.
     */
    private TopicPublisher getTopicPublisher(final Context context) throws VelnonexException {
        TRACER.debug("getTopicPublisher: ");
        try {
            if (connection == null) {
                TRACER.debug("getTopicPublisher: connection was null");
                connection = getTopicConnection(context);
                addExceptionListener(null);
            }
            try {
                session = getTopicSession((TopicConnection) connection);
            } catch (final javax.jms.IllegalStateException ex) {
                removeFromConnectionsPool(getContextKey());
                connection = getTopicConnection(context);
                addExceptionListener(null);
                session = getTopicSession((TopicConnection) connection);
            }
            return ((TopicSession) session)
                    .createPublisher(getTopic(context));
        } catch (final Exception ex) {
            TRACER.error("getTopicPublisher:", ex);
            throw new VelnonexException(ERROR_CONNECTING_TO_JMS_PROVIDER, ex);
        }
    }

    private TopicSubscriber getTopicSubscriber(final Context context) throws VelnonexException {
        return getTopicSubscriber(context, null);
    }

    /**
     * Durable subscriptions use durableSubscriptionId_ as the subscription name. TopicNoLocal is
     * passed only in the selector variants; without a selector the default no-local behaviour
     * applies. As with queues, listener modules get their own connection, and failures close the
     * session and connection before wrapping.
     */
    private TopicSubscriber getTopicSubscriber(final Context context, final VelnonexListener listener) throws VelnonexException {
        TRACER.debug("getTopicSubscriber: ");
        try {
            if (useListener_ || connection == null) {
                connection = getTopicConnection(context);
            }
            try {
                session = getTopicSession((TopicConnection) connection);
            } catch (final javax.jms.IllegalStateException ex) {
                removeFromConnectionsPool(getContextKey());
                connection = getTopicConnection(context);
                session = getTopicSession((TopicConnection) connection);
            }

            TopicSubscriber subscriber;
            if (useDurableSubscription_) {
                if (useMessageSelector_ && messageSelector_ != null && !messageSelector_.isEmpty()) {
                    subscriber = session.createDurableSubscriber(
                            getTopic(context, (TopicSession) session),
                            durableSubscriptionId_, messageSelector_, topicNoLocal_);
                    TRACER.debug("A durable TopicReceiver with a message selector was created, message selector = " + messageSelector_);
                } else {
                    subscriber = session.createDurableSubscriber(
                            getTopic(context, (TopicSession) session),
                            durableSubscriptionId_);
                    TRACER.debug("A durable TopicReceiver without a message selector was created");
                }
            } else {
                if (useMessageSelector_ && messageSelector_ != null && !messageSelector_.isEmpty()) {
                    subscriber = ((TopicSession) session).createSubscriber(
                            getTopic(context, (TopicSession) session),
                            messageSelector_, topicNoLocal_);
                    TRACER.debug("A QueueReceiver with a message selector was created, message selector = " + messageSelector_);
                } else {
                    subscriber = ((TopicSession) session).createSubscriber(getTopic(context,
                            (TopicSession) session));
                    TRACER.debug("A TopicReceiver without a message selector was created");
                }
            }

            if (listener != null) {
                listener.setConsumer(subscriber);
                listener.setConnection(connection);

                subscriber.setMessageListener(listener);
            }
            connection.start();
            if (connection.getExceptionListener() == null && listener != null) addExceptionListener(listener);
            return subscriber;
        } catch (final Exception ex) {
            closeSession();
            closeConnection(connection);
            TRACER.error("getTopicSubscriber: ", ex);
            throw new VelnonexException(ERROR_CONNECTING_TO_JMS_PROVIDER, ex);
        }
    }

    /**
     * Waits at most 5 ms. When nothing is available, the converter receives a null message. Any
     * failure is wrapped as JMSErrorWhileReceivingMessage.
     */
    private void receiveMessage(final MessageConsumer consumer, final OutputStream[] out, final IBISPropertyHandler wfsp)
            throws VelnonexException {
        TRACER.debug("receiveMessage: ");
        Message message;
        try {
            message = consumer.receive(5);
            messageConverterUtil.messageToOutputStream(message, out[0], wfsp);
        } catch (final Exception ex) {
            TRACER.error("receiveMessge: ", ex);
            throw new VelnonexException("JMSErrorWhileReceivingMessage", ex);
        }
    }

    /**
     * Null or empty input throws MissingPropertyMessage. Stream 0 configures the connector, and
     * stream 1 is returned as the workflow system properties.
     */
    private IBISPropertyHandler initializeProperties(final InputStream[] propertyStream) throws VelnonexException {
        TRACER.debug("initializeProperties: propertyStream");
        if (propertyStream == null || propertyStream.length == 0) {
            throw new VelnonexException("MissingPropertyMessage");
        }
        final IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyStream[0]);
        messageConverterUtil.setJMSModel(new JMSModel(propertyHandler));
        initializeProperties(propertyHandler);
        return new IBISPropertyHandler(propertyStream[1]);
    }

    /**
     * Copies every setting into fields in a fixed order, because later steps depend on earlier
     * ones: the queue or topic choice decides which names are required, and the anonymous flag
     * depends on the login. Settings assigned only when present keep values from earlier calls on
     * the same instance.
     */
    private void initializeProperties(final IBISPropertyHandler propertyHandler) throws VelnonexException {
        TRACER.debug("initializeProperties: propertyHandler");
        useDefaultJndiConfiguration_ = propertyHandler
                .getBoolProperty("UseDefaultJndiConfiguration");
        jndiAdditionalProperties = propertyHandler.getProperty("JNDIProperties", "");
        
        messageConverterUtil.setEncoding(propertyHandler.getProperty("JMSTextEncoding", ServerConfiguration.getServerEncoding()));

        messageConverterUtil.setJMSModel(new JMSModel(propertyHandler));

        // Chooses a queue unless the value equals "topic" ignoring case. When the property is
        // absent, the previous value is kept; it starts as true.
        if (propertyHandler.containsProperty("UseQueueOrTopic")) {
            useQueue = !"topic".equalsIgnoreCase(propertyHandler
                    .getProperty("UseQueueOrTopic"));
        }

        if (useQueue) {
            queueConnectionFactoryName_ = propertyHandler
                    .getProperty("QueueConnectionFactory");

            if (queueConnectionFactoryName_ == null) {
                throw new VelnonexException(JMS_PROPERTY_MISSING, "QueueConnectionFactory");
            }

            queueName_ = propertyHandler.getProperty("QueueName");
            if (queueName_ == null) {
                throw new VelnonexException(JMS_PROPERTY_MISSING, "QueueName");
            }
        } else {
            topicConnectionFactoryName_ = propertyHandler
                    .getProperty(TOPIC_CONNECTION_FACTORY);
            if (topicConnectionFactoryName_ == null) {
                throw new VelnonexException(JMS_PROPERTY_MISSING, TOPIC_CONNECTION_FACTORY);

            }

            topicName_ = propertyHandler.getProperty("TopicName");
            if (topicName_ == null) {
                throw new VelnonexException(JMS_PROPERTY_MISSING, "TopicName");
            }
        }

        topicNoLocal_ = propertyHandler.getBoolProperty("TopicNoLocal");
        String ncfDefault = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
        String ncfDefaultMedium = "com.velnonex.ibis.plugins.jms.jndi.ActiveMQInitialContextFactoryWithTempQueueSupport";

        final Boolean isInputCt = propertyHandler.getBoolProperty(INPUT_CONNECTOR);
        final Boolean isOutputCt = propertyHandler.getBoolProperty(OUTPUT_CONNECTOR);
        // A missing factory name is allowed only with the default JNDI configuration, in which
        // case null is stored. When both connector flags are set and the configured factory equals
        // ncfDefault, the class named by ncfDefaultMedium is used instead.
        if (propertyHandler.getProperty(NAMING_CONTEXT_FACTORY) == null && !useDefaultJndiConfiguration_) {
            throw new VelnonexException(JMS_PROPERTY_MISSING, NAMING_CONTEXT_FACTORY);
        } else if (isInputCt && isOutputCt && ncfDefault.equals(propertyHandler.getProperty(NAMING_CONTEXT_FACTORY))) {
            namingContextFactoryName_ = ncfDefaultMedium;
        } else {
            namingContextFactoryName_ = propertyHandler.getProperty(NAMING_CONTEXT_FACTORY);
        }

        // The URL is required only for manual JNDI configuration. With the default configuration
        // it may stay null, and it is then unused by createContextWithPredefinedConfig.
        if (propertyHandler.getProperty(CONTEXT_PROVIDER_URL) == null && !useDefaultJndiConfiguration_) {
            throw new VelnonexException(JMS_PROPERTY_MISSING, CONTEXT_PROVIDER_URL);
        }
        contextProviderUrl_ = propertyHandler.getProperty(CONTEXT_PROVIDER_URL);

        if (propertyHandler.getProperty("SecurityManager") == null) {
            TRACER.log("SecurityManager missing");
        } else {
            securityManager_ = propertyHandler.getProperty("SecurityManager");
        }
        useSecurityManager_ = propertyHandler.getBoolProperty("UseSecurityManager");

        // The prefixes are required even when the default JNDI configuration is used.
        if (propertyHandler.getProperty(CONTEXT_URL_PREFIXES) == null) {
            throw new VelnonexException(JMS_PROPERTY_MISSING, CONTEXT_URL_PREFIXES);
        }
        contextUrlPrefixes_ = propertyHandler.getProperty(CONTEXT_URL_PREFIXES);

        if (propertyHandler.containsProperty("SessionIsTransacted")) {
            sessionIsTransacted_ = propertyHandler.getBoolProperty("SessionIsTransacted");
        }

        if (propertyHandler.containsProperty("MessageAcknowledgement")) {
            final String ack = propertyHandler.getProperty("MessageAcknowledgement");
            if (ack.equalsIgnoreCase("CLIENT_ACKNOWLEDGE")) {
                messageAcknowledgement_ = Session.CLIENT_ACKNOWLEDGE;
            } else if (ack.equalsIgnoreCase("DUPS_OK_ACKNOWLEDGE")) {
                messageAcknowledgement_ = Session.DUPS_OK_ACKNOWLEDGE;
            }
        }

        // The selector ends up non-empty only when UseMessageSelector is true and MessageSelector
        // is set. In every other case it is the empty string, which the receive helpers treat as
        // having no selector.
        if (propertyHandler.getProperty("MessageSelector") == null) {
            messageSelector_ = "";
        } else {
            messageSelector_ = propertyHandler.getProperty("MessageSelector");
        }

        useMessageSelector_ = propertyHandler.getBoolProperty("UseMessageSelector");

        if (!useMessageSelector_) {
            messageSelector_ = "";
        }
        if (propertyHandler.containsProperty("SetMessageProperties")) {
            messageConverterUtil.setSetMessagePropertiesEnabled(propertyHandler
                    .getBoolProperty("SetMessageProperties"));
        }

        TRACER.debug("initializeProperties: " + MESSAGE_PROPERTIES_SIZE + " = "
                + propertyHandler.getProperty(MESSAGE_PROPERTIES_SIZE));

        // initialize messageHeaderAndProperties_ array
        if (propertyHandler.getProperty(MESSAGE_PROPERTIES_SIZE) == null) {
            messageConverterUtil.setMessagePropertiesSize(0);
        } else {
            // Integer.parseInt throws NumberFormatException, which is not wrapped, for non-numeric
            // text.
            messageConverterUtil.setMessagePropertiesSize(Integer.parseInt(propertyHandler
                    .getProperty(MESSAGE_PROPERTIES_SIZE)));
        }
        TRACER.debug("initializeProperties: messagePropertiesSize_ = "
                + messageConverterUtil.getMessagePropertiesSize());

        // Example: size 2 gives a 2 by 3 array filled from MessageHeaderAndPropertiesName0, Type0
        // and Value0, then Name1, Type1 and Value1; missing entries stay null.
        messageConverterUtil.setMessageHeaderAndProperties(new String[messageConverterUtil
                .getMessagePropertiesSize()][3]);

        // read the message header and properties (name, type, value)
        for (int i = 0; i < messageConverterUtil.getMessagePropertiesSize(); i++) {
            final String nameI = "MessageHeaderAndPropertiesName" + i;
            messageConverterUtil.getMessageHeaderAndProperties()[i][0] = propertyHandler
                    .getProperty(nameI);
            final String typeI = "MessageHeaderAndPropertiesType" + i;
            messageConverterUtil.getMessageHeaderAndProperties()[i][1] = propertyHandler
                    .getProperty(typeI);
            final String valueI = "MessageHeaderAndPropertiesValue"
                    + i;
            messageConverterUtil.getMessageHeaderAndProperties()[i][2] = propertyHandler
                    .getProperty(valueI);
        }

        if (propertyHandler.getProperty("MessageInstance") == null) {
            TRACER.log("MessageInstance missing; setting it to TextMessage");
            messageConverterUtil.setMessageType("TextMessage");
        } else {
            final String messageType = propertyHandler.getProperty("MessageInstance");
            messageConverterUtil.setMessageType(messageType);
        }

        if (propertyHandler.containsProperty("ListenerConnector")) {
            useListener_ = propertyHandler.getBoolProperty("ListenerConnector");
        }

        // Missing durable subscription ID, name or password is replaced by a fixed fallback and
        // logged.
        useDurableSubscription_ = propertyHandler.getBoolProperty("UseDurableSubscription");
        if (propertyHandler.getProperty("DurableSubscriptionID") == null) {
            TRACER.log("DurableSubscriptionID missing; setting it to \"DurableSubscriberExample\"");
            durableSubscriptionId_ = "DurableSubscriberExample";
        } else {
            durableSubscriptionId_ = propertyHandler.getProperty("DurableSubscriptionID");
        }
        if (propertyHandler.getProperty("DurableSubscriptionName") == null) {
            TRACER.log("DurableSubscriptionName missing; setting it to \"john\"");
            durableSubscriptionName_ = "john";
        } else {
            durableSubscriptionName_ = propertyHandler.getProperty("DurableSubscriptionName");
        }
        if (propertyHandler.getProperty("DurableSubscriptionPassword") == null) {
            TRACER.log("DurableSubscriptionPassword missing; setting it to \"needle\"");
            durableSubscriptionPassKey = "needle";
        } else {
            durableSubscriptionPassKey = propertyHandler.getProperty("DurableSubscriptionPassword");
        }

        if (propertyHandler.getProperty("Login") == null) {
            login_ = "";
        } else {
            login_ = propertyHandler.getProperty("Login");
        }

        if (propertyHandler.getProperty("Password") == null) {
            password_ = "";
        } else {
            password_ = propertyHandler.getProperty("Password");
        }

        // The anonymous flag takes the given text, or "false" when the property is missing or
        // empty.
        if (propertyHandler.getProperty("AnonymousLogin") != null && !propertyHandler.getProperty("AnonymousLogin").equals("")) {
            isAnonymous_ = propertyHandler.getProperty("AnonymousLogin");
        } else {
            isAnonymous_ = FALSE;
        }

        if (propertyHandler.getProperty("IsAliasSelected") != null && !propertyHandler.getProperty("IsAliasSelected").equals("")) {
            isAliasSelected = propertyHandler.getProperty("IsAliasSelected");
        } else {
            isAliasSelected = FALSE;
        }

        // The alias applies only when Alias is present and IsAliasSelected parses as true. In that
        // case an explicit AliasUserName wins, with AliasPassword deciphered. Otherwise the
        // credentials are looked up by alias name, and the login and password stay unchanged if no
        // entry is found. Without Alias, aliasName becomes the empty string and any selection is
        // ignored.
        if (propertyHandler.getProperty("Alias") == null) {
            aliasName = "";
        } else if (Boolean.parseBoolean(isAliasSelected)) {
            if (StringUtil.isSet(propertyHandler.getProperty("AliasUserName", ""))) {
                login_ = propertyHandler.getProperty("AliasUserName");
                password_ = PropertyHelper.decipherPassword(propertyHandler.getProperty("AliasPassword"));
            } else {
                aliasName = propertyHandler.getProperty("Alias", "");

                final PasswordManagerData pmData = ServerComponentRegistry.getInstance()
                        .getDataFacade().getConfigurationDataFacade()
                        .getPasswordDataFromAlias(aliasName);
                if (pmData != null) {
                    login_ = pmData.getUserName();
                    password_ = PropertyHelper.decipherPassword(pmData.getPassword());
                }
            }
        }
        // A blank login with no alias selected forces the anonymous flag to "true", overriding
        // AnonymousLogin. Example: Login missing and IsAliasSelected missing gives anonymous
        // "true".
        if (StringUtils.isBlank(login_) && !Boolean.parseBoolean(isAliasSelected)) {
            isAnonymous_ = "true";
        }

        // Example: OutputConnector true and InputConnector false makes an output connector and
        // clears useListener_. With both true, neither flag is set, which is the request/reply
        // case.
        isOutputConnector = propertyHandler.getBoolProperty(OUTPUT_CONNECTOR)
                && !propertyHandler.getBoolProperty(INPUT_CONNECTOR);
        isInputConnector = propertyHandler.getBoolProperty(INPUT_CONNECTOR)
                && !propertyHandler.getBoolProperty(OUTPUT_CONNECTOR);
        if (isOutputConnector) {
            useListener_ = false;
        }
        TRACER.log("Properties were initialized");
    }

    /**
     * Joins the connection settings without separators. Example: factory "F", URL "U", prefixes
     * "P", login "u", password "p" and a queue give "FUPuptrue". With the default JNDI
     * configuration every module maps to the empty key, whatever its credentials or destination
     * type.
     */
    private String getContextKey() {
        if (useDefaultJndiConfiguration_) {
            return "";
        }

        return namingContextFactoryName_ + contextProviderUrl_ + contextUrlPrefixes_ + login_ + password_ + useQueue;
    }

    /**
     * Non-listener modules take their connection from the pool here; it may be null, and the
     * helpers open one when needed. Listener modules keep their connection field, because their
     * helpers always open a new one.
     */
    private Context initializeContext() throws VelnonexException {
        TRACER.log("Initializing context...");

        if (!useListener_) {
            connection = getConnectionFromPool(getContextKey());
        }

        Context context = null;

        if (useDefaultJndiConfiguration_) {
            context = createContextWithPredefinedConfig();
        } else {
            context = createContextWithManualConfiguration();
        }

        return context;

    }

    /**
     * Starts from the factory, URL and prefixes, adds the security and credential entries, then
     * applies JNDIProperties. Additional properties are applied last, so they override earlier
     * entries with the same key.
     */
    private Context createContextWithManualConfiguration() throws VelnonexException {
        final Hashtable<String, String> props = new Hashtable<>();

        props.put(Context.INITIAL_CONTEXT_FACTORY, namingContextFactoryName_);
        props.put(Context.PROVIDER_URL, contextProviderUrl_);
        props.put(Context.URL_PKG_PREFIXES, contextUrlPrefixes_);

        final Properties jndiProps = new Properties();
        jndiProps.putAll(props);
        updateJMSProperties(jndiProps);

        TRACER.debug("initializeContext: jndiAdditionalProperties = " + jndiAdditionalProperties);

        // With exactly one '=', the whole text is split at that '=', so the value may contain
        // spaces: "a=x y" sets a to "x y". Otherwise the text is split on spaces and each token at
        // its first '=': "a=1 b=2" sets a to 1 and b to 2, and "a=b=c d=e" sets a to "b=c".
        if (jndiAdditionalProperties != null && !jndiAdditionalProperties.isEmpty()) {
            if (StringUtil.count(jndiAdditionalProperties, "=") == 1) {
                final int index = jndiAdditionalProperties.indexOf('=');
                jndiProps.setProperty(jndiAdditionalProperties.substring(0, index),
                        jndiAdditionalProperties.substring(index + 1));
            } else {
                final StringTokenizer tokenizer = new StringTokenizer(jndiAdditionalProperties.trim(), " ");
                while (tokenizer.hasMoreElements()) {
                    final String token = tokenizer.nextToken();
                    final int index = token.indexOf('=');
                    jndiProps.setProperty(token.substring(0, index), token.substring(index + 1));
                }
            }
        }

        try {
            final Context context = new InitialContext(jndiProps);
            TRACER.log("Context was (manually) successfully initialized");
            return context;
        } catch (final NamingException ne) {
            throw new VelnonexException("JMSInitError", ne);
        }
    }

    private void updateJMSProperties(Properties jndiProps) {
        // The flag is put only when securityManager_ is set. Properties rejects a null key with
        // NullPointerException, and it stays null when the SecurityManager property is missing.
        if (securityManager_ == null) {
            TRACER.debug("updateJMSProperties: no SecurityManager");
        } else if (useSecurityManager_) {
            jndiProps.setProperty(securityManager_, "yes");
        } else {
            jndiProps.setProperty(securityManager_, "no");
        }
        // Credentials are added only when the flag is exactly "false". The principal is added only
        // for a non-blank login, while the credentials entry is always added in that case,
        // possibly empty. The flag itself is always stored, and referrals are set to throw.
        if (isAnonymous_.equals(FALSE)) {
            if (StringUtils.isNotBlank(login_)) {
                jndiProps.setProperty(Context.SECURITY_PRINCIPAL, login_);
            }
            jndiProps.setProperty(Context.SECURITY_CREDENTIALS, password_);
        }
        jndiProps.setProperty(annonymousLogin, isAnonymous_);

        jndiProps.setProperty(Context.REFERRAL, "throw");
    }

    /**
     * Loads jndi.properties from the configuration directory and then applies the same security
     * and credential entries. A missing file, a read error or a naming failure all surface as
     * JMSFileWithDefaultJNDIPropertiesCouldNotbeFound.
     */
    private Context createContextWithPredefinedConfig() throws VelnonexException {
        final Properties jndiProps = new Properties();

        final String jndiPath = IBISController.getIBISConfDirectory() + File.separator
                + "jndi.properties";

        try {
            try (InputStream inputStream = Files.newInputStream(Paths.get(jndiPath))) {
                jndiProps.load(inputStream);
            }
            updateJMSProperties(jndiProps);
            final Context context = new InitialContext(jndiProps);
            TRACER.log("Context was successfully initialized");
            return context;
        } catch (final Exception ex) {
            throw new VelnonexException("JMSFileWithDefaultJNDIPropertiesCouldNotbeFound", ex);
        }
    }

    /**
     * A hit refreshes the last-use time, so a connection that is still being used is not closed by
     * the idle sweep.
     */
    private Connection getConnectionFromPool(final String contextKey) {
        TRACER.debug("getConnectionFromPool:");
        final Connection c = connectionsPool.get(contextKey);
        if (c != null) {
            connectionsLastUseTime.put(c, System.currentTimeMillis());
        }
        return c;
    }

    /**
     * Stores the connection under the key computed from the current fields with a new timestamp,
     * replacing any connection already stored under that key. After closeConnectionPool the
     * connection is closed instead.
     */
    private void updateConnectionPools() {
        TRACER.debug("updateConnectionPools:");
        if (connection == null)
         {
            return;
        }
        if (connectionsPool == null) {
            closeConnection(connection);
        } else {
            connectionsPool.put(getContextKey(), connection);
            connectionsLastUseTime.put(connection, System.currentTimeMillis());
        }
    }

    /**
     * Drops the entry and its timestamp. The connection itself is left open.
     */
    private static void removeFromConnectionsPool(final String contextKey) {
        final Connection removedConnection = connectionsPool.remove(contextKey);
        if (removedConnection != null) {
            connectionsLastUseTime.remove(removedConnection);
        }
    }

    /**
     * Creates the provider queue through the session and binds it under the configured name, so
     * later lookups find it. A bind failure propagates after the queue has been created.
     */
    public Queue createNewQueue(final Context context, final QueueSession session) throws JMSException, NamingException {
        final Queue queue = session.createQueue(queueName_);
        context.bind(queueName_, queue);
        return queue;
    }

    /**
     * Creates the provider topic through the session and binds it under the configured name, so
     * later lookups find it.
     */
    public Topic createNewTopic(final Context context, final TopicSession session) throws NamingException,
            JMSException {
        final Topic topic = session.createTopic(topicName_);
        context.bind(topicName_, topic);
        return topic;
    }

    /**
     * Output connectors test a sender or publisher. Every other module, including request/reply,
     * tests a receiver or subscriber, which also starts the connection. The created endpoint is
     * closed at once, and the context is closed quietly in the finally block. Any failure is
     * reported as JMSConnectorDialogConnectionTestFailed.
     */
    @Override
    public void testConnection(final IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        TRACER.debug("testConnection: ");
        Context context = null;
        try {
            initializeProperties(propertyHandler);

            context = initializeContext();

            if (isOutputConnector) {
                if (useQueue) {
                    getQueueSender(context).close();
                } else {
                    getTopicPublisher(context).close();
                }
            } else {
                if (useQueue) {
                    getQueueReceiver(context).close(); // is closed to not affect
                                                        // the workflow
                } else {
                    getTopicSubscriber(context).close(); // is closed to not
                                                            // affect the
                                                            // workflow
                }
            }
        } catch (final Exception ex) {
            TRACER.error("testConnection: ", ex);
            throw new VelnonexException("JMSConnectorDialogConnectionTestFailed", ex);
        } finally {
            LDAPUtil.closeQuietly(context);
        }

    }

    /**
     * Each call creates and starts a new thread, and only the most recent one is kept in
     * listenerThread.
     */
    public void startListener() {
        listenerThread = new JMSListenerThread();
        listenerThread.start();
    }

    /**
     * Adds a listener to the caller's vector without attaching it to any consumer. Its messages
     * deque is null and it is not a medium connector, so outside synchro mode its onMessage queues
     * nothing.
     */
    public void registerMessageListenerMaintenance(final WorkflowModuleData module, final IBISPropertyHandler[] propertyStreams,
            final String workflowId, final String globalPId, final Vector<VelnonexListener> jmsListeners) {
        TRACER.debug("registerMessageListenerMaintenance:");
        jmsListeners.add(new VelnonexListener(module, workflowId, globalPId, null, false, new IBISPropertyHandler(propertyStreams[0]),
                useQueue, readWfsp(propertyStreams)));
    }

    /**
     * Lists the standard JMS header names plus the pattern JMS_* for message properties.
     */
    @Override
    public Set<String> getModuleVariableNames() {
        final Set<String> varNames = new HashSet<>();
        varNames.add("JMSCorrelationID");
        varNames.add("JMSMessageID");
        varNames.add("JMSDeliveryMode");
        varNames.add("JMSPriority");
        varNames.add("JMSRedelivered");
        varNames.add("JMSExpiration");
        varNames.add("JMSReplyTo");
        varNames.add("JMSDestination");
        varNames.add("JMSTimestamp");
        varNames.add("JMSType");
        varNames.add("JMS_*");

        return varNames;
    }

    /**
     * Output connectors expose no variables. Every other module exposes the ten header variables
     * and one pattern entry for message properties.
     */
    @Override
    public List<IBISModuleVariableInfo> getModuleVariables(final IBISPropertyHandler moduleProperties) {
        if (moduleProperties.getBoolProperty(OUTPUT_CONNECTOR)) {
            return Collections.emptyList();
        }

        final List<IBISModuleVariableInfo> varDefs = new ArrayList<>();
        varDefs.add(new IBISModuleVariableInfo("JMSCorrelationID"));
        varDefs.add(new IBISModuleVariableInfo("JMSMessageID"));
        varDefs.add(new IBISModuleVariableInfo("JMSDeliveryMode"));
        varDefs.add(new IBISModuleVariableInfo("JMSPriority"));
        varDefs.add(new IBISModuleVariableInfo("JMSRedelivered"));
        varDefs.add(new IBISModuleVariableInfo("JMSExpiration"));
        varDefs.add(new IBISModuleVariableInfo("JMSReplyTo"));
        varDefs.add(new IBISModuleVariableInfo("JMSDestination"));
        varDefs.add(new IBISModuleVariableInfo("JMSTimestamp"));
        varDefs.add(new IBISModuleVariableInfo("JMSType"));
        varDefs.add(new IBISModuleVariableInfo("JMS_[messagePropertyName]"));

        return varDefs;
    }

    /**
     * Shuts down the static executor, stops and interrupts the listener thread, then unregisters
     * every consumer under the lock and clears the map. Requires that startListener was called,
     * because listenerThread is dereferenced without a check.
     */
    public void stopJMSListener() {
        TRACER.debug("stopJMSListener:");
        executor.shutdownNow();
        listenerThread.stopJMSListener();
        listenerThread.interrupt();
        listenerThread = null;
        synchronized (registeredListener) {
            for (final Vector<MessageConsumer> messageConsumers: registeredListener.values()) {
                for (final MessageConsumer messageConsumer: messageConsumers) {
                    unregisterListener(messageConsumer);
                }
            }
            registeredListener.clear();
        }
    }

    /**
     * Consumes ListenerData from messagesPool one at a time. A medium-connector consumer is
     * unregistered after its message, so each registration handles one message. Each message is
     * converted to bytes and starts its workflow run. Any exception is logged and the loop
     * continues with the next message.
     */
    private class JMSListenerThread extends Thread {
        /**
         * Set by stopJMSListener and checked after each wake-up and before each take.
         */
        boolean end;

        @Override
        public void run() {

            TRACER.debug("run: Start IBISJMSConnector thread");
            while (!end) {
                try {
                    ListenerData data = null;
                    synchronized (messagesPool) {
                        while (messagesPool.isEmpty()) {
                            try {
                                TRACER.debug("run: JMSListenerThread start wait");
                                messagesPool.wait();
                                // Leaves the wait loop when woken for shutdown. The check just
                                // below then leaves the main loop without taking a message.
                                if (end) {break;}
                            } catch (final InterruptedException ex) {
                                TRACER.debug("run: interrupted");
                                if (end) {break;}
                            }
                        }
                        if (end) {break;}
                        data = messagesPool.removeFirst();
                    }

                    TRACER.debug("run: message received from listener, data = " + data);
                    if (data.isMediumConnector()) {
                        TRACER.debug("run: isMediumConnector, before registeredListener = " + registeredListener);

                        synchronized (registeredListener) {
                            final Vector consumers = registeredListener.get(data.getModuleName());
                            // With fewer than two consumers the module's whole entry is removed;
                            // otherwise only this message's consumer is removed. Either way that
                            // consumer is closed while the lock is held.
                            if (consumers.size() < 2) {
                                registeredListener.remove(data.getModuleName());
                            } else {
                                consumers.remove(data.getConsumer());
                            }
                            unregisterListener(data.getConsumer());
                        }

                        TRACER.debug("run: isMediumConnector, after registeredListener = " + registeredListener);
                    }

                    final IBISPropertyHandler wfsp = data.getWfsp();

                    // The converted message is wrapped as the single input stream of the workflow
                    // run, together with the copy of the workflow system properties made for this
                    // message.
                    messageConverterUtil.messageToOutputStream(data.getMessage(),
                            data.getOutputStream(), wfsp);
                    final ByteArrayInputStream[] inputStreamArray = new ByteArrayInputStream[1];
                    inputStreamArray[0] = new ByteArrayInputStream(data
                            .getOutputStream().toByteArray());
                    IBISListenerEngine.startExecuteWorkflow(data.getWorkflowName(),
                            data.getModuleData(), inputStreamArray, data
                            .getWorkflowId(), false, data.getGlobalProcessId(), wfsp);
                    data.clean();

                    TRACER.debug("run:  data.clean() and data = null");

                } catch (final Exception ex) {
                    TRACER.error("run: ignore", ex);
                }
            }
            TRACER.debug("run: End IBISJMSConnector thread, end = " + end);
        }

        /**
         * Sets the flag before notifying under the deque's monitor, so a thread waiting on the
         * empty deque wakes, sees the flag and exits.
         */
        public void stopJMSListener() {
            TRACER.debug("stopJMSListener:");
            end = true;
            TRACER.debug("stopJMSListener: messagesPool try to synchronize...");
            synchronized (messagesPool) {
                TRACER.debug("stopJMSListener: ... messagesPool synchronized");
                messagesPool.notifyAll();
            }
        }
    }

    /**
     * Attached to a connection by addExceptionListener. key is the pool key captured at
     * registration, and listener is null for plain send connections.
     */
    class IBISExceptionListener implements ExceptionListener {
        Object key;
        Connection con;
        VelnonexListener listener;

        public IBISExceptionListener(final Object key, final Connection connection, final VelnonexListener listener) {
            this.key = key;
            con = connection;
            this.listener = listener;
        }

        /**
         * Evicts the pool entry under the captured key when the pool still exists, then closes the
         * connection. For a listener it also removes the listener's consumer from
         * registeredListener, closes the listener's resources and schedules reconnect attempts.
         */
        public void onException(final JMSException jmsException) {
            TRACER.debug("onException: module = " + listener, jmsException);
            //remove connection from pool
            if (connectionsPool != null && key != null) {
                final Object o = connectionsPool.remove(key);
                TRACER.debug("onException: removed o = " + o);
            }

            TRACER.debug("onException: close connection");
            try {
                if (con != null) {
                    con.close();
                    TRACER.debug("onException: connection closed");
                }
            } catch (final Exception ex) {
                TRACER.error("onException: ignore", ex);
            }
            con = null;
            if (listener != null) {
                TRACER.debug("onException: is listener");
                synchronized (registeredListener) {
                    final String moduleName = listener.getModule().getModuleNameObject().getName();
                    if (registeredListener.containsKey(moduleName)) {
                        TRACER.debug("onException: unregister listener");
                        final Vector consumers = registeredListener.get(moduleName);
                        // Removes only this listener's consumer, and drops the module's entry when
                        // no consumers remain.
                        consumers.remove(listener.getConsumer());
                        if (consumers.isEmpty()) {
                            TRACER.debug("onException: remove consumers");
                            registeredListener.remove(moduleName);
                        }
                    }
                }
                listener.closeAll();
                // reconnect periodically until the listener is registered again
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        TRACER
                                .debug("run: try to reconnect moduleName = "
                                + listener.getModule());

                        // Runs 1 second after the failure and then every 30 seconds, and cancels
                        // itself once registerMessageListener returns without VelnonexException. For
                        // a module flagged both input and output, registerOnExecution false makes
                        // that call register nothing, so the first run counts as success and stops
                        // without reconnecting. This uses the static timer, which must not have
                        // been cancelled by closeConnectionPool.
                        try {
                            registerMessageListener(listener.getModule(), listener
                                    .getPropertyHandler(), listener.getWorkflowId(),
                                    listener.getGlobalId(), listener.getWfsp(), false);
                            this.cancel();
                            TRACER.debug("run: reconnect OK");
                        } catch (final VelnonexException ex) {
                            TRACER.error("run: ignore", ex);
                        }
                    }
                }, 1000, 30000);
            }
        }
    }

    /**
     * Registers once with the module's stored properties, or an empty handler if none are stored,
     * and an empty workflow system handler. It then registers once more per partner setting.
     * Example: two settings give three registrations.
     */
    public void registerMessageListenerForPM(final List<JMSPartnerManagementSetting> jmsPartnerManagementSettings,
            final WorkflowModuleData moduleData, final String processId, final String globalPId,
            final boolean registerOnExecution) throws VelnonexException {
        IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade()
                .getModulePropertiesForVersion(moduleData.getGlobalModuleData());
        moduleProperties = moduleProperties == null ? new IBISPropertyHandler() : moduleProperties;
        registerMessageListener(moduleData, new IBISPropertyHandler[] {
                moduleProperties, new IBISPropertyHandler() }, processId, globalPId,
                registerOnExecution);

        for (final JMSPartnerManagementSetting partnerManagementSetting : jmsPartnerManagementSettings) {
            final IBISPropertyHandler extendedModuleProperties = getExtendedPMModuleProperties(
                    moduleProperties, partnerManagementSetting);
            final IBISPropertyHandler wfsp = getWorkflowSystemProperties(partnerManagementSetting);
            registerMessageListener(moduleData, new IBISPropertyHandler[] {
                    extendedModuleProperties, wfsp }, processId, globalPId, registerOnExecution);
        }
    }

    /**
     * Works on a copy, so the stored module properties are not changed. It adds the partner id,
     * then the protocol settings, then the additional parameters.
     */
    private IBISPropertyHandler getExtendedPMModuleProperties(
            final IBISPropertyHandler moduleProperties,
            final JMSPartnerManagementSetting partnerManagementSettings) {
        final IBISPropertyHandler pmModuleProperties = moduleProperties.copy();

        pmModuleProperties.setProperty("ISPartnerId", partnerManagementSettings
                .getPartnerId());

        pmModuleProperties.setProperties(partnerManagementSettings
                .getProtocolSettings());

        pmModuleProperties.setProperties(partnerManagementSettings
                .getAdditionalParameterSettings());

        return pmModuleProperties;
    }

    /**
     * ISPartnerId is always set. Format, protocol and name are set only when non-null. Protocol
     * settings are added with the prefix "ISPartnerProtocol." and parameters with
     * "ISPartnerParameter.".
     */
    private IBISPropertyHandler getWorkflowSystemProperties(final JMSPartnerManagementSetting pmSettings) {

        final IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler();

        final String format = pmSettings.getFormat();
        final String protocol = pmSettings.getProtocol();
        final String partnerName = pmSettings.getPartnerName();
        final String partnerId = pmSettings.getPartnerId();

        workflowSystemProperties.setProperty("ISPartnerId", partnerId);

        if (format != null) {
            workflowSystemProperties.setProperty("ISPartnerFormat", format);
        }
        if (protocol != null) {
            workflowSystemProperties.setProperty("ISPartnerProtocol", protocol);
        }
        if (partnerName != null) {
            workflowSystemProperties.setProperty("ISPartnerName", partnerName);
        }

        // Protocol Settings
        setMapPropertiesAsWFVariables(pmSettings.getProtocolSettings(),
                "ISPartnerProtocol.", workflowSystemProperties);

        // Parameter Settings
        setMapPropertiesAsWFVariables(pmSettings.getAdditionalParameterSettings(),
                "ISPartnerParameter.", workflowSystemProperties);

        return workflowSystemProperties;
    }

    /**
     * The suffix argument is prepended to each name. Example: "ISPartnerProtocol." with "Host"
     * gives "ISPartnerProtocol.Host". A null map adds nothing.
     */
    private void setMapPropertiesAsWFVariables(final MapProperty map, final String variableNameSuffix,
            final IBISPropertyHandler workflowSystemProperties) {
        if (map == null)
         {
            return;
        }

        final List<String> propertyNames = map.getPropertyNames();
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("setMapPropertiesAsWFVariables: variableNameSuffix=" + variableNameSuffix + ", propertyNames.size()=" + propertyNames.size());
        }
        for (int cnt = 0; cnt < propertyNames.size(); cnt++) {
            final String propertyName = propertyNames.get(cnt);
            final String newPropertyName = variableNameSuffix + propertyName;
            // skip the partner id and name fields
            if (newPropertyName.equalsIgnoreCase("ISPartnerFields.Id")
                    || newPropertyName.equalsIgnoreCase("ISPartnerFields.Name")) {
                continue;
            }

            // Each property is copied under its prefixed name, so the source map is left
            // unchanged.
            final IBISProperty p = map.get(propertyName);
            final IBISProperty np = p.copy(variableNameSuffix
                    + propertyName);

            workflowSystemProperties.setProperty(np);
        }
    }

    /**
     * One instance per registered consumer. It keeps the module and workflow identity needed to
     * start a run, and the consumer and connection it owns, so that unregistering or a connection
     * failure can close them.
     */
    public class VelnonexListener implements MessageListener {
        private final WorkflowModuleData module;
        private final Deque<ListenerData> messages;
        private final boolean isMediumConnector;
        private final String workflowId;
        private final String globalPId;
        private MessageConsumer consumer;
        private Connection connection;
        private final IBISPropertyHandler propertyHandler;
        private boolean synchroMode = false;
        private final IBISPropertyHandler wfsp;

        public VelnonexListener(final WorkflowModuleData module, final String workflowId, final String globalPId,
                final Deque<ListenerData> messages, final boolean isMediumConnector,
                final IBISPropertyHandler propertyHandler, final boolean useQueue,
                final IBISPropertyHandler wfsp) {
            TRACER.debug("VelnonexListener: isMediumConnector = " + isMediumConnector);
            this.module = module;
            this.messages = messages;
            this.isMediumConnector = isMediumConnector;
            this.workflowId = workflowId;
            this.globalPId = globalPId;
            this.propertyHandler = propertyHandler;
            this.wfsp = wfsp;

            // Synchro mode applies only to queues. Topic listeners always queue their messages for
            // the listener thread.
            if (useQueue && propertyHandler != null) {
                synchroMode = propertyHandler.getBoolProperty("JMSListenerSynchroMode", false);
            }
        }

        /**
         * In synchro mode the workflow runs on the provider's delivery thread. Otherwise the
         * message is queued with its own copy of the workflow system properties, and notifyAll
         * wakes the listener thread. With a null deque and synchro mode off, the message is
         * dropped.
         */
        public void onMessage(final Message message) {
            TRACER.debug("onMessage:begin, module = " + module + ", synchroMode = " + synchroMode + ", wfsp = " + wfsp);
            if (synchroMode) {
                startExecuteWorkflow(message);
            } else {
                if (messages != null) {
                    synchronized (messages) {
                        messages.add(new ListenerData(module, workflowId, globalPId, message, consumer,
                                isMediumConnector, wfsp.copy()));
                        messages.notifyAll();
                    }
                }
            }
            TRACER.debug("onMessage:end");
        }

        /**
         * The message id is read only for logging and stays empty if it cannot be read. The
         * workflow run gets its own copy of the workflow system properties.
         */
        private void startExecuteWorkflow(final Message message) {
            TRACER.debug("startExecuteWorkflow:");
            String messageId = "";
            try {
                messageId = message.getJMSMessageID();
            } catch (final JMSException ex) {
                TRACER.error("startExecuteWorkflow:", ex);
            }
            final IBISPropertyHandler wfspCopy = wfsp.copy();
            TRACER.debug("startExecuteWorkflow:begin module = " + module + ",messageId = " + messageId);

            final ListenerData data = new ListenerData(module, workflowId, globalPId, message, consumer,
                    isMediumConnector, wfspCopy);
            messageConverterUtil.messageToOutputStream(data.getMessage(), data.getOutputStream(), wfspCopy);
            final ByteArrayInputStream[] inputStreamArray = new ByteArrayInputStream[1];
            inputStreamArray[0] = new ByteArrayInputStream(data.getOutputStream().toByteArray());
            IBISListenerEngine.startExecuteWorkflow(data.getWorkflowName(), data.getModuleData(),
                    inputStreamArray, data.getWorkflowId(), false, data.getGlobalProcessId(), wfspCopy, true);
            TRACER.debug("startExecuteWorkflow:end messageId = " + messageId);
        }

        public MessageConsumer getConsumer() {
            return consumer;
        }

        public void setConsumer(final MessageConsumer consumer) {
            this.consumer = consumer;
        }

        public IBISPropertyHandler getWfsp() {
            return wfsp;
        }

        /**
         * The reference is cleared only after a successful close. An exception is logged and
         * leaves it set.
         */
        public void closeConnection() {
            TRACER.debug("closeConnection:");
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (final Exception ex) {
                TRACER.error("closeConnection: ignore", ex);
            }
        }

        public String getWorkflowId() {
            return workflowId;
        }

        public void setConnection(final Connection connection) {
            this.connection = connection;
        }

        @Override
        public String toString() {
            // Concatenating with an empty string gives "null" when the module is null.
            return "" + module;
        }

        public WorkflowModuleData getModule() {
            return module;
        }

        /**
         * Closes this consumer and its connection.
         */
        public void closeAll() {
            // Closes the listener's connection first and then its consumer; a consumer close
            // failure is logged and the reference is kept.
            TRACER.debug("closeAll:");
            closeConnection();
            try {
                if (consumer != null) {
                    consumer.close();
                    consumer = null;
                }
            } catch (final JMSException ex) {
                TRACER.error("closeAll:", ex);
            }
        }

        public IBISPropertyHandler getPropertyHandler() {
            return propertyHandler;
        }

        public String getGlobalId() {
            return globalPId;
        }
    }
}
