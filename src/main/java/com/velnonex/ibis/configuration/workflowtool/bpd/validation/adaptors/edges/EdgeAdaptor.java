/*
 * Base for the adaptors that wrap diagram connection lines for validation. The static adapt method
 * picks a concrete subclass by testing the line's type. Each subclass constructor passes the line
 * back here, where the subclass's canAdapt must accept it before it is stored with the model. Type
 * flags default to false and are overridden by the one subclass they describe, while equality,
 * hashing, the label and the text all delegate to the wrapped line.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ConversationLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ProcessObjectAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

public abstract class EdgeAdaptor extends ProcessObjectAdaptor{

    /**
     * The checks run in a fixed order and the first match builds the adaptor; any other line type
     * gets an IllegalArgumentException.
     */
    public static EdgeAdaptor adapt(ConnectionLine adaptee, ModelAdaptor model){
        if (SequenceFlowAdaptor.canAdaptLine(adaptee)){
            return new SequenceFlowAdaptor((SequenceFlow) adaptee, model);
        }

        if (MessageFlowAdaptor.canAdaptLine(adaptee)){
            return new MessageFlowAdaptor((MessageFlow) adaptee, model);
        }

        if (ConversationLinkAdaptor.canAdaptLine(adaptee)){
            return new ConversationLinkAdaptor((ConversationLink) adaptee, model);
        }

        if (AssociationAdaptor.canAdaptLine(adaptee)){
            return new AssociationAdaptor((Association) adaptee, model);
        }

        throw new IllegalArgumentException("Cannot adapt " + adaptee.toString());
    }

    private ConnectionLine adaptee;
    /**
     * Protected so that subclasses can pass it to the adapt calls that resolve their ends.
     */
    protected ModelAdaptor model;

    public EdgeAdaptor(ConnectionLine adaptee, ModelAdaptor model){

        // canAdapt runs before any subclass field is initialised; the implementations shown call
        // only their static type test, which needs no instance state.
        if (canAdapt(adaptee)){
            this.adaptee = adaptee;
            this.model = model;
        } else {
            throw new IllegalArgumentException("Cannot adapt " + adaptee.toString());
        }
    }

    abstract public boolean canAdapt(ConnectionLine adaptee);

    @Override
    public boolean isEdge() {
        return true;
    }

    @Override
    public boolean isNode() {
        return false;
    }

    public ConnectionLine getAdaptee() {
        return adaptee;
    }

    /**
     * SequenceFlow can redefine this.
     */
    public boolean isSequenceFlow(){
        return false;
    }

    /**
     * Redefined in MessageFlow.
     */
    public boolean isMessageFlow(){
        return false;
    }

    public boolean isAssociation(){
        return false;
    }

    public boolean isConversationLink(){
        return false;
    }

    abstract public ProcessObjectAdaptor getSource();

    abstract public ProcessObjectAdaptor getTarget();

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null){ return false; }
        if ( !(otherObject instanceof EdgeAdaptor) ){ return false; }

        // Equality rests on the wrapped line alone, so two adaptors for the same line are equal
        // even if they were built with different models.
        if (adaptee == null){
            return ((EdgeAdaptor) otherObject).getAdaptee() == null;
        } else {
            return adaptee.equals( ((EdgeAdaptor) otherObject).getAdaptee() );
        }
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the line: a line with hash h gives 97 * 3 + h = 291 + h,
        // and a missing line gives 291.
        int hash = 3;
        hash = 97 * hash + (this.adaptee != null ? this.adaptee.hashCode() : 0);

        return hash;
    }

    public String getLabel(){
        // An absent draw element value or name yields the empty string rather than null.
        if (adaptee.getDrawElementValue() == null){ return ""; }
        if (adaptee.getDrawElementValue().getName() == null){ return ""; }

        return adaptee.getDrawElementValue().getName().getDefaultLanguageText();
    }

    public boolean hasLabel(){
        return !getLabel().equals("");
    }

    @Override
    public String toString() {
        return adaptee.toString();
    }
    
}
