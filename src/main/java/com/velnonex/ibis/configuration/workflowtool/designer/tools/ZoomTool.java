/*
 * Base zoom tool that binds Ctrl+wheel and Ctrl keystrokes on a DrawSurface to ZoomAction
 * instances with the direction codes 1 (out), -1 (in) and 0 (reset). The action-name constants are
 * the keys that link input-map entries to action-map entries and are shared with subclasses.
 * drawSurface is set by install, read by the wheel handler at event time, and cleared by
 * uninstall, so install must come first.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.actions.ZoomAction;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class ZoomTool extends AbstractTool {

  /**
   * Each name is both the value stored in the input map for a keystroke and the key of the action
   * in the action map. Changing one side alone breaks the shortcut.
   */
  public static final String ZOOM_IN_ACTION = "zoomIn";
  public static final String ZOOM_OUT_ACTION = "zoomOut";
  public static final String ZOOM_RESET_ACTION = "zoomReset";

  private final MouseHandler mouseHandler;

  // ctrl + "+" (numpad) and ctrl + "+"
  // ctrl + "-" (numpad) and ctrl + "-"
  // ctrl + "enter", ctrl + "0" and ctrl + "0" (numpad)
  private final List<KeyStroke> zoomInKeyStrokes;
  private final List<KeyStroke> zoomOutKeyStrokes;
  private final List<KeyStroke> zoomResetKeyStrokes;

  /**
   * Protected so subclasses and the inner handler can reach the installed surface. It is null
   * before install and after uninstall.
   */
  protected DrawSurface drawSurface;

  public ZoomTool() {
    super();
    mouseHandler = new MouseHandler();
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
  public void install(DrawSurface drawSurface) {
    this.drawSurface = drawSurface;
    // The same handler instance is added here and removed in uninstall.
    drawSurface.addMouseWheelListener(mouseHandler);
    registerKeyBindings(drawSurface.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW));
    ActionMap actionMap = drawSurface.getActionMap();
    // zoom direction: 1 = out, -1 = in, 0 = reset
    actionMap.put(ZOOM_OUT_ACTION, new ZoomAction(drawSurface, 1));
    actionMap.put(ZOOM_IN_ACTION, new ZoomAction(drawSurface, -1));
    actionMap.put(ZOOM_RESET_ACTION, new ZoomAction(drawSurface, 0));
  }

  @Override
  public void uninstall(DrawSurface diagram) {
    diagram.removeMouseWheelListener(mouseHandler);
    // Uses the field rather than the diagram parameter, so uninstall expects the surface passed to
    // the earlier install.
    deregisterKeyBindings(drawSurface.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW));
    ActionMap actionMap = diagram.getActionMap();
    actionMap.remove(ZOOM_OUT_ACTION);
    actionMap.remove(ZOOM_IN_ACTION);
    actionMap.remove(ZOOM_RESET_ACTION);
    drawSurface = null;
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

  /**
   * Protected and non-static so subclasses can extend it and still read the enclosing tool's
   * drawSurface.
   */
  protected class MouseHandler implements MouseWheelListener {

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
      if (e.isControlDown()) {
        e.consume();
        // A negative rotation (wheel pushed away) gives -1, zoom in, and a positive one gives 1,
        // zoom out. Only Ctrl+wheel is handled and consumed.
        new ZoomAction(drawSurface, e.getWheelRotation() < 0 ? -1 : 1).actionPerformed(null);
      }
    }
  }
}
