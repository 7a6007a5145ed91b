/*
 * Connecting object for associations that adds a direction to the base-element entries, stored as
 * the Direction string in the element's MapProperty. The constructors taking a drawing element or
 * a workflow object build that map and read it through setValuesFromMapProperty.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNAssociation extends BPMNConnectingObjects
{

	private BPMNAssociationDirection direction = BPMNAssociationDirection.None;

	public BPMNAssociation()
	{
		this.direction = BPMNAssociationDirection.None;
	}

	public BPMNAssociation(DrawElement drawElement)
	{
		setValuesFromMapProperty(getMapProperty(drawElement));
	}

	public BPMNAssociation(I_WorkflowObject module)
	{
		setValuesFromMapProperty(getMapProperty(module));
	}

	@Override
	public void setValuesFromMapProperty(MapProperty properties)
	{
		super.setValuesFromMapProperty(properties);
		// A missing Direction entry is looked up as None's model value.
		setDirection(BPMNAssociationDirection.valueOf(getStringPropertyValue("Direction", properties, //$NON-NLS-1$
				BPMNAssociationDirection.None.getModelValue())));
	}

	@Override
	public void setValuesToMapProperty(MapProperty result)
	{
		super.setValuesToMapProperty(result);
		result.setProperty(new StringProperty("Direction", getDirection().getModelValue())); //$NON-NLS-1$
	}

	public boolean isDirection(BPMNAssociationDirection direction)
	{
		// Compares by identity, which works because the direction types are shared instances and
		// deserialization resolves back to them through readResolve.
		return this.direction == direction;
	}

	public BPMNAssociationDirection getDirection()
	{
		return direction;
	}

	public void setDirection(BPMNAssociationDirection direction)
	{
		this.direction = direction;
	}

}
