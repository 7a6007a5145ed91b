/*
 * Zoom tool for a DrawSurface whose Ctrl+wheel and Ctrl keystrokes run UnboundZoomAction, which
 * changes the scaler's factor and then repaints or, for a reset with animations enabled, animates
 * the change. install stores the surface, adds the wheel handler, binds the keystrokes in the
 * input map and puts one action per direction code in the action map under the shared action
 * names. uninstall undoes each step in the same order and reads the drawSurface field, so it
 * relies on an earlier install. The wheel handler reads the enclosing tool's drawSurface when an
 * event arrives, so it zooms whichever surface is installed at that moment.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.ZoomAction;
import com.velnonex.ibis.configuration.workflowtool.designer.animation.DrawSurfaceRepaintCallback;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.pushingpixels.trident.Timeline;

public class UnboundZoomTool extends ZoomTool {

  /**
   * One instance is kept so that uninstall removes exactly the listener that install added.
   */
  private final UnboundMouseHandler unboundMouseHandler;

  // ctrl + "+" (numpad) and ctrl + "+"
  // ctrl + "-" (numpad) and ctrl + "-"
  // ctrl + "enter", ctrl + "0" and ctrl + "0" (numpad)
  private final List<KeyStroke> zoomInKeyStrokes;
  private final List<KeyStroke> zoomOutKeyStrokes;
  private final List<KeyStroke> zoomResetKeyStrokes;

  /**
   * The keystroke lists are built once and used by both registerKeyBindings and
   * deregisterKeyBindings, so every stroke bound on install is also removed on uninstall.
   */
  public UnboundZoomTool() {
    super();
    unboundMouseHandler = new UnboundMouseHandler();
    zoomInKeyStrokes = List.of(
        KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK),
        KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.CTRL_DOWN_MASK)
    );
    zoomOutKeyStrokes = List.of(
        KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK),
        KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK)
    );
    zoomResetKeyStrokes = List.of(
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK),
        KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK),
        KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, InputEvent.CTRL_DOWN_MASK)
    );
  }

  @Override
  public void install(DrawSurface diagram) {
    this.drawSurface = diagram;
    diagram.addMouseWheelListener(unboundMouseHandler);
    // WHEN_IN_FOCUSED_WINDOW makes the shortcuts fire while any component in the surface's window
    // has focus, not only the surface itself.
    registerKeyBindings(drawSurface.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW));
    ActionMap actionMap = diagram.getActionMap();
    // zoom direction: 1 = out, -1 = in, 0 = reset
    actionMap.put(ZOOM_OUT_ACTION, new UnboundZoomAction(diagram, 1));
    actionMap.put(ZOOM_IN_ACTION, new UnboundZoomAction(diagram, -1));
    actionMap.put(ZOOM_RESET_ACTION, new UnboundZoomAction(diagram, 0));
  }

  @Override
  public void uninstall(DrawSurface diagram) {
    diagram.removeMouseWheelListener(unboundMouseHandler);
    // The field is read here rather than the parameter, so the input map cleared is the one of the
    // surface given to install.
    deregisterKeyBindings(drawSurface.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW));
    ActionMap actionMap = diagram.getActionMap();
    actionMap.remove(ZOOM_OUT_ACTION);
    actionMap.remove(ZOOM_IN_ACTION);
    actionMap.remove(ZOOM_RESET_ACTION);
    this.drawSurface = null;
  }

  private void registerKeyBindings(InputMap inputMap) {
    zoomInKeyStrokes.forEach(keyStroke -> inputMap.put(keyStroke, ZOOM_IN_ACTION));
    zoomOutKeyStrokes.forEach(keyStroke -> inputMap.put(keyStroke, ZOOM_OUT_ACTION));
    zoomResetKeyStrokes.forEach(keyStroke -> inputMap.put(keyStroke, ZOOM_RESET_ACTION));
  }

  private void deregisterKeyBindings(InputMap inputMap) {
    zoomInKeyStrokes.forEach(inputMap::remove);
    zoomOutKeyStrokes.forEach(inputMap::remove);
    zoomResetKeyStrokes.forEach(inputMap::remove);
  }

  private class UnboundMouseHandler extends ZoomTool.MouseHandler implements MouseWheelListener {

    @Override
    public void mouseWheelMoved(MouseWheelEvent event) {
      // Only Ctrl+wheel zooms, and only then is the event consumed, so a plain wheel movement
      // stays free for other listeners such as scrolling.
      if (event.isControlDown()) {
        event.consume();
        // A new action is built for each wheel event against the currently installed surface, with
        // a null ActionEvent.
        new UnboundZoomAction(drawSurface, getZoomDirection(event)).actionPerformed(null);
      }
    }

    /**
     * A negative rotation (wheel pushed away) gives 1, which perform treats as zoom out, and a
     * positive one gives -1, zoom in. For example, rotation -1 gives 1 and then scaler.zoomOut().
     * This is the opposite of the mapping in ZoomTool's handler.
     */
    private int getZoomDirection(MouseWheelEvent event) {
      return event.getWheelRotation() < 0 ? 1 : -1;
    }
  }

  private static class UnboundZoomAction extends ZoomAction {

    private static final long serialVersionUID = 4107254036189061605L;

    public UnboundZoomAction(DrawSurface drawSurface, int zoom) {
      super(drawSurface, zoom);
    }

    /**
     * The previous factor is read before isScaleFactorModified changes the scaler, so the
     * animation can start from it. Nothing is repainted when the scaler reports no change, for
     * example zooming in at its limit. Only a reset (zoom 0) is animated, and only when the
     * UseAnimations workspace option is true.
     */
    @Override
    public void perform(ActionEvent event) throws VelnonexException {
      double previousScaleFactor = scaler.getScaleFactor();
      if (isScaleFactorModified()) {
        if (zoom == 0 && WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.UseAnimations)) {
          animatedScaling(previousScaleFactor);
        }
        else {
          simpleScaling();
        }
      }
    }

    private void simpleScaling() {
      drawSurface.repaintDrawSurface();
    }

    /**
     * The scaler already holds the new factor, so it is set back to the old one and the timeline
     * then moves it from old to new over 500 ms. Each pulse goes through the scaler's
     * "scaleFactor" property, and the callback repaints the surface. Without the reset the first
     * frame would jump to the final factor.
     */
    private void animatedScaling(double previousScaleFactor) {
      double newScaleFactor = scaler.getScaleFactor();
      scaler.setScaleFactor(previousScaleFactor);
      Timeline scaling = new Timeline(scaler);
      scaling.addPropertyToInterpolate("scaleFactor", previousScaleFactor, newScaleFactor);
      scaling.addCallback(new DrawSurfaceRepaintCallback(this.drawSurface));
      scaling.setDuration(500);
      scaling.play();
    }

    /**
     * Maps the direction code to a scaler call and returns whether the factor changed: 1 zooms
     * out, -1 zooms in, and any other value, 0 included, resets.
     */
    private boolean isScaleFactorModified() {
      if (zoom == 1) {
        return scaler.zoomOut();
      }
      if (zoom == -1) {
        return scaler.zoomIn();
      }
      return scaler.zoomReset();
    }
  }
}
