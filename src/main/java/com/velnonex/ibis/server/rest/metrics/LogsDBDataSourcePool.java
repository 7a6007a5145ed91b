package com.velnonex.ibis.server.rest.metrics;

/**
 * Connection pool of the logs database.
 */
class LogsDBDataSourcePool extends DataSourcePool {
}
