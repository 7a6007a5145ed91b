/*
 * Deletes a task on the server through deleteObjectOnServer, using the ProcessId and FileName
 * elements of the request to identify it.
 */
package com.velnonex.ibis.plugins.configuration.processors.tasks;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.VelnonexException;

public class DeleteTaskProcessor extends AbstractISConfigurationProcessor {

    public static final String OPERATION_DELETE_TASK = "deleteTask";

    @Override
	protected void doProcess() throws Exception {
    	String processId = getProcessID();
    	String fileName = getFileName();
    	deleteTask(processId, fileName);
	}

    @Override
    protected String getOperationName() {
	    return OPERATION_DELETE_TASK;
    }

	private void deleteTask(String processId, String fileName) throws VelnonexException {
	    // Both values are joined with the @@@ separator, for example process 42 and file form.xml
	    // give 42@@@form.xml. The operation name doubles as the object type.
	    String objectName = processId + "@@@" + fileName;
	    String objectType = OPERATION_DELETE_TASK;
		deleteObjectOnServer(objectName, objectType);
    }

	String getProcessID() {
	    return getTextFromChildElement("ProcessId");
    }

	String getFileName() {
	    return getTextFromChildElement("FileName");
    }
}
