package com.velnonex.ibis.server.datafacade.monitoring;

/**
 * this interface represents the KeyManagerLog
 */
public interface KeyManagerLog {
}
