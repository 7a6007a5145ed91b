package com.velnonex.ibis.plugins.rabbitmq;

import com.velnonex.ibis.server.IBISListenerEngine;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.exception.WorkflowFailedException;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

/**
 * Handles the consumption of messages from a RabbitMQ queue and
 *  each message consumed is encapsulated in RabbitMQMessageContext object.
 *  In asynchronous mode the OnMessageWorker passes this object to a new thread
 *  for the execution instance of the module.
 *
 */
public class OnMessageWorker extends DefaultConsumer {

    /**
     * One instance serves one channel. Every ACK and NACK goes through the channel field, the same
     * channel handed to DefaultConsumer, because delivery tags are only valid on the channel that
     * delivered them.
     */
    WorkflowExecutionContext wfeContext;
    Channel channel;
    ExecutorService executorService;
    private static final IBISTracer Tracer = IBISTracer.getTracer(OnMessageWorker.class.getName());

    /**
     * Constructs an instance of OnMessageWorker to handle incoming RabbitMQ messages.
     *<br>
     *
     * @param wfeContext Contains details about the current execution context of a RabbitMQ workflow.
     * @param threadExecutor ExecutorService to handle the asynchronous execution of message processing tasks.
     * @param channel RabbitMQ channel through which the message is received.
     */
    public OnMessageWorker(WorkflowExecutionContext wfeContext, ExecutorService threadExecutor, Channel channel) {
        super(channel);
        this.wfeContext = wfeContext;
        this.channel = channel;
        this.executorService = threadExecutor;
    }


    /**
     * Handles a delivered message from RabbitMQ. Depending on the synchronous execution mode configured,
     * the message can be processed synchronously or asynchronously. For synchronous processing,
     * the message is handled within the same thread, blocking further message processing until
     * the current process is completed. For asynchronous processing, the message processing is
     * offloaded to a separate thread, allowing the next message to be processed immediately.
     *
     * @param consumerTag The consumer tag associated with the consumer.
     * @param envelope The envelope containing the exchange name, routing key, and delivery tag.
     * @param properties The AMQP properties associated with the message.
     * @param body The message body.
     */
    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        RabbitMQMessageContext rmqMessage = new RabbitMQMessageContext(this.wfeContext, consumerTag, envelope, properties, body);
        // Only the body size is logged, never the content. A 512-byte body logs "- content size:
        // 512 bytes".
        String logMessage = "- content size: " + body.length + " bytes";

