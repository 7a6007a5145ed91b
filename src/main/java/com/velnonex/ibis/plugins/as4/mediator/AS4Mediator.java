/*
 * Fronts all JMS traffic between the IBIS engine and the AS4 gateway. One shared
 * JmsCommunicationManager is handed to a set of executors built in initialize(), and each public
 * operation delegates to one of them, blocking on the returned future either without limit or for
 * TIMEOUT seconds. initialize() must run before the send and test methods, because until then the
 * executor fields are null; the sending methods also poll the initialized flag for a few seconds.
 * A lifecycle listener registered during initialize() calls shutdown() when the server emits
 * SHUT_DOWN, which stops the executors and then the shared manager.
 */
package com.velnonex.ibis.plugins.as4.mediator;

import com.velnonex.ibis.plugins.as4.mediator.api.AS4GatewayUpdateProperties;
import com.velnonex.ibis.plugins.as4.mediator.api.MessageReceiver;
import com.velnonex.ibis.plugins.as4.mediator.executor.AS4MessageQueueListenerImpl;
import com.velnonex.ibis.plugins.as4.mediator.executor.AbstractJMSExecutor;
import com.velnonex.ibis.plugins.as4.mediator.executor.AsynchronousMessageSenderImpl;
import com.velnonex.ibis.plugins.as4.mediator.executor.CPAListFetcherImpl;
import com.velnonex.ibis.plugins.as4.mediator.executor.CPAUpdaterImpl;
import com.velnonex.ibis.plugins.as4.mediator.executor.ConnectionTesterImpl;
import com.velnonex.ibis.plugins.as4.mediator.executor.InboundMessageForwarderImpl;
import com.velnonex.ibis.plugins.as4.mediator.executor.SynchronousMessageSenderImpl;
import com.velnonex.ibis.plugins.as4.mediator.jms.JmsCommunicationManager;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.lifecyle.IBISServerLifeCycleEvent;
import com.velnonex.ibis.server.lifecyle.IBISServerLifeCycleEventType;
import com.velnonex.ibis.server.lifecyle.IBISServerLifeCycleListener;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.JMSException;

import org.apache.commons.io.IOUtils;

/**
 * The {@code AS4Mediator} represents the central component of all communication
 * between an IBIS Engine and AS4 gateway (providing via JMS the communication
 * interface).
 */
public class AS4Mediator {

    private static final IBISTracer Tracer = IBISTracer.getTracer(AS4Mediator.class);

    /** Synchronous waiting time for gateway responses, set to 60 seconds. */
    private static final int TIMEOUT = 60;

    /**
     * Set only after every executor has been built and the lifecycle listener registered, so a
     * failed initialize() leaves it false and a later call starts over.
     */
    private boolean isInitialized = false;

    /**
     * Shared by all executors; shutdown() closes it last, after the executors that use it.
     */
    private final JmsCommunicationManager jmsCommunicationManager;
    /**
     * The executor fields below stay null until initialize() runs; each wraps
     * jmsCommunicationManager for one kind of exchange with the gateway.
     */
    private ConnectionTesterImpl connectionTester;
    private CPAListFetcherImpl cpaListFetcher;
    private SynchronousMessageSenderImpl synchronousMessageSender;
    private AS4MessageQueueListenerImpl notificationListener;
    private InboundMessageForwarderImpl messageForwarder;
    private AsynchronousMessageSenderImpl asynchronousMessageSender;
    private CPAUpdaterImpl cpaUpdater;

    public AS4Mediator(JmsCommunicationManager jmsCommunicationManager) {
        this.jmsCommunicationManager = jmsCommunicationManager;
    }

