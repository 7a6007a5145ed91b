package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDToolsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AddElementIndicator;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * This tool handles the mouse events on the AddElementIndicator-DrawElements.
 * It look for the highlighted indicator when moving the mouse.
 * When the left mouse button is pressed on one of the AddElementIndicators,
 * a new DrawElement is created from the drag and drop identifier stored within the
 * indicator, it is connected to the parent DrawElement of the indicator by a
 * ConnectionLine and then handed over to the BPDDraggingTool to be dragged.
 *
 */
public class BPDAddElementMouseTool extends AbstractTool {

	/**
	 * Handler of mouse events triggered by the user
	 */
	private MouseHandler mouseHandler = new MouseHandler();
	
	/**
	 * This indictor indicates the current hightlighted (through
	 * mouse over) indicator if any ...
	 */
	private AddElementIndicator currentHighlightedIndicator = null;
	
	/**
	 * The undoableAddDrawElementEdit is used to register all actions related to the addition of a DrawElement
	 * and the creation of a ConnectionLine between the source DrawElement and the added DrawElement ...
	 */
	private UndoableAddDrawElementEdit undoableAddDrawElementEdit = null;
	
	
	/**
	 * {@inheritDoc}
	 */
        @Override
	public void install(DrawSurface drawSurface) {
		drawSurface.addMouseListener(mouseHandler);
		drawSurface.addMouseMotionListener(mouseHandler);
	}

	/**
	 * {@inheritDoc}
	 */
        @Override
	public void uninstall(DrawSurface drawSurface) {
		drawSurface.removeMouseListener(mouseHandler);
		drawSurface.removeMouseMotionListener(mouseHandler);
	}

	
	/**
	 * Handles the mouse events that cause this tool to act. 
	 */
	protected class MouseHandler extends MouseInputAdapter {

		/**
		 * On mouse pressed this tool should search if the AddElementIndicator
		 * is currently clicked and then it should find its parent DrawElement,
		 * create a new DrawElement at the mouse position and connect both
		 * by a new ConnectionLine.
		 */
                @Override
		public void mousePressed(MouseEvent e) {
		    // Same guard as in the connection-line tool: a visible highlighted indicator and the
		    // left button are both required.
		    if ((currentHighlightedIndicator != null) && currentHighlightedIndicator.isVisible() && 
		        SwingUtilities.isLeftMouseButton(e)) {
	            BPDEdit drawSurface = (BPDEdit)e.getSource();

		        DrawElement parent = currentHighlightedIndicator.getParent();

		        // consume event, because we have treated it...  
		        e.consume();
		        
		        // Each accepted press starts a new edit. The created element and its connection
		        // line are both recorded in it, and it is published on mouse release.
		        undoableAddDrawElementEdit = new UndoableAddDrawElementEdit(drawSurface);
		        
		        // now remove the parent DrawElement of the AddElementIndicator from the selection
		        drawSurface.damageDrawElement(parent);
		        drawSurface.getSelectionModel().remove(parent);
		        drawSurface.repaintDrawElement(parent);
		        
		        // create startingPt for the new DrawElement out of the mouse click position
	            Point2D pt2D = drawSurface.getScaler().fromScreen(e);
	            // Model coordinates are truncated toward zero, for example (10.7, 5.2) becomes
	            // (10, 5).
	            Point startingPt = new Point((int) pt2D.getX(), (int) pt2D.getY());

	            // Tasks and text annotations are placed with their corner at the click point.
	            // Every other type is centered on it.
	            boolean drawCentered = drawCentered(currentHighlightedIndicator.getDragAndDropIdentifier());
	            
                // Create new DrawElement at the given point
	            DrawElement createdDrawElement = drawSurface.addNewDrawElementAt(startingPt, null, drawCentered, false, 
	                currentHighlightedIndicator.getDragAndDropIdentifier(), "", undoableAddDrawElementEdit, false);
	            
	            // Both creation paths record into the same undoable edit, so undo treats either
	            // result the same way.
	            if (createdDrawElement == null) { // fall back to adding the DrawElement directly
	                createdDrawElement = 
                        drawSurface.addDrawElement(startingPt, true, currentHighlightedIndicator.getDragAndDropIdentifier(), "", null, false, 
                            undoableAddDrawElementEdit, false);
	            }

	            // If neither call created an element, no line, selection or drag follows, but the
	            // indicator below is still reset.
	            if (createdDrawElement != null) {
	                // now create connection line between parent DrawElement and the new createdDrawElement
	                BPDConnectionLineTool connectionLineTool = new BPDConnectionLineTool(null);
	                ConnectionLine createdConnectionLine = connectionLineTool.createConnectionLine(drawSurface, parent, 
	                    createdDrawElement);
	                // The new element is kept even when no connection line could be created for
	                // it.
	                if (createdConnectionLine != null) {
	                    drawSurface.addDrawElement(createdConnectionLine, undoableAddDrawElementEdit, false);
	                }
	                
	                // now the created DrawElement should be selected as it will be dragged,
	                // which is the last thing that should happen as things have already been
	                // created
	                drawSurface.getSelectionModel().add(createdDrawElement);
	                // Selection comes after creation and connection, so the dragging tool starts
	                // with a fully built element.
	                drawSurface.repaintDrawElement(createdDrawElement);
	                
	                // now get BPDDraggingTool
	                BPDToolsPane bpdToolsPane = (BPDToolsPane)drawSurface.getToolPane("Designer.ToolsWindow"); 
	                BPDDraggingTool draggingTool = bpdToolsPane.getDraggingTool();
		            
          		      // give draggingTool the newly created and selected DrawElement
		              draggingTool.setGivenDrawElementToDrag(createdDrawElement);     
	            } 

	            // After adding and selecting, set the current indicator inactive
	            // and repaint it, then set the current indicator to null...
	            currentHighlightedIndicator.setActive(false);
	            // The indicator is reset whether or not anything was created, so another press
	            // needs a fresh mouseMoved first.
	            drawSurface.repaintDrawElement(currentHighlightedIndicator);
	            currentHighlightedIndicator = null;
		    }
		}
		
