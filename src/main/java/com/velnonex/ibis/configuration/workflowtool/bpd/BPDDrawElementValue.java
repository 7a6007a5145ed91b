/*
 * Holds the data behind one BPD drawing element: the base draw-element value plus a workflow link
 * container, a generic link container, a linked-reports container and an optional pool link. The
 * constructor creates the three containers empty, so their getters return non-null objects on a
 * new value, while the pool link starts null and is tested with existsPoolLinkData. clone gives
 * the copy its own workflow link container, pool link and link data container.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;

public class BPDDrawElementValue extends DrawElementValue implements WorkflowLinkDataSupport, LinkDataSupport {
	
	private LinkData poolLinkData;
	
    private WorkflowLinkDataContainer workflowLinkDataContainer;
    
    private LinkDataContainer linkDataContainer;
    
    private LinkedReportsContainer linkedReportsContainer;
	
	public BPDDrawElementValue(){
		super();
		
        this.workflowLinkDataContainer = new WorkflowLinkDataContainer();
        // There is no pool link until setPoolLinkData is called, and existsPoolLinkData reports
        // false until then.
        this.poolLinkData = null;
        
        this.linkDataContainer = new LinkDataContainer();
        this.linkedReportsContainer = new LinkedReportsContainer();
	}

	/**
     * @return the workflowLinkDataContainer
     */
    @Override
    public WorkflowLinkDataContainer getWorkflowLinkDataContainer() {
        return this.workflowLinkDataContainer;
    }
    
    @Override
    public LinkDataContainer getLinkDataContainer() {
    	return this.linkDataContainer;
    }
    
    public LinkedReportsContainer getLinkedReportsContainer(){
    	return this.linkedReportsContainer;
    }

	public boolean existsPoolLinkData(){
		return this.poolLinkData != null;
	}

	public void setPoolLinkData(LinkData poolLinkData) {
		this.poolLinkData = poolLinkData;
	}
	
	public LinkData getPoolLinkData() {
		return this.poolLinkData;
	}
	
	@Override
	public Object clone() {
		try {
		    BPDDrawElementValue clone = (BPDDrawElementValue)super.clone();
		    clone.workflowLinkDataContainer = (WorkflowLinkDataContainer)this.workflowLinkDataContainer.clone();
		    // The pool link is optional, so a null link stays null in the clone instead of being
		    // cloned.
		    clone.poolLinkData = (this.poolLinkData == null)?null:(LinkData)this.poolLinkData.clone();
		    clone.linkDataContainer = (this.linkDataContainer == null)?null:(LinkDataContainer)this.linkDataContainer.clone();
		    return clone;
		} catch (Exception e) {
		    // Any failure while cloning is rethrown as an unchecked InternalError carrying the
		    // cause's text, so callers need no checked exception handling.
		    throw new InternalError(e.toString());
		}
	}
	
	@Override
	public String toString() {
		return "[id=" + getId() + ", name=" + this.name + ", comment=" + this.comment + ", workflowLinkDataContainer=" + this.workflowLinkDataContainer
    		+ ", swimLaneLink=" + this.poolLinkData + "]";
    }

}
