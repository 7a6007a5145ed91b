/*
 * Builds the group element through one private method, whose flag decides whether the owner
 * element is written. The public instance method leaves the owner out and returns a detached
 * element. The static method includes the owner and makes the element the root of a new Xerces
 * document.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a WorkflowGroupData as a W3C DOM "WorkflowGroup" element, in the layout that
 * {@link WorkflowGroupDataReader} reads and the client writes: the workflowType attribute, then
 * WorkflowGroupName, the optional UserOrUserGroupName, WorkflowGroupNames and PortalProcessRoles.
 */
public class WorkflowGroupDataWriter {

    /**
     * The group with its owner as a document of its own, as the cache stores it.
     */
    public static Document writeToDocumentWithUserNameElement(WorkflowGroupData wfGroupData) {
        // A fresh document is created on each call, so the element is made by the same document it
        // is appended to, as DOM requires.
        Document document = new DocumentImpl();
        document.appendChild(writeToElement(document, wfGroupData, true));
        return document;
    }

    /**
     * The element is created by the document but not attached to it.
     */
    public Element writeToElement(Document document, WorkflowGroupData wfGroupData) {
        return writeToElement(document, wfGroupData, false);
    }

    private static Element writeToElement(Document document, WorkflowGroupData wfGroupData, boolean withUserName) {
        Element groupElement = document.createElement(IBISWorkflowXMLWriter.ELEMENTNAME_WORKFLOWGROUP);
        // No attribute is written for a null type, and the reader turns the missing attribute back
        // into null.
        if (wfGroupData.getWorkflowType() != null) {
            groupElement.setAttribute("workflowType", wfGroupData.getWorkflowType());
        }
        XmlW3CUtil.addNewElementIfTextIsSet(groupElement, IBISWorkflowXMLWriter.ELEMENTNAME_WORKFLOWGROUPNAME, wfGroupData.getWorkflowGroupName());
        if (withUserName) {
            XmlW3CUtil.addNewElementIfTextIsSet(groupElement, "UserOrUserGroupName", wfGroupData.getUser());
        }
        WorkflowDataWriter.addMapPropertyElement(groupElement, IBISWorkflowXMLWriter.ELEMENTNAME_WORKFLOWGROUPNAMES, wfGroupData.getLanguageWorkflowGroupNames());
        // The roles wrapper is left out when there are no roles, and the reader then produces an
        // empty role list.
        if (!wfGroupData.getProcessRoles().isEmpty()) {
            Element processRolesElement = XmlW3CUtil.addNewElement(groupElement, "PortalProcessRoles");
            for (String processRole : wfGroupData.getProcessRoles()) {
                XmlW3CUtil.addNewElementIfTextIsSet(processRolesElement, "RoleName", processRole);
            }
        }
        return groupElement;
    }
}
