/*
 * Binds diagram validation to Ctrl+Shift+V on a draw surface. install maps the key to a
 * ValidateDrawSurfaceModelAction built from the validator factory, and uninstall removes both the
 * key binding and the action. The static addToToolbar adds a toolbar button that reports
 * VALIDATE_DIAGRAM_ACTION to the listener it is given. It needs no installed surface.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.awt.event.ActionListener;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class ValidationTool extends AbstractTool {

  /**
   * Used as the action map key and passed to the toolbar button helper.
   */
  public final static String VALIDATE_DIAGRAM_ACTION = "ValidateDiagram";

  private I_ModelValidatorFactory validatorFactory;

  public ValidationTool(I_ModelValidatorFactory validatorFactory) {
    this.validatorFactory = validatorFactory;
  }
    
  public static void addToToolbar(JToolBar toolbar, ActionListener listener) {
    toolbar.add(IBISToolBarHelper.getInstance().getToolBarButton(IconConstants.TOOLBAR_VALIDATE_HOOK, BasePanel.getLangString("ValidateDiagram"), VALIDATE_DIAGRAM_ACTION, listener));    
  }

  @Override
  public void install(DrawSurface drawSurface) {
    // Each install builds a new action bound to this surface, so each surface validates its own
    // model with the same factory.
    ValidateDrawSurfaceModelAction validateDrawSurfaceModelAction = new ValidateDrawSurfaceModelAction(validatorFactory);
    validateDrawSurfaceModelAction.setDrawSurface(drawSurface);
    
    // WHEN_IN_FOCUSED_WINDOW makes the shortcut work while any component in the surface's window
    // has focus, not only the surface itself.
    InputMap inputMap = drawSurface.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    inputMap.put(KeyStroke.getKeyStroke("control shift V"), VALIDATE_DIAGRAM_ACTION);
    ActionMap actionMap = drawSurface.getActionMap();
    actionMap.put(VALIDATE_DIAGRAM_ACTION, validateDrawSurfaceModelAction);
  }

  @Override
  public void uninstall(DrawSurface drawSurface) {
    // Uses the same key stroke and key as install, so exactly those entries are removed. If the
    // entries are absent, the removals have no effect.
    InputMap inputMap = drawSurface.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    inputMap.remove(KeyStroke.getKeyStroke("control shift V"));
    ActionMap actionMap = drawSurface.getActionMap();
    actionMap.remove(VALIDATE_DIAGRAM_ACTION);
  }

}
