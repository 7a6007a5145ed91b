package com.velnonex.ibis.server.datafacade.monitoring;

/**
 * this interface represents the SchedulerLog
 */
public interface SchedulerLog {
}
