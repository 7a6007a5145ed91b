package com.velnonex.ibis.server.datafacade.monitoring;

/**
 * this interface represents the EventLog
 */
public interface EventLog {
}
