/*
 * Builds a modify-object request that moves workflows to a target location. The target's location
 * goes out as a "Target" XML element in the new-object-name slot, and the moved workflows go out
 * as a "Source" document in the data slot. ModifyObjectServerCall.doSend evaluates name, type, new
 * name and data in that order and rebuilds both XML strings from the tree nodes on every send.
 */
package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Creates and sends server requests for moving server side available
 * Workflow for given {@link WorkflowTreeNode}s.
 */
public class MoveDiagramsServerCall extends ModifyObjectServerCall {

    /**
     * Only its location attributes are sent; no uid or name is written for the target.
     */
    private final WorkflowTreeNode targetTreeNode;
    /**
     * Held by reference, not copied.
     */
    private final List<WorkflowTreeNode> nodesToMove;

    /**
     * Constructs a new <code>MoveDiagramsServerCall</code> object for the
     * given set of workflow tree nodes.
     * 
     * @param targetTreeNode - the targetNode to set 
     * @param nodesToMove - The nodes which are to be moved.
     */
    public MoveDiagramsServerCall(WorkflowTreeNode targetTreeNode, List<WorkflowTreeNode> nodesToMove) {
        this.targetTreeNode = targetTreeNode;
        this.nodesToMove = nodesToMove;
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
        return "workflows_move###" + CurrentUser.getClientUID(); 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getNewObjectName() {
        // The XML goes into the new-object-name argument rather than a plain name, so the server
        // gets the destination in structured form.
        final Element targetElement = DocumentHelper.createElement("Target");
        this.addWorkflowTreeNodeInformation(targetElement, this.targetTreeNode);
        return targetElement.asXML();
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDataAsXmlString() {
        final Element moveElement = DocumentHelper.createElement("Source");
        // There is no folder branch here, unlike the adapt call, so every node to move must hold a
        // workflow for getUId() and getName() to be read.
        for (final WorkflowTreeNode node : this.nodesToMove) {
            final Element workflowElement = moveElement.addElement("Workflow");
            workflowElement.addAttribute("uid", node.getWorkflow().getUId().toString());
            workflowElement.addAttribute("name", node.getWorkflow().getName());
            this.addWorkflowTreeNodeInformation(workflowElement, node);
        }
        return moveElement.asXML();
    }

    
    private void addWorkflowTreeNodeInformation(Element rootElement, WorkflowTreeNode node) {
        rootElement.addAttribute("user", node.getUser());
        rootElement.addAttribute("userGroup", node.getUserGroup());
        // For example, a workflow type folder gets user, userGroup and type but no folder, while a
        // root user folder gets only user and userGroup.
        if (!node.isRootUserOrUsergroupFolder()) {
            if (!node.isWorkflowTypeFolder()) {
                rootElement.addAttribute("folder", node.getFolderName());
            }
            rootElement.addAttribute("type", node.getFolderType());
        }
    }
}
