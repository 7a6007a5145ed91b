package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDToolsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AddConnectionLineIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * This tool handles the mouse events on the AddConnectionLineIndicator-DrawElements.
 * It look for the highlighted indicator when moving the mouse.
 * When the left mouse button is pressed on one of the AddConnectionLineIndicators,
 * the parent DrawElement of that indicator is removed from the selection and handed
 * over to the BPDConnectionLineTool, which creates the connection between that
 * source DrawElement and the object the user finally chooses.
 *
 */
public class BPDAddConnectionLineMouseTool extends AbstractTool {

	/**
	 * Handler of mouse events triggered by the user
	 */
	private MouseHandler mouseHandler = new MouseHandler();
	
	/**
	 * This indictor indicates the current hightlighted (through
	 * mouse over) indicator if any ...
	 */
	private AddConnectionLineIndicator currentHighlightedIndicator = null;
	
	
        /**
         * The same handler is registered for both button and motion events, so the indicator
         * highlighted in mouseMoved is the one mousePressed acts on.
         */
        @Override
	public void install(DrawSurface drawSurface) {
		drawSurface.addMouseListener(mouseHandler);
		drawSurface.addMouseMotionListener(mouseHandler);
	}

        /**
         * Must remove the same handler instance that install added, or the listeners stay attached
         * to the surface.
         */
        @Override
	public void uninstall(DrawSurface drawSurface) {
		drawSurface.removeMouseListener(mouseHandler);
		drawSurface.removeMouseMotionListener(mouseHandler);
	}

	
	/**
	 * Checks if the given {@link DrawElement} could be used by
	 * this tool
	 * 
	 * @param drawElement the DrawElement to check
	 * @return true if the tool can be used for the given DrawElement
	 */
	public static boolean canBeUsedForDrawElement(DrawElement drawElement) {
		// ConnectionLine and PoolLane are tested before the accepted types, so an element that
		// also matches a later type is still rejected. Null and any other type give false.
		if (drawElement != null) {
			if (drawElement instanceof ConnectionLine) {
				return false;
			}
			else if (drawElement instanceof PoolLane) {
				return false;
			} 
			else if (drawElement instanceof ModuleWithSpecificDataElement) {
				return true;
			}
			else if (drawElement instanceof RepositoryImage) {
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Handles the mouse events that cause this tool to act. 
	 */
	protected class MouseHandler extends MouseInputAdapter {

		/**
		 * On mouse pressed this tool should search if the AddConnectionLineIndicator
		 * is currently clicked and then it should find its parent DrawElement and 
		 * call the BPDConnectionLineTool to initiate the creation of a new ConnectionLine 
		 * between the found parent DrawElement and some other DrawElement.
		 */
                @Override
		public void mousePressed(MouseEvent e) {
		    // Acts only when mouseMoved has left a visible indicator highlighted and the left
		    // button is used. Any other press passes through unconsumed.
		    if ((currentHighlightedIndicator != null) && currentHighlightedIndicator.isVisible() && 
		        SwingUtilities.isLeftMouseButton(e)) {
	                // Assumes the tool is installed only on a BPDEdit surface; any other source
	                // makes this cast throw.
	                BPDEdit drawSurface = (BPDEdit)e.getSource();

		        // The indicator's parent becomes the source end of the connection the user is
		        // about to draw.
		        DrawElement parent = currentHighlightedIndicator.getParent();

		        // consume event, because we have treated it...  
		        e.consume();
		        
		        // now remove the parent DrawElement of the AddConnectionLineIndicator from the selection
		        drawSurface.damageDrawElement(parent);
		        // Damage is marked before the selection changes and the repaint comes after, so
		        // the parent is redrawn in its unselected state.
		        drawSurface.getSelectionModel().remove(parent);
		        drawSurface.repaintDrawElement(parent);
		        
		        // create startingPt for the new ConnectionLine out of the mouse click position
	            Point2D pt2D = drawSurface.getScaler().fromScreen(e);
	            @SuppressWarnings("unused")
	            Point startingPt = new Point((int) pt2D.getX(), (int) pt2D.getY());
	            
	            // now get BPDConnectionLineTool
	            BPDToolsPane bpdToolsPane = (BPDToolsPane)drawSurface.getToolPane("Designer.ToolsWindow"); 
	            // The pane registered as "Designer.ToolsWindow" must be a BPDToolsPane, or the
	            // cast above fails.
	            BPDConnectionLineTool connectionLineTool = bpdToolsPane.getConnectionLineTool();
	            
	            // give connectionLineTool the parent DrawElement (of the clicked AddConnectionLineIndicator)
	            // which will be then treated as the source DrawElement ...
	            connectionLineTool.setGivenDrawElementToCreateConnectionLineFrom(parent);
		    }
		}

		/**
		 * On mouse moved we have a look if a DrawElement is found at the moued position and
		 * if that is the case, we have a look if its an AddedConnectionLineIndicator and when 
		 * it is a set it to active.
		 */
                @Override
		public void mouseMoved(MouseEvent e) {
		  // search for the found DrawElement at the moved mouse position ...
		  DrawSurface drawSurface = (DrawSurface) e.getSource();
		  Point2D pt2D = drawSurface.getScaler().fromScreen(e);
	      // The screen position is converted through the scaler before the hit test, so zoom is
	      // taken into account.
	      DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(pt2D);
	      
	      // now check if the found DrawElement is an AddConnectionLineIndicator ...
	      
	      if (drawElement instanceof AddConnectionLineIndicator) {
	    	  AddConnectionLineIndicator highlightedIndicator = (AddConnectionLineIndicator)drawElement;
	    	  
	    	  // Compared by identity. The old indicator is switched off before the new one is
	    	  // taken, so at most one indicator is active at a time.
	    	  if ((currentHighlightedIndicator != null) && (highlightedIndicator != currentHighlightedIndicator)) {
	    	    // deactivate old indicator first ...  
	    	    currentHighlightedIndicator.setActive(false);
	    	    drawSurface.repaintDrawElement(currentHighlightedIndicator);
	    	  }
	    	  
	    	  // set new currentHighlightedIndicator...
	    	  currentHighlightedIndicator = highlightedIndicator;
	    	  // Changes state and repaints only on a transition, so moving within the same
	    	  // indicator causes no further repaints.
	    	  if (! currentHighlightedIndicator.isActive()) {
	    	    currentHighlightedIndicator.setActive(true);
	    	    drawSurface.repaintDrawElement(currentHighlightedIndicator);
	    	  }
	      } else {
	    	// Leaving every indicator clears the field, so a following press is ignored.
	    	if (currentHighlightedIndicator != null) {
		      // deactivate old indicator because mouse moved outside hightlightened indicator
		      currentHighlightedIndicator.setActive(false);
		      drawSurface.repaintDrawElement(currentHighlightedIndicator);
		      currentHighlightedIndicator = null;
	    	}
	      }
		}
	}

}
