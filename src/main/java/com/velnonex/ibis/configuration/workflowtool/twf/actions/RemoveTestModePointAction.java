/*
 * Context-menu action that removes a start, break or watch point from a test panel. The
 * constructor picks the menu text from the kind of point. perform detaches the point, tells the
 * panel to drop its record by module ids, then removes the point from the model and repaints. The
 * ids are the source and target ids when the parent is a connection line, or the parent's own id
 * otherwise.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TestModePointDrawElement;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * 
 * <p>
 * This action serves for removing a test mode point.
 * </p>
 * 
 */
public class RemoveTestModePointAction extends AbstractToolsetAction {

	private DrawPanelTechnicalWorkflowTestBase testPanel;
	/**
	 * Its kind decides both the menu text and which panel record is dropped.
	 */
	private TestModePointDrawElement testModePointDrawElement;

	/**
	 * Start and break points are tested first, and any other point, including an input watch
	 * point, gets the watch-point text.
	 */
	public RemoveTestModePointAction(DrawPanelTechnicalWorkflowTestBase testPanel, TestModePointDrawElement testModePointDrawElement) {
		super();
		this.testPanel = testPanel;
		this.testModePointDrawElement = testModePointDrawElement;
		String contextMenuText;
		if (testModePointDrawElement.isStartPoint()) {
			contextMenuText = getLangString("RemovingStartPoint");
		} else if (testModePointDrawElement.isBreakPoint()) {
			contextMenuText = getLangString("RemovingBreakPoint");
		} else {
			contextMenuText = getLangString("RemovingWatchPoint");
		}

		setName(contextMenuText);
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// The parent is read before the point is detached, then used for both the id lookup and
		// the final repaint.
		DrawElement parentDrawElement = testModePointDrawElement.getParent();
		AnchoredChildren.removeTestModePoint(testModePointDrawElement);
		if (testModePointDrawElement.isStartPoint()) {
			removeStartPoint(parentDrawElement);
		} else if (testModePointDrawElement.isInputWatchPoint() || testModePointDrawElement.isWatchPoint()) {
			removeWatchPoint(parentDrawElement);
		} else if (testModePointDrawElement.isBreakPoint()) {
			removeBreakPoint(parentDrawElement);
		}

		testPanel.getModel().remove(testModePointDrawElement);
		testPanel.damageDrawElement(testModePointDrawElement);
		testPanel.repaintDrawElement(parentDrawElement);
	}

	private void removeStartPoint(DrawElement parentDrawElement) {
		if (parentDrawElement instanceof ConnectionLine) {
			ConnectionLine connectionLine = (ConnectionLine) parentDrawElement;
			TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue) connectionLine.getSource().getDrawElementValue();
			TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue) connectionLine.getTarget().getDrawElementValue();
			testPanel.removeStartPoint(sourceValue.getId(), targetValue.getId());
		} else {
			TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) parentDrawElement.getDrawElementValue();
			testPanel.removeStartPoint(drawElementValue.getId());
		}
	}

	/**
	 * Watch points are keyed only by source and target ids, so a parent that is not a connection
	 * line removes nothing from the panel.
	 */
	private void removeWatchPoint(DrawElement parentDrawElement) {
		if (parentDrawElement instanceof ConnectionLine) {
			ConnectionLine connectionLine = (ConnectionLine) parentDrawElement;
			TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue) connectionLine.getSource().getDrawElementValue();
			TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue) connectionLine.getTarget().getDrawElementValue();
			testPanel.removeWatchPoint(sourceValue.getId(), targetValue.getId());
		}
	}

	/**
	 * Uses the same keying as start points: a pair of ids on a connection line, otherwise the
	 * parent's own id.
	 */
	private void removeBreakPoint(DrawElement parentDrawElement) {
		if (parentDrawElement instanceof ConnectionLine) {
			ConnectionLine connectionLine = (ConnectionLine) parentDrawElement;
			TechnicalWorkflowDrawElementValue sourceValue = (TechnicalWorkflowDrawElementValue) connectionLine.getSource().getDrawElementValue();
			TechnicalWorkflowDrawElementValue targetValue = (TechnicalWorkflowDrawElementValue) connectionLine.getTarget().getDrawElementValue();
			testPanel.removeBreakPoint(sourceValue.getId(), targetValue.getId());
		} else {
			TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) parentDrawElement.getDrawElementValue();
			testPanel.removeBreakPoint(drawElementValue.getId());
		}
	}
}
