/*
 * Enum-like set of three sequence-flow condition types, None, Expression and Default, each pairing
 * a model value with a tool icon path and a display-name key. valueOf resolves a stored identifier
 * against availableValues with the inherited lookup, and readResolve swaps a deserialized copy for
 * the listed instance so that identity checks elsewhere still hold.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BPMNSequenceFlowType extends AbstractElementType implements Serializable
{

	public static BPMNSequenceFlowType None = new BPMNSequenceFlowType("None", //$NON-NLS-1$
			"22x22/colored/BPD-tool_Connection_sequence-flow_22.png", "BPD_Normal_Sequence_Flow"); //$NON-NLS-1$ //$NON-NLS-2$
	public static BPMNSequenceFlowType Expression = new BPMNSequenceFlowType("Expression", //$NON-NLS-1$
			"22x22/colored/BPD-tool_Connection_conditional-sequence-flow_22.png", "BPD_Conditional_Sequence_Flow"); //$NON-NLS-1$ //$NON-NLS-2$
	public static BPMNSequenceFlowType Default = new BPMNSequenceFlowType("Default", //$NON-NLS-1$
			"22x22/colored/BPD-tool_Connection_default-sequence-flow_22.png", "BPD_Default_Sequence_Flow"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Must follow the three constants: static fields initialize in order, so a list declared
	 * earlier would capture nulls.
	 */
	public static List<BPMNSequenceFlowType> availableValues = Collections
			.unmodifiableList(Arrays.asList(None, Expression, Default));

	private BPMNSequenceFlowType(String type, String toolIconPath, String displayNameKey)
	{
		super(displayNameKey, toolIconPath, displayNameKey, type);
	}

	public static BPMNSequenceFlowType valueOf(String elementTypeIdentifier)
	{
		return valueOf(elementTypeIdentifier, availableValues);
	}

	private Object readResolve() throws ObjectStreamException
	{
		return valueOf(getModelValue());
	}

}
