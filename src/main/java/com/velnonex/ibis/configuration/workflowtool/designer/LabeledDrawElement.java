package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;

/**
 * marker interface for all DrawElements
 * that support a label
 */
public interface LabeledDrawElement extends CompoundDrawElement {

	/**
	 * Label of this element and where that label is placed.
	 */
	public ElementLabel getLabel();
	public ElementLabelLocation getLabelLocation();
}
