/*
 * Builds the text label for BPD draw elements. It starts from the inherited label. For data
 * object, data input, data output and data store elements whose item-aware data has a data state
 * set, it adds a second line holding that state in square brackets.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNItemAwareElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelRenderer;
import com.velnonex.ibis.utils.StringUtil;

/**
 * Label renderer for BPD elements. Data elements additionally show their
 * data state in brackets below the label.
 */
public class BPDElementLabelRenderer extends ElementLabelRenderer {
	
	@Override
	protected String getLabel(DrawElement drawElement) {
		String result = super.getLabel(drawElement);
		if(drawElement instanceof ModuleWithSpecificDataElement) {
			ModuleWithSpecificDataElement data = (ModuleWithSpecificDataElement)drawElement;
			if(data instanceof DataObject
					|| data instanceof DataInput
					|| data instanceof DataOutput
					|| data instanceof DataStore) {
				BPMNItemAwareElement obj = (BPMNItemAwareElement)data.getModuleSpecificDataObject();
				String currentStatus = obj.getDataState();
				if(StringUtil.isSet(currentStatus)) {
					// For a label "Order" with state "approved" the result is "Order\n[approved]".
					// When the state is not set, the inherited label is returned unchanged.
					result = new StringBuffer(result).append("\n")
						.append("[").append(currentStatus).append("]")
						.toString();
				}
			}
		}
		return result;
	} 

}
