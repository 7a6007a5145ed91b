/*
 * Plugin that passes its input messages to a module of another workflow through the local workflow
 * engine and writes that module's result back as its own output. execute reads the target workflow
 * id, name, module id and test flag from the second property stream, removes them, and forwards
 * the remaining system properties into IBISController.convertMessage. While that call runs, the
 * executor thread's same-thread flag is forced on, and it is restored afterwards. The static
 * helpers decide whether variable filtering applies, using either the linked workflow's
 * definitions or a module property.
 */
package com.velnonex.ibis.plugins.workflowconnector;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISPluginExecutorThread;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.io.InputStream;
import java.io.OutputStream;

public class WorkflowConnector implements I_IBISPluginInterface
{
	private static final IBISTracer Tracer = IBISTracer.getTracer( WorkflowConnector.class );
	
    public static final String PROPERTYNAME_USE_VARIABLE_FILTERING = "useVariableFiltering";
    public static final String PROPERTYNAME_INPUT_VARIABLES_MAP = "InputVariablesMap";
    public static final String PROPERTYNAME_OUTPUT_VARIABLES_MAP = "OutputVariablesMap";
    public static final String PROPERTYNAME_USE_WFC_INPUT_MESSAGE_IN_ERROR_BRANCH = "UseWFCInputMessageInErrorBranch"; 
    public static final String PROPERTY_NAME_SYNCHNOUS_MODE = "SynchronousMode";
    public static final String VAR_NAME_HIDDEN_SECTIONID_CURRENT = "_hidden.ISWFConnector.SectionID.current";
    public static final String VAR_NAME_HIDDEN_SECTIONID_CHILD = "_hidden.ISWFConnector.SectionID.child";
    
    
    
