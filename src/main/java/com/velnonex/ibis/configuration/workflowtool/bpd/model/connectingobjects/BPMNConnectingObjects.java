/*
 * Abstract base for connecting objects such as associations and conversation links; its overrides
 * only defer to the base element and add no entries of their own.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.utils.property.type.MapProperty;

public abstract class BPMNConnectingObjects extends BPMNBaseElement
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
