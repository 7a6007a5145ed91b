/*
 * Dialog with a single combo box for picking the compensated scope from the usable scope names.
 * The choice is written straight into the MapProperty handed in by the caller. The constructor
 * builds the controls first and then loads the current setting into them.
 */
package com.velnonex.ibis.plugins.compensatescope;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.workflowtool.el.CompensateScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.List;

import javax.swing.JComponent;

public class IBISCompensateScopeSettingsEditDialog extends AbstractDialog
{
	private List<String> useableScopeNames;
	private MapProperty compensateScopeSettings;

	/**
	 * Protected so the read-only view subclass can disable it after construction.
	 */
	protected IBISJComboBox compensateScopeCB;

	public IBISCompensateScopeSettingsEditDialog(DrawPanelTechnicalWorkflowBase drawSurface, List<String> useableScopeNames, MapProperty compensateScopeSettings)
	{
	  super(drawSurface);

	  this.useableScopeNames = useableScopeNames;
	  this.compensateScopeSettings = compensateScopeSettings;

	  // loadSettings uses compensateScopeCB, which is assigned only in createInputPane, so the
	  // dialog must be built before settings are loaded.
	  buildDialog();
	  loadSettings();
	}

	@Override
	protected String getDialogTitle()
	{
	  return getLangString("el.compensatescope.settings.dialog.title");
	}

  @Override
  protected String getDialogDescription()
  {
    return getLangString("el.compensatescope.settings.dialog.edit.description");
  }

  @Override
  protected JComponent getFirstFocusComponent()
  {
    return null;
  }

  @Override
  protected boolean validateDialog()
  {
    // Validation always succeeds; its effect is writing the selected name into the settings map.
    saveSettings();
    return true;
  }

  @Override
  protected JComponent createInputPane()
	{
    compensateScopeCB = (IBISJComboBox) IBISComponentFactory.createComboBox(useableScopeNames).withName("CompensateScope");

	  DialogPanel panel = new DialogPanel();
	  panel.setBorder(INPUT_PANE_BORDER);

	  panel.addAsRow("el.compensatescope.settings.dialog.compensateScope", compensateScopeCB);

	  return panel;
	}

  private void loadSettings()
  {
    // When no scope name is stored, the combo box keeps whatever selection it starts with.
    if(CompensateScopeUtil.isScopeNameSet(compensateScopeSettings))
    {
      compensateScopeCB.setSelectedItem(CompensateScopeUtil.getScopeName(compensateScopeSettings));
    }
  }

  private void saveSettings()
  {
    // The selected item is cast to String because the combo box is built from the string list of
    // scope names.
    CompensateScopeUtil.setScopeName(compensateScopeSettings, (String) compensateScopeCB.getSelectedItem());
  }

  @Override
  public String getComponentName()
  {
    return "EditCompensateScopeSettings";
  }
}
