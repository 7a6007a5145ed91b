/*
 * Pool swimlane that adds an optional participant multiplicity and a pool implementation value to
 * the swimlane data. Constructors clear the multiplicity and set the implementation to
 * Unspecified; the module and draw-element constructors then read the property map. Only the
 * multiplicity passes through the map; the implementation value is held in the object alone.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNParticipantMultiplicity;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNPool extends BPMNSwimlane {
    public static enum PoolImplementation {
        Other, Unspecified;
    }

    private BPMNParticipantMultiplicity participantMultiplicity;
    private PoolImplementation fPoolImplementation;

    public BPMNPool() {
        super();
        // Null means there is no multiplicity; existsParticipantMultiplicity tests for this, and
        // setValuesToMapProperty then writes no entry.
        participantMultiplicity = null;
        fPoolImplementation = PoolImplementation.Unspecified;
    }

    public BPMNPool(I_WorkflowObject module) {
        participantMultiplicity = null;
        fPoolImplementation = PoolImplementation.Unspecified;
        setValuesFromMapProperty(getMapProperty(module));
    }

    public BPMNPool(DrawElement drawElement) {
        super();
        participantMultiplicity = null;
        fPoolImplementation = PoolImplementation.Unspecified;
        setValuesFromMapProperty(getMapProperty(drawElement));
    }

    @Override
    public void setValuesFromMapProperty(MapProperty properties) {
        super.setValuesFromMapProperty(properties);
        // Overwrites any earlier value, so a multiplicity set before the map is read is replaced
        // by whatever is built from the map.
        participantMultiplicity = BPMNParticipantMultiplicity.getParticipantMultiplicity(properties);
    }

    @Override
    public void setValuesToMapProperty(MapProperty result) {
        super.setValuesToMapProperty(result);
        // The old entry is removed first, so a pool whose multiplicity was cleared leaves no stale
        // entry in a reused result map.
        result.removeProperty("ParticipantMultiplicity");
        if (existsParticipantMultiplicity()) {
            result.setProperty(participantMultiplicity.asMapProperty());
        }
        // These two entries are dropped from every written pool map, whatever they contain.
        result.removeProperty("SolutionCenterLink");
        result.removeProperty("NewSolutionCenterView");
    }

    public boolean existsParticipantMultiplicity() {
        return participantMultiplicity != null;
    }

    public BPMNParticipantMultiplicity getParticipantMultiplicity() {
        return participantMultiplicity;
    }

    public void setParticipantMultiplicity(BPMNParticipantMultiplicity participantMultiplicity) {
        this.participantMultiplicity = participantMultiplicity;
    }

    public PoolImplementation getPoolImplementation() {
        return fPoolImplementation;
    }

    public void setPoolImplementation(PoolImplementation poolImplementation) {
        this.fPoolImplementation = poolImplementation;
    }
}