    /**
     * Reads the target workflow and module from the system properties, runs the target
     * module through the controller and writes the result and the system properties back.
     */
    @Override
    public void execute( InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages ) throws VelnonexException {
    	// Index 1 of the property streams holds the workflow system properties, and index 0 is
    	// never read, so propertyMessages needs at least two entries.
    	IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler(propertyMessages[1]);
    	
    	if (Tracer.isDebugEnabled()) Tracer.debug("execute: start WorkflowConnector");
    	
    	// Without a workflow id the whole call is skipped, and nothing is written to either output
    	// stream.
    	String workflowId = workflowSystemProperties.getProperty("ISWFConnector@@@WorkflowId");
    	if (workflowId != null) {
    		String otherWorkflowName = workflowSystemProperties.getProperty("ISWFConnector@@@WorkflowName");
    		String otherModuleId = workflowSystemProperties.getProperty("ISWFConnector@@@ModuleId");
    		boolean testWorkflowMode = workflowSystemProperties.getBoolProperty("ISWFConnector@@@IsTestMode");
    		// When the hidden flag is absent this defaults to false, while the test-mode flag
    		// above uses the handler's one-argument lookup.
    		boolean isCreateModuleRunId = workflowSystemProperties.getBoolProperty("_hidden.ISCreateModuleRunId", false);
    		
    		// The connector's routing keys are removed before the handler is forwarded, so they
    		// are not passed to the target module and are not saved back to the output property
    		// stream.
    		workflowSystemProperties.removeProperty("ISWFConnector@@@WorkflowId");
    		workflowSystemProperties.removeProperty("ISWFConnector@@@WorkflowName");
    		workflowSystemProperties.removeProperty("ISWFConnector@@@ModuleId");
    		workflowSystemProperties.removeProperty("ISWFConnector@@@IsTestMode");
    		
    		if (Tracer.isDebugEnabled()) Tracer.debug("execute: otherWorkflowName="+otherWorkflowName+", otherModuleId="+otherModuleId+", workflowId="+workflowId);
    		
			//get the plugin data from the local workflow engine ...
			WorkflowModuleData otherModuleData = IBISController.getInstance().getWorkflowEngine().getModuleDataForWorkflowAndModuleId(otherWorkflowName, otherModuleId, false, null);
			
			byte[] resultByteArray = null;
		   	// On a plugin executor thread, the current same-thread flag is remembered and forced
		   	// to true for the nested conversion. The finally block restores the remembered value
		   	// even if convertMessage throws.
		   	Thread t = Thread.currentThread();
            boolean runInTheSameThread = false;
		   	if (t instanceof IBISPluginExecutorThread) {
                runInTheSameThread = ((IBISPluginExecutorThread) t).isRunInTheSameThread();
                ((IBISPluginExecutorThread) t).setRunInTheSameThread(true);
            }
		   	try {
		   		boolean isSynchronousWFCommunicationMode = true;
		   		
		   		// This is an empty string unless the hidden create flag was true, in which case it
		   		// is a fresh 10-character random alphanumeric id.
		   		String moduleRunId = getModuleRunId(isCreateModuleRunId);
		   		
		   		// The target module receives this plugin's input messages and the reduced system
		   		// properties, and the returned bytes become this plugin's output.
		   		resultByteArray = IBISController.getInstance().convertMessage(	"",	otherWorkflowName, otherModuleData, true, inputMessages, null, 			
                                                                        workflowId, testWorkflowMode, workflowSystemProperties, 
																		isSynchronousWFCommunicationMode, "", moduleRunId );
			} finally {
				if (t instanceof IBISPluginExecutorThread) {
					((IBISPluginExecutorThread) t).setRunInTheSameThread(runInTheSameThread);
				}
			    // These writes sit in finally, so they run even when conversion fails. The result
			    // is written only if bytes came back and output slot 0 exists.
			    if (resultByteArray != null && outputMessages[0] != null) {
			        IBISFileHandler.writeBytesToStream(outputMessages[0], resultByteArray);
			    }
                // Saving after the call writes whatever the handler holds at that point, including
                // the removals above.
                if (propertyOutputMessages[1] != null) {
                    workflowSystemProperties.save( propertyOutputMessages[1] );
                }
			}
    	} else {
    		if (Tracer.isDebugEnabled()) Tracer.debug("execute: workflowId == null");
    	}
    	if (Tracer.isDebugEnabled()) Tracer.debug("execute: end WorkflowConnector");
    }

    
    /**
     * Filtering is forced on when the linked workflow's definitions require it, and otherwise the
     * module's useVariableFiltering property decides. linkedWorkflowVarDefs must not be null
     * because it is dereferenced first.
     */
    public static boolean isVariableFilteringToBeUsed(IBISPropertyHandler wfModuleProperties, WorkflowVariableDefinitions linkedWorkflowVarDefs) {
        if (linkedWorkflowVarDefs.isRequireVariableFiltering()) {
            return true;
        } else {
            return isUseVariableFilteringPropertySet(wfModuleProperties);
        }
    }
    /**
     * Same rule as the overload above, for module properties held as a MapProperty.
     */
    public static boolean isVariableFilteringToBeUsed(MapProperty wfModuleProperties, WorkflowVariableDefinitions linkedWorkflowVarDefs) {
        if (linkedWorkflowVarDefs.isRequireVariableFiltering()) {
            return true;
        } else {
            return isUseVariableFilteringPropertySet(wfModuleProperties);
        }
    }
    /**
     * A null or empty handler yields false, so filtering stays off unless the property is set to
     * true.
     */
    public static boolean isUseVariableFilteringPropertySet(IBISPropertyHandler wfModuleProperties) {
        if (wfModuleProperties != null && !wfModuleProperties.isEmpty()) {
            return wfModuleProperties.getBoolProperty(PROPERTYNAME_USE_VARIABLE_FILTERING, false);
        } else {
            return false;
        }
    }
    /**
     * A missing entry also yields false, and otherwise the entry's own boolean value decides.
     */
    public static boolean isUseVariableFilteringPropertySet(MapProperty wfModuleProperties) {
        if (wfModuleProperties != null && !wfModuleProperties.isEmpty()) {
            IBISProperty property = wfModuleProperties.get(PROPERTYNAME_USE_VARIABLE_FILTERING);
            return property != null && property.booleanValue();
        } else {
            return false;
        }
    }

    private String getModuleRunId(boolean isCreateModuleRunId) {
    
        if (isCreateModuleRunId) {
            return StringUtil.getRandomAlphaNumericString(10);
        } else {
            return "";
        }
    }
    
}
