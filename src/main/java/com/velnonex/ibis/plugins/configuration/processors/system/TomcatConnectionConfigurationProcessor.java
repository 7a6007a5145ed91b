/*
 * Reports the services and connectors of the running Tomcat by querying the JVM's platform MBean
 * server. The Catalina:type=Server MBean gives the service names, each service's connectorNames
 * gives its connectors, and each connector supplies its port, scheme, protocol and secure
 * attributes. These are built into a TomcatConnectionConfiguration element with one Service child
 * per service, each holding Connector children. That element is then added to the response.
 * throwRemoteFunctionNotSupported is called first when canLoginWithIBISClient is true.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Retrieve information about Tomcat's available connectors.
 */
public class TomcatConnectionConfigurationProcessor extends AbstractISConfigurationProcessor {

    /**
     * Constant that keeps the operation name getTomcatConnectionConfiguration
     */
    public static final String OPERATION_GET_TOMCAT_CONNECTION_CONFIGURATION = "getTomcatConnectionConfiguration";

    /**
     * Default constructor
     */
    public TomcatConnectionConfigurationProcessor() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.
     * AbstractISConfigurationProcessor#doProcess()
     */
    @Override
    protected void doProcess() throws Exception {
        if (canLoginWithIBISClient()) {
            // Not supported when only a login with the iS Client is possible
            throwRemoteFunctionNotSupported();
        }

        Element usage = getTomcatConnectionConfiguration();
        // The element is added only after the whole tree is built, so an exception during the JMX
        // lookup stops before anything is added here.
        this.getResponse().addResponseContent(usage);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.
     * AbstractISConfigurationProcessor#getOperationName()
     */
    @Override
    protected String getOperationName() {
        return OPERATION_GET_TOMCAT_CONNECTION_CONFIGURATION;
    }

    private Element getTomcatConnectionConfiguration() throws Exception {
        Element config = DocumentHelper.createElement("TomcatConnectionConfiguration");
        // The Catalina MBeans are looked up only on the platform MBean server, so they must be
        // registered there.
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName[] services = retrieveServiceNames(mBeanServer);
        for (ObjectName service : services) {
            Object serviceName = mBeanServer.getAttribute(service, "name");

            Element _service = DocumentHelper.createElement("Service");
            _service.addAttribute("name", serviceName.toString());
            config.add(_service);
            // The service ObjectName is passed in string form and parsed again by
            // retrieveConnectorNames.
            ObjectName[] connectors = retrieveConnectorNames(mBeanServer, service.toString());
            for (ObjectName connector : connectors) {
                Element _connector = DocumentHelper.createElement("Connector");
                _service.add(_connector);

                // Only the four attributes requested in retrieveConnectorProperties can appear.
                // JMX getAttributes leaves out any it cannot read, so a Connector may have fewer
                // children.
                AttributeList attributes = retrieveConnectorProperties(mBeanServer, connector.toString());
                for (Attribute attribute : attributes.asList()) {
                    // Each attribute name becomes the element name. For example, port 8080 yields
                    // <port>8080</port> inside the Connector.
                    Element _attribute = DocumentHelper.createElement(attribute.getName());
                    _attribute.addText(attribute.getValue().toString());
                    _connector.add(_attribute);
                }
            }
        }
        return config;
    }

    private AttributeList retrieveConnectorProperties(MBeanServer mBeanServer, String connectorName) throws Exception {
        String[] attributes = new String[] { "port", "scheme", "protocol", "secure" };
        return mBeanServer.getAttributes(new ObjectName(connectorName), attributes);
    }

    private ObjectName[] retrieveConnectorNames(MBeanServer mBeanServer, String serviceName) throws Exception {
        Object value = mBeanServer.getAttribute(new ObjectName(serviceName), "connectorNames");

        // The attribute value is cast to ObjectName[]; any other type throws ClassCastException.
        ObjectName[] connectors = (ObjectName[]) value;

        // An empty connector list throws IllegalStateException and aborts the whole report, so no
        // Service is emitted without connectors.
        if (connectors.length == 0) {
            throw new IllegalStateException("No service declared for this Tomcat instance");
        }

        return connectors;
    }

    private ObjectName[] retrieveServiceNames(MBeanServer mBeanServer) throws Exception {
        Object value = mBeanServer.getAttribute(new ObjectName("Catalina:type=Server"), "serviceNames");

        ObjectName[] services = (ObjectName[]) value;

        // Zero services also throws, so a successful result always holds at least one Service, and
        // each Service holds at least one Connector.
        if (services.length == 0) {
            throw new IllegalStateException("No service declared for this Tomcat instance");
        }

        return services;
    }

}
