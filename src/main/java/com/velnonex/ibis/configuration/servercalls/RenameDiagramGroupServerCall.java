package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.property.PropertyHelper;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RenameDiagramGroupServerCall extends ModifyObjectServerCall {

    private final TranslatableText newDiagramGroupName;
    private final WorkflowGroupTreeNode targetNode;

    /**
     * this makes a new request with data from parameters
     * @param newDiagramGroupName the new {@link TranslatableText} that will replace the old name
     * @param targetNode the {@link WorkflowGroupTreeNode} of the targeted element in tree
     */
    public RenameDiagramGroupServerCall(TranslatableText newDiagramGroupName, WorkflowGroupTreeNode targetNode) {
        this.newDiagramGroupName = newDiagramGroupName;
        this.targetNode = targetNode;
    }

    @Override
    protected String getObjectName() {
        // Unlike the other rename calls, the object name here is an XML fragment that locates the
        // group by user, user group and folder, not a plain display name.
        Element oldWorkflowGroupElement = DocumentHelper.createElement("RenameWorkflowGroup");
        addWorkflowTreeNodeInformation(oldWorkflowGroupElement, targetNode);
        return oldWorkflowGroupElement.asXML();
    }

    @Override
    protected String getObjectType() {
        // The client UID follows a "###" separator, so the same rename sent from two clients
        // carries different object types.
        return "workflow_group_name###" + CurrentUser.getClientUID();
    }

    @Override
    protected String getNewObjectName() {
        return newDiagramGroupName.getDefaultLanguageText();
    }

    @Override
    protected String getDataAsXmlString() {
        // The default-language text goes as the new object name, so only the other languages are
        // sent as XML; when no element is built, an empty string is sent.
        Element element = PropertyHelper.toElement(newDiagramGroupName.getAdditionalLanguagesAsMapProperty());
        if (element != null)
            return element.asXML();
        else
            return "";
    }

    /**
     * Adds user and user group and, unless the node is a root user or user group folder,
     * the folder information to the passed xml {@code element}.
     */
    private void addWorkflowTreeNodeInformation(Element rootElement, WorkflowTreeNode node) {
        rootElement.addAttribute("user", node.getUser());
        rootElement.addAttribute("userGroup", node.getUserGroup());
        // Root user or user-group folders get neither folder nor type; workflow type folders get a
        // type but no folder attribute.
        if (!node.isRootUserOrUsergroupFolder()) {
            if (!node.isWorkflowTypeFolder()) {
                rootElement.addAttribute("folder", node.getFolderName());
            }
            rootElement.addAttribute("type", node.getFolderType());
        }
    }
}
