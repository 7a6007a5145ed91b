/*
 * Chief-role model filled from a workflow module or a draw element by turning either into a
 * MapProperty and reading it through the role base class; the overrides only delegate.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.model.role;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class OrganigramOrgChiefRole extends OrganigramOrgBaseRole {

    /**
     * Reads nothing, so every value, including the lane settings, stays unset until a read or
     * setter call.
     */
    public OrganigramOrgChiefRole() {
    }

    public OrganigramOrgChiefRole(final I_WorkflowObject module) {
        setValuesFromMapProperty(getMapProperty(module));
    }

    public OrganigramOrgChiefRole(final DrawElement drawElement) {
        setValuesFromMapProperty(getMapProperty(drawElement));
    }

    @Override
    public void setValuesFromMapProperty(final MapProperty properties) {
        super.setValuesFromMapProperty(properties);
    }

    @Override
    public void setValuesToMapProperty(final MapProperty result) {
        super.setValuesToMapProperty(result);
    }

}
