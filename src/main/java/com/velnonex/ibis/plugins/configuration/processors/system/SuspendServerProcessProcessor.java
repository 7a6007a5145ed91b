/*
 * Suspends a server process. It reads the process ID from the ProcessId child element and asks the
 * server to modify that object, using the type returned by getObjectType.
 * ResumeServerProcessProcessor overrides getObjectType and getOperationName to reuse this same
 * flow for resuming.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Suspends a server process
 */
public class SuspendServerProcessProcessor extends AbstractISConfigurationProcessor {

    public final static String OPERATION_SUSPEND_PROCESS = "suspendProcess";

    /**
     * Default constructor
     */
    public SuspendServerProcessProcessor() {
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
        // The type comes from the overridable method and not a constant, so a subclass can change
        // the requested action without changing doProcess.
        String objectType = getObjectType();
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
        return OPERATION_SUSPEND_PROCESS;
    }

    /**
     * Protected so subclasses can swap the action name. getProcessId stays shared, so every
     * subclass reads the same ProcessId element.
     */
    protected String getObjectType() {
        return "suspendProcessById";
    }

    String getProcessId() {
        return getTextFromChildElement("ProcessId");
    }
}
