package com.velnonex.ibis.server.datafacade.monitoring;

/**
 * this interface represents the SystemLog interface
 */
public interface SystemLog {

    /**
     * SystemLogImpl passes the entry itself to the DAO, with no conversion.
     */
    void insert(SystemLogEntry systemLogEntry);

}
