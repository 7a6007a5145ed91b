package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Creates and sends server requests for moving server side available
 * Workflow groups for given {@link WorkflowTreeNode}s.
 */
public class MoveDiagramGroupsServerCall extends ModifyObjectServerCall {

    private final WorkflowTreeNode targetTreeNode;
    private final List<WorkflowTreeNode> nodesToMove;

    /**
     * Constructs a new <code>MoveDiagramGroupsServerCall</code> object for the
     * given set of workflow tree nodes.
     * 
     * @param targetTreeNode - the targetNode to set 
     * @param nodesToMove - The nodes which are to be moved.
     */
    public MoveDiagramGroupsServerCall(WorkflowTreeNode targetTreeNode, List<WorkflowTreeNode> nodesToMove) {
        // Both are kept by reference and read only when the call is sent.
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
        // Type plus "###" plus the client UID, the same pattern as the other calls.
        return "workflowgroups_move###" + CurrentUser.getClientUID(); 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getNewObjectName() {
        // The target is sent in the new-name argument as a Target XML element, not as a plain
        // name.
        final Element targetElement = DocumentHelper.createElement("Target");
        this.addWorkflowTreeNodeInformation(targetElement, this.targetTreeNode);
        return targetElement.asXML();
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDataAsXmlString() {
        // Uses Move as the root element, where the other calls use Source.
        final Element moveElement = DocumentHelper.createElement("Move");
        for (final WorkflowTreeNode node : this.nodesToMove) {
            // Group elements carry only folder information, with no uid or name.
            final Element workflowGroupElement = moveElement.addElement("WorkflowGroup");
            this.addWorkflowTreeNodeInformation(workflowGroupElement, node);
        }
        return moveElement.asXML();
    }

    
    /**
     * Root user or user group folders get only user and userGroup. Other nodes add type, and
     * folder too unless the node is a workflow type folder.
     */
    private void addWorkflowTreeNodeInformation(Element rootElement, WorkflowTreeNode node) {
        rootElement.addAttribute("user", node.getUser());
        rootElement.addAttribute("userGroup", node.getUserGroup());
        if (!node.isRootUserOrUsergroupFolder()) {
            if (!node.isWorkflowTypeFolder()) {
                rootElement.addAttribute("folder", node.getFolderName());
            }
            rootElement.addAttribute("type", node.getFolderType());
        }
    }
}
