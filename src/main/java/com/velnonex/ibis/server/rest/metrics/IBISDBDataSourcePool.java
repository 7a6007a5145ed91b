package com.velnonex.ibis.server.rest.metrics;

/**
 * Connection pool of the IBIS database.
 */
class IBISDBDataSourcePool extends DataSourcePool {
}
