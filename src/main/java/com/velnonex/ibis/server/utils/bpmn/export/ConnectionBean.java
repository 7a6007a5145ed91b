/*
 * Mutable holder that ties one workflow transition to the BPMN element it was collected for and to
 * that element's parent. BPMNExportSession.addConnection builds one bean per transition, all
 * sharing the same element and parent, and keeps them in a list for the connection step that runs
 * after every element exists.
 */
package com.velnonex.ibis.server.utils.bpmn.export;

import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

/**
 * This class stores transition, BPMn parent element and it's child element.
 */
public class ConnectionBean {
    /**
     * Workflow transition
     */
    private I_WorkflowTransition transition;
    /**
     * Workflow transition straight parent
     */
    private TBaseElement parentElement;
    /**
     * Workflow transition straight child 
     */
    private TBaseElement element;
    
    /**
     * The argument order is element then parentElement, the reverse of the field order above.
     * Swapping them still compiles because both are TBaseElement.
     */
    public ConnectionBean(I_WorkflowTransition transition, TBaseElement element , TBaseElement parentElement) {
        this.transition = transition;
        this.element = element;
        this.parentElement = parentElement;
    }
    
    public I_WorkflowTransition getTransition() {
        return transition;
    }

    public void setTransition(I_WorkflowTransition transition) {
        this.transition = transition;
    }

    public TBaseElement getElement() {
        return element;
    }

    public void setElement(TBaseElement element) {
        this.element = element;
    }

    public TBaseElement getParentElement() {
        return parentElement;
    }

    public void setParentElement(TBaseElement parentElement) {
        this.parentElement = parentElement;
    }
    
    
}
