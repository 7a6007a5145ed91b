package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.configuration.ui.TreeNodeProcessor;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

/**
 * This is a factory for {@link I_WorkflowSelector} instances.
 */
public class WorkflowSelectorFactory {

	/**
	 * 
	 * @param workflowTypes
	 * @return {@link I_WorkflowSelector} that selects all workflows, which have one of the specified types 
	 */
	public static I_WorkflowSelector onlyOfType(final String... workflowTypes) {
		return new I_WorkflowSelector() {
			public boolean accepts(I_Workflow workflow) {
				// Which types count as matching is decided by isOfType.
				return workflow.isOfType(workflowTypes);
			}
		};

	}
	
	/**
	 * 
	 * @param workflowTypes
	 * @return {@link I_WorkflowSelector} that selects all workflows, which have none of the specified types 
	 */
	public static I_WorkflowSelector notOfType(final String... workflowTypes) {
		return new I_WorkflowSelector() {
			public boolean accepts(I_Workflow workflow) {
				return !workflow.isOfType(workflowTypes);
			}
		};

	}

	/**
	 * @param moduleName
	 * @return {@link I_WorkflowSelector} that selects all technical workflows, which contain a technical module with the specified name
	 */
	public static I_WorkflowSelector containsTechnicalModule(final String moduleName) {
		// Both the workflow type and the module type are fixed to "technical".
		return WorkflowSelectorFactory.containsModule(new String[] { "technical" }, moduleName, new String[] { "technical" });
	}
	
	/**
	 * @param moduleName
	 * @return {@link I_WorkflowSelector} that selects all workflows of one of the given workflow types, which contain a module with the given name and one of the given module types.
	 */
	public static I_WorkflowSelector containsModule(final String[] workflowTypes, final String moduleName, final String[] moduleTypes) {
		return new I_WorkflowSelector() {
			public boolean accepts(I_Workflow workflow) {
				// The workflow type is tested first, so modules are only searched in workflows of
				// a matching type.
				return workflow.isOfType(workflowTypes) && workflow.containsModuleByNameAndTypes(moduleName, moduleTypes);
			}
		};
	}
	
	/**
	 * @param reportId
	 * @return {@link I_WorkflowSelector} that selects all bpd-workflows, which contain modules with links to the specified report
	 */
	public static I_WorkflowSelector containsLinksToReport(final String reportId) {
		return new I_WorkflowSelector() {
			public boolean accepts(I_Workflow workflow) {
				// Only "bpd" workflows are considered. Workflows of other types are rejected even
				// if their modules link to the report.
				return workflow.isOfType("bpd") && !workflow.getModules(ModuleSelectorFactory.onlyModulesWithLinksToReport(reportId)).isEmpty();
			}
		};
	}
	
	/**
	 * 
	 * @param workflowName
	 * @return {@link TreeNodeProcessor} that is accepts a {@link WorkflowTreeNode}, which represents a workflow that has the specified workflowName
	 */
	public static TreeNodeProcessor<WorkflowTreeNode> findNodeByWorkflowNameProcessor(final String workflowName) {
		
		return new TreeNodeProcessor<WorkflowTreeNode>() {
			@Override
			public boolean accepts(WorkflowTreeNode workflowTreeNode) {
				// isWorkflow is tested first, so getWorkflow is only called on workflow nodes. A
				// null workflowName never matches.
				return workflowTreeNode.isWorkflow() && workflowTreeNode.getWorkflow().getName().equalsIgnoreCase(workflowName); 
			}
		};
	}
	
	/**
	 * 
	 * @param workflowOrFolderName
	 * @return {@link TreeNodeProcessor} that is accepts a {@link WorkflowTreeNode}, which represents a workflow that has the specified workflowName, or a folder tree node, which has the specified name
	 */
	public static TreeNodeProcessor<WorkflowTreeNode> findNodeByWorkflowOrFolderNameProcessor(final String workflowOrFolderName) {
		
		return new TreeNodeProcessor<WorkflowTreeNode>() {
			@Override
			public boolean accepts(WorkflowTreeNode workflowTreeNode) {
				if (workflowTreeNode.isWorkflow() && workflowTreeNode.getWorkflow().getName().equalsIgnoreCase(workflowOrFolderName)) {
					return true;
				}
				// Reached for every node that did not match by workflow name, workflow nodes
				// included, so a workflow node whose folder name matches is also accepted.
				// getFolderName must not return null.
				return workflowTreeNode.getFolderName().equalsIgnoreCase(workflowOrFolderName);
			}
		};
	}
	
	/**
	 * 
	 * @param variableName
	 * @return {@link TreeNodeProcessor} that is accepts a {@link WorkflowTreeNode}, which represents a workflow that contains a specific variable by its name
	 */
	public static TreeNodeProcessor<WorkflowTreeNode> findNodeByVariableNameProcessor(final String variableName) {
		
		return new TreeNodeProcessor<WorkflowTreeNode>() {
			@Override
			public boolean accepts(WorkflowTreeNode workflowTreeNode) {
				if (workflowTreeNode.isWorkflow()) {
					VariableDefinitions variables = workflowTreeNode.getWorkflow().getVariableDefinitions();
					// The workflow's variable definitions are assumed non-null here.
					if (variables.containsVariableDefinition(variableName)) {
						return true;
					}
				}
				return false;
			}
		};
	}
	
	/**
	 * 
	 * @param uid
	 * @return {@link TreeNodeProcessor} that is accepts a {@link WorkflowTreeNode}, which represents a workflow that has the specified uid
	 */
	public static TreeNodeProcessor<WorkflowTreeNode> findNodeByWorkflowUIDProcessor(final WorkflowUID uid) {
		
		return new TreeNodeProcessor<WorkflowTreeNode>() {
			@Override
			public boolean accepts(WorkflowTreeNode workflowTreeNode) {
				// The node's UID must not be null. It is compared with equals.
				return workflowTreeNode.isWorkflow() && workflowTreeNode.getWorkflow().getUId().equals(uid); 
			}
		};
	}

        /**
         *
         * @return {@link TreeNodeProcessor} that is accepts a {@link WorkflowTreeNode}, which matches the specified user, user group, folder type and folder name
         */
        public static TreeNodeProcessor<WorkflowTreeNode> findNodeByBaseData(final String user, final String userGroup, final String folderType, final String folderName) {

                return new TreeNodeProcessor<WorkflowTreeNode>() {
                        @Override
                        public boolean accepts(WorkflowTreeNode workflowTreeNode) {
                                // The matching rules live in equalsTo.
                                return workflowTreeNode.equalsTo(user, userGroup, folderType, folderName);
                        }
                };
        }
}
