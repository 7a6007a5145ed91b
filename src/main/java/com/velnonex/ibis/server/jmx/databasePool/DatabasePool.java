/*
 * Reports two figures of the server's JDBC connection pool over JMX. Each call reaches the
 * runtime's data source through the server component registry and reads the Tomcat JDBC pool
 * beneath it, so the pool is looked up anew every time rather than held.
 */
package com.velnonex.ibis.server.jmx.databasePool;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;

import javax.management.MBeanException;

import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * Implementation of {@link DatabasePoolMBean}
 * 
 * 
 */
public class DatabasePool implements DatabasePoolMBean {

    private static final IBISTracer Tracer = IBISTracer.getTracer(DatabasePool.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.server.jmx.databasePool.DatabasePoolMBean#
     * getMaxPoolSize()
     */
    public int getMaxPoolSize() throws MBeanException {
        // Casts the wrapped data source to the Tomcat pool, which throws ClassCastException if the
        // runtime supplies another kind. The result is the pool's configured max active limit, not
        // a live count.
        return ((DataSource) ServerComponentRegistry.getInstance().getRuntime().getDataSource().getInternalDataSource()).getMaxActive() ;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.velnonex.ibis.server.jmx.databasePool.DatabasePoolMBean#getNumBusyConnections
     * ()
     */
    public int getNumBusyConnections() throws MBeanException {
        // getNumActive counts connections currently borrowed from the pool, so the value can
        // change between calls.
        return ((DataSource) ServerComponentRegistry.getInstance().getRuntime().getDataSource().getInternalDataSource()).getNumActive() ;
    }

}
