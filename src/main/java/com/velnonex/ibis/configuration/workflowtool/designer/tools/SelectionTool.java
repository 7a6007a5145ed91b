package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * A default implementation of a selector tool. It manages the default selection of Drawelements.
 */
public class SelectionTool extends AbstractTool {
	
	private MouseHandler mouseHandler;
	private boolean multiSelectEnabled;
	
	public SelectionTool() {
		mouseHandler = new MouseHandler();
		multiSelectEnabled = true;
	}
	
	public void install(final DrawSurface drawSurface) {
		drawSurface.addMouseListener(mouseHandler);
	}
	
	public void uninstall(final DrawSurface drawSurface) {
		drawSurface.removeMouseListener(mouseHandler);		
	}
	
	public boolean isMultiSelectEnabled() {
		return multiSelectEnabled;
	}
	
	public void setMultiSelectEnabled(boolean multiSelectEnabled) {
		this.multiSelectEnabled = multiSelectEnabled;
	}
	
	protected class MouseHandler extends MouseAdapter {
				
		/* (non-Javadoc)
		 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
		 */
		public void mousePressed(final MouseEvent e) {
			// ignore all events, if some other tool has processed the event first
			if (e.isConsumed()) {
				return;
			}
			
			// ignore all events, that are with the middle-mouse-button
			if (SwingUtilities.isMiddleMouseButton(e)) {
				return;
			} 
			
			// ignore all events, that are double-clicks
			if (e.getClickCount() > 1) {
				return;
			}						
			// A plain press on an unselected element makes it the only selection. A press on an
			// already selected element keeps the whole selection. A press on empty space clears
			// it. Presses with Control or Shift are left to mouseClicked.
			if (!(e.isControlDown() || e.isShiftDown())) {
				final DrawSurface drawSurface = (DrawSurface)e.getSource();
				final Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
				
				DrawElement drawElement = getSelectableDrawElement(drawSurface, modelPoint);			
				
				SelectionModel selectionModel = drawSurface.getSelectionModel();
				
				// if the found element is not in the selection list
				if ((drawElement != null) && !selectionModel.contains(drawElement)) {
					deselectAll(drawSurface, selectionModel, drawElement);	
				}
				else if (drawElement == null) {
					selectionModel.removeAll();
				}
			}			
		}			

		/* (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
		 */
		public void mouseClicked(final MouseEvent e) {
			// ignore all events, if some other tool has processed the event first
			if (e.isConsumed()) {
				return;
			}
			
			// ignore all events, that are with the middle-mouse-button
			if (SwingUtilities.isMiddleMouseButton(e)) {
				return;
			} 
			
			// ignore all events, that are double-clicks
			if (e.getClickCount() > 1) {
				return;
			}
			
			// ignore all "select-extender" events, if multiselection is disabled
			if (!isMultiSelectEnabled() && (e.isControlDown() || e.isShiftDown())) {
				return;
			}
									
			final DrawSurface drawSurface = (DrawSurface)e.getSource();
			final Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
			
			DrawElement drawElement = getSelectableDrawElement(drawSurface, modelPoint);			
			
			SelectionModel selectionModel = drawSurface.getSelectionModel();
			
			// With Control or Shift, the click toggles only the found element. A click on empty
			// space changes nothing.
			if (e.isControlDown() || e.isShiftDown()) {
				// toggle the found element								
				if (drawElement != null) {
					if (selectionModel.contains(drawElement)) {
						selectionModel.remove(drawElement);
					}
					else {
						select(drawSurface, drawElement);
					}
					drawSurface.repaintDrawElement(drawElement);
				}													
			}
			// clicked on no element: deselect all
			else if (drawElement == null){					
				deselectAll(drawSurface, selectionModel, drawElement);					
			}												
		}
				
	}

	protected DrawElement getSelectableDrawElement(final DrawSurface drawSurface, final Point2D modelPoint) {			
		return drawSurface.getLayerHandler().findDrawElement(modelPoint);
	}
	
	protected void select(final DrawSurface drawSurface, final DrawElement drawElement) {
		final SelectionModel selectionModel = drawSurface.getSelectionModel();
		selectionModel.add(drawElement);
	}
	
	/**
	 * Removes every selected element except exceptedDrawElement, then selects that element.
	 * Passing null clears the selection.
	 */
	public void deselectAll(final DrawSurface drawSurface, final SelectionModel selectionModel, final DrawElement exceptedDrawElement) {		
		// first, repaint the to-be-removed drawelements
		ArrayList<DrawElement> selectedDrawElements = selectionModel.getAll();
		for(DrawElement drawElement : selectedDrawElements) {
			// The excepted element is skipped so it stays selected rather than being removed and
			// added again.
			if ((exceptedDrawElement != null) && (drawElement == exceptedDrawElement)) {
				continue;
			}
			// Damaged before removal so its area is redrawn without the selection marking.
			drawSurface.damageDrawElement(drawElement);
			selectionModel.remove(drawElement);
		}	
		
		// keep the one found drawelement
		if (exceptedDrawElement != null) {
			drawSurface.damageDrawElement(exceptedDrawElement);
			select(drawSurface, exceptedDrawElement);			
		}
		
		// add the parent of a selected label (select the parent connectionline, 
		// if the mouse is clicked on its label) 
		if (exceptedDrawElement instanceof ConnectionLineLabel) {
			ConnectionLineLabel connectionLineLabel = (ConnectionLineLabel)exceptedDrawElement;
			DrawElement connectionLine = connectionLineLabel.getParent();
			
			selectionModel.add(connectionLine);
			drawSurface.repaintDrawElement(connectionLine);
		}
		
		// add the parent of a selected label (select the parent element, 
		// if the mouse is clicked on its label) 
		if (exceptedDrawElement instanceof ElementLabel) {
			ElementLabel elementLabel = (ElementLabel)exceptedDrawElement;
			DrawElement parent = elementLabel.getParent();
			
			selectionModel.add(parent);
			drawSurface.repaintDrawElement(parent);
		}
		
		// Triggers a repaint after the damage calls above. It goes through an element of the old
		// selection, or through the kept element when the old selection was empty.
		if (!selectedDrawElements.isEmpty()) {
			drawSurface.repaintDrawElement(selectedDrawElements.get(0));
		}
		else if (exceptedDrawElement != null) {
			drawSurface.repaintDrawElement(exceptedDrawElement);
		}	
	
	}
	
}
