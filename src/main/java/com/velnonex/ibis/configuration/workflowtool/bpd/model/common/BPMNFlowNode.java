/*
 * Abstract flow-node layer over BPMNFlowElement; both map-conversion overrides pass straight to
 * the superclass and add no entries of their own.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.common;

import com.velnonex.ibis.utils.property.type.MapProperty;

public abstract class BPMNFlowNode extends BPMNFlowElement
{

	@Override
	public void setValuesFromMapProperty(MapProperty properties)
	{
		super.setValuesFromMapProperty(properties);
	}

	@Override
	public void setValuesToMapProperty(MapProperty result)
	{
		super.setValuesToMapProperty(result);
	}

}
