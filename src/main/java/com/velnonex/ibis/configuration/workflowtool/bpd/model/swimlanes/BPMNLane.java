/*
 * Lane swimlane with no state of its own. Its constructors fill it from a workflow module's or
 * draw element's property map, and its two overrides only delegate to BPMNSwimlane.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNLane extends BPMNSwimlane {

    public BPMNLane() {
    }

    public BPMNLane(I_WorkflowObject module) {
        setValuesFromMapProperty(getMapProperty(module));
    }

    public BPMNLane(DrawElement drawElement) {
        setValuesFromMapProperty(getMapProperty(drawElement));
    }

    @Override
    public void setValuesFromMapProperty(MapProperty properties) {
        super.setValuesFromMapProperty(properties);
    }

    @Override
    public void setValuesToMapProperty(MapProperty result) {
        super.setValuesToMapProperty(result);
    }
}
