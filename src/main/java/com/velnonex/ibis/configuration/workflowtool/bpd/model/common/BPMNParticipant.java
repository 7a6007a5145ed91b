/*
 * Models a participant with an optional name and an optional multiplicity, copied to and from a
 * MapProperty. Each non-default constructor turns its source into a map and hands it to
 * setValuesFromMapProperty, which first lets the base class read its entries. Writing back either
 * sets or removes each of the two entries, so a map reused across saves loses a name or
 * multiplicity that has been cleared. Equality and hashing use the name only.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.common;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNParticipant extends BPMNBaseElement
{

	private String participantName = null;
	private BPMNParticipantMultiplicity participantMultiplicity = null;

	public BPMNParticipant()
	{
	}

	public BPMNParticipant(I_WorkflowObject module)
	{
		setValuesFromMapProperty(getMapProperty(module));
	}

	public BPMNParticipant(DrawElement drawElement)
	{
		setValuesFromMapProperty(getMapProperty(drawElement));
	}

	public BPMNParticipant(MapProperty properties)
	{
		setValuesFromMapProperty(properties);
	}

	@Override
	public void setValuesFromMapProperty(MapProperty properties)
	{
		super.setValuesFromMapProperty(properties);
		// Retrieve values from map property
		this.participantName = getStringPropertyValue("ParticipantName", properties, null); //$NON-NLS-1$
		// The factory returns null when there is no ParticipantMultiplicity entry, and
		// existsParticipantMultiplicity later tests for exactly that null.
		this.participantMultiplicity = BPMNParticipantMultiplicity.getParticipantMultiplicity(properties);
	}

	@Override
	public void setValuesToMapProperty(MapProperty result)
	{
		super.setValuesToMapProperty(result);
		if (StringUtil.isSet(participantName))
		{
			result.setProperty(new StringProperty("ParticipantName", participantName)); //$NON-NLS-1$
		}
		else
		{
			// Removing the key, rather than skipping it, keeps an earlier name from surviving in a
			// map that is being rewritten.
			result.removeProperty("ParticipantName"); //$NON-NLS-1$
		}
		if (existsParticipantMultiplicity())
		{
			result.setProperty(participantMultiplicity.asMapProperty());
		}
		else
		{
			result.removeProperty("ParticipantMultiplicity"); //$NON-NLS-1$
		}
	}

	public String getParticipantName()
	{
		return participantName;
	}

	public void setParticipantName(String participantName)
	{
		this.participantName = participantName;
	}

	public boolean existsParticipantMultiplicity()
	{
		return participantMultiplicity != null;
	}

	public BPMNParticipantMultiplicity getParticipantMultiplicity()
	{
		return participantMultiplicity;
	}

	public void setParticipantMultiplicity(BPMNParticipantMultiplicity participantMultiplicity)
	{
		this.participantMultiplicity = participantMultiplicity;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;

		// A participant with a null name equals only itself, so two unnamed participants stay
		// distinct; hashCode returns 0 for them, which still agrees with this rule.
		return obj instanceof BPMNParticipant && participantName != null
				&& participantName.equals(((BPMNParticipant) obj).getParticipantName());
	}

	@Override
	public int hashCode()
	{
		return participantName != null ? participantName.hashCode() : 0;
	}

}
