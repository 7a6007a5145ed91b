package com.velnonex.ibis.plugins.rabbitmq;

/**
 * Rabbit MQ message execution options record class. This record would holds the execution details for RabbitMQ
 * messages. It's immutable record class representing options for message execution in RabbitMQ with handling logic.
 */
public record ExecutionOptions(boolean synchronousExecutionMode, boolean isNack, boolean requeue, boolean ackBeforeModuleExecution) {

}