		// Tasks and text annotations are not drawn centered at the click position
		private boolean drawCentered(String dragAndDropIdentifier) {
		    // When no identifier is set, the element is drawn centered.
		    if (StringUtil.isSet(dragAndDropIdentifier)) {
		        return !StringUtil.isOneOf(dragAndDropIdentifier, "BPD_Task", "BPD_TextAnnotation");
		    } 
            return true;
		}

                @Override
		public void mouseReleased(MouseEvent e) {
		    // The edit is published only if no earlier listener consumed the release. Otherwise it
		    // stays in the field until the next accepted press replaces it.
		    super.mouseReleased(e);
		    if (!e.isConsumed()) {
                // dispatch register edit only if mouseReleased was not handled before
		        if (undoableAddDrawElementEdit != null) {
		            // The field is cleared after publishing, so a second release cannot publish
		            // the same edit twice.
		            ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableAddDrawElementEdit);
		            undoableAddDrawElementEdit = null;
		        }
		    }
		}

		/**
		 * On mouse moved we have a look if a DrawElement is found at the moued position and
		 * if that is the case, we have a look if its an AddElementIndicator and when 
		 * it is a set it to active.
		 */
                @Override
		public void mouseMoved(MouseEvent e) {
		  // search for the found DrawElement at the moved mouse position ...
		  DrawSurface drawSurface = (DrawSurface) e.getSource();
		  // Hit testing uses model coordinates, as in mousePressed.
		  Point2D pt2D = drawSurface.getScaler().fromScreen(e);
	      DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(pt2D);
	      
	      // now check if the found DrawElement is an AddElementIndicator ...
	      if (drawElement instanceof AddElementIndicator) {
	    	  AddElementIndicator highlightedIndicator = (AddElementIndicator)drawElement;
	    	  
	    	  // Only one AddElementIndicator stays active: the previous one is switched off before
	    	  // the new one is taken.
	    	  if ((currentHighlightedIndicator != null) && (highlightedIndicator != currentHighlightedIndicator)) {
	    	    // deactivate old indicator first ...  
	    	    currentHighlightedIndicator.setActive(false);
	    	    drawSurface.repaintDrawElement(currentHighlightedIndicator);
	    	  }
	    	  
	    	  // set new currentHighlightedIndicator...
	    	  currentHighlightedIndicator = highlightedIndicator;
	    	  // Repaints only when the active state actually changes.
	    	  if (! currentHighlightedIndicator.isActive()) {
	    	    currentHighlightedIndicator.setActive(true);
	    	    drawSurface.repaintDrawElement(currentHighlightedIndicator);
	    	  }
	      } else {
	    	// Clearing the field here disables mousePressed until the pointer is over an indicator
	    	// again.
	    	if (currentHighlightedIndicator != null) {
		      // deactivate old indicator because mouse moved outside the highlightened indicator
		      currentHighlightedIndicator.setActive(false);
		      drawSurface.repaintDrawElement(currentHighlightedIndicator);
		      currentHighlightedIndicator = null;
	    	}
	      }
		}
	}
}
