package com.velnonex.ibis.utils.workflow.io;

import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

/**
 * Changes the type of sdVelnonexRS modules in system diagrams to sdVelnonexIS.
 * 
 *
 */
public class SystemDiagramMigrator {

	/**
	 * Modules of this type get only their type changed. Their other data stays the same.
	 */
	public static final String TYPE_SD_INUBITRS = "sdVelnonexRS";
	
	/**
	 * 
	 * @param workflows
	 */
	public static void migrate(I_Workflows workflows) {

		// A null workflows argument is a no-op.
		if (workflows != null) {
			//retrieve workflows of type system diagrams
			for (I_Workflow workflow : workflows.getWorkflows(
					WorkflowSelectorFactory.onlyOfType("systemdiagram"))) {
			
				for (I_WorkflowModule oldVelnonexRS : workflow.getModules(ModuleSelectorFactory.onlyOfType(TYPE_SD_INUBITRS))) {
				    oldVelnonexRS.setType("sdVelnonexIS");
				}
				
			}
			
		}
		
	}




}
