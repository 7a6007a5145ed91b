package com.velnonex.ibis.plugins.compensatescope;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Shows the compensate-scope settings read-only. Protected modules are refused before any scope
 * lookup.
 */
public class IBISCompensateScopeSettingsViewAction extends AbstractToolsetAction
{
  private static final long serialVersionUID = 1L;

  private final DrawPanelTechnicalWorkflowBase drawSurface;
	private final TechnicalWorkflowModule drawElement;
	private final ModuleData moduleData;

	public IBISCompensateScopeSettingsViewAction(DrawPanelTechnicalWorkflowBase drawSurface, TechnicalWorkflowModule drawElement, ModuleData moduleData)
	{
	  this.drawSurface = drawSurface;
	  this.drawElement = drawElement;
	  this.moduleData = moduleData;
	  setName(getLangString("el.compensatescope.settings.menuentry.view"));
	}

  @Override
  public void perform(final ActionEvent e) throws VelnonexException
  {
    if(drawSurface==null || drawElement==null)
    {
      return;
    }

    // moduleData must be non-null here, unlike drawSurface and drawElement, which are checked.
    if (moduleData.isProtected())
    {
      IBISMessage.getInstance().showInformation(BasePanel.getLangString("RuntimeLicense.ProtectedModule.NoView"));
      return;
    }

    List<String> useableScopeNames = IBISCompensateScopeSettingsEditAction.getUseableScopeNames(drawSurface, drawElement);
    if(useableScopeNames==null || useableScopeNames.isEmpty())
    {
      return;
    }

    TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
    if(drawElementValue==null)
    {
      return;
    }
    // Works on a copy and never writes back, so viewing cannot change the element or create an
    // undo entry.
    MapProperty compensateScopeSettings = drawElementValue.getProperties().copy();

    IBISCompensateScopeSettingsViewDialog dialog = new IBISCompensateScopeSettingsViewDialog(drawSurface, useableScopeNames, compensateScopeSettings);
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.setVisible(true);
  }
}
