/*
 * Changes the zoom of one draw surface through its scaler, in a direction fixed at construction.
 * perform first asks the scaler to zoom. Only when the factor actually changed does it send the
 * new factor to the workflow top bar. It then either redraws at once or, for a reset with
 * animations enabled, animates from the old factor to the new one.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.animation.DrawSurfaceRepaintCallback;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.AbstractScaler;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

import org.pushingpixels.trident.Timeline;

/**
 * Action that triggers a zoom operation
 */
public class ZoomAction extends AbstractToolsetAction {

  /**
   * constant indicating zoom out
   */
  public static final int ZOOM_OUT = 1;
  /**
   * constant indicating a reset zoom
   */
  public static final int ZOOM_RESET = 0;

  /**
   * constant indicating a zoom in
   */
  public static final int ZOOM_IN = -1;

  /**
   * the draw surface this action works on
   */
  protected DrawSurface drawSurface;

  /**
   * the current zoom action
   */
  protected int zoom;

  /**
   * Taken from the surface once, in the constructor; if it is null, canPerform returns false.
   */
  protected transient AbstractScaler scaler;

  public ZoomAction(DrawSurface drawSurface, int zoom) {
    this.drawSurface = drawSurface;
    this.scaler = (AbstractScaler) drawSurface.getScaler();
    this.zoom = zoom;
  }

  @Override
  public boolean canPerform() {
    if (super.canPerform()) {
      return drawSurface != null && scaler != null;
    } else {
      return false;
    }
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // This must be read before zooming, because isScaleFactorModified changes the factor as a side
    // effect.
    double previousScaleFactor = scaler.getScaleFactor();
    if (isScaleFactorModified()) {
      double newScaleFactor = scaler.getScaleFactor();
      BasePanel.getWorkflowPanel().getWorkflowTopBarPanel().setScaler(newScaleFactor);
      if (zoom == ZOOM_RESET && WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.UseAnimations)) {
        animatedScaling(previousScaleFactor, newScaleFactor);
      } else {
        simpleScaling();
      }
    }
  }

  private void simpleScaling() {
    setScrollPosition(drawSurface);
    drawSurface.repaintDrawSurface();
    drawSurface.refreshBirdView();
  }

  private void animatedScaling(double previousScaleFactor, double newScaleFactor) {
    // The scaler already holds the new factor, so it is set back to the old one. The Timeline then
    // interpolates its "scaleFactor" property to the new value over 500 ms, while the callback
    // repaints the surface.
    scaler.setScaleFactor(previousScaleFactor);
    Timeline scaling = new Timeline(scaler);
    scaling.addPropertyToInterpolate("scaleFactor", previousScaleFactor, newScaleFactor);
    scaling.addCallback(new DrawSurfaceRepaintCallback(drawSurface));
    scaling.setDuration(500);
    scaling.play();
  }

  private boolean isScaleFactorModified() {
    // Any zoom value other than ZOOM_OUT or ZOOM_IN counts as a reset, so a value of 2 behaves
    // like ZOOM_RESET.
    if (zoom == ZOOM_OUT) {
      return scaler.zoomOut();
    } else if (zoom == ZOOM_IN) {
      return scaler.zoomIn();
    } else {
      return scaler.zoomReset();
    }
  }

  private void setScrollPosition(DrawSurface drawSurface) {
    // Scroll to the first selected element so that it stays visible after zooming.
    List<String> selectedElements = drawSurface.getIDsOfTheCurrentlySelectedElements();
    // With nothing selected, the scroll position stays as it is.
    if (selectedElements.isEmpty()) {
      return;
    }
    String lastSelectedElement = selectedElements.get(0);
    drawSurface.scrollToDrawElement(drawSurface.getModel().getDrawElementById(lastSelectedElement));
  }
}
