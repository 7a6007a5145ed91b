package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.DeleteElementIndicator;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class BPDDeleteElementMouseTool extends AbstractTool {
  /**
   * A single handler serves both mouse and motion events, so uninstall removes exactly the
   * listeners that install added.
   */
  private MouseHandler mouseHandler = new MouseHandler();
  /**
   * Indicator currently switched active under the pointer, or null when the pointer is over none.
   * Written by mouseMoved and read by mousePressed.
   */
  private DeleteElementIndicator currentHighlightedIndicator = null;
  
  @Override
  public void install(DrawSurface drawSurface) {
    drawSurface.addMouseListener(mouseHandler);
    drawSurface.addMouseMotionListener(mouseHandler);
  }

  
  @Override
  public void uninstall(DrawSurface drawSurface) {
    drawSurface.removeMouseListener(mouseHandler);
    drawSurface.removeMouseMotionListener(mouseHandler);
  }
  
  
  /**
   * Checks whether the BPD Delete Element mouse tool can be used
   * at the given draw element (<code>drawElement</code>).
   * <p>
   * Since this is a BPD specific mouse tool, the following instances
   * are checked whether the mouse tool can be used at the given draw
   * element:
   * <ul>
   *   <li>{@link ConnectionLine} (never usable)</li>
   *   <li>{@link ModuleWithSpecificDataElement} (for Activities and
   *       Gateways)</li>
   *   <li>{@link RepositoryImage} (for data objects)</li>
   * </ul>
   *
   * @param drawElement
   *          the draw element on which the BPD Delete mouse tool
   *          should be used.
   * @return
   *          return <code>true</code> if BPD Delete Element mouse tool can
   *          be used for <code>drawElement</code> otherwise <code>false</code>
   */
  public static boolean canBeUsedForDrawElement(DrawElement drawElement) {
    if(drawElement != null) {
      // Connection lines are tested first, so they are rejected even if they also match one of the
      // types below.
      if(drawElement instanceof ConnectionLine)
        return false;
      else if ((drawElement instanceof ModuleWithSpecificDataElement)) {
        return true;
      } else if (drawElement instanceof RepositoryImage) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Specific mouse handler of the BPD Delete Element Mouse Tool.
   * <p>
   * This mouse handler listens to mouse pressed and mouse moved
   * events.
   * <p>
   * For mouse pressed, we have to listen to left mouse clicks.
   * Because this tool is not dependent to the currently used selection
   * tool, we have to trigger the delete action by our self.<br>
   * Therefore, the mouse click event is verified if the left mouse button
   * was pressed and if the highlighted {@link DeleteElementIndicator}
   * (we set this in <code>mouseMoved()</code>) is visible.
   * <br>
   * If all checks are done, we trigger the delete action by the click event
   * and by telling the {@link DrawSurface} that the delete action should be
   * performed.
   * <p>
   * For mouse moved, we have to check if we are above an instance of
   * {@link DeleteElementIndicator}.<br>
   * If this is true, we have to activate the indicator and repaint it
   * on the canvas.<br>
   */
  protected class MouseHandler extends MouseInputAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
      // Deletion needs all three: a pointer over an indicator recorded by mouseMoved, a visible
      // indicator, and the left button.
      if(currentHighlightedIndicator != null
          && currentHighlightedIndicator.isVisible()
          && SwingUtilities.isLeftMouseButton(e)) {
        
        // The cast relies on install having registered this handler only on a DrawSurface.
        DrawSurface drawSurface = (DrawSurface) e.getSource();
        ActionMap actionMap = drawSurface.getActionMap();
        Action action = actionMap.get("delete");
        // If the surface binds no "delete" action, the click does nothing.
        if (action != null) {
          action.actionPerformed(new ActionEvent(drawSurface, 0, "delete"));
        }
      }
    }
    
    @Override
    public void mouseMoved(MouseEvent e) {
      DrawSurface drawSurface = (DrawSurface) e.getSource();
      Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
      DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(modelPoint);
      
     // When the pointer leaves all indicators, switch the previous one off and clear it, so a
     // later press cannot delete through a stale indicator.
     if(!(drawElement instanceof DeleteElementIndicator)) {
        if(currentHighlightedIndicator != null) {
          currentHighlightedIndicator.setActive(false);
          drawSurface.repaintDrawElement(currentHighlightedIndicator);
          currentHighlightedIndicator = null;
        }
        return;
      }
      DeleteElementIndicator highlightedIndicator = (DeleteElementIndicator) drawElement;
      
      // When moving straight from one indicator to another, switch the old one off first so that
      // only one is ever active.
      if((currentHighlightedIndicator != null)
          && (highlightedIndicator != currentHighlightedIndicator)) {
        currentHighlightedIndicator.setActive(false);
        drawSurface.repaintDrawElement(currentHighlightedIndicator);
      }
      
      currentHighlightedIndicator = highlightedIndicator;

      // Repaint only when the state actually changes, not on every mouse move over the same
      // indicator.
      if(!currentHighlightedIndicator.isActive()) {
        currentHighlightedIndicator.setActive(true);
        drawSurface.repaintDrawElement(currentHighlightedIndicator);
      }
    }

  }

}
