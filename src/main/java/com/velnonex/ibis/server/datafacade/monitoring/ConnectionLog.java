package com.velnonex.ibis.server.datafacade.monitoring;

/**
 * this interface represents the ConnectionLog
 */
public interface ConnectionLog {

}
