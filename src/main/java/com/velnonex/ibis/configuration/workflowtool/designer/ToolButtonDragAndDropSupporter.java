/*
 * Keeps the draw element that a drag from a tool button will drop onto a draw surface. The
 * event-based creator reads the identifier and sub-identifier from the drag's transfer and turns
 * the drag location from screen into model coordinates. It then has the surface build the element.
 * The element stays held until reset or the next creation replaces it.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;

public class ToolButtonDragAndDropSupporter {
	private static IBISTracer Tracer = IBISTracer.getTracer(ToolButtonDragAndDropSupporter.class);

	private DrawSurface drawSurface;
	private DrawElement currentDrawElementToBeDropped;

	public ToolButtonDragAndDropSupporter(final DrawSurface drawSurface) {
		this.drawSurface = drawSurface;
		this.currentDrawElementToBeDropped = null;
	}

	public boolean isDrawElementToBeDroppedAlreadyCreated() {
		return currentDrawElementToBeDropped != null;
	}

	public DrawElement getDrawElementToBeDropped() {
		return currentDrawElementToBeDropped;
	}

	public void reset() {
		currentDrawElementToBeDropped = null;
	}

	public void createDrawElementToBeDropped(final Point modelPoint, final String identifier, final String subIdentifier) {
		currentDrawElementToBeDropped = drawSurface.createDrawElement(identifier, subIdentifier, modelPoint);
	}

	public void createDrawElementToBeDropped(DropTargetDragEvent e) {
		try {
			DataFlavor[] dataFlavors = e.getCurrentDataFlavors();
			// TODO: remove the following hack: save tool button's human
			// presentable name as an instance variable in Tool Button and use
			// this instead of "ToolButtonIdentifier"

			String nameOfTransferable = dataFlavors[0].getHumanPresentableName();
			// Only a first flavor named "ToolButtonIdentifier" counts as a tool-button drag.
			// Flavor 0 holds the identifier and flavor 1 the sub-identifier. Any other transfer
			// clears the held element.
			if ("ToolButtonIdentifier".equals(nameOfTransferable)) {
				Object dataOfTransferable = e.getTransferable().getTransferData(dataFlavors[0]);
				String identifier = (String) dataOfTransferable;
				final String subIdentifier = (String) e.getTransferable().getTransferData(dataFlavors[1]);
				// The scaler maps the screen drop point into model space, so placement follows the
				// surface's scaling.
				final Point modelPoint = drawSurface.getScaler().fromScreen(e.getLocation());
				createDrawElementToBeDropped(modelPoint, identifier, subIdentifier);
			} else {
				reset();
			}
		} catch (Exception ex) {
			Tracer.error("Could not create the draw element to be dropped.", ex);
			reset();
		}
	}
}
