package com.velnonex.ibis.configuration.workflowtool.processmap;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.utils.StringUtil;

/**
 * A draw element value with draw element related capabilities specifically for the ProcessMap
 */
public class ProcessMapDrawElementValue
extends DrawElementValue
implements WorkflowLinkDataSupport, LinkDataSupport {

	/** The workflow link data which are containing the information of the linked diagrams. */
	private WorkflowLinkDataContainer workflowLinkDataContainer;

	/** The link data container of the process map element. */
	private LinkDataContainer linkDataContainer;

	/** references an existing role in a project*/
	private String assignment = null;
	
	/**
	 * Constructor.
	 */
	public ProcessMapDrawElementValue() {

		// Both containers are created here and never reassigned to null, so the getters never
		// return null and callers such as droppingDiagram can use them directly.
		this.workflowLinkDataContainer = new WorkflowLinkDataContainer();
		this.linkDataContainer = new LinkDataContainer();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public WorkflowLinkDataContainer getWorkflowLinkDataContainer() {

		return this.workflowLinkDataContainer;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LinkDataContainer getLinkDataContainer() {

		return this.linkDataContainer;
	}
	
	/**
	 * Use this rather than a null check on getAssignment, so every caller applies the same
	 * StringUtil.isSet rule.
	 */
	public boolean existsAssignment ( ) {
		return StringUtil.isSet(this.assignment);
	}

	public void setAssignment(String value) {
		this.assignment = value;
	}

	public String getAssignment() {
		return this.assignment;
	}

	@Override
	public Object clone() {
		try {
			// super.clone copies the fields as they are, so the two containers are replaced with
			// their own clones and the copy does not share container instances with this value.
			ProcessMapDrawElementValue clone = (ProcessMapDrawElementValue) super.clone();
			clone.workflowLinkDataContainer = (WorkflowLinkDataContainer) this.workflowLinkDataContainer.clone();
			clone.linkDataContainer = (LinkDataContainer) this.linkDataContainer.clone();
			clone.assignment = this.assignment == null ? null : new String(this.assignment);
			return clone;
		} catch (Exception ex) {
			// Any failure, including one from super.clone, becomes an unchecked InternalError, so
			// callers of clone need no checked handling.
			throw new InternalError(ex.toString());
		}
	}
}
