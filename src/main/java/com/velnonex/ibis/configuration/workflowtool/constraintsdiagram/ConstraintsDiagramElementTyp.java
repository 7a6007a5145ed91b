/*
 * Defines the fixed set of element types the constraints diagram offers, each pairing a
 * drag-and-drop identifier with a tool icon path and a display name key. The five shared constants
 * are gathered in availableValues, which valueOf searches by identifier. readResolve maps
 * deserialized copies back onto those same constants.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConstraintsDiagramElementTyp extends AbstractElementType implements Serializable {

	public static ConstraintsDiagramElementTyp Clazz = new ConstraintsDiagramElementTyp(
			"cdClass", "22x22/colored/BOD-tool_class_22.png", "ConstraintsDiagramClass");
	
	public static ConstraintsDiagramElementTyp Frame = new ConstraintsDiagramElementTyp(
			"Label", "22x22/colored/Diagram-tool_Artifact_frame_22.png", "BusinessWorkflowTooltipFrame");
	
	public static ConstraintsDiagramElementTyp Comment = new ConstraintsDiagramElementTyp(
			"Comment", "22x22/colored/Diagram-tool_Artifact_comment_22.png", "BusinessWorkflowTooltipComment");
	
	public static ConstraintsDiagramElementTyp RepositoryImage = new ConstraintsDiagramElementTyp(
			"RepositoryImage", "22x22/colored/Diagram-tool_Artifact_image_22.png", "RepositoryImage.Tooltip");
	
	public static ConstraintsDiagramElementTyp Text = new ConstraintsDiagramElementTyp(
			"Text", "22x22/colored/Diagram-tool_Artifact_text-mono_22.png", "BusinessWorkflowTooltipText");



	/**
	 * A read-only list in the order class, frame, comment, repository image, text. A new type
	 * needs an entry here before valueOf and readResolve can find it.
	 */
	public static List<ConstraintsDiagramElementTyp> availableValues = Collections.unmodifiableList(Arrays.asList(
			Clazz,
			Frame,
			Comment,
			RepositoryImage,
			Text));



	public ConstraintsDiagramElementTyp(String dragAndDropIdentifier,
			String toolIconPath, String displayNameKey) {
		super(dragAndDropIdentifier, toolIconPath, displayNameKey, dragAndDropIdentifier);
	}

	public static ConstraintsDiagramElementTyp valueOf(String elementTypeIdentifier) {
		return AbstractElementType.valueOf(elementTypeIdentifier, availableValues);
	}

	/**
	 * Returns the element type from the list of available values, so that deserialization
	 * yields the shared instances.
	 */
	private Object readResolve() throws ObjectStreamException {
		// Swapping the deserialized object for the matching constant keeps identity comparisons
		// against Clazz, Frame and the other constants working after a serialization round trip.
		return valueOf(getModelValue());
	}
}
