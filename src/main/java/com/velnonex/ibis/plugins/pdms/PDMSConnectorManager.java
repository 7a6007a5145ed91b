/*
 * Keeps one pool of archive connections keyed by configuration and uses it to run command
 * documents and connection tests. execute borrows a connection for the given config, passes it
 * with the document to a fresh connector, returns the connection, and logs the pretty-printed
 * input and output when debug tracing is on. Every failure is rethrown as a PDMSConnectorException
 * wrapping the original exception.
 */
package com.velnonex.ibis.plugins.pdms;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.ByteArrayOutputStream;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class PDMSConnectorManager {
    private static final IBISTracer Tracer = IBISTracer.getTracer(PDMSConnectorManager.class);

    /**
     * Shared by all callers in the JVM; connections come from PDMSConnectionFactory and the
     * PDMSConfig passed to borrow and return is the pool key.
     */
    private static GenericKeyedObjectPool pool;

    static {
        GenericKeyedObjectPool.Config conf = new GenericKeyedObjectPool.Config();
        conf.maxActive = 8; // max connections per config
        conf.maxTotal = -1; // max connections range over all configs, -1 occupies as many as needed
        conf.maxIdle = 8; // max idle connections per config
        pool = new GenericKeyedObjectPool(new PDMSConnectionFactory());
        // The limits only take effect once this config is applied to the pool built above.
        pool.setConfig(conf);
    }

    public static Document execute(PDMSConfig config, Document livelinkXml) throws PDMSConnectorException {
        Document result = null;
        PDMSConnection con = null;

        try {
            con = (PDMSConnection) pool.borrowObject(config);

            Tracer.info("ConnectorManager.execute(...) called.");
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Config: " + config);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                XMLWriter writer = new XMLWriter(baos, OutputFormat.createPrettyPrint());
                writer.write(livelinkXml);
                Tracer.debug("Input-XML: " + System.getProperty("line.separator") + baos.toString());
                writer.close();
            }

            // A new connector per call keeps its connection field from being shared between
            // threads.
            PDMSConnector connector = new PDMSConnector();
            result = connector.execute(con, livelinkXml);
            connector = null;

            // Returned before output logging, and con is cleared so that a failure while logging
            // does not make the catch block return it a second time.
            pool.returnObject(config, con);
            con = null;

            if (Tracer.isDebugEnabled()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                XMLWriter writer = new XMLWriter(baos, OutputFormat.createPrettyPrint());
                writer.write(result);
                Tracer.debug("Output-XML: " + System.getProperty("line.separator") + baos.toString());
                writer.close();
            }
        } catch (Exception e) {
            // give a borrowed connection back so the pool is not exhausted by failed commands
            if (con != null) {
                try {
                    pool.returnObject(config, con);
                } catch (Exception ignored) {
                }
            }
            // Any exception, including a PDMSConnectorException from the connector, becomes the
            // cause of a new PDMSConnectorException.
            throw new PDMSConnectorException(e);
        }

        return result;
    }

    public static boolean testConnection(PDMSConfig config) throws PDMSConnectorException {
        boolean isAlive = false;
        Tracer.info("ConnectorManager.testConnection(...) called.");
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Config (for test): " + config);
        }

        try {
            PDMSConnection con = (PDMSConnection) pool.borrowObject(config);
            // The pooled connection reports its own liveness, and the result is returned to the
            // caller.
            isAlive = con.isAlive();
            pool.returnObject(config, con);
            Tracer.info("Tested connection is " + (isAlive ? "" : "not ") + "alive");
        } catch (Exception e) {
            throw new PDMSConnectorException(e);
        }

        return isAlive;
    }
}
