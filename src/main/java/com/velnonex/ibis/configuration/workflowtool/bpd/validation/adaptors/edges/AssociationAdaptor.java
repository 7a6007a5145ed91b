/*
 * Wraps an association line from a process diagram for validation. It exposes the line's BPMN data
 * object, whether the association points one way, and its two ends as adaptors. The ends are
 * adapted lazily through ProcessObjectAdaptor.adapt with the shared model and cached in fields, so
 * repeated calls return the same instances.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociation;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociationDirection;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ProcessObjectAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

public class AssociationAdaptor extends EdgeAdaptor {

    /**
     * Static type test used both by EdgeAdaptor.adapt, to choose this class, and by canAdapt while
     * the base constructor checks the line; it is false for null.
     */
    public static boolean canAdaptLine(ConnectionLine adaptee){
        return adaptee instanceof Association;
    }

    private ProcessObjectAdaptor source;
    private ProcessObjectAdaptor target;

    public AssociationAdaptor(Association adaptee, ModelAdaptor model) {
        super(adaptee, model);
    }

    @Override
    public boolean canAdapt(ConnectionLine adaptee) {
        return canAdaptLine(adaptee);
    }

    @Override
    public Association getAdaptee() {
        return (Association) super.getAdaptee();
    }

    public BPMNAssociation getDataObject(){
        return getAdaptee().getModuleSpecificDataObject();
    }

    @Override
    public boolean isAssociation() {
        return true;
    }

    public boolean isUnidirectionalAssociation(){
        // True only when the data object's direction is One; any other direction gives false.
        return getDataObject().isDirection(BPMNAssociationDirection.One);
    }

    /**
     * Adapted on first call and then cached; unlike the other edge adaptors, the end is typed as
     * ProcessObjectAdaptor rather than NodeAdaptor.
     */
    public ProcessObjectAdaptor getSource() {
    	if (this.source == null) {
    		this.source = ProcessObjectAdaptor.adapt(this.getAdaptee().getSource(), this.model);
    	}
        return this.source;
    }

    public ProcessObjectAdaptor getTarget() {
    	if (this.target == null) {
    		this.target = ProcessObjectAdaptor.adapt(this.getAdaptee().getTarget(), this.model);
    	}
    	return this.target;
    }

}
