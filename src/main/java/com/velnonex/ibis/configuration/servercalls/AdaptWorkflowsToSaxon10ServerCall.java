/*
 * Builds a modify-object request asking the server to adapt workflows. The payload is a "Source"
 * XML document holding one "Workflow" element per workflow node, and each folder node is expanded
 * into its direct children. The object name is empty and the type carries the client UID.
 * getNewObjectName is inherited, so it is null. The XML is rebuilt from the tree nodes each time
 * doSend asks for it.
 */
package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;

import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Creates and sends server requests for modifying server side available
 * Workflow for given {@link WorkflowTreeNode}s.
 */
public class AdaptWorkflowsToSaxon10ServerCall extends ModifyObjectServerCall {

    /**
     * Holds the caller's list itself, not a copy, so changes made to that list before sending show
     * up in the XML.
     */
    private final List<WorkflowTreeNode> workflowTreeNodes;

    /**
     * Constructs a new <code>AdaptWorkflowsToSaxon10ServerCall</code> object for the
     * given set of workflow tree nodes.
     * 
     * @param workflowTreeNodes - the workflowTreeNodes to set
     */
    public AdaptWorkflowsToSaxon10ServerCall(List<WorkflowTreeNode> workflowTreeNodes) {
        this.workflowTreeNodes = workflowTreeNodes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getObjectName() {
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getObjectType() {
        return "adapt_wf_saxon10###" + CurrentUser.getClientUID(); 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDataAsXmlString() {
        final Element moveElement = DocumentHelper.createElement("Source");
        for (final WorkflowTreeNode node : this.workflowTreeNodes) {
            // A node with a workflow yields one element. A node without one is treated as a
            // folder, and only its immediate children are read, so a folder with two workflow
            // children yields two Workflow elements and deeper descendants are not visited.
            if (node.getWorkflow() != null) {
                final Element workflowElement = moveElement.addElement("Workflow");
                workflowElement.addAttribute("uid", node.getWorkflow().getUId().toString());
                workflowElement.addAttribute("name", node.getWorkflow().getName());
                this.addWorkflowTreeNodeInformation(workflowElement, node);
            } else {
                // A folder node: adapt all workflows it directly contains.
                Iterator iter = node.children().asIterator();
                while(iter.hasNext()) {
                    final Element workflowElement = moveElement.addElement("Workflow");
                    // Each child is cast to WorkflowTreeNode and its getWorkflow() is dereferenced
                    // directly, so every direct child must hold a workflow.
                    WorkflowTreeNode node1 = (WorkflowTreeNode)iter.next();
                    workflowElement.addAttribute("uid", node1.getWorkflow().getUId().toString());
                    workflowElement.addAttribute("name", node1.getWorkflow().getName());
                    this.addWorkflowTreeNodeInformation(workflowElement, node1);
                }
            }
        }
        return moveElement.asXML();
    }

    private void addWorkflowTreeNodeInformation(Element rootElement, WorkflowTreeNode node) {
        rootElement.addAttribute("user", node.getUser());
        rootElement.addAttribute("userGroup", node.getUserGroup());
        // Root user or user-group folders get only user and userGroup. Other nodes add type, and
        // folder is added only when the node is not a workflow type folder.
        if (!node.isRootUserOrUsergroupFolder()) {
            if (!node.isWorkflowTypeFolder()) {
                rootElement.addAttribute("folder", node.getFolderName());
            }
            rootElement.addAttribute("type", node.getFolderType());
        }
    }
}
