/*
 * Builds constraints diagram shapes in two ways: from a drag-and-drop identifier plus a drop
 * position, or from a stored workflow module and its style sheet. The identifier path also
 * attaches a fresh ConstraintsDiagramDrawElementValue. The module path returns the bare shape,
 * whose value can be built separately with getFilledDrawElementValue from the same workflow
 * object. Every shape except the class shape receives the shared ConstraintsDiagramChildArranger
 * instance.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ConstraintsDiagramChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.WorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ImageDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

import java.awt.Point;

public class ConstraintsDiagramElementFactory {
	private final static IBISTracer Tracer = IBISTracer.getTracer(ConstraintsDiagramElementFactory.class);


	public static DrawElement createDrawElement(String dndIdentifier, Point position) {
		Tracer.debug("createDrawElement(dndIdentifier=" + dndIdentifier + ", position=" + position + ")");
		DrawElement result = null;

		// dndIdentifier must not be null. Matching ignores case, so "CDCLASS" and "cdClass" both
		// yield a ClassDrawElement, and an identifier that matches none of the five branches
		// leaves result null.
		if (dndIdentifier.equalsIgnoreCase("cdClass")) {
			result = new ClassDrawElement(position);
		} else if (dndIdentifier.equalsIgnoreCase("Label")) {
			result = new Frames(position, ConstraintsDiagramChildArranger.getInstance());
		} else if (dndIdentifier.equalsIgnoreCase("Comment")) {
			result = new Comments(position, ConstraintsDiagramChildArranger.getInstance());
		} else if (dndIdentifier.equalsIgnoreCase("RepositoryImage")) {
			result = new RepositoryImage(position, ConstraintsDiagramChildArranger.getInstance());
		} else if (dndIdentifier.equalsIgnoreCase("Text")) {
			result = new TextDrawElement(position, ConstraintsDiagramChildArranger.getInstance());
		}

		// A value is attached only when a shape was created, so an unknown identifier returns null
		// without calling createDrawElementValue.
		if (result != null) {
			result.setDrawElementValue(createDrawElementValue(result));
		}
		return result;
	}

	/**
	 * Createst the draw element value and applies some default definitions.
	 *
	 * @param drawElement The draw element for creating the value.
	 *
	 * @return New instance of the constraints diagram value.
	 */
	private static DrawElementValue createDrawElementValue(DrawElement drawElement) {
		ConstraintsDiagramDrawElementValue drawElementValue = new ConstraintsDiagramDrawElementValue();

		// Only text elements get a default name, read from the language resource; every other
		// shape keeps the value as the no-argument constructor built it.
		if(drawElement instanceof TextDrawElement) {
			drawElementValue.getName().setDefaultLanguageText(
					BasePanel.getLangString("TextDrawElement.DefaultLabelValue"));
		}

		return drawElementValue;
	}

	/**
	 * Unlike the identifier path, this one also recognises "Image" and sets no draw element value;
	 * a module of any other type yields null.
	 */
	public static DrawElement createDrawElement(I_WorkflowModule workflowModule) {
		if (workflowModule.isType("cdClass")) {
			return new ClassDrawElement(workflowModule.getStyleSheet());
		} else if (workflowModule.isType("Label")) {
			return new Frames(workflowModule.getStyleSheet(), ConstraintsDiagramChildArranger.getInstance());
		} else if (workflowModule.isType("Comment")) {
			return new Comments(workflowModule.getStyleSheet(), ConstraintsDiagramChildArranger.getInstance());
		} else if (workflowModule.isType("RepositoryImage")) {
			return new RepositoryImage(workflowModule.getStyleSheet(), ConstraintsDiagramChildArranger.getInstance());
		} else if (workflowModule.isType("Text")) {
			return new TextDrawElement(workflowModule.getStyleSheet(), ConstraintsDiagramChildArranger.getInstance());
		} else if (workflowModule.isType("Image")) {
			return new ImageDrawElement(workflowModule.getStyleSheet(), ConstraintsDiagramChildArranger.getInstance());
		}
		return null;
	}

	/**
	 * Copies the id, translatable name and comment, metadata and properties from the workflow
	 * object into a new value.
	 */
	public static ConstraintsDiagramDrawElementValue getFilledDrawElementValue(I_WorkflowObject workflowObject) {
		ConstraintsDiagramDrawElementValue drawElementValue = new ConstraintsDiagramDrawElementValue();
		drawElementValue.setId(workflowObject.getId());
		drawElementValue.setName(workflowObject.getTranslatableName());
		drawElementValue.setComment(workflowObject.getTranslatableComment());
		drawElementValue.setMetadata(workflowObject);
		drawElementValue.setProperties(workflowObject);
		// Workflow links are filled in only for modules; other workflow objects get a value
		// without them.
		if (workflowObject instanceof I_WorkflowModule) {
	    	WorkflowToDrawModelConverter.fillDrawElementValueWorkflowLinks(drawElementValue, (I_WorkflowModule)workflowObject);
	    }
		return drawElementValue;
	}
}