        if (wfeContext.executionOptions().synchronousExecutionMode()) {
            handleSynchronousMode(logMessage, rmqMessage, envelope);
        } else {
            handleAsynchronousMode(logMessage, rmqMessage, envelope);
        }
    }


    /**
     * Handles message processing synchronously. Upon receiving a message, this method logs the reception
     * of the message and processes it according to the configured execution options.
     * It supports sending both ACK and NACK based on execution results.
     *
     * @param logMessage The log message containing details about the message.
     * @param rmqMessage The message context which includes details like consumer tag, envelope, properties, and body.
     * @param envelope The envelope of the message containing metadata such as the delivery tag.
     */
    void handleSynchronousMode(String logMessage, RabbitMQMessageContext rmqMessage, Envelope envelope) {
        Tracer.info("RabbitMQConnector synchron OnMessageWorker received " + logMessage);

        // Retrieve execution options
        ExecutionOptions executionOptions = wfeContext.executionOptions();
        // With ackBeforeExecution the message is acked up front and never NACKed. Otherwise it is
        // acked afterwards, unless the workflow failed with isNack set, in which case it is NACKed
        // instead. A failure with isNack off is still acked, so the message leaves the queue.
        boolean ackBeforeExecution = executionOptions.ackBeforeModuleExecution();
        boolean isNackSent = Optional.ofNullable(executionOptions.isNack()).orElse(false);
        boolean requeue = Optional.ofNullable(executionOptions.requeue()).orElse(false);
        boolean workflowFailed = false;
        try {
            // Send ACK before execution if configured
            if (ackBeforeExecution) {
                Tracer.info("Sending ACK before module execution.");
                // Once acked here, a later workflow failure cannot put the message back on the
                // queue.
                sendAcknowledgment(envelope);
            }

            startExecuteWorkflow(rmqMessage);
        } catch (WorkflowFailedException e) {
            // Only WorkflowFailedException leads here. An unchecked exception skips this block,
            // and the finally clause acks the message (if not acked before) before the exception
            // leaves handleDelivery.
            Tracer.error("Error executing workflow: " + e.getMessage(), e);
            workflowFailed = true;
            sendNegativeAcknowledgment(envelope, requeue, ackBeforeExecution, isNackSent);
        } finally {
            // Ensure ACK in case of exceptions
            if (!ackBeforeExecution && !(isNackSent && workflowFailed)) {
                // This test mirrors the one in sendNegativeAcknowledgment so each delivery tag is
                // settled exactly once. In RabbitMQ, settling a tag twice is a channel error and
                // closes the channel.
                Tracer.info("Ensuring ACK after module execution in case of exceptions.");
                sendAcknowledgment(envelope);
            }
        }
    }

    /**
     * Sends a negative acknowledgment (NACK) to the RabbitMQ server.
     * This method is used to reject the message and optionally re-queue it for redelivery.
     *
     * @param envelope The envelope of the message containing metadata such as the delivery tag.
     * @param requeue Whether the message should be re-queued for redelivery.
     * @param ackBeforeExecution Whether ACK is sent before executing the workflow.
     * @param isNackSent Whether a negative acknowledgment (NACK) should be sent if the workflow fails.
     */
    private void sendNegativeAcknowledgment(Envelope envelope, boolean requeue, boolean ackBeforeExecution, boolean isNackSent) {
        try {
            // A NACK goes out only when no early ACK was sent and NACKs are enabled. The caller's
            // finally block uses the same test to skip its ACK.
            if (!ackBeforeExecution && isNackSent) {
                // multiple=false rejects only this delivery. With requeue=true the broker returns
                // the message to the queue, and it is delivered again with the redeliver flag set.
                channel.basicNack(envelope.getDeliveryTag(), false, requeue);
            }
        } catch (IOException e) {
            Tracer.error("Failed to deliver negative acknowledgment back to RabbitMQ server.", e);
        }
    }

    /**
     * Handles message processing asynchronously. It logs the reception of the message,
     * sends an ACK before execution (if configured), and offloads the execution to
     * a separate thread.
     *
     * @param logMessage The log message containing details about the message.
     * @param rmqMessage The message context which includes details like consumer tag, envelope, properties, and body.
     * @param envelope The envelope of the message containing metadata such as the delivery tag.
     */
    void handleAsynchronousMode(String logMessage, RabbitMQMessageContext rmqMessage, Envelope envelope) {
        Tracer.info("RabbitMQConnector asynchronous OnMessageWorker received " + logMessage);

        // The early ACK is sent before the task is even submitted.
        if (wfeContext.executionOptions().ackBeforeModuleExecution()) {
            Tracer.info("RabbitMQConnector asynchronous OnMessageWorker received ackBeforeModuleExecution" + logMessage);
            sendAcknowledgment(envelope);
        }

        // submit returns once the task is queued, so the ACK in finally follows queuing, not
        // workflow completion. The message is also acked if submit throws.
        try {
            asynchronousModuleExecution(rmqMessage);
        } finally {
            if (!wfeContext.executionOptions().ackBeforeModuleExecution()) {
                Tracer.info("RabbitMQConnector asynchronous OnMessageWorker received !ackBeforeModuleExecution" + logMessage);
                sendAcknowledgment(envelope);
            }
        }
    }

    /**
     * Executes the message processing asynchronously by submitting the task to an {@link ExecutorService}.
     * This allows the current thread to continue processing other messages without waiting for this task to complete.
     * If an exception occurs during asynchronous execution, it is logged.
     *
     * @param rmqMessage The message context which includes details such as consumer tag, envelope, properties, and body.
     */
    private void asynchronousModuleExecution(RabbitMQMessageContext rmqMessage) {
        // The task catches and logs its own exceptions, so the returned Future is not needed. A
        // failed asynchronous workflow is never NACKed or requeued.
        this.executorService.submit(() -> {
            try {
                startExecuteWorkflow(rmqMessage);
            } catch (Exception e) {
                Tracer.error("Error during asynchronous Module execution.", e);
            }
        });
    }

    /**
     * Sends an acknowledgment (ACK) to the RabbitMQ server, indicating that the message has been successfully processed.
     * If sending of ACK fails, the error is logged.
     *
     * @param envelope The envelope of the message containing metadata such as the delivery tag.
     */
    private void sendAcknowledgment(Envelope envelope) {
        try {
            // multiple=false acknowledges this delivery tag only, not earlier unacknowledged ones.
            this.channel.basicAck(envelope.getDeliveryTag(), false);
            Tracer.debug("Acknowledgement sent to RabbitMQ.");
        } catch (AlreadyClosedException ex) {
            Tracer.error("Failed to deliver acknowledgement back to RabbitMQ server.", ex);
        } catch (IOException ioEx) {
            Tracer.error("IO Exception occurred while sending ACK to RabbitMQ", ioEx);
        }
    }

    /**
     * Handles the shutdown signal from RabbitMQ.
     * This method is called when the channel is shutdown from the broker or when the connection is shutdown.
     * If the error is a hard error, it logs the error; otherwise, it logs the channel shutdown information.
     *
     * @param consumerTag The consumer tag of the Consumer that is being shutdown.
     * @param sig The shutdown signal exception.
     */
    public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
        // A hard error means the whole connection closed, not just this channel.
        if (sig.isHardError()) {
            Tracer.error("RabbitMQ connection was shutdown due to a hard error: " + sig.getMessage());
        } else {
            Tracer.error("RabbitMQ channel was shutdown: " + sig.getMessage());
        }
    }

    /**
     * Starts the execution of a workflow for the given RabbitMQ message.
     * This method prepares the workflow properties from the message, logs the workflow execution,
     * and invokes the workflow execution engine with the necessary parameters.
     *
     * @param message The RabbitMQ message containing the workflow execution context.
     * @throws WorkflowFailedException if the workflow execution fails.
     */
    protected void startExecuteWorkflow(RabbitMQMessageContext message) throws WorkflowFailedException {
        // message.clean() in the finally block runs after the engine call on success, on workflow
        // failure and on unchecked exceptions alike.
        try {
            Tracer.debug("startExecuteWorkflow:");

            // Copy workflow properties
            IBISPropertyHandler wfspCopy = setWorkflowProperties(message);

            // Log the module start if in debug mode
            if (Tracer.isDebugEnabled()) {
                ModuleName moduleNameObject = message.getWorkflowExecutionContext().moduleData().getModuleNameObject();
                Tracer.debug("startExecuteWorkflow:begin module = " + moduleNameObject.getName());
            }

            // The engine takes an array of inputs. This consumer always passes exactly one,
            // holding the whole message body.
            ByteArrayInputStream[] inputStreamArray = new ByteArrayInputStream[1];
            inputStreamArray[0] = new ByteArrayInputStream(message.getMessageBytes());
            IBISListenerEngine.startExecuteWorkflow(
                    message.getWorkflowExecutionContext().moduleData().getWorkflowName(), // Workflow name
                    message.getWorkflowExecutionContext().moduleData(),
                    inputStreamArray,
                    message.getWorkflowExecutionContext().workflowId(),
                    false,
                    message.getWorkflowExecutionContext().globalProcessId(),
                    wfspCopy,
                    message.getWorkflowExecutionContext().executionOptions().synchronousExecutionMode()
            );

            // Log the end of the module if in debug mode
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("startExecuteWorkflow:end messageId = ");
            }
        } catch (WorkflowFailedException e){
            Tracer.error("Workflow execution failed: ", e);
            throw e;
        } catch (Exception e) {
            // Rethrowing a caught Exception compiles without widening the throws clause through
            // precise rethrow: only WorkflowFailedException and unchecked exceptions can reach
            // here.
            Tracer.error("Error during workflow execution: ", e);
            throw e;
        } finally {
            // Clean up
            message.clean();
        }
    }

    /**
     * Sets custom properties for the workflow execution based on the provided RabbitMQMessageContext.
     * This method collects various metadata from the message's envelope and properties and sets them
     * as properties in a copy of the workflow `IBISPropertyHandler`, which is used for the workflow execution.
     * The properties include information like delivery tag, exchange, routing key, redelivery status,
     * header, content type, encoding, and various AMQP-specific properties.
     *
     * @param message the RabbitMQMessageContext containing the message details, envelope, and properties
     * @return an IBISPropertyHandler instance with the set properties
     */
    IBISPropertyHandler setWorkflowProperties(RabbitMQMessageContext message) {
        // Copy workflow properties
        IBISPropertyHandler wfspCopy = message.getWorkflowExecutionContext().wfsp().copy();

        // Set properties from the message envelope
        setWorkflowProperty(wfspCopy, "RabbitMQ.Envelope.DeliveryTag", "" + message.getEnvelope().getDeliveryTag());
        // Properties are written on the result of wfsp().copy(), not on the context's wfsp. Every
        // value passes through setWorkflowProperty, so null or empty fields leave no property.
        // Numbers and flags become text: delivery tag 42 gives "42", redeliver gives "true".
        setWorkflowProperty(wfspCopy, "RabbitMQ.Envelope.Exchange", message.getEnvelope().getExchange());
        setWorkflowProperty(wfspCopy, "RabbitMQ.Envelope.RoutingKey", message.getEnvelope().getRoutingKey());
        setWorkflowProperty(wfspCopy, "RabbitMQ.Envelope.Redeliver", "" + message.getEnvelope().isRedeliver());

        // Set properties from the message properties
        setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.ContentType", message.getProperties().getContentType());
        setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.ContentEncoding", message.getProperties().getContentEncoding());
        // Boxed fields are null-checked first because "" + null yields the text "null", which
        // would be stored as a value.
        if (message.getProperties().getDeliveryMode() != null)
            setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.DeliveryMode", "" + message.getProperties().getDeliveryMode());
        if (message.getProperties().getPriority() != null)
            setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.Priority", "" + message.getProperties().getPriority());
        setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.CorrelationId", message.getProperties().getCorrelationId());
        setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.ReplyTo", message.getProperties().getReplyTo());
        setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.Expiration", message.getProperties().getExpiration());
        setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.MessageId", message.getProperties().getMessageId());
        setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.Type", message.getProperties().getType());
        setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.UserId", message.getProperties().getUserId());
        setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.AppId", message.getProperties().getAppId());
        setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.ClusterId", message.getProperties().getClusterId());

        // Set the timestamp from the properties if available
        Date timestamp = message.getProperties().getTimestamp();
        // A new SimpleDateFormat is built per call because the class is not thread-safe, and
        // asynchronous tasks may run this concurrently. It uses the JVM default time zone, with a
        // numeric offset such as +0100 after the milliseconds.
        if (timestamp != null) {
            // Convert Date to String in the desired format
            String timestampStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(timestamp);
            setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.Timestamp", timestampStr);
        }

        // Extract specific headers from the message properties
        if (message.getProperties().getHeaders() != null) {
            // Each header becomes its own property: header "region" is stored as
            // "RabbitMQ.AMQP.Header.region". Values go through toString(). The Java client
            // delivers string headers as LongString, whose toString() returns the text.
            message.getProperties().getHeaders().entrySet().forEach(
                    hEntry -> {
                        setWorkflowProperty(wfspCopy, "RabbitMQ.AMQP.Header." + hEntry.getKey(), hEntry.getValue() == null ? null : hEntry.getValue().toString());
                    }
            );
        }

        return wfspCopy;
    }

    /**
     * Sets a property in the provided IBISPropertyHandler if the provided value is not null or empty.
     *
     * @param propertyHandler the IBISPropertyHandler to set the property on
     * @param name the name of the property
     * @param value the value of the property
     */
    private void setWorkflowProperty(IBISPropertyHandler propertyHandler, String name, String value) {
        if (StringUtil.isSet(value)) {
            propertyHandler.setProperty(name, value);
        }
    }
}
