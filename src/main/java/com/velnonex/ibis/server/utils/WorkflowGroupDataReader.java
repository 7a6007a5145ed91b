/*
 * Reads one workflow group element into a WorkflowGroupData. The group name is required, and the
 * owner falls back to the user given to the constructor. The workflow type attribute and the role
 * list are optional, and language-specific names are added after construction. The expect flag
 * only decides whether a missing owner is logged.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Converts a W3C DOM "WorkflowGroup" element, as {@link WorkflowGroupDataWriter} writes it, into
 * WorkflowGroupData. Workflow children of the element are left to the caller.
 */
public class WorkflowGroupDataReader {

    private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowGroupDataReader.class);

    /**
     * Fallback owner used when the element has no UserOrUserGroupName; null when the no-argument
     * constructor is used.
     */
    private final String user;
    /**
     * When set, a missing UserOrUserGroupName element is logged as an error, but parsing still
     * succeeds.
     */
    private boolean expectUserOrUserGroupNameElement = false;

    public WorkflowGroupDataReader() {
        this(null);
    }

    /**
     * @param user the owner of the groups read, unless an element names another one; may be null
     */
    public WorkflowGroupDataReader(String user) {
        this.user = user;
    }

    public void setExpectUserOrUserGroupNameElement(boolean expectUserOrUserGroupNameElement) {
        this.expectUserOrUserGroupNameElement = expectUserOrUserGroupNameElement;
    }

    public WorkflowGroupData parseWorkflowGroupElement(Element groupElement) throws VelnonexException {
        // Without a group name no data can be built, so parsing stops with an exception.
        String groupName = XmlW3CUtil.getElementTextByName(groupElement, IBISWorkflowXMLWriter.ELEMENTNAME_WORKFLOWGROUPNAME);
        if (groupName == null) {
            throw new VelnonexException("WorkflowGroup element without " + IBISWorkflowXMLWriter.ELEMENTNAME_WORKFLOWGROUPNAME);
        }
        String groupUser = XmlW3CUtil.getElementTextByName(groupElement, "UserOrUserGroupName");
        // Example: with no owner element, a reader built for user u1 gives the group owner u1,
        // while the no-argument reader gives null.
        if (groupUser == null) {
            if (expectUserOrUserGroupNameElement) {
                Tracer.error("No 'UserOrUserGroupName' element found (workflow group '" + groupName + "')");
            }
            groupUser = user;
        }
        // An absent attribute yields null rather than the empty string that getAttribute returns
        // for a missing attribute.
        String workflowType = groupElement.hasAttribute("workflowType") ? groupElement.getAttribute("workflowType") : null;

        Vector<String> processRoles = new Vector<String>();
        Element processRolesElement = XmlW3CUtil.getElementByName(groupElement, "PortalProcessRoles");
        if (processRolesElement != null) {
            for (Element roleElement : XmlW3CUtil.getElementsByName(processRolesElement, "RoleName")) {
                // Empty RoleName elements are skipped, so no empty role reaches the group data;
                // order and duplicates are kept.
                if (!roleElement.getTextContent().isEmpty()) {
                    processRoles.add(roleElement.getTextContent());
                }
            }
        }
        WorkflowGroupData wfGroupData = new WorkflowGroupData(groupName, groupUser, workflowType, processRoles);
        Element namesElement = XmlW3CUtil.getElementByName(groupElement, IBISWorkflowXMLWriter.ELEMENTNAME_WORKFLOWGROUPNAMES);
        if (namesElement != null) {
            // Set only when the names element exists; otherwise the group keeps whatever names
            // WorkflowGroupData starts with.
            wfGroupData.setLanguageWorkflowGroupNames(IBISWorkflowXMLReader.parsePropertySubElementsAsMap(namesElement));
        }
        return wfGroupData;
    }
}
