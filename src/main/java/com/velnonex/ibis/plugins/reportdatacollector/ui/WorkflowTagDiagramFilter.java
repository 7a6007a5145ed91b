/*
 * Implements TreeFilter for the workflow tree. The constructor fetches, once, the names of the
 * workflows that carry a given tag for a user or group, and accepts then checks each node against
 * that list. Folder nodes are judged by looking one or two levels down for a tagged workflow, and
 * workflow nodes by their own name. An unset tag name turns the filter off.
 */
package com.velnonex.ibis.plugins.reportdatacollector.ui;

import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Accepts only workflows carrying the selected tag and the folders containing them.
 * Workflow versions are never accepted.
 */
public class WorkflowTagDiagramFilter implements TreeFilter
{
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(WorkflowTagDiagramFilter.class);
	
		private String myTagNameToFilter = null;
		/**
		 * Holds the workflow names returned for the tag. Matching is by name only, so any workflow
		 * with a listed name passes wherever it sits.
		 */
		private List<String> myTaggedWorkflows;
		
		/**
		 * 
		 * @param tagName name of tag to filter by
		 * @param userOrGroup user or group owning the tag
		 * @param workflowTree workflow tree
		 */
		public WorkflowTagDiagramFilter(String tagName, String userOrGroup, ServerWorkflowTree workflowTree){
			this.myTagNameToFilter = tagName;
			this.myTaggedWorkflows = new Vector<String>();
			Tracer.debug("userOrGroup = " + userOrGroup + ", myTagFilterName = " + myTagNameToFilter);
			
			// If the lookup throws, the error is logged and the empty Vector stays. With a set
			// tag, only root folders are then accepted.
			try {
				this.myTaggedWorkflows = VersioningClient.getWorkflowsByTag(userOrGroup,myTagNameToFilter);
			} catch (VelnonexException e) {
				Tracer.error(e);
			}
		}

		@Override
		public boolean accepts(DefaultMutableTreeNode treeNode) {
			
			if(!StringUtil.isSet(myTagNameToFilter)){
				return true;
			}
			
			boolean rv = false;
			
			if(treeNode instanceof WorkflowTreeNode){
				WorkflowTreeNode workflowTreeNode = (WorkflowTreeNode) treeNode;
				
				// Root user or group folders are accepted without checking their contents.
				if(workflowTreeNode.isRootUserOrUsergroupFolder()){
					rv = true;
					
				} else if(workflowTreeNode.isWorkflowTypeFolder()){
					
					// A type folder passes if any group folder directly under it holds a tagged
					// workflow as a direct child; deeper nesting is not searched.
					if(workflowTreeNode.getChildCount() > 0){
						for(int i = 0; i < workflowTreeNode.getChildCount(); i++){
							
							if(workflowTreeNode.getChildAt(i) instanceof WorkflowGroupTreeNode){
								rv = treeNodeContainsTagInWorkflowTypeNode((WorkflowGroupTreeNode) workflowTreeNode.getChildAt(i));
								if(rv){
									return true;
								}
							}
						}
					}
					
				} else if(workflowTreeNode.isWorkflowGroupFolder()){
					
					// A group folder passes only if one of its direct children is a tagged
					// workflow.
					if(workflowTreeNode.getChildCount() > 0){
						for(int i = 0; i < workflowTreeNode.getChildCount(); i++){
							
							if(workflowTreeNode.getChildAt(i) instanceof ServerWorkflowTreeNode){
								rv = serverTreeNodeContainsTag((ServerWorkflowTreeNode) workflowTreeNode.getChildAt(i));
								
								if(rv){
									return true;
								}
							}
						}
					}
					
				} else if(workflowTreeNode.isWorkflow()){
					rv = serverTreeNodeContainsTag((ServerWorkflowTreeNode) workflowTreeNode);
					
					if(rv){
						return rv;
					}
				} else if(workflowTreeNode.isWorkflowVersion()){
					// workflow versions are never accepted
					return false;
				}
			}
				
			// This is reached with false for nodes that are not WorkflowTreeNode instances and for
			// folders without a match.
			return rv;
		}
		
		private boolean treeNodeContainsTagInWorkflowTypeNode(WorkflowGroupTreeNode treeNode){
			boolean rv = false;
			if(treeNode.getChildCount() > 0){
				for(int i = 0; i < treeNode.getChildCount(); i++){	
					if(treeNode.getChildAt(i) instanceof ServerWorkflowTreeNode){
						rv = serverTreeNodeContainsTag((ServerWorkflowTreeNode) treeNode.getChildAt(i));
						if(rv){
							return rv;
						}
					}
				}
			}
			
			return rv;
		}
		
		private boolean serverTreeNodeContainsTag(ServerWorkflowTreeNode treeNode){
			boolean rv = false;
			// The isWorkflow test runs first, so getWorkflow is only called on workflow nodes.
			if(treeNode.isWorkflow() && myTaggedWorkflows.contains(treeNode.getWorkflow().getName())){
				rv = true;
			}
			return rv;
		}

}
