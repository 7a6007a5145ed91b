/*
 * Resolves the message broker URL from an XML properties file that is read on every call to
 * retrieveUri. A missing broker.port falls back to 61616 with a warning. A missing broker.url
 * yields a localhost failover URL on that port. Otherwise every ${broker.port} placeholder in the
 * configured URL is replaced with the port. Read or parse failures surface as an unchecked
 * AS4Exception.
 */
package com.velnonex.ibis.plugins.as4.mediator.jms.brokerurl;

import com.velnonex.ibis.plugins.as4.mediator.api.AS4Exception;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BrokerUrlFromConfigFileRetriever implements BrokerUrlRetriever {

    private static final IBISTracer TRACER = IBISTracer.getTracer(BrokerUrlFromConfigFileRetriever.class);

    /**
     * Used when broker.port is absent, and also substituted into the generated localhost URL.
     */
    static final String DEFAULT_BROKER_PORT = "61616";
    static final String BROKER_PORT_PROP_NAME = "broker.port";
    static final String BROKER_URL_PROP_NAME = "broker.url";

    private final File configFile;

    public BrokerUrlFromConfigFileRetriever(final File configFile) {
        this.configFile = configFile;
    }

    @Override
    public String retrieveUri() {
        final Properties properties = new Properties();
        try {
            // Both a missing file and malformed XML surface as IOException subclasses, so both
            // reach the AS4Exception below.
            properties.loadFromXML(new FileInputStream(configFile));
            String brokerPort = properties.getProperty(BROKER_PORT_PROP_NAME);
            if (brokerPort == null) {
                TRACER.warn(BROKER_PORT_PROP_NAME + " not set in " + configFile.getAbsolutePath() + ", fallback to default port " + DEFAULT_BROKER_PORT);
                brokerPort = DEFAULT_BROKER_PORT;
            }
            String brokerUrl = properties.getProperty(BROKER_URL_PROP_NAME);
            if (brokerUrl == null) {
                brokerUrl = "failover:(tcp://localhost:" + brokerPort + ")?initialReconnectDelay=2000&timeout=60000";
            }
            else {
                brokerUrl = brokerUrl.replace(createPropertyPlaceholder(BROKER_PORT_PROP_NAME), brokerPort);
            }

            return brokerUrl;
        }
        catch (final IOException ioe) {
            throw new AS4Exception("Failed to read AS4 configuration file", ioe);
        }
    }

    String createPropertyPlaceholder(final String propName) {
        return "${" + propName + "}";
    }

}
