/*
 * Carries one consumed RabbitMQ message through processing, pairing the consumer tag, envelope,
 * properties and body with the listener's workflow context. Everything is fixed except the body,
 * which clean() releases.
 */
package com.velnonex.ibis.plugins.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;

/**
 * One consumed RabbitMQ message together with the context of the listener that received it.
 * clean() drops the body once the workflow has taken it.
 */
public class RabbitMQMessageContext {

    private final WorkflowExecutionContext workflowExecutionContext;
    private final String consumerTag;
    private final Envelope envelope;
    private final AMQP.BasicProperties properties;
    /**
     * Not final, so that clean() can drop it.
     */
    private byte[] messageBytes;

    public RabbitMQMessageContext(WorkflowExecutionContext workflowExecutionContext, String consumerTag, Envelope envelope,
            AMQP.BasicProperties properties, byte[] messageBytes) {
        this.workflowExecutionContext = workflowExecutionContext;
        this.consumerTag = consumerTag;
        this.envelope = envelope;
        this.properties = properties;
        // The array is stored as given, so later changes to it by the caller are visible here.
        this.messageBytes = messageBytes;
    }

    public WorkflowExecutionContext getWorkflowExecutionContext() {
        return workflowExecutionContext;
    }

    public String getConsumerTag() {
        return consumerTag;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public AMQP.BasicProperties getProperties() {
        return properties;
    }

    /**
     * Returns the stored array itself, or null once clean() has run.
     */
    public byte[] getMessageBytes() {
        return messageBytes;
    }

    /**
     * Only the body is released; the envelope and properties stay readable after clean().
     */
    public void clean() {
        messageBytes = null;
    }
}
