/*
 * Holds the model data behind a constraints-diagram draw element: a UML element, plus one
 * container for workflow link data and one for general link data. Both containers are created with
 * the object, so a freshly built value returns non-null containers. clone() reassigns all three
 * references in the copy.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.I_UMLElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.utils.DeepCopy;

/**
 * Model value
 *
 */
public class ConstraintsDiagramDrawElementValue extends DrawElementValue implements WorkflowLinkDataSupport, LinkDataSupport {
	
	/** UML model data of this draw element. */
    protected I_UMLElement umlElement;
    /**
     * Initialized at construction and only replaced by clone(), so getWorkflowLinkDataContainer
     * never returns null on a value built with new.
     */
    private WorkflowLinkDataContainer workflowLinkDataContainer = new WorkflowLinkDataContainer();
    private LinkDataContainer linkDataContainer = new LinkDataContainer();
	
	/**
	 * @return Returns the umlElement.
	 */
	public I_UMLElement getUMLElement() {
		return umlElement;
	}
	/**
	 * @param umlElement The umlElement to set.
	 */
	public void setUMLElement(I_UMLElement umlElement) {
		this.umlElement = umlElement;
	}

	@Override
    public WorkflowLinkDataContainer getWorkflowLinkDataContainer() {
		return this.workflowLinkDataContainer;
	}

    @Override
    public LinkDataContainer getLinkDataContainer() {
        return linkDataContainer;
    }
    
    @Override
    public Object clone() {
        try {
        	ConstraintsDiagramDrawElementValue clone = (ConstraintsDiagramDrawElementValue) super.clone();
            // Each reference field is reassigned after super.clone(), so the clone does not keep
            // the original's UML element or link containers. The UML element goes through
            // DeepCopy; the containers use their own clone methods.
            clone.umlElement = DeepCopy.copy(this.umlElement);
            clone.workflowLinkDataContainer = (WorkflowLinkDataContainer) this.workflowLinkDataContainer.clone();
            // The null check lets the clone carry a null link container along, while the workflow
            // container is cloned without such a check.
            clone.linkDataContainer = this.linkDataContainer == null ? null : (LinkDataContainer) this.linkDataContainer.clone();
            
            return clone;
            
          } catch(Exception e) {
            // Any failure while copying is rethrown as an InternalError that carries only the
            // exception's toString() text, not the cause itself.
            throw new InternalError(e.toString());
          }
    } 	

}
