package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Modify an error process on the server so it can be retried. The error process
 * is identified by its ID.
 */
public class RetryServerErrorProcessProcessor extends AbstractISConfigurationProcessor {

    public final static String OPERATION_RETRY_ERROR_PROCESS = "retryErrorProcess";

    /**
     * Default constructor
     */
    public RetryServerErrorProcessProcessor() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.
     * AbstractISConfigurationProcessor#doProcess()
     */
    @Override
    protected void doProcess() throws VelnonexException {
        String processId = getProcessId();
        String objectType = getObjectType();
        // The object type alone says what to do with the process; both trailing arguments are
        // always empty strings here.
        modifyObjectOnServer(processId, objectType, "", "");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.velnonex.ibis.plugins.configuration.processors.
     * AbstractISConfigurationProcessor#getOperationName()
     */
    @Override
    protected String getOperationName() {
        return OPERATION_RETRY_ERROR_PROCESS;
    }

    /**
     * Protected so a subclass can send a different server action while keeping the same ProcessId
     * lookup.
     */
    protected String getObjectType() {
        return "retryErrorProcessById";
    }

    /**
     * Text of the ProcessId child element; it is passed on unchecked, so an empty ID still reaches
     * the server.
     */
    String getProcessId() {
        return getTextFromChildElement("ProcessId");
    }

}
