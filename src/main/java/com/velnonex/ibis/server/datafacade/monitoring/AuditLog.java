package com.velnonex.ibis.server.datafacade.monitoring;

/**
 * this interface represents the AuditLog
 */
public interface AuditLog {
}
