package com.velnonex.ibis.configuration.workflowtool.processmap;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Included ProcessMapConnectionLineType instances.
 */
public class ProcessMapConnectionLineType extends AbstractElementType implements Serializable {
	/** Standard connection line */
	public static ProcessMapConnectionLineType Standard = new ProcessMapConnectionLineType(
			"StandardConnectionLine",
			"22x22/colored/connection-line_22.png",
			"ProcessMap.StandardConnectionLine.Tooltip");
	/** Comments connection line */
	public static ProcessMapConnectionLineType Comments = new ProcessMapConnectionLineType(
			"Comments",
			"22x22/colored/connection-line_communication_22.png",
			"ProcessMap.CommentsConnectionLine.Tooltip");
	// Available values
	public static List<ProcessMapConnectionLineType> availableValues = Collections.unmodifiableList(
			Arrays.asList(
					ProcessMapConnectionLineType.Standard,
					ProcessMapConnectionLineType.Comments));

	/**
	 * Creates a new instance of this class.
	 * @param dragAndDropIdentifier The drag and drop identifier.
	 * @param toolIconPath The tool icon path.
	 * @param displayNameKey The display name key.
	 */
	public ProcessMapConnectionLineType(String dragAndDropIdentifier, String toolIconPath, String displayNameKey) {
		// The drag-and-drop identifier is passed twice, both as the identifier and as the final
		// constructor argument.
		super(dragAndDropIdentifier, toolIconPath, displayNameKey, dragAndDropIdentifier);
	}

	/**
	 * Determines the ProcessMapConnectionLineType for the given element type identifier.
	 * @param elementTypeIdentifier The element type identifier.
	 * @return The ProcessMapConnectionLineType.
	 */
	public static ProcessMapConnectionLineType valueOf(String elementTypeIdentifier) {
		// The lookup covers only Standard and Comments, the two entries of availableValues.
		return ProcessMapConnectionLineType.valueOf(elementTypeIdentifier, ProcessMapConnectionLineType.availableValues);
	}

	/**
	 * Deserialization swaps the read copy for the shared constant with the same model value, so
	 * identity comparisons against Standard or Comments keep working.
	 */
	private Object readResolve() throws ObjectStreamException {
		return ProcessMapConnectionLineType.valueOf(getModelValue());
	}
}
