/*
 * Lists the workflows that use the module named in the request. The workflow engine is asked for
 * every workflow containing that module, and the result becomes a WorkflowsForModule element that
 * is added to the response. The element gets one Workflow child, with workflow name and module id,
 * per module entry that matches the name. A workflow that includes the module twice therefore
 * yields two children with different module ids.
 */
package com.velnonex.ibis.plugins.configuration.processors.modules;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;

import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetWorkflowsForModuleProcessor extends AbstractISConfigurationProcessor {
	

	/** Type of the operation performed by this processor. */
	public static final String OPERATION_GET_WORKFLOWS_FOR_MODULE = "getWorkflowsForModule";


	/** {@inheritDoc} */
	@Override
	protected void doProcess() throws Exception {
		
		String moduleName = getModuleName();
		Vector<WorkflowData> workflows =
				IBISController.getInstance().getWorkflowEngine().getAllWorkflowsWithOneModule( moduleName );			
		Element workflowsForModuleElement = createWorkflowsForModuleElement( moduleName, workflows );			
		getResponse().addResponseContent( workflowsForModuleElement );
	}


	/** {@inheritDoc} */
	@Override
	protected String getOperationName() {
		return OPERATION_GET_WORKFLOWS_FOR_MODULE;
	}
	
	private Element createWorkflowsForModuleElement( String moduleName, Vector<WorkflowData> workflows ) {
		
		Element workflowsForModule =
				DocumentHelper.createElement( "WorkflowsForModule" );		
		// The requested name is echoed so the caller can tell which module the list belongs to,
		// including when no workflow matched and the element has no children.
		workflowsForModule.addAttribute( "moduleName", moduleName );		
		
		for( WorkflowData workflow : workflows ) {
			for( WorkflowModuleData module : workflow.getModuleList() ) {
				// The match uses case-sensitive equals, so a module entry named "orders" is not
				// listed for a request for "Orders".
				if( module.getModuleName().equals( moduleName ) ) {
					// The module id is taken from the individual entry, which distinguishes
					// several uses of the same module inside one workflow.
					Element workflowElement = createWorkflowElement( workflow.getWorkflowName(), module.getModuleId() );
					workflowsForModule.add( workflowElement );
				}
			}
		}
		
		return workflowsForModule;
	}
	
	private Element createWorkflowElement( String workflowName, String moduleId ) {
		
		Element workflowElement = DocumentHelper.createElement( "Workflow" );
		workflowElement.addAttribute( "name", workflowName );
		workflowElement.addAttribute( "moduleId", moduleId );
		
		return workflowElement;
	}

	
	/**
	 * Returns the module name from the request.
	 *
	 * @return the module name.
	 */
	String getModuleName() {
		return getTextFromChildElement( "ModuleName" );
	}
	
}
