package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Creates and sends server requests for moving server side available
 * Modules for given {@link ModuleTreeNode}s.
 */
public class MoveModulesServerCall extends ModifyObjectServerCall {

    private final ModuleTreeNode targetTreeNode;
    private final List<ModuleTreeNode> nodesToMove;

    /**
     * Constructs a new <code>MoveModulesServerCall</code> object for the
     * given set of module tree nodes.
     * 
     * @param targetTreeNode - the targetNode to set 
     * @param nodesToMove - The nodes which are to be moved.
     */
    public MoveModulesServerCall(ModuleTreeNode targetTreeNode, List<ModuleTreeNode> nodesToMove) {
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
        return "module_move###" + CurrentUser.getClientUID(); 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getNewObjectName() {
        final Element targetElement = DocumentHelper.createElement("Target");
        // The target is sent in the new-name argument and carries only user and userGroup.
        this.addWorkflowTreeNodeInformation(targetElement, this.targetTreeNode);
        return targetElement.asXML();
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDataAsXmlString() {
        final Element moveElement = DocumentHelper.createElement("Source");
        for (final ModuleTreeNode node : this.nodesToMove) {
            final Element workflowElement = moveElement.addElement("Module");
            // getModuleUId must not be null, or toString throws.
            workflowElement.addAttribute("uid", node.getModuleData().getModuleUId().toString());
            workflowElement.addAttribute("name", node.getModuleData().getModuleName());
            this.addWorkflowTreeNodeInformation(workflowElement, node);
        }
        return moveElement.asXML();
    }

    
    /**
     * Writes only user and userGroup. Unlike the module adapt call, no plugin attributes are added
     * for any node.
     */
    private void addWorkflowTreeNodeInformation(Element rootElement, ModuleTreeNode node) {
        rootElement.addAttribute("user", node.getUser());
        rootElement.addAttribute("userGroup", node.getUserGroup());
    }
}
