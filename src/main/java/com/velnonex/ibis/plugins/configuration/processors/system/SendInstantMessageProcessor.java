/*
 * Sends an instant message in two steps. It reads the Recipient, Subject, Message and Popup child
 * elements and copies the non-blank ones into an IBISPropertyHandler, then creates an
 * ISMessageUser object on the server whose data is that handler serialized to a string. doProcess
 * builds the handler first and submits it afterwards.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;

/**
 * This class sends an instant message to another user.
 */
public class SendInstantMessageProcessor extends AbstractISConfigurationProcessor {

    /**
     * Constant that keeps the operation name sendInstantMessage
     */
    public static final String OPERATION_SEND_INSTANT_MESSAGE = "sendInstantMessage";

    /**
     * Default constructor.
     */
    public SendInstantMessageProcessor() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.
     * AbstractISConfigurationProcessor#doProcess()
     */
    @Override
    protected void doProcess() throws Exception {
        IBISPropertyHandler handler = getPropertyHandler();
        sendInstantMessage(handler);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.
     * AbstractISConfigurationProcessor#getOperationName()
     */
    @Override
    protected String getOperationName() {
        return OPERATION_SEND_INSTANT_MESSAGE;
    }

    private void sendInstantMessage(IBISPropertyHandler handler) throws VelnonexException {
        String objectName = "";
        String objectType = "ISMessageUser";
        // The serialized properties are the whole payload, and the object name passed to
        // createObjectOnServer is empty.
        String dataXmlString = handler.saveToString();
        createObjectOnServer(objectName, objectType, dataXmlString);
    }

    private IBISPropertyHandler getPropertyHandler() {
        IBISPropertyHandler handler = new IBISPropertyHandler();

        // The request element Recipient is stored under the property key To. The other three keys
        // match their element names.
        setProperty(handler, "To", getRecipient());
        setProperty(handler, "Subject", getSubject());
        setProperty(handler, "Message", getMessage());
        setProperty(handler, "Popup", getPopup());

        return handler;
    }

    private void setProperty(IBISPropertyHandler handler, String propertyName, String propertyValue) {
        // Null, empty and whitespace-only values are skipped. For example, a Popup of "  " leaves
        // no Popup property at all instead of setting a blank one.
        if (StringUtils.isNotBlank(propertyValue)) {
            handler.setProperty(propertyName, propertyValue);
        }
    }

    String getRecipient() {
        return getTextFromChildElement("Recipient");
    }

    String getSubject() {
        return getTextFromChildElement("Subject");
    }

    String getMessage() {
        return getTextFromChildElement("Message");
    }

    String getPopup() {
        return getTextFromChildElement("Popup");
    }
}
