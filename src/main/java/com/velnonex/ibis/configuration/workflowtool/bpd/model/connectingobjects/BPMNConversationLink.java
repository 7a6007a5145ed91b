/*
 * Conversation link that carries no data beyond the base-element entries. Its drawing-element and
 * workflow-object constructors convert the source to a MapProperty and read it through
 * setValuesFromMapProperty, whose override only delegates upward.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNConversationLink extends BPMNConnectingObjects
{

	public BPMNConversationLink()
	{
	}

	public BPMNConversationLink(DrawElement drawElement)
	{
		setValuesFromMapProperty(getMapProperty(drawElement));
	}

	public BPMNConversationLink(I_WorkflowObject module)
	{
		setValuesFromMapProperty(getMapProperty(module));
	}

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
