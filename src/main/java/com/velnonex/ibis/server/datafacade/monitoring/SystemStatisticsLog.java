/*
 * Empty interface: it declares no methods, so implementing it requires nothing.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

public interface SystemStatisticsLog {

}
