/*
 * Value attached to organigram draw elements. It holds a workflow-link data container, a link data
 * container and an optional assignment string. The constructor creates both containers and the
 * getters hand out those same instances, so callers change them in place. clone replaces the
 * container references copied by Object.clone with the containers' own clones and copies the
 * assignment. This keeps the copy from holding the original's container references.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.utils.StringUtil;

public class OrganigramDrawElementValue extends DrawElementValue
    implements WorkflowLinkDataSupport, LinkDataSupport {

    private WorkflowLinkDataContainer workflowLinkDataContainer;
    private LinkDataContainer linkDataContainer;
    /**
     * Null means no assignment. existsAssignment leaves the decision to StringUtil.isSet.
     */
    private String assignment = null;

    /**
     * Konstruktor der Klasse <code>OrganigramDrawElementValue</code>.
     */
    public OrganigramDrawElementValue() {
        assignment = null;

        workflowLinkDataContainer = new WorkflowLinkDataContainer();
        linkDataContainer = new LinkDataContainer();
    }

    /**
     * @see com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport#getWorkflowLinkDataContainer()
     */
    public WorkflowLinkDataContainer getWorkflowLinkDataContainer() {
        return workflowLinkDataContainer;
    }

    public LinkDataContainer getLinkDataContainer() {
        return linkDataContainer;
    }

    public boolean existsAssignment() {
        return StringUtil.isSet(assignment);
    }

    public void setAssignment(String value) {
        assignment = value;
    }

    public String getAssignment() {
        return assignment;
    }

    /**
     * Creates and returns a copy of this object.
     */
    @Override
    public Object clone() {
        OrganigramDrawElementValue clone = null;

        try {
            // super.clone copies field references only. The lines after it replace the container
            // references so the clone does not share them with this object.
            clone = (OrganigramDrawElementValue)super.clone();
            clone.workflowLinkDataContainer =
                (WorkflowLinkDataContainer)workflowLinkDataContainer.clone();
            clone.linkDataContainer =
                (LinkDataContainer)linkDataContainer.clone();
            // A null assignment stays null; otherwise a distinct String instance with the same
            // text is stored.
            clone.assignment = (assignment == null) ? null : new String(assignment);
        }
        catch (final Exception e) {
            // Any failure, including CloneNotSupportedException, is rethrown as InternalError, so
            // callers never handle a checked exception.
            throw new InternalError(e.toString());
        }

        return clone;
    }


}
