/*
 * Base model node for organigram elements; both property methods only delegate to the flow-element
 * superclass, so subclasses extend reading and writing by calling super first and then handling
 * their own keys.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.model.common;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNFlowElement;
import com.velnonex.ibis.utils.property.type.MapProperty;

public abstract class OrganigramOrgNode extends BPMNFlowElement {

    @Override
    public void setValuesFromMapProperty(final MapProperty properties) {
        super.setValuesFromMapProperty(properties);
    }

    @Override
    public void setValuesToMapProperty(final MapProperty result) {
        super.setValuesToMapProperty(result);
    }

}
