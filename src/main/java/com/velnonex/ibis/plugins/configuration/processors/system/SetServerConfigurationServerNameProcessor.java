package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISController;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class sets the server name of the server.
 */
public class SetServerConfigurationServerNameProcessor extends AbstractISConfigurationProcessor {

    /**
     * Constant that keeps the operation name setServerName
     */
    public static final String OPERATION_SET_SERVER_INFORMATION_SERVER_NAME = "setServerName";

    /**
     * Default constructor
     */
    public SetServerConfigurationServerNameProcessor() {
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

        String objectName = getObjectName();

        // A missing or empty name does nothing and reports no error. A whitespace-only name is not
        // empty and is still written.
        if (StringUtils.isNotEmpty(objectName)) {
            String xml = getServerNamePropertyAsXmlString(objectName);
            // The ServerName setting is stored as a fragment under the generic IBISProperty name.
            String propertyName = "IBISProperty";
            IBISController.getInstance().setIBISProperty(null, this.getLoginUserName(), propertyName, xml);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.
     * AbstractISConfigurationProcessor#getOperationName()
     */
    @Override
    protected String getOperationName() {
        return OPERATION_SET_SERVER_INFORMATION_SERVER_NAME;
    }

    private String getServerNamePropertyAsXmlString(String objectName) {
        // The name is escaped so markup in it cannot break the fragment. For example, "A&B"
        // becomes "A&amp;B". Characters not allowed in XML 1.0 are dropped.
        return "<Property name='ServerName'>" + StringEscapeUtils.escapeXml10(objectName) + "</Property>";
    }

    String getObjectName() {
        return getTextFromChildElement("Name");
    }

}
