/*
 * Stores a participant's minimum and maximum counts, both 2 by default, as a nested MapProperty
 * named ParticipantMultiplicity that holds Minimum and Maximum integers. The static factory yields
 * null when the entry is missing and otherwise reads through the map constructor.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.common;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

public class BPMNParticipantMultiplicity extends BPMNBaseElement
{

	public static final String PROPERTYNAME = "ParticipantMultiplicity";
	private int minimum = 2;
	private int maximum = 2;

	public static BPMNParticipantMultiplicity getParticipantMultiplicity(MapProperty properties)
	{
		if (existsProperty(PROPERTYNAME, properties))
		{
			return new BPMNParticipantMultiplicity(properties);
		}
		return null;
	}

	public BPMNParticipantMultiplicity()
	{
	}

	/**
	 * Casts the nested entry directly, so callers must first make sure it exists, as
	 * getParticipantMultiplicity does; a missing Minimum or Maximum falls back to 2.
	 */
	public BPMNParticipantMultiplicity(MapProperty properties)
	{
		// Retrieve values from map property
		MapProperty participantMultiplicityProperty = (MapProperty) properties.get(PROPERTYNAME);
		this.minimum = getIntegerPropertyValue("Minimum", participantMultiplicityProperty, 2); //$NON-NLS-1$
		this.maximum = getIntegerPropertyValue("Maximum", participantMultiplicityProperty, 2); //$NON-NLS-1$
	}

	@Override
	public MapProperty asMapProperty()
	{
		// Create new map property for participant multiplicity
		MapProperty result = new MapProperty(PROPERTYNAME);
		// The returned map is the nested entry itself, so it must be set into a parent map, as
		// BPMNParticipant does, before the map constructor can read it back.
		result.setProperty(new IntegerProperty("Minimum", minimum)); //$NON-NLS-1$
		result.setProperty(new IntegerProperty("Maximum", maximum)); //$NON-NLS-1$
		return result;
	}

	public int getMinimum()
	{
		return minimum;
	}

	public void setMinimum(int minimum)
	{
		this.minimum = minimum;
	}

	public int getMaximum()
	{
		return maximum;
	}

	public void setMaximum(int maximum)
	{
		this.maximum = maximum;
	}

}
