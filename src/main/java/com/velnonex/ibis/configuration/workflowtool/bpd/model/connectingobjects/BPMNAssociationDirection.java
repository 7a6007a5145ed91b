/*
 * Enum-like set of three association directions, None, One and Both, each with a tool icon path
 * and a display-name key that is also passed as the first constructor argument. valueOf looks up
 * an identifier among availableValues through the inherited two-argument valueOf, and readResolve
 * uses the model value to return the listed instance after deserialization.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BPMNAssociationDirection extends AbstractElementType implements Serializable
{

	public static BPMNAssociationDirection None = new BPMNAssociationDirection("None", //$NON-NLS-1$
			"22x22/colored/BPD-tool_Connection_association_22.png", "BPD_Association"); //$NON-NLS-1$ //$NON-NLS-2$
	public static BPMNAssociationDirection One = new BPMNAssociationDirection("One", //$NON-NLS-1$
			"22x22/colored/BPD-tool_Connection_directed-association_22.png", "BPD_Directed_Association"); //$NON-NLS-1$ //$NON-NLS-2$
	public static BPMNAssociationDirection Both = new BPMNAssociationDirection("Both", //$NON-NLS-1$
			"22x22/colored/BPD-tool_Connection_bidirectional-association_22.png", "BPD_Bidirectional_Association"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Declared after the three constants so that static initialization sees them already built;
	 * placed earlier, the list would hold nulls.
	 */
	public static List<BPMNAssociationDirection> availableValues = Collections
			.unmodifiableList(Arrays.asList(None, One, Both));

	private BPMNAssociationDirection(String direction, String toolIconPath, String displayNameKey)
	{
		super(displayNameKey, toolIconPath, displayNameKey, direction);
	}

	public static BPMNAssociationDirection valueOf(String elementTypeIdentifier)
	{
		return valueOf(elementTypeIdentifier, availableValues);
	}

	private Object readResolve() throws ObjectStreamException
	{
		return valueOf(getModelValue());
	}
}
