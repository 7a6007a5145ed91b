/*
 * Creates a connection between two draw elements on a surface and adds it only if the technical
 * workflow connection validator accepts it. A scope handler child as source gets a scope
 * transition, and its parent scope may also receive a catch-all property naming the target. A
 * transaction scope handler child gets a plain scope transition, and any other source gets a
 * module transition. The catch-all property is written before validation runs, so it is set even
 * when the line is then rejected.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.el.actions.ErrorScopeConfigurationEditDialog;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TWFConnectionLineValidator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeHandlerChild;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.event.ActionEvent;

public class ConnectModulesAction extends AbstractToolsetAction
{

  private DrawSurface drawSurface;
  private DrawElement fromModule, toModule;

  public ConnectModulesAction(DrawSurface drawSurface, DrawElement fromModule, DrawElement toModule)
  {
    this.drawSurface = drawSurface;
    this.fromModule = fromModule;
    this.toModule = toModule;

    setName(getLangString("Connect"));
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException
  {
    // Any null surface or endpoint makes the action do nothing.
    if((drawSurface != null) && (fromModule != null) && (toModule != null))
    {
      ConnectionLine transition = null;
      // The type checks run in order, so an element matching both handler types takes this first
      // branch.
      if (fromModule instanceof ScopeHandlerChild) {
        transition = new ScopeTransition( fromModule, toModule );
        addCatchAllConfiguration( drawSurface, (ScopeTransition) transition );
      }
      else if( fromModule instanceof TransactionScopeHandlerChild )
      {
          transition = new ScopeTransition( fromModule, toModule );
      }
      else {
        transition = new ModuleTransition(fromModule, toModule);
      }
      if (new TWFConnectionLineValidator(drawSurface).canAddConnectionLine(transition))
      {
        drawSurface.addDrawElement(transition, null, true);
      }
    }

  }

  /**
   * add catch-all configuration to the properties of the
   * fault handler scope, if there is already a outgoing ScopeTransition
   * from the fault handler scope the property will not be over written
   *
   * @param drawSurface the draw surface containing the scope transition
   * @param scopeTransition new scope transition
   */
  public static void addCatchAllConfiguration(DrawSurface drawSurface,
      ScopeTransition scopeTransition)
  {
    // Other surface types get no property, because the search for existing scope transitions needs
    // the technical workflow panel.
    if (drawSurface instanceof DrawPanelTechnicalWorkflowBase)
    {
      DrawPanelTechnicalWorkflowBase drawPanel = (DrawPanelTechnicalWorkflowBase) drawSurface;
      DrawElement fromModule = scopeTransition.getSource();
      DrawElement toModule = scopeTransition.getTarget();
      // The property is written only for a fault handler child with no outgoing scope transition
      // yet. When called from perform, the new transition is not yet on the surface, so the first
      // connection sets the property and later ones leave it unchanged.
      if( fromModule instanceof ScopeHandlerChild
          && Scope.isFaultHandlerChild((ScopeHandlerChild)fromModule)
          && drawPanel.getScopeTransitionConnectedWithScopeHandlerChildAsSource((ScopeHandlerChild) fromModule) == null )
      {
        DrawElementValue scopeValue = ((ScopeHandlerChild) fromModule).getParent()
            .getDrawElementValue();
        DrawElementValue toModuleValue = toModule.getDrawElementValue();

        // The key is the error-scope prefix plus CatchAll, and the value is the target's decorated
        // module name, stored on the handler's parent scope.
        scopeValue.getProperties().setProperty(
          new StringProperty(ErrorScopeConfigurationEditDialog.PROPERTY_NAME_PREFIX + "CatchAll",
          ModulePropertiesHelper.getDecoratedModuleName(toModuleValue)));
      }
    }
  }

}
