/*
 * Abstract flow-element layer whose two map-conversion overrides only delegate to the inherited
 * versions, leaving a place where subclasses can add their own entries.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.common;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.utils.property.type.MapProperty;

public abstract class BPMNFlowElement extends BPMNBaseElement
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
