/*
 * Turns either a drag-and-drop identifier with a drop position, or a stored workflow module, into
 * the matching process-map DrawElement. The identifier path also attaches a
 * ProcessMapDrawElementValue with default names for some types. The module path only builds the
 * shape from the module's style sheet, and getFilledDrawElementValue separately builds a value
 * copied from a workflow object. Frame, comment, repository image, text and image elements receive
 * the shared ProcessMapChildArranger instance. The class holds no state beyond its tracer and
 * cannot be instantiated.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.WorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ImageDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapArrowDown;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapArrowUp;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapChildArranger;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapComments;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcess;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessGroup;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessUser;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapRoundRectangle;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

import java.awt.Point;

public class ProcessMapDrawElementFactory {
	private static IBISTracer Tracer = IBISTracer
			.getTracer(ProcessMapDrawElementFactory.class);

	/**
	 * Private constructor.
	 */
	private ProcessMapDrawElementFactory() {

	}

	/**
	 * Creates a new <code>DrawElement</code> instance for the given
	 * dndIdentifier at the specified position.
	 * 
	 * @param dndIdentifier
	 *            The specified dndIdentifier.
	 * @param position
	 *            The position of the created DrawElement instance.
	 * @return The created <code>DrawElement</code> instance or
	 *         <code>null</code>.
	 */
	public static DrawElement createDrawElement(String dndIdentifier,
			Point position) {
		Tracer.debug("createDrawElement(dndIdentifier=" + dndIdentifier
				+ ", position=" + position + ")");
		DrawElement result = null;
		// Identifiers compare case-insensitively and the first match wins, so "processmapprocess"
		// also yields a ProcessMapProcess. A null dndIdentifier throws NullPointerException at
		// this call.
		if (dndIdentifier
				.equalsIgnoreCase("ProcessMapProcessUser")) {
			result = new ProcessMapProcessUser(position);
		} else if (dndIdentifier
				.equalsIgnoreCase("ProcessMapProcess")) {
			result = new ProcessMapProcess(position);
		} else if (dndIdentifier
				.equalsIgnoreCase("ProcessMapProcessGroup")) {
			result = new ProcessMapProcessGroup(position);
		} else if (dndIdentifier
				.equalsIgnoreCase("ProcessMapRoundRectangle")) {
			result = new ProcessMapRoundRectangle(position);
		} else if (dndIdentifier
				.equalsIgnoreCase("ProcessMapArrowDown")) {
			result = new ProcessMapArrowDown(position);
		} else if (dndIdentifier
				.equalsIgnoreCase("ProcessMapArrowUp")) {
			result = new ProcessMapArrowUp(position);
		} else if (dndIdentifier
				.equalsIgnoreCase("Label")) {
			// The identifier "Label" produces a Frames element.
			result = new Frames(position, ProcessMapChildArranger.getInstance());
		} else if (dndIdentifier
				.equalsIgnoreCase("Comment")) {
			result = new ProcessMapComments(position, ProcessMapChildArranger.getInstance());
		} else if (dndIdentifier
				.equalsIgnoreCase("RepositoryImage")) {
			result = new RepositoryImage(position,
					ProcessMapChildArranger.getInstance());
		} else if (dndIdentifier
				.equalsIgnoreCase("Text")) {
			result = new TextDrawElement(position,
					ProcessMapChildArranger.getInstance());
		}

		// An unknown identifier leaves result null, so no value is built and null is returned to
		// the caller.
		if (result != null) {
			result.setDrawElementValue(createDrawElementValue(result));
		}
		return result;
	}

	/**
	 * @param drawElement The specified DrawElement to create a DrawElementValue
	 *            instance for.
	 * @return The created DrawElementValue instance.
	 */
	private static DrawElementValue createDrawElementValue(
			DrawElement drawElement) {
		ProcessMapDrawElementValue drawElementValue = new ProcessMapDrawElementValue();
		// Processes and process groups start with their tooltip caption as the default-language
		// name. The cast needs both classes to implement TooltipCaptionSupport; otherwise it
		// throws ClassCastException.
		if ((drawElement instanceof ProcessMapProcess)
				|| (drawElement instanceof ProcessMapProcessGroup)) {
			drawElementValue.getName().setDefaultLanguageText(
					((TooltipCaptionSupport) drawElement).getTooltipCaption());
		}
		// Text elements get a localized placeholder label; every other type keeps the name the new
		// value starts with.
		if (drawElement instanceof TextDrawElement) {
			drawElementValue.getName().setDefaultLanguageText(
					BasePanel
							.getLangString("TextDrawElement.DefaultLabelValue"));
		}

		return drawElementValue;
	}

	/**
	 * Creates the DrawElement matching the type of the given
	 * {@link I_WorkflowModule}.
	 * 
	 * @param workflowModule The workflow module to create a DrawElement for.
	 * @return The created DrawElement or <code>null</code> for an unknown type.
	 */
	public static DrawElement createDrawElement(I_WorkflowModule workflowModule) {
		// Matches on the module's type through isType and builds the shape from the module's style
		// sheet instead of a position. Unlike the identifier variant, it also handles "Image", and
		// it sets no DrawElementValue on the result.
		if (workflowModule
				.isType("ProcessMapProcessUser"))
			return new ProcessMapProcessUser(workflowModule.getStyleSheet());
		else if (workflowModule
				.isType("ProcessMapProcess"))
			return new ProcessMapProcess(workflowModule.getStyleSheet());
		else if (workflowModule
				.isType("ProcessMapProcessGroup"))
			return new ProcessMapProcessGroup(workflowModule.getStyleSheet());
		else if (workflowModule
				.isType("ProcessMapRoundRectangle"))
			return new ProcessMapRoundRectangle(workflowModule.getStyleSheet());
		else if (workflowModule
				.isType("ProcessMapArrowDown"))
			return new ProcessMapArrowDown(workflowModule.getStyleSheet());
		else if (workflowModule
				.isType("ProcessMapArrowUp"))
			return new ProcessMapArrowUp(workflowModule.getStyleSheet());
		else if (workflowModule
				.isType("Label"))
			return new Frames(workflowModule.getStyleSheet(),
					ProcessMapChildArranger.getInstance());
		else if (workflowModule
				.isType("Comment"))
			return new ProcessMapComments(workflowModule.getStyleSheet(), ProcessMapChildArranger.getInstance());
		else if (workflowModule
				.isType("RepositoryImage"))
			return new RepositoryImage(workflowModule.getStyleSheet(),
					ProcessMapChildArranger.getInstance());
		else if (workflowModule
				.isType("Text"))
			return new TextDrawElement(workflowModule.getStyleSheet(),
					ProcessMapChildArranger.getInstance());
		else if (workflowModule.isType("Image"))
			return new ImageDrawElement(workflowModule.getStyleSheet(), ProcessMapChildArranger.getInstance());
		// Any other module type yields null.
		return null;
	}

	/**
	 * Creates a ProcessMapDrawElementValue filled from the given workflow object.
	 * 
	 * @param workflowObject
	 *            The specified {@link I_WorkflowObject} to read from.
	 * @return The new ProcessMapDrawElementValue instance to set into a
	 *         DrawElement instance.
	 */
	public static ProcessMapDrawElementValue getFilledDrawElementValue(
			I_WorkflowObject workflowObject) {
		ProcessMapDrawElementValue drawElementValue = new ProcessMapDrawElementValue();
		// Copies the id, translatable name and translatable comment, then passes the whole
		// workflow object to setMetadata and setProperties.
		drawElementValue.setId(workflowObject.getId());
		drawElementValue.setName(workflowObject.getTranslatableName());
		drawElementValue.setComment(workflowObject.getTranslatableComment());
		drawElementValue.setMetadata(workflowObject);
		drawElementValue.setProperties(workflowObject);
		// Only workflow modules have their workflow links copied into the value.
		if (workflowObject instanceof I_WorkflowModule) {
			WorkflowToDrawModelConverter.fillDrawElementValueWorkflowLinks(
					drawElementValue, (I_WorkflowModule) workflowObject);
		}
		return drawElementValue;
	}
}