    /** Initializes jms queues (with setting up all needed jms resources). */
    public synchronized void initialize() throws VelnonexException {
        // Together with the method being synchronized, this early return means repeated or
        // concurrent calls build the executors and register the listener at most once per
        // successful initialization.
        if (isInitialized) {
            return;
        }
        try {
            Tracer.debug("initialize JMS communication with AS4 gateway ...");
            connectionTester = new ConnectionTesterImpl(jmsCommunicationManager);
            cpaListFetcher = new CPAListFetcherImpl(jmsCommunicationManager);
            synchronousMessageSender = new SynchronousMessageSenderImpl(jmsCommunicationManager);
            notificationListener = new AS4MessageQueueListenerImpl(jmsCommunicationManager);
            messageForwarder = new InboundMessageForwarderImpl(jmsCommunicationManager);
            asynchronousMessageSender = new AsynchronousMessageSenderImpl(jmsCommunicationManager);
            cpaUpdater = new CPAUpdaterImpl(jmsCommunicationManager);

            // Registering here ties shutdown to the server lifecycle, so callers need not call
            // shutdown() themselves when the server goes down.
            AS4MediatorIBISServerLifeCycleListener aS4MediatorIBISLifeCycleListener = new AS4MediatorIBISServerLifeCycleListener();
            ServerComponentRegistry.getInstance().getIBISServerLifeCycleInformer().addIBISServerEventListener(aS4MediatorIBISLifeCycleListener);
            isInitialized = true;

            Tracer.debug("initialize JMS communication with AS4 gateway ... done");
        } catch (RuntimeException e) {
            throw new VelnonexException("Failed to init JMS for AS4 communication", e);
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }


    public boolean isNotInitialized() {
        return !isInitialized;
    }

    /**
     * Stops each executor through shutdownQuietly, so a JMSException from one is logged and does
     * not keep the later ones or the shared manager from being shut down.
     */
    public void shutdown() {
        Tracer.debug("shutting down AS4 mediator ...");
        shutdownQuietly(connectionTester);
        shutdownQuietly(cpaListFetcher);
        shutdownQuietly(synchronousMessageSender);
        shutdownQuietly(notificationListener);
        shutdownQuietly(messageForwarder);
        shutdownQuietly(cpaUpdater);
        jmsCommunicationManager.shutdown();
        Tracer.debug("shutting down AS4 mediator ... done");
    }

    private void shutdownQuietly(AbstractJMSExecutor jmsExecutor) {
        try {
            jmsExecutor.shutdown();
        } catch (JMSException e) {
            Tracer.errorf(e, "Unable to shut down AS4 jms executor %s gracefully.", jmsExecutor.toString());
        }
    }

    /**
     * Test internal connection to connected AS4gateway engine.
     *
     * @throws VelnonexException when test fails.
     */
    public void testConnectionToAs4Gateway() throws VelnonexException {
        // Needs initialize() to have run, since connectionTester is created there; unlike the
        // sending methods it does not wait for initialization.
        connectionTester.testConnectionToAs4Gateway();
    }

    /**
     * Tests the connection from AS4gateway engine with the knowledge about the
     * specified CPA data to a remote AS4endpoint.
     *
     * @return {@code false} if that remote AS4endpoint is not reachable regarding the
     *         information defined inside the specified CPA data, otherwise {@code true}
     */
    public boolean testConnectionFromAS4GatewayWithCPA(String cpaID) {
        // Any VelnonexException from the reachability check, whatever its cause, is reported only
        // as false; other exceptions propagate to the caller.
        try {
            connectionTester.testExternalMSHIsReachable(cpaID);
            return true;
        } catch (VelnonexException e) {
            return false;
        }
    }

    /**
     * Fetches the number (zero to many) CPA data and returns it as single string.
     *
     * @return CPAs as serialized string representation
     * @throws VelnonexException if any error occurs on retrieving or transforming CPA entries to string
     */
    public String getSerializedCPAs() throws VelnonexException {
        try {
            // Blocks on the fetch future without a time limit and decodes the response body with
            // the platform default charset.
            return IOUtils.toString(
                    cpaListFetcher.getPartnerAgreements().get().getBody(),
                    Charset.defaultCharset());
        } catch (Exception e) {
            // Every failure, checked or unchecked, is logged and rethrown carrying only its
            // message; the original exception is not attached as cause.
            Tracer.error("Failed to get serialized CPAs: " + e.getMessage());
            throw new VelnonexException(e.getMessage());
        }
    }

    /**
     * Sends message. WARNING: do not use for sending CPAs to AS4gateway.
     * See {@link #sendCPAUpdate(AS4GatewayUpdateProperties)}.
     *
     * @param body sending information
     * @param headerMap message header
     * @return {@link AS4Message} as converted result of the answer from AS4 Gateway (server).
     * @throws VelnonexException when AS4 message sending failed.
     */
    public AS4Message sendMessageSynchronously(final Serializable body, final Map<String, String> headerMap) throws VelnonexException {
        Tracer.info("sendMessageSynchronously: Sending message to AS4 Gateway synchronously");
        try {
            // Waits up to five seconds for initialization; if that runs out, the
            // IllegalStateException is not in the catch clause below and reaches the caller
            // unwrapped.
            ensureGatewayIsInitialized();
            // get() without a timeout blocks until the executor completes the future, unlike the
            // CPA update and forward paths that give up after TIMEOUT seconds.
            return synchronousMessageSender.send(body, headerMap).get();
        } catch (final ExecutionException | InterruptedException e) {
            final String exceptionlocation = "Error while sending AS4 message synchronously.";
            traceAndRethrowError(exceptionlocation, e);
            // Never reached, because traceAndRethrowError always throws; the compiler cannot see
            // that, so a return statement is still required.
            return null;
        }
    }

    /**
     * Transfer the given CPA (as part of the specified CPA data) to the
     * connected AS4 Gateway endpoint.
     *
     * @param gatewayProperties the CPA to send and its properties.
     * @return {@link AS4Message} {@link AS4Message}, with result state of sending
     * @throws VelnonexException will be thrown when sending failed
     */
    public AS4Message sendCPAUpdate(AS4GatewayUpdateProperties gatewayProperties) throws VelnonexException {
        Tracer.debug("update CPA on gateway");
        try {
            ensureGatewayIsInitialized();
            // Waits at most 60 seconds; a TimeoutException is wrapped into VelnonexException like
            // the other listed failures.
            AS4Message body = cpaUpdater.send(gatewayProperties).get(TIMEOUT, TimeUnit.SECONDS);
            // A reply with a FAILURE update status is turned into an exception here, so a returned
            // message never carries that status.
            handleResponse(body);
            Tracer.debug("update CPA on gateway finished");
            return body;
        } catch (final TimeoutException | JMSException | InterruptedException | ExecutionException e) {
            final String exceptionlocation = "Error while sending AS4 message synchronously.";
            traceAndRethrowError(exceptionlocation, e);
            return null;
        }
    }

    /**
     * Registers notification listener for a specific AS4 connector and its associated CPA.
     *
     * @param cpaId Id of AS4 connector of current echtzeitserver.
     * @param messageReceiver to register and handle incoming message.
     */
    public void registerMessageNotificationListener(String cpaId, MessageReceiver messageReceiver) {
        // Does not wait for initialization, so notificationListener must already have been created
        // by initialize().
        notificationListener.registerMessageReceiver(cpaId, messageReceiver);
        Tracer.debugf("registerMessageNotificationListener successful for cpaid %s", cpaId);
    }

    /**
     * Unregisters notification listener for specific AS4 connector and its CPA.
     *
     * @param cpaId Id of AS4 connector of current echtzeitserver.
     * @param messageReceiver the receiver to unregister.
     */
    public void unregisterMessageNotificationListener(final String cpaId, final MessageReceiver messageReceiver) {
        notificationListener.unregisterMessageReceiverFor(cpaId, messageReceiver);
    }

    /**
     * Sends an inbound AS4 message via java messaging service (JMS)
     * to the connected AS4 gateway engine and waits for its response.
     *
     * @param as4Message request (body and headers)
     * @return {@link AS4Message} {@link AS4Message}, with result state of sending
     * @throws VelnonexException if sending failed
     */
    public AS4Message forwardAS4MessageToGateway(final AS4Message as4Message) throws VelnonexException {
        Tracer.info("forwardAS4MessageToGateway: Forward message to AS4 gateway");
        try {
            ensureGatewayIsInitialized();
            // The reply is awaited for at most TIMEOUT seconds; body and headers are taken from
            // the given message as they are.
            return messageForwarder.send(as4Message.getBody(), as4Message.getHeaderMap()).get(TIMEOUT, TimeUnit.SECONDS);
        } catch (final IOException | InterruptedException | ExecutionException | TimeoutException e) {
            final String exceptionlocation = "While forwarding As4 Message to Gateway.";
            traceAndRethrowError(exceptionlocation, e);
            return null;
        }
    }

    /**
     * The asynchronous variant of sending an AS4 message to gateway.
     *
     * @param as4Message to process
     * @throws VelnonexException will be thrown when sending failed
     */
    public void forwardMessageToGatewayAsynchronously(final AS4Message as4Message) throws VelnonexException {
        Tracer.info("forwardMessageToGatewayAsynchronously: Forward message to AS4 gateway asynchronously");
        try {
            ensureGatewayIsInitialized();
            // Any result the asynchronous sender returns is not awaited, so only failures raised
            // while handing the message over are reported.
            asynchronousMessageSender.send(as4Message.getBody(), as4Message.getHeaderMap());
        } catch (final IOException | JMSException | InterruptedException e) {
            final String exceptionlocation = "While forwarding As4 Message to Gateway asynchronously.";
            traceAndRethrowError(exceptionlocation, e);
        }
    }

    /**
     * Always throws; the message joins the caller's location text with the cause's message, and
     * the exception itself is kept as cause.
     */
    private void traceAndRethrowError(String exceptionlocation, Exception e) throws VelnonexException {
        final String errorMsg = exceptionlocation + " Cannot forward message to AS4Gateway. Reason: " + e.getMessage();
        Tracer.error(errorMsg  + e.getMessage(), e);
        throw new VelnonexException(errorMsg, e);
    }


    /**
     * Non-static inner class so it can call the enclosing mediator's shutdown(); every event type
     * other than SHUT_DOWN is ignored.
     */
    private class AS4MediatorIBISServerLifeCycleListener implements IBISServerLifeCycleListener {
        @Override
        public void handleServerEvent(IBISServerLifeCycleEvent evt) {
            if (IBISServerLifeCycleEventType.SHUT_DOWN == evt.getServerLifeCycleEventType()) {
                shutdown();
            }
        }
    }

    /**
     * Any status value other than FAILURE is accepted; on FAILURE the description header becomes
     * the message of the nested cause under the fixed AS4ConnectorActivationError message.
     */
    private void handleResponse(AS4Message response) throws VelnonexException {
        String status = response.getHeader("JentrataCPAUpdateStatus");
        if (status.equals("FAILURE")) {
            String errorMessage = response.getHeader("JentrataCPAUpdateStatusDescription");
            throw new VelnonexException("AS4ConnectorActivationError",new VelnonexException(errorMessage));
        }
    }

    /**
     * Method to ensure that the gateway is initialized before interactions via JMS messages */
    private void ensureGatewayIsInitialized() throws InterruptedException {
        final long waitInSeconds = 1;
        final int maxAttempts = 5;

        // Checks before each sleep, so an already initialized mediator returns at once; otherwise
        // it checks at 0, 1, 2, 3 and 4 seconds and gives up after the fifth sleep, the 1 * 5 = 5
        // seconds named in the message.
        for (int i = 0; i < maxAttempts; i++) {
            if (isInitialized()) {
                return;
            }
            TimeUnit.SECONDS.sleep(waitInSeconds);
        }
        throw new IllegalStateException("AS4 gateway is not initialized yet after waiting for " + (waitInSeconds * maxAttempts) + " seconds!");
    }
}
