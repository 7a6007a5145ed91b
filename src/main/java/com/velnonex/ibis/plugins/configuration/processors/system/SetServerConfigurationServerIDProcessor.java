package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISController;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class sets the server id of the server.
 */
public class SetServerConfigurationServerIDProcessor extends AbstractISConfigurationProcessor {

    /**
     * Constant that keeps the operation name setServerID
     */
    public static final String OPERATION_SET_SERVER_INFORMATION_SERVER_ID = "setServerID";

    /**
     * Default constructor
     */
    public SetServerConfigurationServerIDProcessor() {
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

        String objectId = getObjectID();

        // A missing or empty ID does nothing and reports no error. A whitespace-only ID is not
        // empty and is still written.
        if (StringUtils.isNotEmpty(objectId)) {
            // The ServerID setting is stored as a fragment under the generic IBISProperty name.
            String propertyName = "IBISProperty";
            String xml = getServerIDPropertyAsXmlString(objectId);
            IBISController.getInstance().setIBISProperty(null, getLoginUserName(), propertyName, xml);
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
        return OPERATION_SET_SERVER_INFORMATION_SERVER_ID;
    }

    private String getServerIDPropertyAsXmlString(String objectId) {
        // The ID is escaped so markup in it cannot break the fragment. For example, "a<b" becomes
        // "a&lt;b". Characters not allowed in XML 1.0 are dropped.
        return "<Property name='ServerID'>" + StringEscapeUtils.escapeXml10(objectId) + "</Property>";
    }

    String getObjectID() {
        return getTextFromChildElement("ID");
    }
}
